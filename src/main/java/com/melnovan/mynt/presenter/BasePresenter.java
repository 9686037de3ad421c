/*
 * Common base for the presenters: it holds the Android context, the current view and a
 * CompositeSubscription. attachView sets the view and creates a fresh subscription set, and
 * detachView clears the view and unsubscribes that set, so callbacks test isViewAttached before
 * calling getView. handleError sends failures to the view.
 */
package com.melnovan.mynt.presenter;

import android.content.Context;

import com.melnovan.common.Logger;
import com.melnovan.common.cloud.exception.CloudException;
import com.melnovan.mynt.MyntApplication;
import com.melnovan.mynt.R;
import com.melnovan.mynt.manager.LanguageManager;
import com.melnovan.mynt.persistence.PrefsManager;
import com.melnovan.mynt.persistence.prefs.SettingsPrefs;
import com.melnovan.mynt.presenter.iview.MvpView;

import rx.subscriptions.CompositeSubscription;

public class BasePresenter<T extends MvpView> implements Presenter<T> {

    /**
     * Non-null only between attachView and detachView; each attach replaces it with a new empty
     * set.
     */
    public CompositeSubscription subscriptions;
    protected T view;

    private Context context;

    public BasePresenter(Context context) {
        this.context = context;
    }

    @Override
    public void attachView(T view) {
        this.view = view;
        subscriptions = new CompositeSubscription();
    }

    @Override
    public void detachView() {
        this.view = null;

        if (subscriptions != null) {
            // Unsubscribing cancels every subscription added to the set while the view was
            // attached.
            subscriptions.unsubscribe();
            subscriptions = null;
        }

        subscriptions = null;
    }

    public boolean isViewAttached() {
        return view != null;
    }

    public T getView() {
        return view;
    }

    protected void logMessage(String key, String msg) {
        Logger.debug(key, msg);
    }

    protected Context getContext() {
        return context;
    }

    protected SettingsPrefs getDatabase() {
        return PrefsManager.getInstance().getSettings();
    }

    protected MyntApplication getApp() {
        return MyntApplication.getInstance();
    }

    /**
     * Does nothing without a view. A CloudException with error code 1000 shows the localized
     * CHECK_NETWORK toast and stops there; every other throwable goes to onException.
     */
    protected void handleError(Throwable throwable) {
        if (isViewAttached()) {
            if (throwable instanceof CloudException) {
                int errCode = ((CloudException)throwable).getErrorCode();
                if (errCode == 1000) {
                    getView().showToastMsg(LanguageManager.getString(R.string.CHECK_NETWORK));
                    return;
                }
            }
            getView().onException(throwable);
        }
    }
}
