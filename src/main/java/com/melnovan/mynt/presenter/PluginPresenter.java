/*
 * Asks the service for the current language pack and tells IPluginView its version and URL only
 * when it is newer than the version passed in. Errors go to the inherited handleError.
 * EmptyPluginView gives callers a view whose callbacks all do nothing.
 */
package com.melnovan.mynt.presenter;

import android.content.Context;

import com.melnovan.mynt.cloud.api.I18nApi;
import com.melnovan.mynt.cloud.api.bean.LangVersion;
import com.melnovan.mynt.presenter.iview.IPluginView;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class PluginPresenter extends BasePresenter<IPluginView> {

    private I18nApi cloudPluginApi;

    public PluginPresenter(Context context) {
        super(context);
        cloudPluginApi = new I18nApi(context);
    }

    public void loadLangPlugin(final int version) {
        // A negative version sends no request.
        if (version < 0) {
            return;
        }
        cloudPluginApi.getI18n(version)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<LangVersion>() {

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        handleError(e);
                    }

                    @Override
                    public void onNext(LangVersion langVersion) {
                        handleLangVersion(langVersion);
                    }

                    public void handleLangVersion(LangVersion langVersion) {
                        // Newer means strictly greater: with version 3 installed, a server version
                        // of 4 notifies the view, while 3 or lower does nothing.
                        if (langVersion != null && version < langVersion.getVersion()) {
                            if (isViewAttached()) {
                                getView().onNewLangPlugin(langVersion.getVersion(), langVersion.getUrl());
                            }
                        }
                    }
                });
    }

    public static class EmptyPluginView implements IPluginView {
        @Override
        public void onNewLangPlugin(int version, String url) {

        }

        @Override
        public void onException(Throwable e) {

        }

        @Override
        public void showToastMsg(String msg) {

        }
    }
}
