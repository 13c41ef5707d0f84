/*
 * Reads values from a context's theme. Colours come through obtainStyledAttributes with a
 * one-entry attribute array, which is recycled after the read, and resource ids come through
 * Theme.resolveAttribute.
 */
package com.mitedor.usraayi;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

// Reads colours and resources from the current theme
public final class ThemeUtils
{
    private ThemeUtils()
    {
    }

    public static int getAttrColor(Context context, int attr)
    {
        final TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        // When the theme sets no colour for attr, the result is 0, which is fully transparent.
        final int color = array.getColor(0, 0);
        // The TypedArray is pooled, so it is recycled as soon as the colour is read.
        array.recycle();
        return color;
    }

    // 0 when the theme does not set the attribute
    public static int getAttrResourceId(Context context, int attr)
    {
        final TypedValue value = new TypedValue();
        // Passing true follows references, so the value holds the final resource the attribute
        // points to.
        if (!context.getTheme().resolveAttribute(attr, value, true))
            return 0;
        return value.resourceId;
    }

    public static int getTextColorPrimary(Context context)
    {
        return getAttrColor(context, android.R.attr.textColorPrimary);
    }

    public static int getTextColorSecondary(Context context, int defaultColor)
    {
        final TypedArray array = context.obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
        // The caller's defaultColor is used when the theme does not set textColorSecondary.
        final int color = array.getColor(0, defaultColor);
        array.recycle();
        return color;
    }

    public static Context createThemedContext(Context context, int themeResId)
    {
        return new ContextThemeWrapper(context, themeResId);
    }
}
