package com.ixlevan.usaeasylistening;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Reads the colours of a theme.
 */
public final class ThemeUtils {

    /** the text colour used when a theme names none */
    private static final int DEFAULT_TEXT_COLOR = 0xDFFFFFFF;

    private ThemeUtils() {
    }

    /** @return the resource an attribute of the context's theme points to, 0 when unset */
    public static int getThemeResId(Context context, int attrResId) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attrResId});
        try {
            return a.getResourceId(0, 0);
        } finally {
            a.recycle();
        }
    }

    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** @return the theme's primary text colour */
    public static int getTextColor(Context themed) {
        return getColor(themed, android.R.attr.textColorPrimary, DEFAULT_TEXT_COLOR);
    }

    /** @return the theme's secondary text colour, or fallback */
    public static int getSecondaryColor(Context themed, int fallback) {
        return getColor(themed, android.R.attr.textColorSecondary, fallback);
    }

    private static int getColor(Context themed, int attr, int fallback) {
        TypedArray a = themed.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }
}
