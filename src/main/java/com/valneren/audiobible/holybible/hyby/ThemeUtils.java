package com.valneren.audiobible.holybible.hyby;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads the screens' colours from the app's theme, and the app's name for the texts that the
 * screens share.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The colour that a theme attribute holds in the context's theme. */
    public static int getAttrColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /** The resource that a theme attribute points at, or 0 when it points at none. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The app's theme with a style laid over it, such as the toolbar's. */
    public static Resources.Theme obtainTheme(Context context, int styleResId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(styleResId, true);
        return theme;
    }

    /** The colour of controls that are on: the theme's primary text colour. */
    public static int getTextColor(Resources.Theme theme) {
        TypedArray a = theme.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        int color = a.getColor(0, 0xFFFFFFFF);
        a.recycle();
        return color;
    }

    /** The colour of controls that are off: the active colour at the theme's disabled alpha. */
    public static int getInactiveColor(Resources.Theme theme, int activeColor) {
        TypedArray a = theme.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        return (activeColor & 0x00FFFFFF) | (Math.round((activeColor >>> 24) * alpha) << 24);
    }

    /** The string resource of the app's name. */
    public static int resolve(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int nameResId) {
        return (nameResId != 0) ? context.getString(nameResId)
                : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
