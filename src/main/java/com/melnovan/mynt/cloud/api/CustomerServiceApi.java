/*
 * Sends a logged-in request to the "user/reqcustomerservice" endpoint and maps the JSON reply into
 * a NamedId, taking "ret" as the id and "msg" as the name.
 */
package com.melnovan.mynt.cloud.api;

import android.content.Context;

import com.melnovan.mynt.cloud.CloudDeviceRX;
import com.melnovan.mynt.cloud.api.bean.NamedId;

import org.json.JSONObject;

import rx.Observable;
import rx.functions.Func1;

public class CustomerServiceApi extends CloudDeviceRX {

    public CustomerServiceApi(Context context) {
        super(context);
    }

    /**
     * 请求客服功能
     */
    public Observable<NamedId> requestCustomerService() {
        return loggedInRequest("user/reqcustomerservice").map(new Func1<JSONObject, NamedId>() {

            @Override
            public NamedId call(JSONObject response) {
                return parse(response);
            }

            // A missing "ret" gives id 0 and a missing "msg" gives an empty name, because optInt
            // and optString fall back to those values.
            public NamedId parse(JSONObject response) {
                NamedId namedId = new NamedId();
                namedId.id = response.optInt("ret");
                namedId.name = response.optString("msg");
                return namedId;
            }
        });
    }

}
