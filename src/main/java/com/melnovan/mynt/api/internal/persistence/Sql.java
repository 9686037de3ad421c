/*
 * Holds the nearby_device table name, its column names and the SQL that creates and drops the
 * table, shared by the classes that implement this interface. The unique index on sn is what makes
 * sn usable as the row key. Unlike the table statement, the index statement has no IF NOT EXISTS
 * guard, so it relies on running only against a database where the index is absent.
 */
package com.melnovan.mynt.api.internal.persistence;

public interface Sql {

    static final String TB_NEARBY_DEVICE = "nearby_device";

    static final String ID = "id";

    // 基础信息
    static final String SN = "sn";
    static final String LATITUDE = "latitude";
    static final String LONGITUDE = "longitude";
    static final String FOUND_TIME = "found_time";
    static final String UPLOAD_TIME = "upload_time";
    static final String STATE = "state";

    static final String CREATE_TB_NEARBY_DEVICE = "CREATE TABLE IF NOT EXISTS nearby_device("
            + SN + " TEXT,"
            + LATITUDE + " DOUBLE,"
            + LONGITUDE + " DOUBLE,"
            + FOUND_TIME + " INTEGER,"
            + UPLOAD_TIME + " INTEGER,"
            + STATE + " INTEGER)";

    static final String CREATE_TB_NEARBY_DEVICE_IDX_SN = "CREATE UNIQUE INDEX "
            + "idx_nearby_sn ON nearby_device(" + SN + ")";

    static final String DROP_TB_NEARBY_DEVICE = "DROP TABLE IF EXISTS " + TB_NEARBY_DEVICE;

}
