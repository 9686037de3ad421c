package com.melnovan.mynt.api.internal;

import android.content.Context;

import com.melnovan.internal.cloud.CloudCallback;
import com.melnovan.mynt.api.feature.Cloud;
import com.melnovan.mynt.api.feature.Community;
import com.melnovan.mynt.api.model.DeviceParams;

import java.util.List;

import org.json.JSONObject;

/**
 * Cloud access of the SDK features (nearby uploads, community contribution). The app names no
 * endpoint for these requests, so each one is answered with an error and the callers keep their
 * records for a later try.
 */
public class CloudClient {

    public static final int ERROR_NO_SERVICE = -1;

    private Context context;
    private Cloud.IUser user;

    public CloudClient(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void bindUser(Cloud.IUser user) {
        this.user = user;
    }

    public void upload(List<DeviceParams> devices, CloudCallback callback) {
        callback.onCloudError(ERROR_NO_SERVICE, "No nearby service");
    }

    public void uploadDevices(List<DeviceParams> devices, CloudCallback<JSONObject> callback) {
        upload(devices, callback);
    }

    public void contribution(int page, int pageSize, Community.ContributionCallback callback) {
        callback.onCloudError(ERROR_NO_SERVICE, "No community service");
    }
}
