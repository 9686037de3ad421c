package com.melnovan.mynt.persistence.db.schema;

/**
 * Table and columns of sim_info, as MyntDatabase creates it.
 */
public interface SimInfoSchema {

    String TB_NAME = "sim_info";

    String CN_SN = "sn";
    String CN_ICCID = "iccid";
    String CN_TYPE = "type";
    String CN_STATUS = "status";
    String CN_EXPIRY_TIME = "expiry_time";
}
