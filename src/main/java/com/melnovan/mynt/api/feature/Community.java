/*
 * Requests contributed device parameters page by page; results arrive through
 * ContributionCallback, a CloudCallback typed to a paged list of DeviceParams.
 */
package com.melnovan.mynt.api.feature;

import com.melnovan.internal.cloud.CloudCallback;
import com.melnovan.mynt.api.model.DeviceParams;
import com.melnovan.mynt.api.model.PagedData;

import java.util.List;

public interface Community {

    void contribution(int page, int pageSize, ContributionCallback callback);

    interface ContributionCallback extends CloudCallback<PagedData<List<DeviceParams>>> {

    }
}
