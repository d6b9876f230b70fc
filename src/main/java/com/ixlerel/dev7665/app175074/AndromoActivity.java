package com.ixlerel.dev7665.app175074;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the content view, the action bar and its title, and tells the
 * screen its action bar colour and when to load ads. The analytics names are not sent anywhere.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * A parent is reachable when the screen names a parent screen to go up to.
     */
    public static class ParentCheck {
        public boolean check(Activity activity, String style) {
            // The activity must be an AndromoActivity. A null or empty parent list means no
            // parent, so there is no Up arrow.
            String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
            return parents != null && parents.length > 0;
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        // A theme without an action bar gives null here, and both the Up arrow and the hiding are
        // skipped.
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // The Up arrow shows only when a parent is reachable.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
        // Posted, so both run once the views exist and have been laid out.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                // -1 as themeColor tells onToolbarSwatchReady that there is no theme colour.
                onToolbarSwatchReady(DisplayUtils.getAttrColor(AndromoActivity.this, R.attr.colorPrimary), -1);
                onDelayedAdLoad();
            }
        });
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
        // Sets the activity title as well as the bar title, so both show the same text.
        setTitle(resId);
    }

    /**
     * Called once the action bar's colour is known; -1 for themeColor means no theme colour.
     */
    protected void onToolbarSwatchReady(int toolbarColor, int themeColor) {
    }

    public void onDelayedAdLoad() {
    }

    /**
     * The menu is inflated by the caller; the answer is the framework's.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
        return super.onCreateOptionsMenu(menu);
    }
}
