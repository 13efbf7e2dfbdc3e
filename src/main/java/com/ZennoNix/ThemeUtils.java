package com.ZennoNix;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours and theme resources from the current theme. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource id that a theme attribute points at, or 0 when the theme does not set it. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE) {
            return value.data;
        }
        return 0;
    }

    /** A context that shows the given theme on top of the context's own. */
    public static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The primary text colour of a (themed) context. */
    public static int getPrimaryColor(Context themedContext) {
        return getColor(themedContext, android.R.attr.textColorPrimary, 0xDFFFFFFF);
    }

    /** The secondary text colour of a (themed) context; the primary colour when it sets none. */
    public static int getSecondaryColor(Context themedContext, int primaryColor) {
        return getColor(themedContext, android.R.attr.textColorSecondary, primaryColor);
    }

    /** The colour a theme attribute holds, or 0 when the theme does not set it. */
    public static int resolveColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    private static int getColor(Context context, int attr, int fallback) {
        TypedArray values = context.obtainStyledAttributes(new int[] { attr });
        try {
            return values.getColor(0, fallback);
        } finally {
            values.recycle();
        }
    }
}
