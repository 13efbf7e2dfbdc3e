package com.ZennoNix;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out a fresh request code for each PendingIntent. */
public final class RequestCodes {

    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}
