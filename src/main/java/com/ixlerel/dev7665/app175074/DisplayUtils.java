package com.ixlerel.dev7665.app175074;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

public final class DisplayUtils {
    private DisplayUtils() {
    }

    /**
     * The colour a theme attribute holds, directly or through a colour resource; 0 if none.
     */
    public static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so an attribute that points at another attribute
        // resolves to its final value.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // An inline colour literal carries its ARGB in data; anything else can only be a colour
        // resource reference.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : 0;
    }

    /**
     * The resource id (a style or theme) a theme attribute points at; 0 if none.
     */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    /**
     * The window background colour of a theme or theme overlay.
     */
    public static int getThemeBackground(Context context, int themeResId) {
        TypedArray array = context.obtainStyledAttributes(themeResId, new int[]{android.R.attr.colorBackground});
        try {
            // White when the theme sets no colorBackground.
            return array.getColor(0, Color.WHITE);
        } finally {
            array.recycle();
        }
    }

    /**
     * Black on a light colour, white on a dark one.
     */
    public static int getContrastColor(int color) {
        // Weighted luminance in 0..1. Pure red gives 0.299 and so white; yellow (255,255,0) gives
        // 0.886 and so black.
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /**
     * The colour moved half way toward the background it is drawn on.
     */
    public static int getDimmedColor(int background, int color) {
        // Keeps the colour's own alpha and ignores the background's; white on black becomes
        // (127,127,127).
        return Color.argb(Color.alpha(color),
                (Color.red(color) + Color.red(background)) / 2,
                (Color.green(color) + Color.green(background)) / 2,
                (Color.blue(color) + Color.blue(background)) / 2);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static boolean isLargeScreen(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // Size buckets are ordered, so this covers large and xlarge.
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
