package com.mitedor.usraayi;

import java.util.concurrent.atomic.AtomicInteger;

// Hands out PendingIntent request codes, each one once, so the system keeps the intents apart
public final class RequestCodes
{
    /**
     * The first code handed out is 1001; codes are unique only within one run of the process.
     */
    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    private RequestCodes()
    {
    }

    public static int next()
    {
        return lastCode.incrementAndGet();
    }
}
