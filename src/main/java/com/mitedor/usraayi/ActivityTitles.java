package com.mitedor.usraayi;

import android.content.Context;

public final class ActivityTitles
{
    private ActivityTitles()
    {
    }

    /**
     * The title of the screen at index in R.array.activity_000_classes, from its string
     * "<class>_activity_title"; "" for an index that names no screen.
     */
    public static String getTitle(Context context, int index)
    {
        final String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= classNames.length)
            return "";
        // Looked up by name at run time: a listed class with no matching <class>_activity_title
        // string gets resource id 0, and the title is then "".
        final int resId = context.getResources().getIdentifier(classNames[index] + "_activity_title", "string",
                context.getPackageName());
        return resId != 0 ? context.getString(resId) : "";
    }
}
