/*
 * Reference-counts use of one SQLiteOpenHelper built by the subclass. getDatabase and
 * beginTransaction each increment the count, and closeDatabase and endTransaction each decrement
 * it. The helper is closed when the count returns to zero. Every acquire must be matched by one
 * release; a release with no matching acquire throws IllegalStateException.
 */
package com.melnovan.internal.persistence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public abstract class ManagedDatabase implements Db {

	/**
	 * Called from the constructor, before the subclass's own field initializers have run.
	 */
	protected abstract SQLiteOpenHelper createHelper();
	
	private int refCount = 0;
	
	private Context context;
	private SQLiteOpenHelper sqliteHelper;
	
	public ManagedDatabase(Context context) {
		this.context = context;
		initHelper();
	}
	
	public Context getContext() {
		return context;
	}
	
	private void initHelper() {
		if (sqliteHelper == null) {
			sqliteHelper = createHelper();
		}
	}
	
	private SQLiteDatabase getWritableDb() {
		return sqliteHelper.getWritableDatabase();
	}

	@Override
	public SQLiteDatabase getDatabase() {
		acquire();
		return getWritableDb();
	}

	@Override
	public void closeDatabase() {
		release();
	}

	@Override
	public void beginTransaction() {
		acquire();
		getWritableDb().beginTransaction();
	}

	@Override
	public void setTransactionSuccessful() {
		// Does not change the reference count; only begin and end do.
		getWritableDb().setTransactionSuccessful();
	}

	@Override
	public void endTransaction() {
		getWritableDb().endTransaction();
		release();
	}

	private void disposeHelper() {
		if (sqliteHelper != null) {
			sqliteHelper.close();
			sqliteHelper = null;
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		try {
			disposeHelper();
		}
		finally {
			super.finalize();
		}
	}
	
	public void acquire() {
		synchronized (this) {
			refCount++;
		}
	}
	
	// closes the helper once the last holder has released it
	public void release() {
		boolean close = false;
		synchronized (this) {
			if (refCount <= 0) {
				throw new IllegalStateException("attempt to release an not acquired object: " + this);
			}
			// Example: two acquires then one release leave 1 and keep the helper open; the second
			// release reaches 0 and closes it.
			close = (--refCount == 0);
		}
		if (close) {
			closeHelper();
		}
	}
	
	private void closeHelper() {
		// The helper reference is kept, so a later getWritableDatabase reopens the database.
		sqliteHelper.close();
	}
}
