package com.ixlerel.dev7665.app175074;

import android.content.Context;

public final class AppInfo {
    /**
     * Static helpers only; never instantiated.
     */
    private AppInfo() {
    }

    /**
     * The application's label. The accent colour is the caller's and does not change the text.
     */
    public static String getLabel(Context context, int accentColor) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static int getDefaultAccent(Context context) {
        // The colorAccent of the context's theme.
        return DisplayUtils.getAttrColor(context, R.attr.colorAccent);
    }
}
