/*
 * Exposes the Cloud feature by handing user binding straight to the shared CloudClient.
 */
package com.melnovan.mynt.api.internal.feature;

import com.melnovan.mynt.api.feature.Cloud;
import com.melnovan.mynt.api.internal.CloudClient;

public class CloudFeature implements Cloud {


    /**
     * Set once by the constructor.
     */
    private CloudClient api;

    public CloudFeature(CloudClient api) {
        this.api = api;
    }

    @Override
    @Deprecated
    public void bindUser(IUser user) {
        api.bindUser(user);
    }

}
