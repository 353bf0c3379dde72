/*
 * next() returns consecutive codes from one counter shared by all threads; the counter starts at
 * the current time in seconds, so each run starts higher than earlier runs started.
 */
package com.quarirex.quranmp3offline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. The system keeps a PendingIntent with the same code, action
 * and component and hands back its old extras, so each one takes a code not used before, also by
 * an earlier run of the app.
 */
public final class RequestCodes {

    private static final AtomicInteger code = new AtomicInteger((int) (System.currentTimeMillis() / 1000));

    private RequestCodes() {}

    public static int next() {
        return code.getAndIncrement();
    }
}
