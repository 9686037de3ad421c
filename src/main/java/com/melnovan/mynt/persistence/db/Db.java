/*
 * Wraps an SQLite database with the usual begin, mark-successful and end transaction calls, plus
 * closing.
 */
package com.melnovan.mynt.persistence.db;

import android.database.sqlite.SQLiteDatabase;

public interface Db {

  SQLiteDatabase getDatabase();

  void beginTransaction();

  void setTransactionSuccessful();

  void endTransaction();

  void closeDatabase();

}
