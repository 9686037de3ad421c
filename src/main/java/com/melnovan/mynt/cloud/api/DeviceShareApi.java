/*
 * Requests a share URL for a device. The serial, device id, a latitude/longitude pair and a type
 * string are posted to mynt/device/share, and the url field of the reply is emitted.
 */
package com.melnovan.mynt.cloud.api;

import android.content.Context;

import com.melnovan.mynt.cloud.CloudDeviceRX;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import rx.Observable;
import rx.functions.Func1;

public class DeviceShareApi extends CloudDeviceRX {

  public DeviceShareApi(Context context) {
    super(context);
  }

  private String myntDevicePath(String method) {
    return "mynt/device/" + method;
  }

  public Observable<String> createShareUrl(
      String deviceSn, String deviceId, double latitude, double longitude, String type) {
    Map<String, Object> params = new HashMap<>();
    params.put("sn", deviceSn);
    params.put("device_id", deviceId);
    params.put("latitude", latitude);
    params.put("longitude", longitude);
    params.put("type", type);
    return requestLoggedInWithParams(myntDevicePath("share"), params)
        .map(new Func1<JSONObject, String>() {
          @Override
          public String call(JSONObject json) {
            return parseShareUrl(json);
          }

          // optString returns an empty string when url is absent, so such a reply emits "" rather
          // than an error.
          String parseShareUrl(JSONObject data) {
            return data.optString("url");
          }
        });
  }

}
