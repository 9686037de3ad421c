/*
 * Checks for a newer app build by requesting sys/sync through the inherited CloudDeviceRX request
 * and turning the reply into at most one BaseModel. The JSON reply is flatMapped into a fresh
 * Observable.create source. That source emits an AppUpdateInfo built from the app_new object and
 * then completes.
 */
package com.melnovan.mynt.cloud.api;

import android.content.Context;

import com.melnovan.mynt.cloud.CloudDeviceRX;
import com.melnovan.mynt.model.AppUpdateInfo;
import com.melnovan.mynt.model.BaseModel;

import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

public class AppUpdateApi extends CloudDeviceRX {

  public AppUpdateApi(Context context) {
    super(context);
  }

  public Observable<BaseModel> getAppUpdate() {
    return requestOptionalLogin("sys/sync")
        .flatMap(new Func1<JSONObject, Observable<BaseModel>>() {
          @Override
          public Observable<BaseModel> call(JSONObject json) {
            return createUpdateObservable(json);
          }

          Observable<BaseModel> createUpdateObservable(final JSONObject response) {
            return Observable.create(new Observable.OnSubscribe<BaseModel>() {

              @Override
              public void call(Subscriber<? super BaseModel> subscriber) {
                emitAppUpdate(subscriber);
              }

              void emitAppUpdate(Subscriber<? super BaseModel> subscriber) {
                // Once the subscriber has unsubscribed, nothing is emitted, not even completion.
                if (!subscriber.isUnsubscribed()) {
                  JSONObject object = response.optJSONObject("app_new");
                  // Without an app_new object the stream completes with no item. A missing vcode
                  // reads as 0 and missing strings read as empty.
                  if (object != null) {
                    AppUpdateInfo ai = new AppUpdateInfo();
                    ai.setVersionCode(object.optInt("vcode"));
                    ai.setVersionName(object.optString("vname"));
                    ai.setChangelog(object.optString("changelog"));
                    ai.setDownloadUrl(object.optString("download"));
                    subscriber.onNext(ai);
                  }
                  subscriber.onCompleted();
                }
              }
            });
          }
        });
  }
}
