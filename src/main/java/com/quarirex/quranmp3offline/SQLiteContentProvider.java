package com.quarirex.quranmp3offline;

import android.content.ContentProvider;

/**
 * Base for content providers backed by SQLite. It tracks, per thread, whether a transaction is
 * open.
 */
abstract public class SQLiteContentProvider extends ContentProvider {

    /**
     * Whether the current thread is inside a transaction.
     */
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
