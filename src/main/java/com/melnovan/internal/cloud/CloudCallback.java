package com.melnovan.internal.cloud;

/**
 * Callback for http request
 *
 */
public interface CloudCallback<T> {

	public void onCloudSuccess(T obj);
	
	/**
	 * 
	 * @param code 服务器错误码；-1为无错误码（如Server error: 500）
	 * @param msg 当code为-1时，msg可能为Server error: 500只类的错误字符串
	 */
	public void onCloudError(int code, String msg);
}
