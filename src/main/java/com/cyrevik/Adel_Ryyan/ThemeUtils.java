package com.cyrevik.Adel_Ryyan;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * @return The resource id an attribute of the context's theme points at, or 0
     */
    public static int resolveThemeResource(Context c, int attr) {
        TypedValue value = new TypedValue();
        return c.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * @return The context's theme with the given style applied over it
     */
    public static Resources.Theme getThemeFromResource(Context c, int themeResId) {
        Resources.Theme theme = c.getResources().newTheme();
        theme.setTo(c.getTheme());
        theme.applyStyle(themeResId, true);
        return theme;
    }

    /**
     * @return The theme's primary text color
     */
    public static int getPrimaryColor(Resources.Theme theme) {
        return color(theme, android.R.attr.textColorPrimary, 0xFFFFFFFF);
    }

    /**
     * @return The theme's secondary text color, or fallback when it has none
     */
    public static int getSecondaryColor(Resources.Theme theme, int fallback) {
        return color(theme, android.R.attr.textColorSecondary, fallback);
    }

    /**
     * @return The color an attribute of the context's theme holds
     */
    public static int resolveColor(Context c, int attr) {
        return color(c.getTheme(), attr, 0);
    }

    private static int color(Resources.Theme theme, int attr, int fallback) {
        TypedArray a = theme.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, fallback);
        a.recycle();
        return color;
    }
}
