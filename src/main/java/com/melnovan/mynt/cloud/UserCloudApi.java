/*
 * Account operations against the cloud: login, registration, password and name changes, avatar
 * upload and removal, logout and device-UUID checks. Login and register read the reply's "user"
 * object and persist id, token, name and email through the nested UserPrefs, which wraps the
 * "user" SharedPreferences file. The base class then reads that id and token to sign later
 * logged-in requests. The "login" flag behind isSignedIn is separate: it changes only through
 * setSignedIn, while requests treat any stored id above zero as logged in.
 */
package com.melnovan.mynt.cloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.melnovan.common.cloud.exception.CloudException;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import rx.Observable;
import rx.functions.Func1;

public final class UserCloudApi extends CloudDeviceRX {

    public String email;
    public String userName;
    public long userId;

    private static final String KEY_USER_NAME = "user_name";
    /**
     * Preference keys used by UserPrefs; user_id and token use the Config names USER_ID and TOKEN
     * instead.
     */
    private static final String KEY_USER_EMAIL = "user_email";
    private static final String KEY_AVATAR = "avatar";
    private static final String KEY_LAST_LOGIN_EMAIL = "last_login_email";
    private static final String KEY_ADVANCED_DEBUG_TOKEN = "advanced_debug_token";

    private UserPrefs userPrefs;

    public UserCloudApi(Context context) {
        super(context);
        userPrefs = new UserPrefs(context);
    }

    public UserPrefs getUserPrefs() {
        return userPrefs;
    }

    /**
     * Reads only the "login" flag, which login and register do not set, so it can differ from the
     * id-based check that signs requests.
     */
    public boolean isSignedIn() {
        return userPrefs.isLoggedIn();
    }

    public void setSignedIn(boolean signedIn) {
        userPrefs.setLoggedIn(signedIn);
    }

    /**
     * The password goes through CloudHelper.encrypt before sending; the stored email is the one
     * passed in, not one from the reply.
     */
    public Observable<UserCloudApi> login(final String email, final String pass) {
        Map<String, Object> params = new HashMap<>();
        params.put("email", email);
        params.put("pass", CloudHelper.encrypt(pass));
        return request("user/login", params)
                .flatMap(new Func1<JSONObject, Observable<UserCloudApi>>() {
                    @Override
                    public Observable<UserCloudApi> call(JSONObject data) {
                        // A missing or non-object "user" fails the stream with code -1 before
                        // anything is saved.
                        JSONObject user = getJsonObject(data, "user");
                        if (user != null) {
                            userPrefs.setUserId(user.optLong(USER_ID));
                            userPrefs.setUserName(user.optString("user_name"));
                            userPrefs.setAvatar(user.optString("avatar"));
                            userPrefs.setToken(user.optString(TOKEN));
                            userPrefs.setUserEmail(email);
                        }
                        // The user is already saved when this check runs, so a 1001 error still
                        // leaves id and token stored. The error needs login_device_check to equal
                        // exactly 1.
                        if (data.has("login_device_check")
                                && data.optInt("login_device_check") == 1) {
                            return Observable.error(new CloudException(1001, "logined"));
                        }
                        // Emits this same instance so callers can chain further calls on it.
                        return Observable.just(UserCloudApi.this);
                    }
                });
    }

    public Observable<UserCloudApi> register(final String email, final String userName,
                                             final String password) {
        Map<String, Object> params = new HashMap<>();
        params.put("email", email);
        params.put("user_name", userName);
        params.put("pass", CloudHelper.encrypt(password));
        // Unlike login, this stores the name passed in, saves no avatar and makes no device check.
        return request("user/register", params).map(new Func1<JSONObject, UserCloudApi>() {
            @Override
            public UserCloudApi call(JSONObject data) {
                JSONObject user = getJsonObject(data, "user");
                if (user != null) {
                    userPrefs.setUserId(user.optLong(USER_ID));
                    userPrefs.setToken(user.optString(TOKEN));
                    userPrefs.setUserEmail(email);
                    userPrefs.setUserName(userName);
                }
                return UserCloudApi.this;
            }
        });
    }

    public Observable<JSONObject> updateUuid() {
        return loggedInRequest("user/uuid/update");
    }

    /**
     * True only when the reply's "delete" equals 1; a missing or non-numeric field reads as 0 and
     * gives false.
     */
    public Observable<Boolean> checkUuidDeleted() {
        return requestLoggedIn("user/uuid/check").map(new Func1<JSONObject, Boolean>() {
            @Override
            public Boolean call(JSONObject data) {
                return data.optInt("delete") == 1;
            }
        });
    }

    public Observable<JSONObject> forgotPassword(String email) {
        Map<String, Object> params = new HashMap<>();
        params.put("email", email);
        // Sent without credentials, since request adds neither user_id nor token.
        return request("user/forget", params);
    }

    public Observable<JSONObject> updateUserName(String userName) {
        Map<String, Object> params = new HashMap<>();
        params.put("user_name", userName);
        // Only the server is told; the user name stored in UserPrefs is not updated here.
        return loggedInRequestWithParams("user/update", params);
    }

    public Observable<JSONObject> changePassword(String oldPass, String newPass) {
        Map<String, Object> params = new HashMap<>();
        params.put("old_pass", CloudHelper.encrypt(oldPass));
        params.put("new_pass", CloudHelper.encrypt(newPass));
        return loggedInRequestWithParams("user/password", params);
    }

    public Observable<JSONObject> logout() {
        return loggedInRequest("user/logout");
    }

    public Observable<String> uploadAvatar(String path) {
        Map<String, String> files = new HashMap<>();
        files.put("pic", path);
        // Emits the avatar string from the reply, or "" when absent; it is not written to
        // UserPrefs.
        return requestLoggedInWithFiles("user/avatar", files).map(new Func1<JSONObject, String>() {
            @Override
            public String call(JSONObject data) {
                return data.optString("avatar");
            }
        });
    }

    public Observable<JSONObject> deleteAvatar() {
        return loggedInRequest("user/avatar/delete");
    }

    /**
     * Compares text, not numbers: with stored id 41, "42" gives true but "042" gives false, and a
     * null argument gives false.
     */
    public boolean isUserIdNext(String userId) {
        return TextUtils.equals(userId, String.valueOf(userPrefs.getUserId() + 1));
    }

    /**
     * Every setter commits synchronously, so values are on disk before the setter returns.
     */
    public static class UserPrefs {

        private SharedPreferences prefs;

        public UserPrefs(Context context) {
            prefs = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        }

        public boolean isLoggedIn() {
            return prefs.getBoolean("login", false);
        }

        public void setLoggedIn(boolean loggedIn) {
            prefs.edit().putBoolean("login", loggedIn).commit();
        }

        /**
         * Copies the current email to last_login_email before removing the account keys; the
         * "login" flag is kept, so isSignedIn is unaffected.
         */
        public void clear() {
            prefs.edit()
                 .putString(UserCloudApi.KEY_LAST_LOGIN_EMAIL, getUserEmail())
                 .remove(USER_ID)
                 .remove(UserCloudApi.KEY_USER_NAME)
                 .remove(UserCloudApi.KEY_USER_EMAIL)
                 .remove(UserCloudApi.KEY_USER_NAME)
                 .remove(UserCloudApi.KEY_AVATAR)
                 .remove(TOKEN)
                 .remove(UserCloudApi.KEY_ADVANCED_DEBUG_TOKEN)
                 .commit();
        }

        public long getUserId() {
            long id = 0;
            try {
                // If the id was saved as an int, getLong throws ClassCastException and the int is
                // read instead. A missing id reads as 0, which means logged out.
                id = prefs.getLong(USER_ID, 0);
            } catch (ClassCastException e) {
                id = prefs.getInt(USER_ID, 0);
            }
            return id;
        }

        public void setUserId(long userId) {
            prefs.edit().putLong(USER_ID, userId).commit();
        }

        public String getUserName() {
            return prefs.getString(UserCloudApi.KEY_USER_NAME, "");
        }

        public void setUserName(String userName) {
            prefs.edit().putString(UserCloudApi.KEY_USER_NAME, userName).commit();
        }

        public String getUserEmail() {
            return prefs.getString(UserCloudApi.KEY_USER_EMAIL, "");
        }

        public void setUserEmail(String userEmail) {
            prefs.edit().putString(UserCloudApi.KEY_USER_EMAIL, userEmail).commit();
        }

        public String getAvatar() {
            return prefs.getString(UserCloudApi.KEY_AVATAR, "");
        }

        public void setAvatar(String avatar) {
            prefs.edit().putString(UserCloudApi.KEY_AVATAR, avatar).commit();
        }

        public String getToken() {
            // Returns "" when no token is stored.
            return prefs.getString(TOKEN, "");
        }

        public void setToken(String token) {
            prefs.edit().putString(TOKEN, token).commit();
        }

        public String getLastLoginEmail() {
            return prefs.getString(UserCloudApi.KEY_LAST_LOGIN_EMAIL, "");
        }

        public String getAdvancedDebugToken() {
            return prefs.getString(UserCloudApi.KEY_ADVANCED_DEBUG_TOKEN, "");
        }

        public void setAdvancedDebugToken(String debugToken) {
            prefs.edit().putString(UserCloudApi.KEY_ADVANCED_DEBUG_TOKEN, debugToken).commit();
        }
    }
}
