/*
 * Talks to the cloud's device endpoints, turning DeviceState objects and their usage and control
 * lists into form fields and turning JSON replies back into model objects. Each public method
 * builds a parameter map, hands it to a request helper inherited from CloudDeviceRX, and converts
 * the reply with an anonymous Func1 passed to map. Outgoing maps are built by toMap, usageToMap
 * and controlToMap. Replies are read by readDevice, readUsage, readControl and readLocation, and
 * the usage and control readers mirror their writers key for key. Calls for a device id that
 * isLocalDevice accepts return an empty Observable and send no request. addDevice and getDevice
 * write the reply into the caller's own DeviceState and emit that same object.
 */
package com.melnovan.mynt.cloud.api;

import android.content.Context;
import android.text.TextUtils;

import com.melnovan.common.util.StringUtils;
import com.melnovan.common.cloud.exception.CloudException;
import com.melnovan.mynt.api.mode.ControlMode;
import com.melnovan.mynt.cloud.CloudDeviceRX;
import com.melnovan.mynt.cloud.Op;
import com.melnovan.mynt.cloud.api.bean.GpsLocation;
import com.melnovan.mynt.cloud.api.bean.NamedId;
import com.melnovan.mynt.cloud.api.bean.Page;
import com.melnovan.mynt.device.DeviceState;
import com.melnovan.mynt.model.DeviceStatus;
import com.melnovan.mynt.model.LocationRecord;
import com.melnovan.mynt.model.SportData;
import com.melnovan.mynt.model.SportSummary;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.exceptions.Exceptions;
import rx.functions.Func1;

public class DeviceApi extends CloudDeviceRX {

    public DeviceApi(Context context) {
        super(context);
    }

    /**
     * Most endpoints here share this prefix, so "add" becomes "mynt/device/add". uploadLocation
     * and getLatestLocation skip it and post to "device/location/..." paths.
     */
    private String devicePath(String path) {
        return "mynt/device/" + path;
    }

    /**
     * Builds the form fields sent for a device. A null device gives an empty map. The getter
     * behind each key must match the setter used for that key in readDevice (latitude goes out
     * from getLatitude and comes back through setLatitude), or values drift on every round
     * trip.
     */
    private Map<String, Object> toMap(DeviceState device) {
        Map<String, Object> map = new HashMap<>();
        if (device != null) {
            map.put("device_id", device.getCloudId());
            map.put("name", device.getName());
            // 序列号
            map.put("sn", device.getSerialNumber());
            // 密码
            map.put("password", device.getPassword());

            map.put("latitude", device.getLatitude());
            map.put("longitude", device.getLongitude());

            map.put("radius", device.getLocationAccuracy());
            map.put("firmware_version", device.getFirmwareVersion());
            map.put("hardware_version", device.getHardwareVersion());
            map.put("software_version", device.getSoftwareVersion());
            map.put("usage", device.getUsage());
            // Report mode goes out as LOST_STATE_ON or LOST_STATE_OFF, the same pair that
            // readDevice compares "is_lost" against.
            map.put("is_lost", device.isReportMode() ? LOST_STATE_ON : LOST_STATE_OFF);
            // A control mode of 0 is sent as the custom mode's value instead. This matches the
            // default readDevice uses when "control" is absent.
            map.put("control", device.getControlMode() != 0 ? device.getControlMode() : ControlMode.CONTROL_MODE_CUSTOM.value());// 控制模式
            // Mac
            if (device.getMac() != null) {
                // Colons are stripped, so "AA:BB:CC:DD:EE:FF" is sent as "AABBCCDDEEFF". A null
                // MAC is sent as an empty string.
                map.put("mac", device.getMac().replace(":", ""));
            } else {
                map.put("mac", "");
            }
            map.put("usage_color_gradient", device.getUsageColorGradient());

            // The location time is sent under "disconnected_time", the key that readDevice reads
            // back into setLocationTime.
            map.put("disconnected_time", device.getLocationTime());
            map.put("battery", device.getBattery());
            map.put("mynt_type", device.getDeviceType());
            // Step goal, owner flag and work status are sent only for device type 1, and for other
            // types these keys are absent. Within that branch the ICCID is also left out when it
            // is null or empty.
            if (device.getDeviceType() == 1) {
                map.put("exercise_goal", device.getStepGoal());//运动目标
                map.put("is_owner", device.isOwner() ? OWNER_ON : OWNER_OFF);// 是否为设备所属
                map.put("work_status", device.getWorkStatus());//运动状态
                if (device.getIccid() != null && !device.getIccid().equals("")) {
                    map.put("iccid", device.getIccid());
                }
            }

            map.put("update_time", device.getUpdateTime());

            // Sent as 1 or 0, and readDevice treats only 1 as enabled.
            map.put("is_control_enable", device.isControlEnable() ? 1 : 0);
        }
        return map;
    }

    /**
     * Fills the given device in place from one device JSON object. Every read uses an opt call, so
     * a missing key sets a default instead of failing. Keys with no explicit fallback, such as
     * privilege, work_status, battery, expiry_time and sim_status, read as 0.
     */
    private void readDevice(DeviceState device, JSONObject response) {
        // A missing id becomes "-1".
        device.setCloudId(response.optString("device_id", "-1"));
        device.setName(response.optString("name", ""));
        // Serial
        device.setSerialNumber(response.optString("sn", ""));
        // password
        device.setPassword(response.optString("password", ""));

        device.setPic(response.optString("pic", ""));
        device.setLatitude(response.optDouble("latitude", 0));
        device.setLongitude(response.optDouble("longitude", 0));
        device.setLocationAccuracy(response.optInt("radius", 0));
        device.setFirmwareVersion(response.optString("firmware_version", ""));
        device.setHardwareVersion(response.optString("hardware_version", ""));
        device.setSoftwareVersion(response.optString("software_version", ""));
        device.setUsage(response.optInt("usage", -1));
        device.setControlMode(response.optInt("control", ControlMode.CONTROL_MODE_CUSTOM.value()));
        device.setMac(response.optString("mac", ""));
        // A missing update time defaults to the current time in seconds, so 1234567 ms gives 1234.
        device.setUpdateTime(response.optLong("update_time", System.currentTimeMillis() / 1000));
        device.setReportMode(response.optInt("is_lost", LOST_STATE_OFF) == LOST_STATE_ON);
        device.setLocationTime(response.optInt("disconnected_time", 0));
        device.setUsageColorGradient(response.optString("usage_color_gradient", ""));
        device.setDeviceType(response.optInt("mynt_type", 0));
        // A missing step goal defaults to 10000.
        device.setStepGoal(response.optInt("exercise_goal", 10000));
        device.setAuthority(response.optInt("privilege"));

        device.setOwner(response.optInt("is_owner", OWNER_OFF) == OWNER_ON);

        device.setWorkStatus(response.optInt("work_status"));
        device.setBattery(response.optInt("battery"));
        // An empty or missing ICCID leaves the device's current ICCID untouched rather than
        // clearing it.
        if (response.optString("iccid").equals("")) {
        } else {
            device.setIccid(response.optString("iccid"));
        }

        device.setSimExpiryTime(response.optLong("expiry_time"));
        device.setSimStatus(response.optInt("sim_status"));

        // Any value other than 1, including a missing key, reads as disabled.
        device.setControlEnable(response.optInt("is_control_enable") == 1);
    }

    /**
     * Copies one usage entry into a SportData, passing each key to its setter as it stands: "sn"
     * goes to setName, "name" to setTag and "value" to setCount. usageToMap writes them back
     * through the matching getters under the same keys. Missing numbers read as 0 and missing
     * strings as "".
     */
    private void readUsage(SportData usage, JSONObject usageObject) {
        usage.setName(usageObject.optString("sn"));
        usage.setTag(usageObject.optString("name"));
        usage.setCount(usageObject.optInt("value"));
        usage.setTotal(usageObject.optInt("phone_alarm_type"));
        usage.setPeak(usageObject.optInt("mynt_alarm_type"));
        usage.setAverage(usageObject.optInt("sensitivity_type"));
        usage.setMinimum(usageObject.optInt("location_frequency"));
        usage.setLegacyA(usageObject.optInt("activity_alarm_type"));
        usage.setLegacyB(usageObject.optInt("activity_alarm_step"));
        usage.setLegacyTime(usageObject.optLong("activity_alarm_time"));
    }

    /**
     * Copies one control entry into a SportSummary. "sn" goes to the tag, "value" to the type, and
     * "click", "double_click", "triple_click", "long_click" and "click_hold" go to total, peak,
     * average, minimum and maximum. controlToMap sends the same getters back under the same keys.
     */
    private void readControl(SportSummary control, JSONObject controlObject) {
        control.setTag(controlObject.optString("sn"));
        control.setName(controlObject.optString("name"));
        control.setType(controlObject.optInt("value"));
        control.setTotal(controlObject.optInt("click"));
        control.setPeak(controlObject.optInt("double_click"));
        control.setAverage(controlObject.optInt("triple_click"));
        control.setMinimum(controlObject.optInt("long_click"));
        control.setMaximum(controlObject.optInt("click_hold"));
    }

    /**
     * Inverse of readControl. A null control gives an empty map, which putControls still adds to
     * its array as an empty JSON object.
     */
    private Map<String, Object> controlToMap(SportSummary control) {
        Map<String, Object> controlObject = new HashMap<>();
        if (control != null) {
            controlObject.put("sn", control.getTag());
            controlObject.put("name", control.getName());
            controlObject.put("value", control.getType());
            controlObject.put("click", control.getTotal());
            controlObject.put("double_click", control.getPeak());
            controlObject.put("triple_click", control.getAverage());
            controlObject.put("long_click", control.getMinimum());
            controlObject.put("click_hold", control.getMaximum());
        }
        return controlObject;
    }

    /**
     * Inverse of readUsage, with the same null rule: a null usage gives an empty map, which
     * becomes an empty object in the usage array.
     */
    private Map<String, Object> usageToMap(SportData usage) {
        Map<String, Object> usageObject = new HashMap<>();
        if (usage != null) {
            usageObject.put("sn", usage.getName());
            usageObject.put("name", usage.getTag());
            usageObject.put("value", usage.getCount());
            usageObject.put("phone_alarm_type", usage.getTotal());
            usageObject.put("mynt_alarm_type", usage.getPeak());
            usageObject.put("sensitivity_type", usage.getAverage());
            usageObject.put("location_frequency", usage.getMinimum());
            usageObject.put("activity_alarm_type", usage.getLegacyA());
            usageObject.put("activity_alarm_step", usage.getLegacyB());
            usageObject.put("activity_alarm_time", usage.getLegacyTime());
        }
        return usageObject;
    }

    /**
     * The entry's "sn" is stored as the address, and missing coordinates or found_time read as 0.
     */
    private void readLocation(LocationRecord location, JSONObject locationObject) {
        location.setAddress(locationObject.optString("sn"));
        location.setLongitude(locationObject.optDouble("longitude", 0));
        location.setLatitude(locationObject.optDouble("latitude", 0));
        location.setTime(locationObject.optLong("found_time", 0));
    }

    // device management below
    public Observable<DeviceState> addDevice(final DeviceState newDevice) {
        // device_id is removed from the map before sending. The id from the reply is then written
        // into newDevice, and that same object is emitted.
        Map<String, Object> map = toMap(newDevice);
        // new Device, remove deviceId
        map.remove("device_id");

        // New devices use the init_ keys because isUpdated is false. Null modes or profiles make
        // these calls throw while the request is still being built, so the caller gets the
        // exception directly rather than through the Observable.
        putUsages(newDevice.getModes(), map, false);
        putControls(newDevice.getProfiles(), map, false);
        return requestLoggedInWithParams(devicePath("add"), map).map(new Func1<JSONObject, DeviceState>() {
            @Override
            public DeviceState call(JSONObject response) {
                return parse(response);
            }

            // A reply without "device_id" sets the cloud id to "".
            private DeviceState parse(JSONObject device) {
                String deviceId = device.optString("device_id");
                newDevice.setCloudId(deviceId);
                return newDevice;
            }
        });
    }

    /**
     * Binds by serial number alone and emits the raw reply.
     */
    public Observable<JSONObject> bindDevice(String sn) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("sn", sn);
        return loggedInRequestWithParams(devicePath("bind"), map);
    }

    /**
     * Serialises the control list into one JSON array string stored in the given map, and returns
     * that same map. isUpdated picks "control_value" for updates and "init_control_value" for new
     * devices. A null list throws a CloudException raised through Exceptions.propagate, while an
     * empty list gives "[]".
     */
    private Map<String, Object> putControls(List<SportSummary> controlsSync, Map<String, Object> map, boolean isUpdated) {
        List<Map<String, Object>> controls = new ArrayList<>();
        if (controlsSync != null) {
            for (SportSummary control : controlsSync) {
                controls.add(controlToMap(control));
            }
        } else {
            throw Exceptions.propagate(new CloudException(-1, " device usages or controls should not null "));
        }
        JSONArray jsok = new JSONArray(controls);
        if (isUpdated) {
            map.put("control_value", jsok.toString());
        } else {
            map.put("init_control_value", jsok.toString());
        }
        return map;
    }

    /**
     * Same scheme as putControls for usages: "usage_value" when updating and "init_usage_value"
     * otherwise. A null list throws the same CloudException.
     */
    private Map<String, Object> putUsages(List<SportData> usagesSync, Map<String, Object> map, boolean isUpdated) {
        List<Map<String, Object>> usages = new ArrayList<>();
        if (usagesSync != null) {
            for (SportData usage : usagesSync) {
                usages.add(usageToMap(usage));
            }
        } else {
            throw Exceptions.propagate(new CloudException(-1, " device usages or controls should not null "));
        }
        JSONArray jsok = new JSONArray(usages);
        if (isUpdated) {
            map.put("usage_value", jsok.toString());
        } else {
            map.put("init_usage_value", jsok.toString());
        }
        return map;
    }

    /**
     * Sends a single usage as a one-element "usage_value" array through postUpdate with tag
     * "usageconfig". The request goes to "mynt/device/update?tag=usageconfig" with the device's
     * id, serial number and update time.
     */
    public Observable<JSONObject> updateUsage(DeviceState device, SportData usage) {
        HashMap<String, Object> map = new HashMap<>();
        List<SportData> usages = new ArrayList<>();
        usages.add(usage);
        putUsages(usages, map, true);
        return postUpdate(false, "usageconfig", device.getCloudId(), device.getSerialNumber(), device.getUpdateTime(), map);
    }

    /**
     * Same path as updateUsage, but the one-element "control_value" array goes out under tag
     * "controlconfig".
     */
    public Observable<JSONObject> updateControl(DeviceState device, SportSummary control) {
        HashMap<String, Object> map = new HashMap<>();
        List<SportSummary> controls = new ArrayList<>();
        controls.add(control);
        putControls(controls, map, true);
        return postUpdate(false, "controlconfig", device.getCloudId(), device.getSerialNumber(), device.getUpdateTime(), map);
    }

    /**
     * Local devices complete without a request. Otherwise the whole device plus its usage and
     * control arrays, under the update keys, is posted. A tag "x" gives
     * "mynt/device/update?tag=x", and a null tag gives plain "update". Null modes or profiles
     * throw while the request is built.
     */
    public Observable<JSONObject> updateDevice(String tag, DeviceState newDevice) {
        Observable<JSONObject> request;
        if (isLocalDevice(newDevice.getCloudId())) {
            request = Observable.empty();
        } else {
            Map<String, Object> map = toMap(newDevice);

            putUsages(newDevice.getModes(), map, true);
            putControls(newDevice.getProfiles(), map, true);

            String api = tag != null ? devicePath("update?tag=" + tag) : devicePath("update");
            request = requestLoggedInWithParams(api, map);
        }

        return request;
    }

    /**
     * Posts a partial update, and a null deviceId completes empty. isFreq picks "update/frequent",
     * so isFreq true with tag "usageconfig" gives "mynt/device/update/frequent?tag=usageconfig".
     */
    public Observable<JSONObject> postUpdate(boolean isFreq, String tag, String deviceId, String serialNumber, long updateAt, Map<String, Object> map) {
        Observable<JSONObject> request;
        if (deviceId == null) {
            request = Observable.empty();
        } else {
            String action = isFreq ? "update/frequent" : "update";
            String api = tag != null ? devicePath(action + "?tag=" + tag) : devicePath(action);

            Map<String, Object> target = new HashMap<>();
            target.put("device_id", deviceId);
            target.put("sn", serialNumber);
            target.put("update_time", updateAt);
            // Caller entries are copied after the three identity fields, so a caller key such as
            // "update_time" replaces the value set above.
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                target.put(entry.getKey(), entry.getValue());
            }
            request = requestLoggedInWithParams(api, target);
        }
        return request;
    }

    /**
     * Deletes by id plus update time. Local ids complete without a request.
     */
    public Observable<JSONObject> deleteDevice(String deviceId, long updateAt) {
        Observable<JSONObject> request;
        if (isLocalDevice(deviceId)) {
            request = Observable.empty();
        } else {
            Map<String, Object> map = new HashMap<>();
            map.put("device_id", deviceId);
            map.put("update_time", updateAt);
            request = loggedInRequestWithParams(devicePath("delete"), map);
        }

        return request;
    }

    /**
     * Fetches one device and fills the caller's DeviceState in place, including its usage and
     * control lists and picture time, then emits that same object.
     */
    public Observable<DeviceState> getDevice(final DeviceState newDevice) {
        Map<String, Object> map = new HashMap<>();

        // Device ID
        String deviceId = newDevice.getCloudId();
        map.put("device_id", deviceId);
        // An empty cloud id yields an error Observable carrying CloudException code -1, and no
        // request is sent.
        if (StringUtils.isEmpty(newDevice.getCloudId())) {
            return Observable.error(new CloudException(-1, "cloudId is null"));
        }

        return requestLoggedInWithParams(devicePath("get"), map).map(new Func1<JSONObject, DeviceState>() {
            @Override
            public DeviceState call(JSONObject response) {
                return parse(response);
            }

            private DeviceState parse(JSONObject response) {
                JSONObject device = getJsonObject(response, "device");
                JSONArray usageObjects = getJsonArray(device, "usage_value");
                JSONArray controlObjects = getJsonArray(device, "control_value");
                // readDevice runs before the lists are parsed, so a later entry failure leaves the
                // device fields already updated while modes and profiles keep their old values.
                readDevice(newDevice, device);

                List<SportData> usages = new ArrayList<>();
                for (int i = 0; i < usageObjects.length(); i++) {
                    try {
                        SportData usage = new SportData();
                        readUsage(usage, usageObjects.getJSONObject(i));
                        usages.add(usage);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // An entry that is not a JSON object ends the stream with this
                        // CloudException, because an exception thrown inside map reaches the
                        // subscriber as onError.
                        throw Exceptions.propagate(new CloudException(-1, " usage could not found "));
                    }
                }

                List<SportSummary> controls = new ArrayList<>();
                for (int i = 0; i < controlObjects.length(); i++) {
                    try {
                        SportSummary control = new SportSummary();
                        readControl(control, controlObjects.getJSONObject(i));
                        controls.add(control);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        throw Exceptions.propagate(new CloudException(-1, " control could not found "));
                    }
                }
                // Both lists are replaced only after every entry has parsed.
                newDevice.setProfiles(controls);
                newDevice.setModes(usages);

                long pic_time = device.optLong("pic_time");
                newDevice.setPicTime(pic_time);
                return newDevice;
            }
        });
    }

    /**
     * Sets or clears the lost flag as LOST_STATE_ON or LOST_STATE_OFF, and local ids complete
     * empty. The reply's "ret" becomes the id, which is 0 when missing.
     */
    public Observable<NamedId> markLost(String deviceId, boolean marked) {
        Observable<NamedId> request;
        if (isLocalDevice(deviceId)) {
            request = Observable.empty();
        } else {
            Map<String, Object> map = new HashMap<>();
            map.put("device_id", deviceId);
            map.put("is_lost", marked ? LOST_STATE_ON : LOST_STATE_OFF);

            request = requestLoggedInWithParams(devicePath("lost"), map).map(new Func1<JSONObject, NamedId>() {

                @Override
                public NamedId call(JSONObject response) {
                    return parse(response);
                }

                private NamedId parse(JSONObject response) {
                    NamedId namedId = new NamedId();
                    namedId.id = response.optInt("ret");
                    namedId.name = response.optString("msg");
                    return namedId;
                }
            });
        }
        return request;
    }

    public Observable<NamedId> markLost(DeviceState device, boolean marked) {
        return markLost(device.getCloudId(), marked);
    }

    /**
     * Pages through location history. tag is sent as "sn", and page and page_size are passed as
     * given.
     */
    public Observable<Page<List<LocationRecord>>> getLocations(final String tag, int page, final int size) {
        Map<String, Object> map = new HashMap<>();
        map.put("page", page);
        map.put("page_size", size);
        map.put("sn", tag);

        return requestLoggedInWithParams(devicePath("location"), map).map(new Func1<JSONObject, Page<List<LocationRecord>>>() {

            @Override
            public Page<List<LocationRecord>> call(JSONObject response) {
                return parse(response);
            }

            public Page<List<LocationRecord>> parse(JSONObject data) {
                JSONArray locationsObject = getJsonArray(data, "locations");
                List<LocationRecord> locations = new ArrayList<>();
                // The loop's size is the array length and exists only inside the loop. The size
                // passed to Page below is the requested page size.
                for (int i = 0, size = locationsObject.length(); i < size; i++) {
                    LocationRecord location = new LocationRecord();
                    // Each record gets its index within this page as sequence. The address read
                    // from "sn" is then overwritten with tag.
                    location.setSequence(i);
                    readLocation(location, locationsObject.optJSONObject(i));
                    location.setAddress(tag);
                    locations.add(location);
                }

                // The total count comes from the reply and is 0 when absent.
                int count = data.optInt("count");
                Page<List<LocationRecord>> page = new Page<>(locations, count, size);
                return page;
            }
        });

    }

    /**
     * Reads found locations without paging. Unlike getLocations, records keep the "sn" value as
     * address and get no sequence.
     */
    public Observable<List<LocationRecord>> getFoundLocations() {
        return requestLoggedIn(devicePath("found_status")).map(new Func1<JSONObject, List<LocationRecord>>() {

            @Override
            public List<LocationRecord> call(JSONObject response) {
                return parse(response);
            }

            public List<LocationRecord> parse(JSONObject data) {
                JSONArray locationsObject = getJsonArray(data, "locations");
                List<LocationRecord> locations = new ArrayList<>();
                for (int i = 0, size = locationsObject.length(); i < size; i++) {
                    LocationRecord location = new LocationRecord();
                    readLocation(location, locationsObject.optJSONObject(i));
                    locations.add(location);
                }
                return locations;
            }

        });

    }

    /**
     * Each device is read through readDevice only. Usage and control arrays are not parsed here,
     * so modes and profiles stay unset on these objects.
     */
    @Deprecated
    public Observable<List<DeviceState>> getDevices() {
        return requestLoggedIn(devicePath("list")).map(new Func1<JSONObject, List<DeviceState>>() {

            @Override
            public List<DeviceState> call(JSONObject response) {
                return parse(response);
            }

            public List<DeviceState> parse(JSONObject data) {
                JSONArray devicesObject = getJsonArray(data, "devices");
                List<DeviceState> devices = new ArrayList<>();
                for (int i = 0, size = devicesObject.length(); i < size; i++) {
                    DeviceState device = new DeviceState();
                    readDevice(device, devicesObject.optJSONObject(i));
                    devices.add(device);
                }
                return devices;
            }

        });
    }

    /**
     * Sends the file at oldPic as the "pic" file part together with the device id, and emits the
     * reply's "pic" string, which is "" when absent. Local devices complete empty.
     */
    private Observable<String> addPic(DeviceState device, String oldPic) {
        Observable<String> request;
        String deviceId = device.getCloudId();
        if (isLocalDevice(deviceId)) {
            request = Observable.empty();
        } else {
            Map<String, Object> map = new HashMap<>();
            map.put("device_id", deviceId);
            Map<String, String> pics = new HashMap<>();
            pics.put("pic", oldPic);

            request = requestLoggedInWithParamsAndFiles(devicePath("pic/add"), map, pics).map(new Func1<JSONObject, String>() {
                @Override
                public String call(JSONObject response) {
                    return parse(response);
                }

                private String parse(JSONObject response) {
                    return response.optString("pic");
                }
            });
        }

        return request;
    }

    public Observable<NamedId> deletePic(DeviceState device) {
        Observable<NamedId> request;
        if (isLocalDevice(device.getCloudId())) {
            request = Observable.empty();

        } else {
            Map<String, Object> map = new HashMap<>();
            map.put("device_id", device.getCloudId());

            request = requestLoggedInWithParams(devicePath("pic/delete"), map).map(new Func1<JSONObject, NamedId>() {

                @Override
                public NamedId call(JSONObject response) {
                    return parse(response);
                }

                private NamedId parse(JSONObject response) {
                    NamedId namedId = new NamedId();
                    // "ret" defaults to -1 here, unlike markLost's 0, so a reply without "ret"
                    // gives id -1.
                    namedId.id = response.optInt("ret", -1);
                    namedId.name = response.optString("msg");
                    return namedId;
                }
            });
        }

        return request;
    }

    /**
     * Completes empty when oldPic is empty or names no existing file. Otherwise it hands the path
     * to addPic.
     */
    public Observable<String> uploadPic(DeviceState device, String oldPic, File oldFile) {
        Observable<String> request;
        if (TextUtils.isEmpty(oldPic)) {
            request = Observable.empty();
        } else {
            File file = new File(oldPic);
            if (file == null || !file.exists()) {
                request = Observable.empty();
            } else {
                request = addPic(device, oldPic);
            }
        }
        return request;
    }

    /**
     * Posts the devices string unchanged and turns each reply entry into an Op.SyncRecord.
     * device_id goes to value ("-1" when missing), sn to key, op and pic_op through Op.from with
     * Op.NONE's value as fallback, pic to tag and pic_time to timestamp.
     */
    public Observable<List<Op.SyncRecord>> syncDevices(String devices) {
        Map<String, Object> map = new HashMap<>();
        map.put("devices", devices);

        return requestLoggedInWithParams(devicePath("sync"), map).map(new Func1<JSONObject, List<Op.SyncRecord>>() {

            @Override
            public List<Op.SyncRecord> call(JSONObject response) {
                return parse(response);
            }

            public List<Op.SyncRecord> parse(JSONObject data) {
                JSONArray devicesData = getJsonArray(data, "devices");
                List<Op.SyncRecord> records = new ArrayList<>();
                for (int i = 0, size = devicesData.length(); i < size; i++) {
                    JSONObject recordData = devicesData.optJSONObject(i);
                    Op.SyncRecord record = new Op.SyncRecord();
                    record.value = recordData.optString("device_id", "-1");
                    record.key = recordData.optString("sn");
                    record.localOp = Op.from(recordData.optInt("op", Op.NONE.value()));
                    record.remoteOp = Op.from(recordData.optInt("pic_op", Op.NONE.value()));
                    record.tag = recordData.optString("pic");
                    record.timestamp = recordData.optLong("pic_time");
                    records.add(record);
                }

                return records;
            }
        });
    }

    public Observable<NamedId> uploadBatteries(List<DeviceStatus> statuses) {
        Observable<NamedId> request;

        if (statuses == null || statuses.isEmpty()) {
            // A null or empty list yields an error Observable with code 403, and no request is
            // sent.
            return Observable.error(new CloudException(403, "params  is null"));
        } else {
            JSONArray batteries = new JSONArray();
            for (DeviceStatus status : statuses) {
                // A status whose fields cannot be put is printed and skipped, so the array can
                // hold fewer entries than statuses.
                try {
                    JSONObject battery = new JSONObject();
                    battery.put("sn", status.getSn());
                    battery.put("battery", status.getBattery());
                    battery.put("update_time", status.getUpdateTime());

                    batteries.put(battery);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            Map<String, Object> map = new HashMap<>();
            // The whole array travels as one string field.
            map.put("batteries", batteries.toString());
            request = requestLoggedInWithParams(devicePath("battery/upload"), map).map(new Func1<JSONObject, NamedId>() {
                @Override
                public NamedId call(JSONObject response) {
                    return parse(response);
                }

                private NamedId parse(JSONObject response) {
                    NamedId namedId = new NamedId();
                    // If "ret" or "msg" is missing, the exception is printed and the NamedId keeps
                    // its initial values for the fields not yet set.
                    try {
                        namedId.id = response.getInt("ret");
                        namedId.name = response.getString("msg");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return namedId;
                }
            });
        }

        return request;
    }

    /**
     * Fetches battery history for a serial number, sending start and end as "starttime" and
     * "endtime".
     */
    public Observable<List<DeviceStatus>> getBatteries(String sn, long start, long end) {
        Map<String, Object> map = new HashMap<>();
        map.put("sn", sn);
        map.put("starttime", start);
        map.put("endtime", end);

        Observable<List<DeviceStatus>> request = requestLoggedInWithParams(devicePath("battery"), map)
                .map(new Func1<JSONObject, List<DeviceStatus>>() {
                    @Override
                    public List<DeviceStatus> call(JSONObject response) {
                        return parse(response);
                    }

                    private List<DeviceStatus> parse(JSONObject response) {
                        List<DeviceStatus> statuses = new ArrayList<>();
                        try {
                            int ret = response.getInt("ret");
                            // Any "ret" other than 0 gives an empty list rather than an error.
                            if (ret == 0) {
                                JSONArray data = response.getJSONArray("data");
                                int length = data.length();

                                // decode statuses
                                for (int i = 0; i < length; i++) {
                                    JSONObject battery = data.getJSONObject(i);
                                    DeviceStatus deviceStatus = new DeviceStatus();
                                    deviceStatus.setSn(battery.getString("sn"));
                                    // "battery" and "createtime" are read as strings and parsed. A
                                    // non-numeric value throws NumberFormatException, which is not
                                    // caught here and so ends the stream as an error. JSON errors
                                    // become a CloudException.
                                    deviceStatus.setBattery(Integer.parseInt(battery.getString("battery")));
                                    deviceStatus.setUpdateTime(Long.parseLong(battery.getString("createtime")));
                                    statuses.add(deviceStatus);
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            throw Exceptions.propagate(new CloudException(-1, " battery data could not be parsed "));
                        }

                        return statuses;
                    }
                });

        return request;
    }

    /**
     * Posts one location fix, with the time sent as "loc_time" and the radius as a float. In the
     * reply, "ret" defaults to -1 and "msg" to "".
     */
    public Observable<NamedId> uploadLocation(String serialNumber, double latitude, double longitude, long time,
                                              float radius) {
        Map<String, Object> map = new HashMap<>();
        map.put("sn", serialNumber);
        map.put("latitude", latitude);
        map.put("longitude", longitude);
        map.put("loc_time", time);
        map.put("radius", radius);

        return requestLoggedInWithParams("device/location/upload", map).map(new Func1<JSONObject, NamedId>() {
            @Override
            public NamedId call(JSONObject response) {
                return parse(response);
            }

            private NamedId parse(JSONObject response) {
                NamedId namedId = new NamedId();
                namedId.id = response.optInt("ret", -1);
                namedId.name = response.optString("msg", "");
                return namedId;
            }
        });
    }

    public Observable<GpsLocation> getLatestLocation(String serialNumber) {

        Map<String, Object> map = new HashMap<>();
        map.put("sn", serialNumber);

        return requestLoggedInWithParams("device/location/latest", map).map(new Func1<JSONObject, GpsLocation>() {
            @Override
            public GpsLocation call(JSONObject response) {
                return parse(response);
            }

            // Emits null when "ret" is not 0 or the reply has no location object. A missing
            // latitude or longitude reads as NaN, because optDouble without a fallback returns
            // NaN.
            private GpsLocation parse(JSONObject response) {
                GpsLocation location = null;
                int ret = response.optInt("ret", -1);
                if (ret == 0) {
                    JSONObject locationData = response.optJSONObject("location");
                    if (locationData != null) {
                        location = new GpsLocation();
                        location.latitude = locationData.optDouble("latitude");
                        location.longitude = locationData.optDouble("longitude");
                        location.updateTime = locationData.optLong("loc_time");
                    }
                }

                return location;
            }
        });
    }

}
