/*
 * Converts between full Bluetooth UUIDs built on the base template and their four-digit short
 * forms, as strings or UUID objects.
 */
package com.melnovan.bluetooth.le;

import java.util.UUID;

public class BleUuids {
    protected static final String BASE_UUID_TEMPLATE = "0000****-0000-1000-8000-00805F9B34FB";

    public static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static String getShortUuid(UUID uuid) {
        return getShortUuid(uuid.toString());
    }

    /**
     * Takes characters 4 to 7 of the string form, upper-cased. For example, CLIENT_CONFIG_UUID
     * gives "2902". A string shorter than 8 characters throws.
     */
    public static String getShortUuid(String uuid) {
        // 0000XXXX-0000-1000-8000-00805F9B34FB
        return uuid.substring(4, 8).toUpperCase();
    }

    public static String expandUuid(String shortUuid) {
        return BASE_UUID_TEMPLATE.replace("****", shortUuid);
    }

    public static UUID toUuid(String shortUuid) {
        return UUID.fromString(expandUuid(shortUuid));
    }
}
