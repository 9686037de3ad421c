/*
 * Keeps the user id, access token and login flag in the private SharedPreferences file
 * mynt_sdk_info. Setters use apply, so getters see the new value at once while the disk write
 * happens in the background. Getters return an empty string or false when nothing has been saved.
 */
package com.melnovan.mynt.api.internal.persistence;

import android.content.Context;
import android.content.SharedPreferences;

public class SdkPreferences {
	
	private static final String KEY_USER_ID = "user_id";
	private static final String KEY_USER_TOKEN = "user_token";
	private static final String KEY_IS_LOGIN = "is_login";
	
	private SharedPreferences preferences;
	
	public SdkPreferences(Context context) {
		this.preferences = context.getSharedPreferences("mynt_sdk_info", Context.MODE_PRIVATE);
	}
	
	
	// user id
	
	public void setUserId(String userId) {
		preferences.edit().putString(KEY_USER_ID, userId).apply();
	}
	
	public String getUserId() {
		return preferences.getString(KEY_USER_ID, "");
	}
	
	
	// token
	
	public void setUserToken(String accessToken) {
		preferences.edit().putString(KEY_USER_TOKEN, accessToken).apply();
	}
	
	public String getUserToken() {
		return preferences.getString(KEY_USER_TOKEN, "");
	}
	
	
	// login
	
	/**
	 * 标记为“已登录状态”
	 */
	public void setLogin(boolean login) {
		preferences.edit().putBoolean(KEY_IS_LOGIN, login).apply();
	}
	
	/**
	 * 是否已经登录
	 */
	public boolean isLogin() {
		return preferences.getBoolean(KEY_IS_LOGIN, false);
	}
	
}
