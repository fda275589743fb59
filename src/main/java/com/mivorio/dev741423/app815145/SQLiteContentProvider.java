/*
 * Abstract ContentProvider base that holds a per-thread inTransaction flag.
 */
package com.mivorio.dev741423.app815145;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
	private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();

}
