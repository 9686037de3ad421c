/*
 * Owns the app's single SQLite file, mynt.db, through a lazily built singleton. The open helper
 * creates every table on a new file. On a version bump it walks the stored version forward one
 * migration step at a time toward DATABASE_VERSION, and it drops and recreates the tables if the
 * chain cannot get there. Callers reach the connection through getDatabase or beginTransaction,
 * which raise a shared open count, and give it back through closeDatabase or endTransaction, which
 * lower it. When the count drops to zero the helper is closed, so every acquire must be matched by
 * exactly one release.
 */
package com.melnovan.mynt.persistence.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.melnovan.common.Logger;
import com.melnovan.mynt.MyntApplication;
import com.melnovan.mynt.event.EventBus;
import com.melnovan.mynt.event.MyntEvent;
import com.melnovan.mynt.persistence.db.migration.SchemaMigrator;
import com.melnovan.mynt.persistence.db.schema.Sql;

public class MyntDatabase implements Db, Sql {

    /**
     * Package-visible, so the nested helpers, including the static ones, log under the outer class
     * name.
     */
    static final String TAG = MyntDatabase.class.getSimpleName();

    /**
     * Default helper installed by the constructor; its onUpgrade migrates data in place instead of
     * discarding it.
     */
    public class UpgradingHelper extends BaseOpenHelper {

        public UpgradingHelper(Context ctx) {
            super(ctx);
        }

        /**
         * SQLiteOpenHelper calls this when the stored version is below DATABASE_VERSION. The
         * blocks are sequential ifs, not else-ifs: each one rewrites oldVersion to the next
         * version so the following block also fires. For example, a database at 16 runs
         * addLocationAndSimType (17), resetDeviceAndSim (18) and recreateAddressTable (19), then
         * passes the final check untouched. A database older than 5, say 3, matches no block and
         * falls through to the wipe.
         */
        @Override
        public void onUpgrade(SQLiteDatabase sqdb, int oldVersion,
                              int newVersion) {
            Logger.info(TAG, "Upgrading version from " + oldVersion + " to "
                    + newVersion);

            if (oldVersion == VERSION_5) {
                Logger.info(TAG, "Upgrading database from A to B.");
                addCloudIdColumns(sqdb);

                oldVersion = VERSION_6;

            }

            if (oldVersion == VERSION_6) {
                Logger.info(TAG, "Upgrading database from B to C.");
                // The schema does not change at this step; the block only moves oldVersion from 6
                // to 7 so the chain continues.
                noOpUpgrade(sqdb);

                oldVersion = VERSION_7;
            }

            if (oldVersion == VERSION_7) {
                Logger.info(TAG, "Upgrading database from C to D.");
                rebuildDeviceTable(sqdb);

                oldVersion = VERSION_8;
            }

            if (oldVersion == VERSION_8) {
                Logger.info(TAG, "Upgrading database from D to E.");
                addControlModeColumn(sqdb);

                oldVersion = VERSION_9;
            }

            if (oldVersion == VERSION_9) {
                Logger.info(TAG, "Upgrading database from E to F.");
                dropFoundDeviceTable(sqdb);

                oldVersion = VERSION_10;
            }

            if (oldVersion == VERSION_10) {
                Logger.info(TAG, "Upgrading database from F to G.");
                createSafezoneWifiTable(sqdb);

                oldVersion = VERSION_11;
            }

            if (oldVersion == VERSION_11) {
                Logger.info(TAG, "Upgrading database from G to H.");
                addMacColumn(sqdb);

                oldVersion = VERSION_12;
            }

            if (oldVersion == VERSION_12) {
                Logger.info(TAG, "Upgrading database from H to I");
                addUsageGradientAndLocationTime(sqdb);

                oldVersion = VERSION_13;
            }

            if (oldVersion == VERSION_13) {
                Logger.info(TAG, "Upgrading database from I to J");
                applyAddressMigration(sqdb);

                oldVersion = VERSION_14;
            }

            if (oldVersion == VERSION_14) {
                Logger.info(TAG, "Upgrading database from J to K");
                addControlEnableColumn(sqdb);

                oldVersion = VERSION_15;
            }

            if (oldVersion == VERSION_15) {
                Logger.info(TAG, "Upgrading database from K to L");
                createBatteryTable(sqdb);

                oldVersion = VERSION_16;
            }

            if (oldVersion == VERSION_16) {
                Logger.info(TAG, "Upgrading database from L to M");
                addLocationAndSimType(sqdb);

                oldVersion = VERSION_17;
            }

            if (oldVersion == VERSION_17) {
                Logger.info(TAG, "Upgrading database from M to N");
                resetDeviceAndSim(sqdb);

                oldVersion = VERSION_18;
            }

            if (oldVersion == VERSION_18) {
                Logger.info(TAG, "Upgrading database from N to O");
                recreateAddressTable(sqdb);

                oldVersion = VERSION_19;
            }

            // Any start version the chain could not carry to DATABASE_VERSION ends here with all
            // data lost. Raising DATABASE_VERSION without adding a matching block sends every
            // existing install down this path, since oldVersion stops at 19.
            if (oldVersion != DATABASE_VERSION) {
                Logger.warn(TAG, "Upgrade unsuccessful -- destroying old data during upgrade");

                dropTables(sqdb);
                onCreate(sqdb);
            }
        }

        /**
         * Discards every stored address row; the table comes back empty with the same columns
         * createTables uses.
         */
        public void recreateAddressTable(SQLiteDatabase db) {
            db.execSQL("drop table if exists mt_address");
            db.execSQL("CREATE TABLE IF NOT EXISTS mt_address(id INTEGER PRIMARY KEY AUTOINCREMENT,latitude DOUBLE,longitude DOUBLE,type INTEGER,format_address TEXT,country TEXT,admin_name TEXT,city TEXT,district TEXT,street TEXT,nearby TEXT,create_time INTEGER,format_time TEXT)");
        }

        /**
         * Adds sim_info and mt_gps_info, then replaces mt_device outright, so stored device rows
         * are dropped rather than copied into the new table.
         */
        private void resetDeviceAndSim(SQLiteDatabase sqdb) {
            sqdb.execSQL("CREATE TABLE IF NOT EXISTS sim_info(id INTEGER PRIMARY KEY AUTOINCREMENT,sn TEXT,iccid TEXT,type INTEGER,status INTEGER,expiry_time INTEGER)");
            Log.i(TAG, "create sql: CREATE TABLE IF NOT EXISTS sim_info(id INTEGER PRIMARY KEY AUTOINCREMENT,sn TEXT,iccid TEXT,type INTEGER,status INTEGER,expiry_time INTEGER)");

            sqdb.execSQL("CREATE TABLE IF NOT EXISTS mt_gps_info(id INTEGER PRIMARY KEY AUTOINCREMENT,sn TEXT,work_status INTEGER,authority INTEGER,step INTEGER,step_goal INTEGER,calories INTEGER,calories_goal INTEGER,gps_syn_time INTEGER)");
            // DROP INDEX carries no IF EXISTS, so this step requires idx_d_sn to exist when it
            // runs.
            sqdb.execSQL(String.format("DROP INDEX %s", "idx_d_sn"));
            sqdb.execSQL("DROP TABLE IF EXISTS mt_device");
            // announce event 1104 after the old device table is dropped
            EventBus.getInstance().post(new MyntEvent(1104));

            // Rebuilt with the same column list createTables uses, so columns added by earlier
            // steps such as sim_type and is_control_enable are not carried over.
            sqdb.execSQL("CREATE TABLE IF NOT EXISTS mt_device(device_id INTEGER PRIMARY KEY AUTOINCREMENT,cloud_id TEXT,sn TEXT,name TEXT,mynt_type INTEGER,mac TEXT,password TEXT,pic TEXT,latitude DOUBLE,longitude DOUBLE,location_time INTEGER,location_accuracy INTEGER,firmware_version TEXT,hardware_version TEXT,software_version TEXT,usage INTEGER,usage_color_gradient TEXT,control_mode INTEGER,update_time INTEGER,pic_time INTEGER,state INTEGER,battery INTEGER)");
            sqdb.execSQL("CREATE UNIQUE INDEX idx_d_sn ON mt_device(sn)");
        }

        /**
         * Adds the per-device location table and a sim_type column on mt_device; existing rows
         * read NULL for sim_type because no default is given.
         */
        private void addLocationAndSimType(SQLiteDatabase sqdb) {
            sqdb.execSQL("CREATE TABLE IF NOT EXISTS mt_d_location(id INTEGER PRIMARY KEY AUTOINCREMENT,sn TEXT,latitude TEXT,longitude TEXT,address TEXT,location_type INTEGER,time INTEGER,format_time TEXT)");
            sqdb.execSQL(buildAddColumnSql("mt_device", "sim_type", " INTEGER"));
        }

        private void createBatteryTable(SQLiteDatabase sqdb) {
            sqdb.execSQL("CREATE TABLE IF NOT EXISTS mt_battery(id INTEGER PRIMARY KEY AUTOINCREMENT,sn TEXT,time INTEGER,value INTEGER,uploaded INTEGER)");
        }

        private void addControlEnableColumn(SQLiteDatabase sqdb) {
            sqdb.execSQL(buildAddColumnSql("mt_device", "is_control_enable", " INTEGER"));
        }

        private void addUsageGradientAndLocationTime(SQLiteDatabase sqdb) {
            // add usage color gradient column
            sqdb.execSQL(buildAddColumnSql("mt_device", "usage_color_gradient", " TEXT"));

            // add location time column
            sqdb.execSQL(buildAddColumnSql("mt_device", "location_time", " INTEGER"));
        }

        /**
         * Appending DEFAULT after the built statement gives, for the first table, "ALTER TABLE
         * mt_device ADD COLUMN cloud_id  INTEGER DEFAULT -1", so rows that already exist read -1
         * in the new column.
         */
        private void addCloudIdColumns(SQLiteDatabase sqdb) {
            sqdb.execSQL(buildAddColumnSql("mt_device", "cloud_id", " INTEGER") + " DEFAULT -1");
            sqdb.execSQL(buildAddColumnSql("mt_secure_locations",
                    "cloud_id", " INTEGER") + " DEFAULT -1");
        }

        private void noOpUpgrade(SQLiteDatabase sqdb) {

        }

        /**
         * Adds three flag columns with default 0, then swaps mt_device for a freshly created table
         * and copies the rows across. The rename keeps idx_d_sn attached to mt_device_old, so it
         * is dropped explicitly and re-created on the new table at the end.
         */
        private void rebuildDeviceTable(SQLiteDatabase sqdb) {
            // 1. add columns
            sqdb.execSQL(buildAddColumnSql("mt_device", "pic_time",
                    " INTEGER") + " DEFAULT 0");
            sqdb.execSQL(buildAddColumnSql("mt_device", "is_lost",
                    " INTEGER") + " DEFAULT 0");
            sqdb.execSQL(buildAddColumnSql("mt_device", "is_lost_found",
                    " INTEGER") + " DEFAULT 0");

            // 2. rename old table
            sqdb.execSQL(String.format("ALTER TABLE %s RENAME TO %s", "mt_device", "mt_device_old"));

            // 3. drop old device index
            sqdb.execSQL(String.format("DROP INDEX %s", "idx_d_sn"));

            sqdb.execSQL("CREATE TABLE IF NOT EXISTS mt_device(device_id INTEGER PRIMARY KEY AUTOINCREMENT,cloud_id TEXT,sn TEXT,name TEXT,mynt_type INTEGER,mac TEXT,password TEXT,pic TEXT,latitude DOUBLE,longitude DOUBLE,location_time INTEGER,location_accuracy INTEGER,firmware_version TEXT,hardware_version TEXT,software_version TEXT,usage INTEGER,usage_color_gradient TEXT,control_mode INTEGER,update_time INTEGER,pic_time INTEGER,state INTEGER,battery INTEGER)");
            // SELECT * copies by column position, so this copy relies on mt_device_old having the
            // same number and order of columns as the new table.
            sqdb.execSQL(String.format("INSERT INTO %s SELECT * FROM  %s ", "mt_device", "mt_device_old"));

            // 5. drop old table
            sqdb.execSQL(String.format("DROP TABLE %s", "mt_device_old"));

            // 6. recreate index
            sqdb.execSQL("CREATE UNIQUE INDEX idx_d_sn ON mt_device(sn)");
        }

        /**
         * Existing devices get control_mode -1 through the appended DEFAULT clause.
         */
        private void addControlModeColumn(SQLiteDatabase sqDb) {
            sqDb.execSQL(buildAddColumnSql("mt_device", "control_mode",
                    " INTEGER") + " DEFAULT -1");
        }

        private void dropFoundDeviceTable(SQLiteDatabase sqDb) {
            sqDb.execSQL("DROP TABLE IF EXISTS mt_found_device");
        }

        private void createSafezoneWifiTable(SQLiteDatabase sqDb) {
            sqDb.execSQL("CREATE TABLE IF NOT EXISTS mt_safezone_wifi(id INTEGER PRIMARY KEY AUTOINCREMENT,ssid TEXT,collect_type INTEGER,createtime INTEGER)");
        }

        private void addMacColumn(SQLiteDatabase sqDb) {
            sqDb.execSQL(buildAddColumnSql("mt_device", "mac", " TEXT"));
        }

        /**
         * Delegates this step to SchemaMigrator on the same connection, within the running
         * upgrade.
         */
        private void applyAddressMigration(SQLiteDatabase sqDb) {
            SchemaMigrator migrator = new SchemaMigrator();
            migrator.migrate(sqDb);
        }

        /**
         * columnType is inserted as given, and callers pass it with a leading space. For example,
         * ("mt_device", "mac", " TEXT") yields "ALTER TABLE mt_device ADD COLUMN mac  TEXT". Some
         * callers append a DEFAULT clause to the result.
         */
        private String buildAddColumnSql(String tableName, String columnName, String columnType) {
            return String.format("ALTER TABLE %s ADD COLUMN %s %s", tableName, columnName, columnType);
        }

        /**
         * Joins the target columns and the source expressions in array order, with commas and no
         * spaces. It adds a WHERE clause only when selection is non-empty, and null counts as
         * empty through TextUtils.isEmpty. For example, tableSource "s", tableTo "t", from
         * {"a","b"}, to {"x","y"} and selection "a > 0" give "INSERT INTO t (x,y) SELECT a,b FROM
         * s WHERE a > 0". The two arrays are not checked to be the same length.
         */
        private String buildCopyInsertSql(String tableSource, String tableTo, String[] from,
                                          String[] to, String selection) {
            StringBuilder sb = new StringBuilder();
            sb.append("INSERT INTO ");
            sb.append(tableTo);
            sb.append(" (");

            int size = to.length;
            for (int i = 0; i < size; i++) {
                sb.append(to[i]);

                // The comma goes only between items, so a single column produces no trailing
                // comma.
                if (i + 1 < size) {
                    sb.append(",");
                }
            }
            sb.append(") ");

            sb.append("SELECT ");

            size = from.length;
            for (int i = 0; i < size; i++) {
                sb.append(from[i]);

                if (i + 1 < size) {
                    sb.append(",");
                }
            }
            sb.append(" FROM ");
            sb.append(tableSource);


            if (!TextUtils.isEmpty(selection)) {
                sb.append(" WHERE ");
                sb.append(selection);
            }

            Log.i(TAG, "transfer sql: " + sb.toString());
            return sb.toString();
        }
    }

    /**
     * Alternative helper for which any version change discards all data: each table in dropTables
     * is dropped, then createTables runs.
     */
    public static class DropAllHelper extends BaseOpenHelper {

        public DropAllHelper(Context ctx) {
            super(ctx);
        }

        @Override
        public void onUpgrade(SQLiteDatabase sqdb, int oldVersion, int newVersion) {
            Logger.info(TAG, "Upgrading version from " + oldVersion + " to " + newVersion + " by dropping all tables");

            dropTables(sqdb);
            onCreate(sqdb);
        }
    }

    /**
     * Fixes the file name and target version for both helpers and passes null as the cursor
     * factory, so queries return default cursors. SQLiteOpenHelper calls onCreate only when the
     * file has no schema version yet.
     */
    public static abstract class BaseOpenHelper extends SQLiteOpenHelper {

        public BaseOpenHelper(Context ctx) {
            super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase sqdb) {
            createTables(sqdb);
        }
    }

    /**
     * Builds the full current schema. The table statements use IF NOT EXISTS, but the unique index
     * does not, so this must run where idx_d_sn is absent, as on a new file or after dropTables.
     * The unique index on sn means a second mt_device row with the same sn violates the constraint
     * on insert.
     */
    public static void createTables(SQLiteDatabase sqdb) {

        sqdb.execSQL("CREATE TABLE IF NOT EXISTS mt_device(device_id INTEGER PRIMARY KEY AUTOINCREMENT,cloud_id TEXT,sn TEXT,name TEXT,mynt_type INTEGER,mac TEXT,password TEXT,pic TEXT,latitude DOUBLE,longitude DOUBLE,location_time INTEGER,location_accuracy INTEGER,firmware_version TEXT,hardware_version TEXT,software_version TEXT,usage INTEGER,usage_color_gradient TEXT,control_mode INTEGER,update_time INTEGER,pic_time INTEGER,state INTEGER,battery INTEGER)");
        sqdb.execSQL("CREATE UNIQUE INDEX idx_d_sn ON mt_device(sn)");
        sqdb.execSQL("CREATE TABLE IF NOT EXISTS mt_secure_locations(location_id INTEGER PRIMARY KEY AUTOINCREMENT,cloud_id INTEGER,location_name TEXT,location_type INTEGER,secure_type INTEGER,wifi_name TEXT,address TEXT,latitude DOUBLE,longitude DOUBLE,update_time INTEGER)");
        sqdb.execSQL("CREATE TABLE IF NOT EXISTS mt_safezone_wifi(id INTEGER PRIMARY KEY AUTOINCREMENT,ssid TEXT,collect_type INTEGER,createtime INTEGER)");
        sqdb.execSQL("CREATE TABLE IF NOT EXISTS mt_usage(id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT,sn TEXT,value INTEGER,phone_alarm_type INTEGER,mynt_alarm_type INTEGER,sensitivity_type INTEGER,location_frequency INTEGER,activity_alarm_type INTEGER,activity_alarm_step INTEGER,activity_alarm_time INTEGER)");
        sqdb.execSQL("CREATE TABLE IF NOT EXISTS mt_control(id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT,sn TEXT,value INTEGER,click INTEGER,double_click INTEGER,triple_click INTEGER,long_click INTEGER,clickHold INTEGER)");
        sqdb.execSQL("CREATE TABLE IF NOT EXISTS mt_address(id INTEGER PRIMARY KEY AUTOINCREMENT,latitude DOUBLE,longitude DOUBLE,type INTEGER,format_address TEXT,country TEXT,admin_name TEXT,city TEXT,district TEXT,street TEXT,nearby TEXT,create_time INTEGER,format_time TEXT)");
        sqdb.execSQL("CREATE TABLE IF NOT EXISTS mt_battery(id INTEGER PRIMARY KEY AUTOINCREMENT,sn TEXT,time INTEGER,value INTEGER,uploaded INTEGER)");
        sqdb.execSQL("CREATE TABLE IF NOT EXISTS mt_d_location(id INTEGER PRIMARY KEY AUTOINCREMENT,sn TEXT,latitude TEXT,longitude TEXT,address TEXT,location_type INTEGER,time INTEGER,format_time TEXT)");
        sqdb.execSQL("CREATE TABLE IF NOT EXISTS sim_info(id INTEGER PRIMARY KEY AUTOINCREMENT,sn TEXT,iccid TEXT,type INTEGER,status INTEGER,expiry_time INTEGER)");
        sqdb.execSQL("CREATE TABLE IF NOT EXISTS mt_gps_info(id INTEGER PRIMARY KEY AUTOINCREMENT,sn TEXT,work_status INTEGER,authority INTEGER,step INTEGER,step_goal INTEGER,calories INTEGER,calories_goal INTEGER,gps_syn_time INTEGER)");
    }

    /**
     * IF EXISTS lets each drop succeed even on a partly built schema, so this can run from any
     * older version.
     */
    public static void dropTables(SQLiteDatabase sqdb) {

        sqdb.execSQL("DROP TABLE IF EXISTS mt_device");
        sqdb.execSQL("DROP TABLE IF EXISTS mt_secure_locations");
        sqdb.execSQL("DROP TABLE IF EXISTS mt_usage");
        sqdb.execSQL("DROP TABLE IF EXISTS mt_control");
        sqdb.execSQL("DROP TABLE IF EXISTS mt_address");
        sqdb.execSQL("DROP TABLE IF EXISTS mt_battery");
        sqdb.execSQL("DROP TABLE IF EXISTS mt_d_location");
        sqdb.execSQL("DROP TABLE IF EXISTS sim_info");
        sqdb.execSQL("DROP TABLE IF EXISTS mt_gps_info");
    }


    /**
     * Schema versions handled by onUpgrade; 5 is the oldest one it migrates from.
     */
    public static final int VERSION_5 = 5;
    public static final int VERSION_6 = 6;
    public static final int VERSION_7 = 7;
    public static final int VERSION_8 = 8;
    public static final int VERSION_9 = 9;
    public static final int VERSION_10 = 10;
    public static final int VERSION_11 = 11;
    public static final int VERSION_12 = 12;
    public static final int VERSION_13 = 13;
    public static final int VERSION_14 = 14;
    public static final int VERSION_15 = 15;
    public static final int VERSION_16 = 16;
    public static final int VERSION_17 = 17;
    public static final int VERSION_18 = 18;
    public static final int VERSION_19 = 19;

    /**
     * Version stamped by both helpers; onUpgrade's final check compares against it.
     */
    public static final int DATABASE_VERSION = VERSION_19;
    public static final String DATABASE_NAME = "mynt.db";

    /**
     * Created in the constructor and closed when the open count reaches zero. It is kept as the
     * same instance, so the next getWritableDatabase reopens the file through it.
     */
    private BaseOpenHelper dbHelper;

    private Context context;

    /**
     * Holder idiom: the instance is built on the first getInstance call, and JVM class
     * initialization guarantees it is built once even under concurrent calls. The application
     * instance must already exist at that moment, since it supplies the Context.
     */
    private static class InstanceHolder {

        static final MyntDatabase INSTANCE = new MyntDatabase(MyntApplication.getInstance());
    }

    public static MyntDatabase getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * getWritableDatabase opens the file on first use, running onCreate or onUpgrade at that
     * point, and returns the open connection after that.
     */
    private SQLiteDatabase openWritableDatabase() {
        return dbHelper.getWritableDatabase();
    }

    /**
     * Each call raises the open count, and the caller must balance it with closeDatabase or the
     * helper is never closed.
     */
    @Override
    public SQLiteDatabase getDatabase() {
        acquire();
        return openWritableDatabase();
    }

    @Override
    public void closeDatabase() {
        release();
    }

    /**
     * Acquires before starting, so the connection stays open for the whole transaction;
     * endTransaction releases that same count.
     */
    @Override
    public void beginTransaction() {
        acquire();
        openWritableDatabase().beginTransaction();
    }

    /**
     * Takes no count of its own, so it belongs between beginTransaction and endTransaction.
     */
    @Override
    public void setTransactionSuccessful() {
        openWritableDatabase().setTransactionSuccessful();
    }

    /**
     * The transaction is ended before the release, because a release that brings the count to zero
     * closes the helper and with it the connection.
     */
    @Override
    public void endTransaction() {
        openWritableDatabase().endTransaction();
        release();
    }

    /**
     * Only fills a null helper, so repeated calls keep the existing one.
     */
    private void initHelper() {
        if (dbHelper == null) {
            dbHelper = new UpgradingHelper(context);
        }
    }

    private void releaseHelper() {
        if (dbHelper != null) {
            dbHelper.close();
            dbHelper = null;
        }
    }

    /**
     * Number of outstanding acquires; guarded by this instance's monitor.
     */
    private int openCount = 0;

    /**
     * No file is opened here; opening and any upgrade are deferred to the first
     * getWritableDatabase.
     */
    private MyntDatabase(Context context) {
        this.context = context;
        initHelper();
    }

    /**
     * Closes and nulls the helper when the instance is finalized; super.finalize runs even if
     * closing throws.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            releaseHelper();
        } finally {
            super.finalize();
        }
    }

    public void acquire() {
        synchronized (this) {
            openCount++;
        }
    }

    /**
     * The count is checked and lowered under the same lock as acquire, and the close happens
     * inside it, so no acquire can slip in between the count reaching zero and the helper closing.
     * Example: two getDatabase calls leave the count at 2, the first closeDatabase brings it to 1,
     * and the second brings it to 0 and closes the helper. A third closeDatabase throws
     * IllegalStateException.
     */
    public void release() {
        boolean closeNow = false;

        synchronized (this) {
            if (openCount <= 0) {
                throw new IllegalStateException("attempt to release an not acquired object: " + this);
            }
            openCount--;
            closeNow = (openCount == 0);
            if (closeNow) {
                closeHelper();
            }
        }
    }

    private void closeHelper() {
        dbHelper.close();
    }

}
