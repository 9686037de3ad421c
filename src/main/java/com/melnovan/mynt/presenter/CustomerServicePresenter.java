/*
 * Opens a customer-service chat in two stages. First it asks the cloud API whether service is
 * available. It then logs the current user into the mobile IM kit and, on success, builds a
 * chatting Intent for the view to launch. The cloud reply is a NamedId; a non-zero id, together
 * with its name, goes to requestServiceFail, and IM login errors take the same failure path.
 * Network errors go to handleError. Each view call is guarded by isViewAttached because both the
 * request and the login callback arrive after this method returns.
 */
package com.melnovan.mynt.presenter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.alibaba.mobileim.YWAPI;
import com.alibaba.mobileim.YWIMKit;
import com.alibaba.mobileim.YWLoginParam;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.conversation.EServiceContact;
import com.melnovan.mynt.MyntApplication;
import com.melnovan.mynt.cloud.CloudSettings;
import com.melnovan.mynt.cloud.UserCloudApi;
import com.melnovan.mynt.cloud.api.CustomerServiceApi;
import com.melnovan.mynt.cloud.api.bean.NamedId;
import com.melnovan.mynt.presenter.iview.ICustomServiceView;
import com.melnovan.mynt.thirdpart.alimobile.AliTrackHelper;
import com.melnovan.mynt.util.LocaleUtils;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class CustomerServicePresenter extends BasePresenter<ICustomServiceView> {

    /**
     * Created once in the constructor and used only for the availability request.
     */
    CustomerServiceApi serviceApi;

    public CustomerServicePresenter(Context context) {
        super(context);
        serviceApi = new CustomerServiceApi(context);
    }

    public void loadCustomerService() {
        serviceApi.requestCustomerService()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Object>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        handleError(e);
                    }

                    @Override
                    public void onNext(Object o) {
                        // The payload is cast straight to NamedId. Any other payload type throws
                        // ClassCastException inside onNext.
                        handleResult((NamedId) o);
                    }

                    private void handleResult(NamedId namedId) {
                        if (isViewAttached()) {
                            // A non-zero id is treated as a refusal, and the IM login is skipped
                            // entirely.
                            if (namedId.id != 0) {
                                getView().requestServiceFail(namedId.id, namedId.name);
                                return;
                            }
                            UserCloudApi.UserPrefs sharedPrefs = new UserCloudApi.UserPrefs(MyntApplication.getInstance());
                            // The IM user name is the stored user id plus a prefix chosen by the
                            // cloud mode. Mode 1 gives "d_" and any other mode gives "r_", so user
                            // 42 in mode 1 logs in as d_42.
                            String rcusername = (CloudSettings.getInstance().getMode() == 1 ? "d_" : "r_") + sharedPrefs.getUserId();
                            final YWIMKit imKit = YWAPI.getIMKitInstance(rcusername, "YOUR_APP_KEY");
                            YWLoginParam loginParam = YWLoginParam.createLoginParam(rcusername, "YOUR_IM_PASSWORD");
                            // Login runs asynchronously. The callbacks below fire later, so each
                            // one checks again that the view is still attached.
                            imKit.getLoginService().login(loginParam, new IWxCallback() {

                                @Override
                                public void onError(int arg0, String arg1) {
                                    if (isViewAttached()) {
                                        getView().requestServiceFail(arg0, arg1);
                                    }
                                }

                                @Override
                                public void onProgress(int arg0) {
                                }

                                @Override
                                public void onSuccess(Object... arg0) {
                                    // Tracking is initialised only after a successful login.
                                    AliTrackHelper.initTrack();
                                    // The service contact id depends on the SIM country. "CN"
                                    // selects the second value, while any other country, or none,
                                    // keeps the first.
                                    int tbkfid = 161874882;
                                    if (TextUtils.equals(LocaleUtils.getSimCountry(getContext()), "CN")) {
                                        tbkfid = 161874886;
                                    }
                                    EServiceContact serviceContact = new EServiceContact("YOUR_SERVICE_ACCOUNT", tbkfid);
                                    Intent intent = imKit.getChattingActivityIntent(serviceContact);
                                    if (isViewAttached()) {
                                        getView().toCustomServiceActivity(intent);
                                    }
                                }
                            });
                        }
                    }
                });
    }

    public static class CustomerServiceViewAdapter implements ICustomServiceView {

        @Override
        public void toCustomServiceActivity(Intent intent) {

        }

        @Override
        public void requestServiceFail(int id, String name) {

        }

        @Override
        public void onException(Throwable throwable) {

        }

        @Override
        public void showToastMsg(String str) {

        }
    }
}
