/*
 * Base screen that subclasses complete. onCreate has the subclass load its layout, then, when
 * isToolbarEnabled says so, makes the layout's R.id.toolbar the action bar, with an Up arrow only
 * where isParentReachable is true. onPostCreate then hands the theme's toolbar colours to
 * onToolbarSwatchReady. The first onStart of each instance calls onDelayedAdLoad. Tapping Up asks
 * ParentChecker.findParent for the first declared parent class other than this screen's own, opens
 * it and closes this screen; with no such parent the tap goes to the platform's handling.
 */
package com.quarirex.quranmp3offline;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the screen's layout and toolbar, and offers Up navigation to
 * the first parent screen of getParentClassNamesArray() that the app declares.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Set on the first onStart, so onDelayedAdLoad runs once per instance although onStart runs
     * every time the screen comes back into view; a recreated screen starts at false again.
     */
    private boolean adLoadDone = false;

    // the class names of the screens that Up may open
    public abstract String[] getParentClassNamesArray();

    // load the screen's layout
    protected abstract void setContentView();

    protected boolean isParentReachable() { return false; }

    protected boolean isToolbarEnabled() { return false; }

    protected boolean isDetailActivity() { return false; }

    protected boolean getHandleCustomWindowColor() { return false; }

    protected String getActivityTitleForAnalytics() { return String.valueOf(getTitle()); }

    protected String getActivityTypeForAnalytics() { return getClass().getSimpleName(); }

    // the toolbar's background and text colours, or -1 where the theme has none
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {}

    // called once the screen has started
    public void onDelayedAdLoad() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be in place before findViewById can find the toolbar.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without R.id.toolbar leaves no support action bar, and setToolbarTitle then
            // sets the window title instead.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    // the toolbar's colours come once the screen has set up its views in onCreate
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            // A theme without either attribute gives -1 for it; the array is recycled once both
            // colours are read.
            TypedArray colors = obtainStyledAttributes(new int[] {R.attr.colorPrimary, android.R.attr.textColorPrimaryInverse});
            onToolbarSwatchReady(colors.getColor(0, -1), colors.getColor(1, -1));
            colors.recycle();
        }
    }

    protected void setToolbarTitle(@StringRes int title) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        } else {
            setTitle(title);
        }
    }

    /**
     * This does not override the platform's one-argument method: it passes menu to that handler,
     * drops its answer and returns result as given, without reading inflater.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean result) {
        super.onCreateOptionsMenu(menu);
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            String parent = ParentChecker.findParent(this);
            if (parent != null) {
                Intent intent = new Intent().setClassName(this, parent);
                // CLEAR_TOP with SINGLE_TOP brings a running instance of the parent forward and
                // closes the screens above it, and finish closes this one as well.
                startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!adLoadDone) {
            adLoadDone = true;
            onDelayedAdLoad();
        }
    }

    /** Tells whether a parent screen of an AndromoActivity is declared in the app. */
    public static class ParentChecker {

        // the style names a navigation style; the app has only one
        public boolean isReachable(Activity activity, String style) {
            return findParent(activity) != null;
        }

        static String findParent(Activity activity) {
            // The cast requires activity to be an AndromoActivity; names are tried in array order,
            // and the activity's own class is skipped so a screen is never its own parent.
            for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                if (name.equals(activity.getClass().getName())) continue;
                try {
                    // getActivityInfo throws NameNotFoundException for a class the app does not
                    // declare, so the first name that passes is returned.
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                    return name;
                } catch (PackageManager.NameNotFoundException e) {
                    // not declared: try the next one
                }
            }
            return null;
        }
    }
}
