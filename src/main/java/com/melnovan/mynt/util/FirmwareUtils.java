/*
 * Derives device capability flags and a normalized firmware number from a device model or state,
 * giving false or 0 for a null device. getFirmwareVersion maps the numeric software version onto
 * separate ranges by device type, and getFirmwareVersionById does the same for a device looked up
 * by id in the DeviceRegistry.
 */
package com.melnovan.mynt.util;

import android.text.TextUtils;

import com.melnovan.mynt.api.model.Device;
import com.melnovan.mynt.device.DeviceState;
import com.melnovan.mynt.manager.DeviceRegistry;

public class FirmwareUtils {

    /**
     * Maps device.version 2 to 1 and 3 to 2. A null device or any other value gives 0.
     */
    public static int getDeviceType(Device device) {
        int deviceType = 0;
        if (device != null) {
            switch (device.version) {
                case 2:
                    deviceType = 1;
                    break;
                case 3:
                    deviceType = 2;
                    break;
            }
        }
        return deviceType;
    }

    /**
     * False only for a null state, or for device type 1 when the state is not the owner and its
     * authority is not 1; every other case, unknown types included, is available.
     */
    public static boolean isAvailable(DeviceState deviceState) {
        if (deviceState == null) {
            return false;
        }

        if (deviceState.getDeviceType() == 1
                && !deviceState.isOwner()
                && deviceState.getAuthority() != 1) {
            return false;
        }
        return true;
    }

    /**
     * Types 0 and 2 follow the online flag. Type 1 is enabled when online; when offline, work
     * status 12 or 13 disables it, otherwise SIM type 201 needs SIM status 101 or 106 and any
     * other SIM type is enabled. Any other type is disabled.
     */
    public static boolean isEnabled(DeviceState deviceState) {
        if (deviceState == null) {
            return false;
        } else if (deviceState.getDeviceType() == 0
                || deviceState.getDeviceType() == 2) {
            return deviceState.online;
        } else if (deviceState.getDeviceType() == 1) {
            if (deviceState.online) {
                return true;
            } else {
                if (deviceState.getWorkStatus() == 12
                        || deviceState.getWorkStatus() == 13) {
                    return false;
                }
                int type = deviceState.getSimStatus();
                if (deviceState.getSimType() == 201) {
                    if (type == 101
                            || type == 106) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Both version strings must be non-empty and the software version must parse as an integer,
     * else 0. Type 1 adds 100, so "15" gives 115, and type 2 adds 200, giving 215. Other types
     * collapse to 9, 27 or 29: up to 9 gives 9; above 9, a hardware version without "Beta" gives
     * 27 below 29 and 29 from there, one with "Beta" gives 27 below 46, so "40" gives 27 with Beta
     * and 29 without.
     */
    public static int getFirmwareVersion(DeviceState deviceState) {
        if (deviceState == null) {
            return 0;
        }
        int intro = 0;
        if (!TextUtils.isEmpty(deviceState.getSoftwareVersion())
                && !TextUtils.isEmpty(deviceState.getHardwareVersion())) {
            try {
                intro = Integer.parseInt(deviceState.getSoftwareVersion());
            } catch (NumberFormatException e) {
                return 0;
            }

            if (deviceState.getDeviceType() == 1) {
                intro += 100;
            } else if (deviceState.getDeviceType() == 2) {
                intro += 200;
            } else if (intro > 9) {
                String buildString = deviceState.getHardwareVersion();
                boolean isBeta = buildString.contains("Beta");
                // && binds tighter than ||, so this reads (not beta and below 29) or (beta and
                // below 46).
                if (!isBeta && intro < 29 || isBeta && intro < 46) {
                    intro = 27;
                } else {
                    intro = 29;
                }

            } else {
                intro = 9;
            }
        }
        return intro;
    }

    /**
     * Looks the device up in the DeviceRegistry singleton; an unknown id gives 0.
     */
    public static int getFirmwareVersionById(String id) {
        DeviceState deviceState = DeviceRegistry.getInstance().getDevice(id);
        if (deviceState == null) {
            return 0;
        }
        return getFirmwareVersion(deviceState);
    }
}
