package com.ixlevan.usaeasylistening;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, a new one on every call.
 */
public final class RequestCodes {

    private static final AtomicInteger last = new AtomicInteger((int) (System.currentTimeMillis() & 0xfffffff));

    private RequestCodes() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}
