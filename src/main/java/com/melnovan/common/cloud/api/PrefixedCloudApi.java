/*
 * Joins each url to a base url and posts through CloudApi, then checks the "ret" field of the JSON
 * reply. A reply whose "ret" is zero is passed through unchanged. Any other reply becomes a
 * CloudException whose code is "ret" and whose message is "msg". Forms are sent URL-encoded, and
 * images as JPEG parts loaded at 512 by 512.
 */
package com.melnovan.common.cloud.api;

import android.content.Context;
import android.graphics.Bitmap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.melnovan.common.cloud.exception.CloudException;

import java.util.Map;

import okhttp3.Headers;

import rx.Observable;

public class PrefixedCloudApi extends CloudApi {

    private static final int IMAGE_WIDTH = 512;
    private static final int IMAGE_HEIGHT = 512;

    private String baseUrl;

    public PrefixedCloudApi(Context context, String baseUrl) {
        super(context);
        this.baseUrl = baseUrl;
    }

    public Observable<String> sendForm(String url, Map<String, Object> map) {
        // Sets the form content type explicitly in the headers, on top of the type the form body
        // itself carries.
        Headers headers =
                new Headers.Builder()
                        .add("Content-Type", "application/x-www-form-urlencoded; charset=utf-8")
                        .build();
        return postForm(resolveUrl(url), headers, map)
                .flatMap(s -> {
                    JSONObject json = JSON.parseObject(s);
                    Integer ret = json.getInteger("ret");
                    // A zero "ret" means success; anything else is a server error.
                    if (ret != null && ret == 0) {
                        return Observable.just(s);
                    }
                    String msg = json.getString("msg");
                    // A missing "ret" falls back to ERROR_SERVER. A non-zero "ret" is used
                    // directly as the code; for example, {"ret":3,"msg":"busy"} gives code 3, the
                    // same value as ERROR_NO_NETWORK. If parseObject throws, that exception
                    // reaches the subscriber unwrapped, not as a CloudException.
                    return Observable.error(new CloudException(ret == null ? CloudException.ERROR_SERVER : ret, msg));
                });
    }

    public Observable<String> sendImages(String url, Map<String, Object> form, Map<String, String> picPaths) {
        String fullUrl = resolveUrl(url);

        // Passes no custom headers and always uses JPEG.
        return postImages(fullUrl, null, form, picPaths, Bitmap.CompressFormat.JPEG, IMAGE_WIDTH, IMAGE_HEIGHT)
                .flatMap(s -> {
                    JSONObject json = JSON.parseObject(s);
                    Integer ret = json.getInteger("ret");
                    // A zero "ret" means success; anything else is a server error.
                    if (ret != null && ret == 0) {
                        return Observable.just(s);
                    }
                    String msg = json.getString("msg");
                    return Observable.error(new CloudException(ret == null ? CloudException.ERROR_SERVER : ret, msg));
                });
    }

    private String resolveUrl(String url) {
        // A null baseUrl leaves the url unchanged. Otherwise the two strings are joined with no
        // separator, so "base" and "/login" give "base/login".
        return baseUrl != null ? baseUrl + url : url;
    }
}
