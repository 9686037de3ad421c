/*
 * Holds only string constants, implicitly public, static and final, naming the table and its ten
 * columns for SQL.
 */
package com.melnovan.mynt.persistence.db.schema;

/**
 * Table and columns of mt_secure_locations, as MyntDatabase creates it.
 */
public interface SecureLocationSchema {

    String TB_SECURE_LOCATIONS = "mt_secure_locations";

    /**
     * Each column matches a MotionState field, from the location id through the update time.
     */
    String SL_ID = "location_id";
    String CLOUD_ID = "cloud_id";
    String SL_NAME = "location_name";
    String SL_TYPE = "location_type";
    String SL_SECURE_TYPE = "secure_type";
    String SL_WIFI_NAME = "wifi_name";
    String SL_ADDRESS = "address";
    String SL_LATITUDE = "latitude";
    String SL_LONGITUDE = "longitude";
    String UPDATE_TIME = "update_time";
}
