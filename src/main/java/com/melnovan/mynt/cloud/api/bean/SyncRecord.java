/*
 * Record of a sync entry: type, creation time, path and name, all public.
 */
package com.melnovan.mynt.cloud.api.bean;

public class SyncRecord {

    public static final int STATUS_0 = 0;
    public static final int STATUS_1 = 1;

    public int type;
    public long createTime;
    public String path;
    public String name;

}
