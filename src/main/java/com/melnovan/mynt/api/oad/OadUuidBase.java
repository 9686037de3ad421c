/*
 * Defines fixed UUIDs for an update service's characteristics, plus helpers that turn a short id
 * into a full UUID string or object.
 */
package com.melnovan.mynt.api.oad;

import com.melnovan.bluetooth.le.BleUuids;

import java.util.UUID;

public class OadUuidBase extends BleUuids {

    /**
     * Filling the placeholder with "FFC0" gives the CONTROL_UUID string; UUID.fromString ignores
     * case.
     */
    protected static final String UUID_TEMPLATE = "F000****-0451-4000-B000-000000000000";

    public static final UUID CONTROL_UUID = UUID.fromString("f000ffc0-0451-4000-b000-000000000000");
    public static final UUID MEM_DEV_UUID = UUID.fromString("f000ffc1-0451-4000-b000-000000000000");
    public static final UUID GPIO_MAP_UUID = UUID.fromString("f000ffc2-0451-4000-b000-000000000000");
    /**
     * These four use the standard Bluetooth base UUID form.
     */
    public static final UUID PATCH_LENGTH_UUID = UUID.fromString("0000CCC0-0000-1000-8000-00805F9B34FB");
    public static final UUID BLOCK_UUID = UUID.fromString("0000CCC1-0000-1000-8000-00805F9B34FB");
    public static final UUID DESCRIPTOR_UUID = UUID.fromString("0000CCC2-0000-1000-8000-00805F9B34FB");
    public static final UUID REBOOT_UUID = UUID.fromString("0000CCC3-0000-1000-8000-00805F9B34FB");


    // Replaces the "****" placeholder of the template with the given short id
    protected static String expandTemplate(String s) {
        return UUID_TEMPLATE.replace("****", s);
    }

    protected static UUID parseUuid(String altUuid) {
        // UUID.fromString throws IllegalArgumentException if the expanded string is not a valid
        // UUID.
        return UUID.fromString(expandUuid(altUuid));
    }

}
