/*
 * Adds nothing to CloudDeviceRX beyond a public constructor taking a Context.
 */
package com.melnovan.mynt.cloud.api;

import android.content.Context;

import com.melnovan.mynt.cloud.CloudDeviceRX;

public class DefaultCloudApi extends CloudDeviceRX {

  public DefaultCloudApi(Context context) {
    super(context);
  }

}
