/*
 * Wraps one named table over a Db. Each operation borrows the database with getDatabase and
 * returns it with closeDatabase in finally, keeping the reference count balanced. Exceptions are
 * printed and turned into a result: false for insert and replace, -1 for update and delete, null
 * for queryOne, and an empty or partial list for queryList. Queries run raw SQL, and rows are
 * mapped through Cursor2Object.
 */
package com.melnovan.internal.persistence;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据库表辅助类
 * <p>类中所有操作都会自动从传入的{@link Db}对象中获取到{@link SQLiteDatabase}，<b>并通过</b>
 * {@link Db#closeDatabase()}关闭</p>
 *
 */
public abstract class Table {

	/**
	 * 将Cursor转换为实体对象
	 *
	 * @param <T>
	 */
	public static interface Cursor2Object<T> {

		public T cursor2Object(Cursor cur);
	}
	
	private Db db;
	
	private String tableName;
	
	public Table(Db db, String tableName) {
		this.db = db;
		this.tableName = tableName;
	}
	
	public String getTableName() {
		return tableName;
	}
	
	/**
	 * 向数据库中插入记录
	 */
	public boolean insert(ContentValues cv) {
		boolean res = false;
		try {
			// This local hides the Db field only inside try; in finally, db is the Db field again.
			// The release still runs if opening the database fails after the count was raised.
			SQLiteDatabase db = this.db.getDatabase();
			// SQLiteDatabase.insert returns -1 when the row could not be inserted, which becomes
			// false.
			long id = db.insert(tableName, null, cv);
			if (id != -1) {
				res = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.closeDatabase();
		}
		return res;
	}
	
	public boolean replace(ContentValues cv) {
		boolean res = false;
		try {
			SQLiteDatabase db = this.db.getDatabase();
			// Inserts the row, replacing any existing row that conflicts on a unique key.
			long id = db.replace(tableName, null, cv);
			if (id != -1) {
				res = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.closeDatabase();
		}
		return res;
	}
	
	/**
	 * 更新指定的记录
	 * @return -1表示发生错误，否则表示成功更新的记录数
	 */
	public int update(ContentValues cv, String selection, String[] selectionArgs) {
		int res = -1;
		try {
			SQLiteDatabase db = this.db.getDatabase();
			res = db.update(tableName, cv, selection, selectionArgs);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.closeDatabase();
		}
		return res;
	}
	
	/**
	 * 删除指定的表记录
	 * @return -1表示发生错误，否则表示成功删除的记录数
	 */
	public int delete(String selection, String[] selectionArgs) {
		int res = -1;
		try {
			SQLiteDatabase db = this.db.getDatabase();
			res = db.delete(tableName, selection, selectionArgs);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.closeDatabase();
		}
		return res;
	}
	
	/**
	 * 删除表中所有记录
	 * @return 删除的记录数
	 */
	public int deleteAll() {
		// A null selection matches every row, so the result is the number of rows removed.
		return delete(null, null);
	}
	
	/**
	 * 用于查询数据库
	 * @return 返回第一条记录
	 */
	public <T> T queryOne(String sql, Cursor2Object<T> cursor2Object) {
		T result = null;
		try {
			SQLiteDatabase db = this.db.getDatabase();
			// The SQL runs as given, with no bind arguments.
			Cursor cur = db.rawQuery(sql, null);
			try {
				// Only the first row is mapped; an empty result returns null.
				if (cur.moveToFirst()) {
					result = cursor2Object.cursor2Object(cur);
				}
			} finally {
				cur.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.closeDatabase();
		}
		return result;
	}
	
	/**
	 * 返回条件过滤后所有记录
	 */
	public <T> List<T> queryList(String sql, Cursor2Object<T> cursor2Object) {
		List<T> result = new ArrayList<T>();
		try {
			SQLiteDatabase db = this.db.getDatabase();
			Cursor cur = db.rawQuery(sql, null);
			try {
				// The cursor starts before the first row, so moveToNext visits every row. If the
				// mapper throws partway, the rows collected so far are returned.
				while (cur.moveToNext()) {
					result.add(cursor2Object.cursor2Object(cur));
				}
			} finally {
				cur.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.closeDatabase();
		}
		return result;
	}
}
