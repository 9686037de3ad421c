/*
 * Opens the mynt_core.db SQLite database at version 1 with a helper that creates the nearby_device
 * table and its unique sn index, and hands out one NearbyDeviceTable bound to this database.
 * createHelper picks UpgradeLoggingHelper, so a version bump only logs the old and new numbers and
 * leaves the schema as it was. BaseOpenHelper fixes the name and version and owns table creation;
 * its two subclasses differ only in onUpgrade.
 */
package com.melnovan.mynt.api.internal.persistence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.melnovan.internal.persistence.ManagedDatabase;
import com.melnovan.mynt.api.internal.DebugFlags;

public class MyntDatabase extends ManagedDatabase implements Sql {

	static final String TAG = MyntDatabase.class.getSimpleName();

	
	public static final String DB_NAME = "mynt_core.db";
	public static final int DB_VERSION = 1;

	private NearbyDeviceTable nearbyDeviceTable;

	public MyntDatabase(Context context) {
		super(context);
	}

	/**
	 * Builds the table wrapper on the first call and returns that same instance on later calls.
	 */
	public NearbyDeviceTable initHelper() {
		if (nearbyDeviceTable == null) {
			nearbyDeviceTable = new NearbyDeviceTable(this);
		}
		return nearbyDeviceTable;
	}

	@Override
	protected SQLiteOpenHelper createHelper() {
		return new UpgradeLoggingHelper(getContext());
	}

	static void createTables(SQLiteDatabase db) {
		// The table must exist before its index is created, so these two statements cannot be
		// swapped.
		db.execSQL(CREATE_TB_NEARBY_DEVICE);
		db.execSQL(CREATE_TB_NEARBY_DEVICE_IDX_SN);
	}

	static void dropTables(SQLiteDatabase db) {
		// In SQLite, dropping the table also drops its index, which lets createTables run CREATE
		// UNIQUE INDEX again without a name clash.
		db.execSQL(DROP_TB_NEARBY_DEVICE);
	}

	/**
	 * SQLiteOpenHelper implementation that only logs the version numbers which onUpgrade
	 * will receive.
	 */
	public static class UpgradeLoggingHelper extends BaseOpenHelper {
		public UpgradeLoggingHelper(Context context) {
			super(context);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			if (DebugFlags.enabled) {
				Log.i(TAG, "Upgrading version from " + oldVersion + " to " + newVersion);
			}
		}
	}

	/**
	 * SQLiteOpenHelper implementation that will drop all tables and re-create them when onUpgrade is called.
	 */
	public static class DropAndRecreateHelper extends BaseOpenHelper {
		public DropAndRecreateHelper(Context context) {
			super(context);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			if (DebugFlags.enabled) {
				Log.i(TAG, "Upgrading version from " + oldVersion + " to " + newVersion + " by dropping all tables");
			}
			// Dropping first and then calling onCreate rebuilds the schema from
			// CREATE_TB_NEARBY_DEVICE; every stored row is lost.
			dropTables(db);
			onCreate(db);
		}
	}

	/** The helper that creates the tables of the mynt_core.db database. */
	public abstract static class BaseOpenHelper extends SQLiteOpenHelper {
		public BaseOpenHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			createTables(db);
		}
	}

}
