/*
 * Sends a device authorisation to the cloud. The serial number, MAC address and device id are put
 * into a parameter map and posted to device/authorize through the inherited logged-in request. The
 * JSONObject reply is returned without mapping.
 */
package com.melnovan.mynt.cloud.api;

import android.content.Context;

import com.melnovan.mynt.cloud.CloudDeviceRX;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import rx.Observable;

public class DeviceAuthApi extends CloudDeviceRX {

  static final String DEVICE_ID_KEY = "device_id";
  static final String TAG3 = DeviceAuthApi.class.getName();

  public DeviceAuthApi(Context context) {
    super(context);
  }

  private String devicePath(String method) {
    return "device/" + method;
  }

  /**
   * 授权设备
   */
  public Observable<JSONObject> authorizeDevice(String sn, String deviceId, String mac) {
    final Map<String, Object> params = new HashMap<String, Object>();
    params.put("sn", sn);
    params.put("mac", mac);
    params.put(DEVICE_ID_KEY, deviceId);
    return requestLoggedInWithParams(devicePath("authorize"), params);
  }
}
