/*
 * Each helper reads only the theme of the Context it is given, so a wrapper from getThemedContext
 * can be passed back to the others to read the overlaid style's values.
 */
package com.quarirex.quranmp3offline;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads the app's theme, for screens that colour their own views as the toolbar is coloured. */
public final class ThemeUtils {

    private ThemeUtils() {}

    /** The resource, such as a style, that the theme attribute attr names; 0 where the theme names none. */
    public static int resolveThemeResource(Context context, int attr) {
        TypedValue value = new TypedValue();
        // The true argument makes resolveAttribute follow references, so an attribute that points
        // at another attribute still yields the final resource.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** context with the style theme laid over its own theme. */
    public static Context getThemedContext(Context context, int theme) {
        return new ContextThemeWrapper(context, theme);
    }

    /** The primary text colour of context's theme. */
    public static int getTextColor(Context context) {
        TypedArray colors = context.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        try {
            // Falls back to 0 when the colour is missing; recycle returns the TypedArray to the
            // framework and must come after the read.
            return colors.getColor(0, 0);
        } finally {
            colors.recycle();
        }
    }
}
