package com.ZennoNix;

import android.content.Context;

/** The name that share texts put after "listening to": the app's label. */
public final class ThemeColors {

    private ThemeColors() {
    }

    /** The string id of the app's label. */
    public static int getThemeId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The text of a string id; -1 (or 0) stands for the app's label. */
    public static String getThemeName(Context context, int id) {
        if (id == -1 || id == 0) {
            return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }
        return context.getString(id);
    }
}
