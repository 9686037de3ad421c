/*
 * Sends form-encoded POST requests to a fixed base URL on a thread pool and delivers the parsed
 * JSON replies to a callback on the main looper. Each request merges the caller's params with the
 * app id, an optional app version, language, time zone and an optional channel. The authenticated
 * variants also add the stored user id and token, or drop the request silently when no login is
 * stored. Larger bodies are gzip-compressed. A 200 reply with "ret" of 0 counts as success; any
 * other ret becomes an error with that code, and non-200 statuses and exceptions become errors
 * with code -1.
 */
package com.melnovan.internal.cloud;

import android.content.Context;
import android.net.http.AndroidHttpClient;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.melnovan.mynt.api.internal.persistence.SdkPreferences;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 方便应用与互联网服务器交互
 *
 */
public class CloudClient {

	public static final int API_VERSION = 12;
	public static final int SDK_VERSION = 22;
	
	/**
	 * The command is appended directly, so cmd is a path relative to this base, e.g. "user/info"
	 * gives BASE_URL + "user/info".
	 */
	static final String BASE_URL = "http://api.service.example/";
	static final String APP_ID_KEY = "app_id";
	static final String APP_VERSION_KEY = "app_version";
	static final String LANG_KEY = "lang";
	static final String TIME_ZONE_KEY = "time_zone";
	static final String CHANNEL_KEY = "channel";
	static final String USER_ID_KEY = "user_id";
	static final String TOKEN_KEY = "token";
	
	/**
	 * -1 marks an unset value: checkAppId rejects an app id of -1, and an app version of -1 leaves
	 * app_version out of every request.
	 */
	private int appId = -1;
	private int appVersion = -1;
	/**
	 * A null or empty channel is left out of the request parameters.
	 */
	private String channel = null;
	private Context context;

	/**
	 * Carries results from the worker thread to the looper it was built on. Success puts the JSON
	 * in msg.obj; an error puts the code and message in the message's Bundle.
	 */
	private static class CloudCallbackHandler<T> extends Handler {
		
		static final int MSG_SUCCESS = 1;
		static final int MSG_ERROR = 2;

		static final String KEY_CODE = "code";
		static final String KEY_MSG = "msg";
		
		CloudCallback callback;
		
		CloudCallbackHandler(Looper looper, CloudCallback<T> callback) {
			super(looper);
			this.callback = callback;
		}

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			// Message codes other than these two are ignored.
			switch (msg.what) {
			case MSG_SUCCESS:
				callback.onCloudSuccess(msg.obj);
				break;
			case MSG_ERROR:
				Bundle data = msg.getData();
				callback.onCloudError(data.getInt(KEY_CODE), data.getString(KEY_MSG));
				break;
			default:
				break;
			}
		}
		
		public void postSuccess(T obj) {
			sendMessage(obtainMessage(MSG_SUCCESS, obj));
		}
		
		public void postError(int code, String msg) {
			Message message = obtainMessage(MSG_ERROR);
			message.getData().putInt(KEY_CODE, code);
			message.getData().putString(KEY_MSG, msg);
			sendMessage(message);
		}
	}
	
	/**
	 * Fails with AssertionError when appId is -1, before the app version and channel are read.
	 */
	public CloudClient(Context context, int appId) {
		this.context = context;
		this.appId = appId;
		
		checkAppId();
		
		appVersion = com.melnovan.internal.util.AppUtils.getAppVersion(context);
		channel = com.melnovan.internal.util.AppUtils.getChannel(context);
	}
	
	private void checkAppId() {
		if (appId == -1) {
			throw new AssertionError("app id must be specified");
		}
	}
	
	/**
	 * 获得应用上下文
	 */
	public Context getContext() {
		return this.context;
	}
	
	/**
	 * 设置应用版本号
	 */
	public void setAppVersion(int appVersion) {
		this.appVersion = appVersion;
	}
	
	@Deprecated
	public void setAuth(IAuth auth) {
		this.auth = auth;
	}
	
	/**
	 * 指定默认执行器
	 */
	public void setExecutor(ExecutorService executor) {
		// Replaces the executor for later requests; a null value makes the next request create a
		// cached pool.
		this.executor = executor;
	}
	
	/**
	 * 判断当前用户是否登录
	 * @return true if user has been authenticated, otherwise return false
	 */
	public boolean isLogin() {
		// Reads the stored login state on each call, with no caching in this client.
		return new SdkPreferences(context).isLogin();
	}
	
	@Deprecated
	private IAuth auth;
	
	private ExecutorService executor;
	
	
	/**
	 * Creates a cached thread pool on first use when none was set through setExecutor.
	 */
	private ExecutorService getExecutor() {
		if (executor == null) {
			executor = Executors.newCachedThreadPool();
		}
		return executor;
	}
	
	private void execute(Runnable command) {
		getExecutor().execute(command);
	}
	
	/**
	 * 关闭线程池
	 */
	public void shutdown() {
		// If no executor exists yet, this creates one only to shut it down. After shutdown, later
		// requests are rejected by the executor unless setExecutor supplies a new one.
		getExecutor().shutdown();
	}
	
	/**
	 * 发送http post请求到服务器
	 */
	public void post(final String cmd, final Map<String, Object> params, 
			final CloudCallback<JSONObject> callback) {
		// The body is passed as null, so sendRequest always form-encodes the params.
		sendRequest(cmd, appId, params, null, callback);
	}
	
	/**
	 * 以当前登录用户名义向服务器发送请求
	 * <p>用户未登录时，此请求将被忽略</p>
	 */
	public void postAuthenticated(String cmd, CloudCallback<JSONObject> callback) {
		postAuthenticatedWith(cmd, null, callback);
	}
	
	/**
	 * 以当前登录用户名义，将外部参数传递到服务器
	 * <p>用户未登录时，此请求将被忽略</p>
	 */
	public void postAuthenticatedWith(String cmd, Map<String, Object> params, CloudCallback<JSONObject> callback) {
		SdkPreferences prefs = new SdkPreferences(context);
		// When no user is logged in, nothing is sent and the callback is never invoked.
		if (prefs.isLogin()) {
			if (params == null) {
				params = new HashMap<String, Object>();
			}
			
			// The caller's map is modified in place: user_id and token are written into it.
			params.put(USER_ID_KEY, prefs.getUserId());
			params.put(TOKEN_KEY, prefs.getUserToken());
			
			post(cmd, params, callback);
		}
	}
	
	private void sendRequest(final String cmd, final int appId, final Map<String, Object> params, 
			final Map<String, Object> body, final CloudCallback<JSONObject> callback) {
		final HttpPost httpPost = new HttpPost(BASE_URL + cmd);
		
		// A non-null caller map receives the default keys directly. These overwrite any caller
		// value under the same key, e.g. a caller's "lang".
		final Map<String, Object> allParams = (params == null) ? new HashMap<String, Object>() : params;
		allParams.put(APP_ID_KEY, appId);
		if (appVersion != -1) {
			allParams.put(APP_VERSION_KEY, appVersion);
		}
		allParams.put(LANG_KEY, com.melnovan.internal.util.AppUtils.getLanguage(context));
		allParams.put(TIME_ZONE_KEY, com.melnovan.internal.util.AppUtils.getTimeZone());
		if (channel != null && channel.length() > 0) {
			allParams.put(CHANNEL_KEY, channel);
		}
		
		// The worker thread reads this snapshot, so later changes the caller makes to its own map
		// do not reach the request.
		final Map<String, Object> all = new HashMap<String, Object>(allParams);
		execute(new Runnable() {

			@Override
			public void run() {
				final CloudCallbackHandler<JSONObject> handler;
				// The handler is bound to the main looper, so callbacks run on the main thread.
				// With a null callback the response is sent but never read.
				if (callback != null) {
					handler = new CloudCallbackHandler<JSONObject>(context.getMainLooper(),
							callback);
				}
				else {
					handler = null;
				}
				
				// Each request gets its own client, and its connection manager is shut down in
				// finally whatever the outcome.
				HttpClient client = new DefaultHttpClient();
				try {
					// When body is non-null, no entity is set at all.
					if (body == null) {
						HttpEntity entity = encodeParams(all);
						// The encoded form is read into memory to measure it. Below the platform's
						// minimum gzip size it is sent as is; otherwise it is compressed and
						// marked with a Content-Encoding header.
						byte[] bytes = EntityUtils.toByteArray(entity);
						if (bytes.length < AndroidHttpClient.getMinGzipSize(context.getContentResolver())) {
							httpPost.setEntity(entity);
						}
						else {
							httpPost.addHeader("Content-Encoding", "gzip");
							httpPost.setEntity(AndroidHttpClient.getCompressedEntity(bytes, context.getContentResolver()));
						}
					}
					
					HttpResponse resp = client.execute(httpPost);
					if (handler != null) {
						int statusCode = resp.getStatusLine().getStatusCode();
						if (statusCode == HttpStatus.SC_OK) {
							String str = EntityUtils.toString(resp.getEntity(), "UTF-8");
							JSONObject json = new JSONObject(str);
							// optInt yields 0 when "ret" is missing, so a 200 reply without "ret"
							// is reported as success.
							int code = json.optInt("ret");
							if (code == 0) {
								handler.postSuccess(json);
							}
							else {
								handler.postError(code, json.optString("msg"));
							}
						}
						else {
							// For example, HTTP 500 reaches the callback as code -1 with message
							// "Server error: 500".
							handler.postError(-1, "Server error: " + statusCode);
						}
					}
				}
				catch (Exception e) {
					if (handler != null) {
						handler.postError(-1, e.getLocalizedMessage());
					}
				}
				finally {
					client.getConnectionManager().shutdown();
				}
			}
		});
	}
	
	/**
	 * Each value is turned into a string with String.valueOf, so a null value is sent as the text
	 * "null".
	 */
	private HttpEntity encodeParams(final Map<String, Object> params) throws UnsupportedEncodingException {
		List<NameValuePair> nvpairs = new ArrayList<NameValuePair>();
		for (Entry<String, Object> e : params.entrySet()) {
			nvpairs.add(new BasicNameValuePair(e.getKey(), String.valueOf(e.getValue())));
		}
		return new UrlEncodedFormEntity(nvpairs, "UTF-8");
	}
}
