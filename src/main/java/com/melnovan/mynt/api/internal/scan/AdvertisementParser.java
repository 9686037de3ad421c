/*
 * Wraps the platform ScanRecord parse of raw advertisement bytes and shields callers from a
 * missing record.
 */
package com.melnovan.mynt.api.internal.scan;

import android.bluetooth.le.ScanRecord;
import android.os.ParcelUuid;
import android.util.SparseArray;

import java.util.List;

/**
 * Reads the service UUIDs and manufacturer data of a raw advertisement.
 */
public class AdvertisementParser {

    private final ScanRecord record;

    private AdvertisementParser(ScanRecord record) {
        this.record = record;
    }

    public static AdvertisementParser parse(byte[] scanRecord) {
        return new AdvertisementParser(ScanRecord.parseFromBytes(scanRecord));
    }

    public List<ParcelUuid> getServiceUuids() {
        // A missing record yields null here but an empty SparseArray below, so only the UUID list
        // needs a null check.
        return record == null ? null : record.getServiceUuids();
    }

    public SparseArray<byte[]> getManufacturerSpecificData() {
        return record == null ? new SparseArray<byte[]>() : record.getManufacturerSpecificData();
    }
}
