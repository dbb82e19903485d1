package com.ixlevan.usaeasylistening;

import android.content.ContentProvider;

/**
 * Base class for content providers backed by a SQLite database.
 */
public abstract class SQLiteContentProvider extends ContentProvider {
	/**
	 * State variable showing whether a transaction is running in the current
	 * thread.
	 */
	private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
