/*
 * Forwards device uploads and contribution requests unchanged to the CloudClient. Results reach
 * the caller only through the callbacks passed in.
 */
package com.melnovan.mynt.api.internal.feature;

import com.melnovan.internal.cloud.CloudCallback;
import com.melnovan.mynt.api.feature.Community;
import com.melnovan.mynt.api.internal.CloudClient;
import com.melnovan.mynt.api.model.DeviceParams;

import java.util.List;

import org.json.JSONObject;

public class CommunityFeature implements Community {


    private CloudClient api;

    public CommunityFeature(CloudClient api) {
        this.api = api;
    }

    public void uploadDevices(List<DeviceParams> paramsList, CloudCallback<JSONObject> callback) {
        // The JSON response arrives through callback.
        api.uploadDevices(paramsList, callback);
    }

    @Override
    public void contribution(int loc, int req, ContributionCallback callback) {
        // loc and req are passed through without checks.
        api.contribution(loc, req, callback);
    }

}
