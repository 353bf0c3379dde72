/*
 * Static helpers over the theme and over MainActivity's SECTIONS and SECTION_TITLES arrays; the
 * index that getActivityIndex returns is the input getActivityTitle takes.
 */
package com.quarirex.quranmp3offline;

import android.content.Context;
import android.content.res.TypedArray;

/** What the screens show of the app as a whole: its theme's colour, its title and its sections. */
public final class AppUtils {

    private AppUtils() {}

    /** The primary colour of context's theme. */
    public static int getThemeColor(Context context) {
        TypedArray colors = context.obtainStyledAttributes(new int[] {R.attr.colorPrimary});
        try {
            // A theme without colorPrimary gives 0, and finally recycles the array even if reading
            // throws.
            return colors.getColor(0, 0);
        } finally {
            colors.recycle();
        }
    }

    /** The app's title, the same in every theme colour. */
    public static String getAppTitle(Context context, int themeColor) {
        return context.getString(R.string.app_name);
    }

    /** The place on the home screen of the section whose screen is className, or -1. */
    public static int getActivityIndex(Context context, String className) {
        for (int i = 0; i < MainActivity.SECTIONS.length; i++) {
            // The first match wins; a class not in SECTIONS gives -1, which getActivityTitle turns
            // into the app's title.
            if (MainActivity.SECTIONS[i].getName().equals(className)) return i;
        }
        return -1;
    }

    /** The title of the home screen's section at index, or the app's title where there is none. */
    public static String getActivityTitle(Context context, int index) {
        boolean section = index >= 0 && index < MainActivity.SECTION_TITLES.length;
        return context.getString(section ? MainActivity.SECTION_TITLES[index] : R.string.app_name);
    }
}
