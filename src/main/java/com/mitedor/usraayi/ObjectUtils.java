package com.mitedor.usraayi;

public final class ObjectUtils
{
    /**
     * No instances: only the static helper is called.
     */
    private ObjectUtils()
    {
    }

    // Null-safe equality: two nulls are equal
    public static boolean equal(Object first, Object second)
    {
        // When first isn't null its equals decides, so equal(a, b) may differ from equal(b, a).
        return first == null ? second == null : first.equals(second);
    }
}
