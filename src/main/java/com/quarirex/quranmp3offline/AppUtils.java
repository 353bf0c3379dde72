package com.quarirex.quranmp3offline;

import android.content.Context;
import android.content.res.TypedArray;

/** What the screens show of the app as a whole: its theme's colour and its title. */
public final class AppUtils {

    private AppUtils() {}

    /** The primary colour of context's theme. */
    public static int getThemeColor(Context context) {
        TypedArray colors = context.obtainStyledAttributes(new int[] {R.attr.colorPrimary});
        try {
            return colors.getColor(0, 0);
        } finally {
            colors.recycle();
        }
    }

    /** The app's title, the same in every theme colour. */
    public static String getAppTitle(Context context, int themeColor) {
        return context.getString(R.string.app_name);
    }
}
