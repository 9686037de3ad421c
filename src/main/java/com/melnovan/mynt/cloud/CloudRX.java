/*
 * Builds cloud API calls and sends them as RxJava Observables of JSONObject on top of
 * PrefixedCloudApi. The login-aware variants check UserPrefs and add user_id and token. request
 * and requestWithFiles pass through to executeRequest, which checks connectivity and adds app id,
 * version, language, script, region, time zone, channel and device UUID. It then sends a form or a
 * multipart upload and parses the reply. Request-time failures surface as Observable.error with a
 * CloudException code rather than as thrown exceptions.
 */
package com.melnovan.mynt.cloud;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;

import com.melnovan.common.cloud.api.PrefixedCloudApi;
import com.melnovan.common.cloud.exception.CloudException;
import com.melnovan.mynt.cloud.UserCloudApi.UserPrefs;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.functions.Func1;

/**
 * Reactive Cloud
 */
public abstract class CloudRX extends PrefixedCloudApi implements Config {

    private final static String TAG2 = CloudRX.class.getSimpleName();

    protected Context context;
    protected SharedPreferences prefs;

    /**
     * -1 means unset, and checkAppId rejects it at construction.
     */
    protected int appId = -1;

    private int development;
    /**
     * -1 means unset, in which case executeRequest leaves app_version out.
     */
    private int appVersion = -1;

    private boolean logEnabled = false;
    /**
     * Defaults to release; getChannel consults the CloudSettings mode, not this field.
     */
    private int mode = DEVELOPMENT_RELEASE;
    /**
     * Created lazily by getExecutor unless setExecutor supplies one first.
     */
    private ExecutorService executor;

    private String loginDeviceUuid;

    /**
     * The base URL is read from CloudSettings only here, so later setBaseUrl calls affect new
     * instances only. Subclass constructors run their setters after this returns.
     */
    public CloudRX(Context context, int appId) {
        super(context, CloudSettings.getInstance().getBaseUrl());
        this.context = context;
        this.appId = appId;
        prefs = context.getSharedPreferences("cloud", Context.MODE_PRIVATE);

        checkAppId();
    }

    @SuppressLint("MissingPermission")
    private boolean isNetworkAvailable() {
        if (context != null) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null) {
                return info.isAvailable();
            }
        }
        return false;
    }

    @Override
    public void setConnectTimeout(int development) {
        this.development = development;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    private void checkAppId() {
        // Fails fast with an AssertionError while the id is still the -1 default.
        if (appId == -1) {
            throw new AssertionError("app id must be specified");
        }
    }

    public void setAppVersion(int appVersion) {
        this.appVersion = appVersion;
    }

    public void setLogEnabled(boolean logEnabled) {
        this.logEnabled = logEnabled;
    }

    /**
     * Lazy creation without synchronization of a cached pool, which adds threads on demand and
     * reuses idle ones.
     */
    private ExecutorService getExecutor() {
        if (executor == null) {
            executor = Executors.newCachedThreadPool();
        }
        return executor;
    }

    public void setLoginDeviceUuid(String loginDeviceUuid) {
        this.loginDeviceUuid = loginDeviceUuid;
    }

    public void setExecutor(ExecutorService executor) {
        this.executor = executor;
    }

    protected void execute(Runnable runnable) {
        getExecutor().execute(runnable);
    }

    /**
     * This shuts down the current executor. getExecutor only creates a new pool when the field is
     * null, so later execute calls go to the shut-down executor and are rejected.
     */
    public void shutdownExecutor() {
        getExecutor().shutdown();
    }

    protected String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    protected String getScript() {
        // Locale.getScript exists only from Lollipop (API 21). Earlier versions get "", so
        // executeRequest omits the script parameter.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? Locale.getDefault().getScript()
                : "";
    }

    protected String getTimeZone() {
        // Short standard-time name that ignores daylight saving, e.g. "EST" for America/New_York
        // even in summer.
        return TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT);
    }

    protected String getChannel() {
        String channel;

        // Mode comes from the CloudSettings singleton, not from this instance's mode field.
        if (CloudSettings.getInstance().getMode() == DEVELOPMENT_DEBUG) {
            channel = "website";
        } else {
            try {
                // Reads the CHANNEL entry of the app's manifest meta-data. If there is no
                // meta-data bundle, the NullPointerException lands in the catch; a bundle without
                // the key yields null.
                channel = context.getPackageManager()
                                  .getApplicationInfo(context.getPackageName(),
                                          PackageManager.GET_META_DATA).metaData.getString(
                        "CHANNEL");
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure, including a missing package, falls back to "website".
                channel = "website";
            }
        }
        return channel;
    }

    protected Observable<JSONObject> requestLoggedIn(String method) {
        // A new mutable map is needed because credentials and common parameters are put into it.
        return requestLoggedInWithParams(method, new HashMap<String, Object>());
    }

    protected Observable<JSONObject> requestLoggedInWithParams(String method,
                                                               Map<String, Object> params) {
        // Checks run in order: null params, then login. The login test is user id > 0, not the
        // "login" flag in UserPrefs.
        UserPrefs userPrefs = new UserPrefs(context);
        if (params == null) {
            // Errors are emitted through the Observable rather than thrown, so callers see them in
            // onError.
            return Observable.error(new CloudException(403, "params  is null"));
        }

        if (!isLoggedIn(userPrefs)) {
            return Observable.error(new CloudException(1002, "params  is null"));
        }

        // Writes into the caller's map, which still holds user_id and token after the call.
        params.put(USER_ID, userPrefs.getUserId());
        params.put(TOKEN, userPrefs.getToken());

        return request(method, params);
    }

    protected boolean isLoggedIn(UserPrefs userPrefs) {
        // A stored id of 0, the default when none is saved, means logged out.
        return userPrefs.getUserId() > 0;
    }

    protected Observable<JSONObject> requestOptionalLogin(String method) {
        return requestOptionalLoginWithParams(method, new HashMap<String, Object>());
    }

    protected Observable<JSONObject> requestOptionalLoginWithParams(String method,
                                                                    Map<String, Object> params) {
        if (params == null) {
            // Null params give an empty Observable that completes without emitting, whereas the
            // logged-in variants emit an error.
            return Observable.empty();
        }

        UserPrefs userPrefs = new UserPrefs(context);
        // Anonymous calls go ahead without credentials instead of failing.
        if (isLoggedIn(userPrefs)) {
            params.put(USER_ID, userPrefs.getUserId());
            params.put(TOKEN, userPrefs.getToken());
        }

        return request(method, params);
    }

    protected Observable<JSONObject> requestLoggedInWithFiles(String method,
                                                              Map<String, String> files) {
        // Passes null params, which requestLoggedInWithParamsAndFiles replaces with a new map.
        return requestLoggedInWithParamsAndFiles(method, null, files);
    }

    protected Observable<JSONObject> requestLoggedInWithParamsAndFiles(String method,
                                                                       Map<String, Object> params,
                                                                       Map<String, String> files) {
        UserPrefs userPrefs = new UserPrefs(context);
        // Files are checked before login, and both failures use code 1002.
        if (files == null) {
            return Observable.error(new CloudException(1002, "files is null"));
        }

        if (!isLoggedIn(userPrefs)) {
            return Observable.error(new CloudException(1002, "params  is null"));
        }

        if (params == null) {
            params = new HashMap<>();
        }

        params.put(USER_ID, userPrefs.getUserId());
        params.put(TOKEN, userPrefs.getToken());

        return requestWithFiles(method, params, files);
    }

    protected Observable<JSONObject> request(String method, Map<String, Object> params) {
        // Null files select the form branch in executeRequest; non-null files select the multipart
        // upload.
        return requestWithFiles(method, params, null);
    }

    protected Observable<JSONObject> requestWithFiles(String method, Map<String, Object> params,
                                                      Map<String, String> files) {
        return executeRequest(method, appId, params, files);
    }

    // Adds the common parameters and sends the request, as a form or together with files.
    protected Observable<JSONObject> executeRequest(String method, int appId,
                                                    Map<String, Object> params,
                                                    Map<String, String> files) {
        // Connectivity is checked before anything goes into params, so an offline call leaves the
        // caller's map unchanged and fails with code 1000.
        if (!isNetworkAvailable()) {
            return Observable.error(new CloudException(1000, " no net work"));
        }
        if (params == null) {
            params = new HashMap<>();
        }
        // Common parameters go into the caller's map and overwrite any same-named entries.
        params.put(APP_ID, appId);
        if (appVersion != -1) {
            params.put(APP_VERSION, appVersion);
        }
        params.put(LANG, getLanguage().toLowerCase());

        // Example: a zh_Hans_CN locale gives "Hans", sent as "hans".
        String script = getScript().toLowerCase();

        if (!TextUtils.isEmpty(script)) {
            params.put(SCRIPT, script);
        }
        params.put(REGION, CloudHelper.getRegion(context));
        params.put(TIME_ZONE, getTimeZone());
        params.put(CHANNEL, getChannel());
        // Sent under a literal key, and only when a UUID has been set.
        if (loginDeviceUuid != null) {
            params.put("login_device_uuid", loginDeviceUuid);
        }

        // A copy is sent, so the map handed to sendForm or sendImages is separate from the
        // caller's.
        HashMap<String, Object> params0 = new HashMap<>(params);

        if (files == null) {
            return sendForm(method, params0).map(new Func1<String, JSONObject>() {
                @Override
                public JSONObject call(String response) {
                    JSONObject result;
                    try {
                        // A body that is not valid JSON becomes an empty object, not an error. A
                        // caller using getJsonObject then fails with code -1; e.g. a body "OK"
                        // makes login report "user could not found: {}".
                        result = new JSONObject(response);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        result = new JSONObject();
                    }
                    return result;
                }
            });
        } else {
            // Same parsing as the form branch: a non-JSON reply maps to an empty object.
            return sendImages(method, params0, files).map(new Func1<String, JSONObject>() {
                @Override
                public JSONObject call(String response) {
                    JSONObject result;
                    try {
                        result = new JSONObject(response);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        result = new JSONObject();
                    }
                    return result;
                }
            });
        }
    }

    /**
     * Result callback: one success value, or an error code with its message.
     */
    interface CloudCallback<T> {

        void onCloudSuccess(T result);

        void onCloudError(int code, String message);
    }
}
