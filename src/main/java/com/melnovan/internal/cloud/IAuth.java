/*
 * Describes login state, a numeric user id and an access token.
 */
package com.melnovan.internal.cloud;

/**
 * 本接口用于封装认证相关数据
 *
 */
public interface IAuth {

	public boolean isLogin();
	
	public long getUserId();
	
	public String getToken();
}
