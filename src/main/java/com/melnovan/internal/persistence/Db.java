/*
 * Contract for borrowing a writable SQLite database and running transactions, with each borrow
 * matched by a close or end.
 */
package com.melnovan.internal.persistence;

import android.database.sqlite.SQLiteDatabase;

public interface Db {

	public SQLiteDatabase getDatabase();
	
	public void closeDatabase();
	
	public void beginTransaction();
	
	public void setTransactionSuccessful();
	
	public void endTransaction();
}
