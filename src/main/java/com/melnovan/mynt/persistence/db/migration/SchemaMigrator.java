/*
 * Upgrades the app's SQLite schema in one pass. It creates the address, usage and control tables.
 * It then moves each device's JSON-encoded click and alarm settings out of mt_device into per-mode
 * rows of mt_control and mt_usage, and finally rebuilds mt_device with a new column set. migrate
 * reads every old mt_device row first and hands each serial number and its JSON text to the two
 * private helpers, which parse it and run one INSERT per named mode. The device table is rebuilt
 * only after that read, because the copy step drops the two JSON columns.
 */
package com.melnovan.mynt.persistence.db.migration;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melnovan.common.Logger;
import com.melnovan.mynt.device.DeviceState;
import com.melnovan.mynt.preset.AlarmType;
import com.melnovan.mynt.preset.ClickMapping;
import com.melnovan.mynt.preset.ControlPresets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no fields, so one instance can run migrate on any open writable database. It opens no
 * transaction of its own, so what a failure part way leaves behind depends on the caller.
 */
public class SchemaMigrator {

    /**
     * Expects a schema where mt_device still has controlCustomClickEventString,
     * usageCustomTypeString and an index named idx_d_sn. The read query names both columns and
     * DROP INDEX has no IF EXISTS, so on an already migrated database this method throws at those
     * steps. The three CREATE TABLE IF NOT EXISTS statements do nothing when the tables exist; in
     * that case the helper inserts add rows beside any already there.
     */
    public void migrate(SQLiteDatabase db) {
        // create address table
        db.execSQL("CREATE TABLE IF NOT EXISTS mt_address("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "latitude DOUBLE,longitude DOUBLE,type INTEGER,"
                + "format_address TEXT,country TEXT,admin_name TEXT,"
                + "city TEXT,district TEXT,street TEXT,nearby TEXT,create_time INTEGER,"
                + "format_time TEXT"
                + ")"
        );

        // create usage table
        db.execSQL("CREATE TABLE IF NOT EXISTS mt_usage("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "name TEXT,sn TEXT,value INTEGER,phone_alarm_type INTEGER,"
                + "mynt_alarm_type INTEGER,sensitivity_type INTEGER,"
                + "location_frequency INTEGER,activity_alarm_type INTEGER,"
                + "activity_alarm_step INTEGER,activity_alarm_time INTEGER"
                + ")"
        );

        // create control table
        db.execSQL("CREATE TABLE IF NOT EXISTS mt_control("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "name TEXT,sn TEXT,value INTEGER,"
                + "click INTEGER,double_click INTEGER,triple_click INTEGER,"
                + "long_click INTEGER,clickHold INTEGER"
                + ")"
        );

        // move the JSON settings of each device into mt_control and mt_usage
        Cursor modes = null;
        // The cursor is closed in finally so it is released even when a cursor call or a helper
        // throws. The helpers catch only JSONException, so SQL errors reach this finally.
        try {
            modes = db.rawQuery(String.format("select %s, %s, %s from %s",
                    "sn",
                    "controlCustomClickEventString",
                    "usageCustomTypeString",
                    "mt_device"), null);

            while (modes.moveToNext()) {
                // The query lists these three columns, so getColumnIndex finds each of them. A SQL
                // NULL comes back as null from getString, and the checks below skip it.
                String sn = modes.getString(modes.getColumnIndex("sn"));
                String controlJSONString = modes.getString(modes.getColumnIndex("controlCustomClickEventString"));
                String usageJSONString = modes.getString(modes.getColumnIndex("usageCustomTypeString"));

                // 把 GSON 的字段迁移到表 mt_control
                if (sn != null && controlJSONString != null && !controlJSONString.equals("")) {
                    // A device gets control rows only when it has both a serial number and
                    // non-empty control JSON. Otherwise nothing is written for it, and its control
                    // JSON is gone once the old table is dropped.
                    insertControlEvents(db, sn, controlJSONString);
                }

                // 把 GSON 的字段迁移到表 mt_usage
                if (sn != null && usageJSONString != null && !usageJSONString.equals("")) {
                    // Checked apart from the control JSON, so a device can end up with usage rows
                    // and no control rows, or the reverse.
                    insertUsageTypes(db, sn, usageJSONString);
                }
            }
        } finally {
            if (modes != null) {
                modes.close();
            }
        }

        // sqlite3 数据库同时删除多个字段的sql语句
        String selectFiled = String.format("SELECT %s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s",
                "cloud_id",
                "update_time",
                "device_id",
                "name",
                "sn",
                "mac",
                "password",
                "pic",
                "latitude",
                "longitude",
                "firmware_version",
                "hardware_version",
                "software_version",
                "control_mode",
                "usage",
                "state",
                "pic_time",
                "usage_color_gradient",
                "location_time");
        // Both lists name the same 19 columns in the same order, and INSERT ... SELECT pairs them
        // by position, so an edit to one must be mirrored in the other. The two JSON columns are
        // left out, which is why they are read above before the table is replaced.
        String insertFiled = String.format("(%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s)",
                "cloud_id",
                "update_time",
                "device_id",
                "name",
                "sn",
                "mac",
                "password",
                "pic",
                "latitude",
                "longitude",
                "firmware_version",
                "hardware_version",
                "software_version",
                "control_mode",
                "usage",
                "state",
                "pic_time",
                "usage_color_gradient",
                "location_time");

        // rename
        db.execSQL(String.format("ALTER TABLE %s RENAME TO %s", "mt_device", "mt_device_old"));

        // drop old index
        String sqlOldIndex = String.format("DROP INDEX %s", "idx_d_sn");
        // After the rename the old index still exists under the name idx_d_sn, now on
        // mt_device_old. Dropping it here frees that name for the unique index created at the end,
        // which would otherwise fail.
        db.execSQL(sqlOldIndex);

        // 新建表, 并导入
        db.execSQL("CREATE TABLE IF NOT EXISTS mt_device("
                + "device_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "cloud_id TEXT,sn TEXT,name TEXT,mynt_type INTEGER,"
                + "mac TEXT,password TEXT,pic TEXT,latitude DOUBLE,longitude DOUBLE,"
                + "location_time INTEGER,location_accuracy INTEGER,"
                + "firmware_version TEXT,hardware_version TEXT,software_version TEXT,"
                + "usage INTEGER,usage_color_gradient TEXT,control_mode INTEGER,"
                + "update_time INTEGER,pic_time INTEGER,state INTEGER,battery INTEGER"
                + ")"
        );

        // Copies device_id along with the rest, so existing ids are kept. mynt_type,
        // location_accuracy and battery are not in the list and have no declared default, so they
        // are NULL in every copied row. The built text reads INSERT INTO mt_device
        // (cloud_id,...,location_time) SELECT cloud_id,...,location_time FROM  mt_device_old.
        String sql = String.format("INSERT INTO %s " + insertFiled + " " + selectFiled + " FROM  %s ", "mt_device", "mt_device_old");
        db.execSQL(sql);

        // delete table
        db.execSQL(String.format("DROP TABLE %s", "mt_device_old"));

        // Created after the copy rather than with the table. If the old table held two rows with
        // the same sn, the copy still succeeds and this statement then throws.
        db.execSQL("CREATE UNIQUE INDEX idx_d_sn ON mt_device(sn)");
    }

    /**
     * Writes five mt_control rows for one serial number, one each for the camera, ppt, custom,
     * default and music modes. Each row takes its mode id from ControlPresets and its five action
     * codes from the matching sub-object of the JSON. A JSONException anywhere in the try is
     * logged and skips the remaining inserts; rows this call already inserted are not removed
     * here.
     */
    private void insertControlEvents(SQLiteDatabase db, String sn, String json) {
        try {
            JSONObject jsonEvents = new JSONObject(json);

            // 相机
            ClickMapping cClickMapping = ClickMapping.fromJson("camera", jsonEvents.optJSONObject("camera"));
            // Only sn is bound as a parameter; the mode name and numbers are formatted straight
            // into the SQL text. %d accepts only integral values, so the id and action fields must
            // be integer types or format throws IllegalFormatConversionException. With a mode id
            // of 2 and actions 1,0,0,3,0 the text ends in values(?, 'camera', 2,1,0,0,3,0).
            String sCSql = String.format("insert into %s (%s, %s, %s, %s, %s, %s,%s,%s) values(?, '%s', %d,%d,%d,%d,%d,%d)",
                    "mt_control", "sn", "name",
                    "value",
                    "click", "double_click", "triple_click",
                    "long_click", "clickHold",
                    "camera", ControlPresets.CAMERA_MODE_ID, cClickMapping.clickAction,
                    cClickMapping.doubleClickAction, cClickMapping.tripleClickAction, cClickMapping.longClickAction,
                    cClickMapping.clickHoldAction);
            db.execSQL(sCSql, new Object[]{sn});

            // PPT
            ClickMapping pClickMapping = ClickMapping.fromJson("ppt", jsonEvents.optJSONObject("ppt"));
            String sPSql = String.format("insert into %s (%s, %s, %s, %s, %s, %s,%s,%s) values(?, '%s', %d,%d,%d,%d,%d,%d)",
                    "mt_control", "sn", "name",
                    "value",
                    "click", "double_click", "triple_click",
                    "long_click", "clickHold",
                    "ppt", ControlPresets.PPT_MODE_ID, pClickMapping.clickAction,
                    pClickMapping.doubleClickAction, pClickMapping.tripleClickAction, pClickMapping.longClickAction,
                    pClickMapping.clickHoldAction);
            // Same pattern as the camera row. The click, double_click, triple_click, long_click
            // and clickHold slots are matched by position, so the column list and the argument
            // order must change together.
            db.execSQL(sPSql, new Object[]{sn});

            // Custom
            ClickMapping cusClickMapping = ClickMapping.fromJson("custom", jsonEvents.optJSONObject("custom"));
            String sCusSql = String.format("insert into %s (%s, %s, %s, %s, %s, %s,%s,%s) values(?, '%s', %d,%d,%d,%d,%d,%d)",
                    "mt_control", "sn", "name",
                    "value",
                    "click", "double_click", "triple_click",
                    "long_click", "clickHold",
                    "custom", ControlPresets.CUSTOM_MODE_ID, cusClickMapping.clickAction,
                    cusClickMapping.doubleClickAction, cusClickMapping.tripleClickAction, cusClickMapping.longClickAction,
                    cusClickMapping.clickHoldAction);
            db.execSQL(sCusSql, new Object[]{sn});

            // default
            ClickMapping defaultClickMapping = ClickMapping.fromJson("default", jsonEvents.optJSONObject("default"));
            String sDefaultSql = String.format("insert into %s (%s, %s, %s, %s, %s, %s,%s,%s) values(?, '%s', %d,%d,%d,%d,%d,%d)",
                    "mt_control", "sn", "name",
                    "value",
                    "click", "double_click", "triple_click",
                    "long_click", "clickHold",
                    "default", ControlPresets.DEFAULT_MODE_ID, defaultClickMapping.clickAction,
                    defaultClickMapping.doubleClickAction, defaultClickMapping.tripleClickAction, defaultClickMapping.longClickAction,
                    defaultClickMapping.clickHoldAction);
            db.execSQL(sDefaultSql, new Object[]{sn});

            // music
            ClickMapping musicClickMapping = ClickMapping.fromJson("music", jsonEvents.optJSONObject("music"));
            String sMusicSql = String.format("insert into %s (%s, %s, %s, %s, %s, %s,%s,%s) values(?, '%s', %d,%d,%d,%d,%d,%d)",
                    "mt_control", "sn", "name",
                    "value",
                    "click", "double_click", "triple_click",
                    "long_click", "clickHold",
                    "music", ControlPresets.MUSIC_MODE_ID, musicClickMapping.clickAction,
                    musicClickMapping.doubleClickAction, musicClickMapping.tripleClickAction, musicClickMapping.longClickAction,
                    musicClickMapping.clickHoldAction);
            db.execSQL(sMusicSql, new Object[]{sn});
        } catch (JSONException e) {
            // Only JSON failures are caught here. An SQLException from execSQL propagates out
            // through migrate.
            e.printStackTrace();
            Logger.e(DeviceState.class.getName(), e.getMessage());
        }
    }

    /**
     * Writes ten mt_usage rows for one serial number, one per named usage type. Each row gets a
     * fixed value code plus the mynt_alarm_type, phone_alarm_type and sensitivity_type from the
     * matching JSON sub-object. location_frequency and the activity_alarm columns are not in the
     * insert list, so they stay NULL.
     */
    private void insertUsageTypes(SQLiteDatabase db, String sn, String json) {
        try {
            JSONObject jsonModes = new JSONObject(json);

            // All ten types are built before any insert runs. So a JSONException thrown in this
            // block comes before the first insert and leaves no usage rows from this call.
            AlarmType keysType = AlarmType.fromJson("keys", jsonModes.optJSONObject("keys"));
            AlarmType purseType = AlarmType.fromJson("purse", jsonModes.optJSONObject("purse"));
            AlarmType backpackType = AlarmType.fromJson("backpack", jsonModes.optJSONObject("backpack"));
            AlarmType walletType = AlarmType.fromJson("wallet", jsonModes.optJSONObject("wallet"));
            AlarmType petType = AlarmType.fromJson("pet", jsonModes.optJSONObject("pet"));
            AlarmType luggagecaseType = AlarmType.fromJson("luggagecase", jsonModes.optJSONObject("luggagecase"));
            AlarmType customType = AlarmType.fromJson("custom", jsonModes.optJSONObject("custom"));
            AlarmType carType = AlarmType.fromJson("car", jsonModes.optJSONObject("car"));
            AlarmType suitcaseType = AlarmType.fromJson("suitcase", jsonModes.optJSONObject("suitcase"));
            AlarmType childType = AlarmType.fromJson("child", jsonModes.optJSONObject("child"));

            // The value codes are fixed per name and do not follow insertion order: keys 0, wallet
            // 1, purse 2, car 3, child 4, pet 5, backpack 6, suitcase 7, luggagecase 8, custom -1.
            // The three alarm fields follow the column list, so with myntAlarmType 1,
            // phoneAlarmType 2 and sensitivityType 3 the row ends in values(?, 'keys', 0,  1,2,3).
            String sontentValuesKey = String.format("insert into %s (%s, %s, %s, %s, %s, %s) values(?, '%s', %d,  %d,%d,%d)",
                    "mt_usage", "sn", "name", "value", "mynt_alarm_type",
                    "phone_alarm_type", "sensitivity_type",
                    "keys", 0, keysType.myntAlarmType,
                    keysType.phoneAlarmType, keysType.sensitivityType);
            // sn goes through the ? placeholder and is the only value not written into the SQL
            // text.
            db.execSQL(sontentValuesKey, new Object[]{sn});

            String sontentValuesPurse = String.format("insert into %s (%s, %s, %s, %s, %s, %s) values(?, '%s', %d,  %d,%d,%d)",
                    "mt_usage", "sn", "name", "value", "mynt_alarm_type",
                    "phone_alarm_type", "sensitivity_type",
                    "purse", 2, purseType.myntAlarmType,
                    purseType.phoneAlarmType, purseType.sensitivityType);
            db.execSQL(sontentValuesPurse, new Object[]{sn});

            String sontentValuesBackpack = String.format("insert into %s (%s, %s, %s, %s, %s, %s) values(?, '%s', %d,  %d,%d,%d)",
                    "mt_usage", "sn", "name", "value", "mynt_alarm_type",
                    "phone_alarm_type", "sensitivity_type",
                    "backpack", 6, backpackType.myntAlarmType,
                    backpackType.phoneAlarmType, backpackType.sensitivityType);
            db.execSQL(sontentValuesBackpack, new Object[]{sn});

            String sontentValuesWallet = String.format("insert into %s (%s, %s, %s, %s, %s, %s) values(?, '%s', %d,  %d,%d,%d)",
                    "mt_usage", "sn", "name", "value", "mynt_alarm_type",
                    "phone_alarm_type", "sensitivity_type",
                    "wallet", 1, walletType.myntAlarmType,
                    walletType.phoneAlarmType, walletType.sensitivityType);
            db.execSQL(sontentValuesWallet, new Object[]{sn});

            String sontentValuesPet = String.format("insert into %s (%s, %s, %s, %s, %s, %s) values(?, '%s', %d,  %d,%d,%d)",
                    "mt_usage", "sn", "name", "value", "mynt_alarm_type",
                    "phone_alarm_type", "sensitivity_type",
                    "pet", 5, petType.myntAlarmType,
                    petType.phoneAlarmType, petType.sensitivityType);
            db.execSQL(sontentValuesPet, new Object[]{sn});

            String sontentValuesLuggagecase = String.format("insert into %s (%s, %s, %s, %s, %s, %s) values(?, '%s', %d,  %d,%d,%d)",
                    "mt_usage", "sn", "name", "value", "mynt_alarm_type",
                    "phone_alarm_type", "sensitivity_type",
                    "luggagecase", 8, luggagecaseType.myntAlarmType,
                    luggagecaseType.phoneAlarmType, luggagecaseType.sensitivityType);
            db.execSQL(sontentValuesLuggagecase, new Object[]{sn});

            String sontentValuesCustom = String.format("insert into %s (%s, %s, %s, %s, %s, %s) values(?, '%s', %d,  %d,%d,%d)",
                    "mt_usage", "sn", "name", "value", "mynt_alarm_type",
                    "phone_alarm_type", "sensitivity_type",
                    "custom", -1, customType.myntAlarmType,
                    customType.phoneAlarmType, customType.sensitivityType);
            // custom is the only usage type with a negative value code.
            db.execSQL(sontentValuesCustom, new Object[]{sn});

            String sontentValuesCar = String.format("insert into %s (%s, %s, %s, %s, %s, %s) values(?, '%s', %d,  %d,%d,%d)",
                    "mt_usage", "sn", "name", "value", "mynt_alarm_type",
                    "phone_alarm_type", "sensitivity_type",
                    "car", 3, carType.myntAlarmType,
                    carType.phoneAlarmType, carType.sensitivityType);
            db.execSQL(sontentValuesCar, new Object[]{sn});

            String sontentValuesSuitcase = String.format("insert into %s (%s, %s, %s, %s, %s, %s) values(?, '%s', %d,  %d,%d,%d)",
                    "mt_usage", "sn", "name", "value", "mynt_alarm_type",
                    "phone_alarm_type", "sensitivity_type",
                    "suitcase", 7, suitcaseType.myntAlarmType,
                    suitcaseType.phoneAlarmType, suitcaseType.sensitivityType);
            db.execSQL(sontentValuesSuitcase, new Object[]{sn});

            String sontentValuesChild = String.format("insert into %s (%s, %s, %s, %s, %s, %s) values(?, '%s', %d,  %d,%d,%d)",
                    "mt_usage", "sn", "name", "value", "mynt_alarm_type",
                    "phone_alarm_type", "sensitivity_type",
                    "child", 4, childType.myntAlarmType,
                    childType.phoneAlarmType, childType.sensitivityType);
            db.execSQL(sontentValuesChild, new Object[]{sn});
        } catch (JSONException e) {
            // Because every type is built before the first insert, a JSONException caught here
            // leaves no usage rows from this call. SQL errors are not caught and propagate out
            // through migrate.
            e.printStackTrace();
            Logger.e(DeviceState.class.getName(), e.getMessage());
        }
    }

}
