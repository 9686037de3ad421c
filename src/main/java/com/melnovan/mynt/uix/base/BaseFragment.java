/*
 * Gives fragments the same event and error plumbing as BaseActivity, logging each lifecycle
 * callback when logging is enabled. It subscribes to the same four EventBus event types between
 * onViewCreated and onDestroyView and dispatches them on the main thread to empty hooks for
 * subclasses. Loading dialogs are delegated to the host activity, which must be a BaseActivity,
 * while toasts use the context saved in onAttach. Cloud errors are posted to the main looper and
 * handled in handleException, which either forces a logout through the host or shows a string
 * resource looked up from the error code.
 */
package com.melnovan.mynt.uix.base;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.melnovan.common.Logger;
import com.melnovan.common.cloud.exception.CloudException;
import com.melnovan.mynt.MyntApplication;
import com.melnovan.mynt.R;
import com.melnovan.mynt.device.DeviceState;
import com.melnovan.mynt.event.DeviceEvent;
import com.melnovan.mynt.event.DeviceStateEvent;
import com.melnovan.mynt.event.DeviceEvent3;
import com.melnovan.mynt.event.EventBus;
import com.melnovan.mynt.event.MyntEvent;
import com.melnovan.mynt.manager.DeviceRegistry;
import com.melnovan.mynt.manager.LanguageManager;
import com.melnovan.mynt.notice.OvalToast;
import com.melnovan.mynt.presenter.UserInfoPresenter;
import com.melnovan.mynt.presenter.iview.MvpView;
import com.melnovan.mynt.uix.activity.LoginActivity;
import com.melnovan.mynt.util.ToastUtils;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class BaseFragment extends Fragment implements MvpView {

    private Subscription mDeviceSubscription;
    private Subscription mDeviceDbSubscription;
    private Subscription mBleSubscription;
    private Subscription mPushSubscription;

    /**
     * Saved in onAttach and never cleared, so the toast helpers keep using it after onDetach.
     */
    private Context mContext;
    protected String TAG;
    private String LifecycleTag;
    /**
     * 判断 activity是否结束
     *
     * @return
     */
    public static boolean isActivityFinish(Fragment fragment) {
        return fragment.getActivity() == null ||
                fragment.getActivity().isFinishing() ||
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && fragment.getActivity().isDestroyed());
    }

    /* 生命周期相关 ********************************************************************************/
    public BaseFragment() {
        super();
        // Computed in the constructor, so the tags exist before any lifecycle callback logs with
        // them.
        TAG = getClass().getSimpleName();
        LifecycleTag = "Lifecycle_" + TAG;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (MyntApplication.isLogVisible) {
            Logger.i(LifecycleTag, "------>onCreate()");
        }
    }




    @Override
    public void onDestroy() {
        super.onDestroy();
        if (MyntApplication.isLogVisible) {
            Logger.e(LifecycleTag, "------>onDestroy()");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (MyntApplication.isLogVisible) {
            Logger.i(LifecycleTag, "------>onStart()");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (MyntApplication.isLogVisible) {
            Logger.w(LifecycleTag, "------>onStop()");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (MyntApplication.isLogVisible) {
            Logger.i(LifecycleTag, "------>onResume()");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (MyntApplication.isLogVisible) {
            Logger.i(LifecycleTag, "------>onPause()");
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (MyntApplication.isLogVisible) {
            Logger.i(LifecycleTag, "------>onViewCreated()");
        }

        // Subscribed here and released in onDestroyView, so events reach the hooks only while the
        // view exists; a fragment whose view is rebuilt subscribes again each time.
        mDeviceSubscription = EventBus.getInstance().toObservable(DeviceStateEvent.class).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(event -> onDeviceEvent(event.eventType, event.deviceAddress, event.args));

        mDeviceDbSubscription = EventBus.getInstance().toObservable(MyntEvent.class).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(event -> onDeviceDbEvent(event.eventType, event.args));

        mBleSubscription = EventBus.getInstance().toObservable(DeviceEvent.class).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(event -> onBleEvent(event.eventType, event.args));

        mPushSubscription = EventBus.getInstance().toObservable(DeviceEvent3.class).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(event -> onPushEvent(event.eventType, event.args));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (MyntApplication.isLogVisible) {
            Logger.e(LifecycleTag, "------>onDestroyView()");
        }

        // These fields are assigned only in onViewCreated, and each of the four subscriptions made
        // there is released here.
        if (!mDeviceSubscription.isUnsubscribed()) {
            mDeviceSubscription.unsubscribe();
        }
        if (!mDeviceDbSubscription.isUnsubscribed()) {
            mDeviceDbSubscription.unsubscribe();
        }

        if (!mBleSubscription.isUnsubscribed()) {
            mBleSubscription.unsubscribe();
        }
        if (!mPushSubscription.isUnsubscribed()) {
            mPushSubscription.unsubscribe();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (MyntApplication.isLogVisible) {
            Logger.i(LifecycleTag, "------>onAttach()");
        }

        // Kept for showToast and showToastMsg.
        mContext = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (MyntApplication.isLogVisible) {
            Logger.i(LifecycleTag, "------>onDetach()");
        }
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (MyntApplication.isLogVisible) {
            Logger.i(LifecycleTag, "------>onViewStateRestored()");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (MyntApplication.isLogVisible) {
            Logger.i(LifecycleTag, "------>onSaveInstanceState()");
        }
    }

    /* 模版方法实现,由子类实现业务逻辑或UI *********************************************************/
    @Override
    public void onHiddenChanged(boolean hidden) {
        // Only logs; this callback fires when a transaction shows or hides this fragment.
        super.onHiddenChanged(hidden);
        if (MyntApplication.isLogVisible) {
            Logger.i(LifecycleTag, "------>onHiddenChanged(),hidden=" + hidden);
        }
    }

    /**
     * 设备状态变更事件(蓝牙相关)
     *
     * @param eventType
     * @param deviceAddress
     * @param params
     */
    protected void onDeviceEvent(int eventType, String deviceAddress, Object... params) {

    }

    /**
     * 设备状态变更事件(系统 DB 相关)
     *
     * @param eventType
     * @param params
     */
    protected void onDeviceDbEvent(int eventType, Object... params) {
    }

    /**
     * 蓝牙事件
     *
     * @param eventType
     * @param params
     */
    protected void onBleEvent(int eventType, Object... params) {
    }

    /**
     * 接收到设备的PushInfo
     *
     * @param eventType
     * @param params
     */
    protected void onPushEvent(int eventType, Object... params) {

    }

    /* 业务方法 ************************************************************************************/

    /**
     * 按地址查找设备
     *
     * @param deviceAddress
     * @return
     */
    protected DeviceState findMTDevice(String deviceAddress) {
        return DeviceRegistry.getInstance().getDevice(deviceAddress);
    }

    /**
     * Return localized String
     *
     * @param resId
     * @param params
     * @return
     */
    protected String findString(@android.support.annotation.StringRes int resId, Object... params) {
        return LanguageManager.getString(resId, params);
    }

    /**
     * Uses the host activity's single shared dialog; the cast requires the host to be a
     * BaseActivity, and with no host nothing happens.
     */
    protected void showLoadingDialog(boolean canTouchOutside) {
        if (getActivity() != null) {
            ((BaseActivity) getActivity()).showLoadingDialog(canTouchOutside);
        }
    }

    protected void hideLoadingDialog() {
        if (getActivity() != null) {
            ((BaseActivity) getActivity()).hideLoadingDialog();
        }
    }

    public void log(String msg) {
        log(this.getClass().getName(), msg);
    }

    public void log(String tag, String msg) {
        Logger.i(tag, msg);
    }

    /**
     * Uses the context saved in onAttach instead of getContext, so it does not return null after
     * detach.
     */
    public void showToast(String text) {
        OvalToast.showToast(mContext, text, Toast.LENGTH_SHORT);
    }

    public void showToast(@StringRes int resId) {
        showToast(findString(resId));
    }

    @Override
    public void onException(Throwable throwable) {
        // Code and message are read on the calling thread and handed to handleException on the
        // main looper; non-cloud throwables are ignored.
        if (throwable instanceof CloudException) {
            CloudException cloudException = (CloudException) throwable;
            int code = cloudException.getErrorCode();
            String message = cloudException.getErrorMsg();
            // The handler posts to the main looper, so an exception may be reported while the
            // fragment is detached.
            final Handler handler = new Handler(Looper.getMainLooper());

            handler.post(() -> {
                handleException(code, message);
            });
        }
    }


    /**
     * Subclasses can override this to handle more codes; the base version forces a logout for
     * 100012 and otherwise shows a toast looked up from the code.
     */
    protected void handleException(int code, String message) {
        switch (code) {
            case 100012:
                forcedLoginOut();
                break;
            default:
                // Builds the string name from the code, for example 4001 gives "API_MESSAGE_4001";
                // when getIdentifier returns 0 or the fragment is detached no toast is shown.
                if (getContext() == null) {
                    break;
                }
                int resid = getResources().getIdentifier(getContext().getPackageName() + ":string/" +
                        "API_MESSAGE_" + code, null, null);
                if (resid != 0) {
                    showToast(resid);
                }
                break;
        }
    }

    protected void forcedLoginOut() {
        // Without a host activity nothing happens. Otherwise it logs the user out through the
        // presenter, passes an empty alias to JPushInterface, opens LoginActivity with ARG_ACTION
        // 1 and FLAG_ACTIVITY_CLEAR_TOP, and finishes the host.
        if (getActivity() != null) {
            //踢出登录
            UserInfoPresenter userInfoPresenter = new UserInfoPresenter(getContext());
            userInfoPresenter.logout(MyntApplication.getCurrentUser());
            JPushInterface.setAlias(getContext(), 0, "");
            Intent intent = new Intent(getContext(), LoginActivity.class);
            intent.putExtra(LoginActivity.ARG_ACTION, 1);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
            getActivity().finish();
        }
    }

    @Override
    public void showToastMsg(String msg) {
        // Unlike showToast, this goes through ToastUtils rather than OvalToast.
        ToastUtils.showToastText(mContext, msg);
    }

}
