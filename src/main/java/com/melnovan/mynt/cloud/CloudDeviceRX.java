/*
 * Base class for cloud clients that sign requests for app id 22. Its constructor copies mode, app
 * version, login-device UUID, log flag and the development value from the CloudSettings singleton
 * into the CloudRX request layer. Subclasses get helpers that pull a required JSON object or array
 * out of a reply or else fail the Rx stream with a CloudException. They also get thin wrappers
 * over the logged-in request methods and key-name constants for device payloads.
 */
package com.melnovan.mynt.cloud;

import android.content.Context;

import com.melnovan.common.Logger;
import com.melnovan.common.cloud.exception.CloudException;
import com.melnovan.mynt.Constants;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import rx.Observable;
import rx.exceptions.Exceptions;

public abstract class CloudDeviceRX extends CloudRX implements Constants {

    public static final String KEY_NAME = "name";
    public static final String KEY_MAC = "mac";
    public static final String KEY_DEVICE_INFO = "deviceinfo";
    public static final String KEY_LOCATION = "location";

    public static final String KEY_DISCONNECT_TIME = "disconnecttime";
    public static final String KEY_USAGE = "usage";
    public static final String KEY_USAGE_CONFIG = "usageconfig";
    public static final String KEY_CONTROL = "control";
    public static final String KEY_CONTROL_CONFIG = "controlconfig";

    public static final String KEY_ACTIVITY = "activity";
    public static final String KEY_COMMAND = "command";
    public static final String KEY_WORK_STATUS = "workstatus";
    public static final String KEY_SYNC = "sync";
    public static final String KEY_BATTERY = "battery";

    public static final String KEY_ICCID = "iccid";
    public static final String KEY_IS_CONTROL_ENABLE = "is_control_enable";

    public static final String KEY_DEVICE_ID = "device_id";
    public static final String KEY_UPDATE_TIME = "update_time";

    private CloudSettings settings;

    /**
     * Settings are copied once here, so changing CloudSettings afterwards does not affect this
     * instance. With CloudSettings defaults the copied app version is 0, not the -1 sentinel, so
     * app_version=0 is sent.
     */
    public CloudDeviceRX(Context context) {
        super(context, APP_ID_MYNT_ANDROID);
        settings = CloudSettings.getInstance();
        setMode(settings.getMode());
        setAppVersion(settings.getAppVersion());
        setLoginDeviceUuid(settings.getLoginDeviceUuid());
        setLogEnabled(settings.isLogEnabled());
        setConnectTimeout(settings.getDevelopment());
    }

    /**
     * Returns a fresh UserCloudApi on each call, and each one opens its own UserPrefs.
     */
    public static UserCloudApi newUserCloudApi(Context context) {
        return new UserCloudApi(context);
    }

    /**
     * Check if the cloud id is invalid which means the device doesn't upload to cloud yet.
     *
     * @param cloudId check id for cloud.
     * @return true if invalid.
     */
    protected boolean isLocalDevice(String cloudId) {
        // Only the exact string "-1" counts as local; cloudId must not be null, since equals is
        // called on it.
        boolean local = cloudId.equals("-1");
        if (local) {
            // Not a expected cloud id, which means at local rather than cloud.
            Logger.d("MTCloud", "Not a expected cloud id -1, which means at local rather than cloud.");
        }
        return local;
    }

    /**
     * optJSONObject yields null both when the key is missing and when its value is not an object.
     * Either way a CloudException with code -1 is thrown through Exceptions.propagate, and inside
     * an Rx map or flatMap that reaches the subscriber as onError. Example: data {} and key "user"
     * give the message "user could not found: {}".
     */
    protected JSONObject getJsonObject(JSONObject data, String key) {
        JSONObject object = data.optJSONObject(key);
        if (object == null) {
            throw Exceptions.propagate(new CloudException(-1, key + " could not found: " + data.toString()));
        }

        return object;
    }

    /**
     * Same contract as getJsonObject, for arrays: a missing or non-array value fails with code -1.
     */
    protected JSONArray getJsonArray(JSONObject data, String key) {
        JSONArray array = data.optJSONArray(key);
        if (array == null) {
            throw Exceptions.propagate(new CloudException(-1, key + " could not found: " + data.toString()));
        }

        return array;
    }

    /**
     * Passes straight to requestLoggedInWithParams, so the given map gets user_id, token and the
     * common parameters put into it.
     */
    protected Observable<JSONObject> loggedInRequestWithParams(String method, Map<String, Object> params) {
        return requestLoggedInWithParams(method, params);
    }

    protected Observable<JSONObject> loggedInRequest(String method) {
        return requestLoggedIn(method);
    }

}
