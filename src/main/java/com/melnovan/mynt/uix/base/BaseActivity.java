/*
 * Ties each screen to app-wide services for its lifetime. In onCreate it registers as a sync
 * listener, subscribes to four event types on the app EventBus and registers a receiver for the
 * close-system-dialogs broadcast, and onDestroy undoes each of these. Events are delivered on the
 * main thread to overridable hooks. onResume and onPause attach and detach the lost-found
 * notifier, bind and unbind the activity with AppManager and report to MobclickAgent. Shared UI
 * helpers cover toasts, a counted overlay mask on the decor view, a reusable loading dialog, and
 * cloud error handling that either forces a logout or shows a toast looked up by error code.
 */
package com.melnovan.mynt.uix.base;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.melnovan.common.Logger;
import com.melnovan.common.cloud.exception.CloudException;
import com.melnovan.mynt.Actions;
import com.melnovan.mynt.MyntApplication;
import com.melnovan.mynt.R;
import com.melnovan.mynt.cloud.business.DeviceSync;
import com.melnovan.mynt.device.DeviceState;
import com.melnovan.mynt.event.DeviceEvent;
import com.melnovan.mynt.event.DeviceStateEvent;
import com.melnovan.mynt.event.DeviceEvent3;
import com.melnovan.mynt.event.EventBus;
import com.melnovan.mynt.event.MyntEvent;
import com.melnovan.mynt.manager.AppManager;
import com.melnovan.mynt.manager.DeviceRegistry;
import com.melnovan.mynt.manager.LanguageManager;
import com.melnovan.mynt.manager.UpdateManager;
import com.melnovan.mynt.notice.OvalToast;
import com.melnovan.mynt.presenter.UserInfoPresenter;
import com.melnovan.mynt.presenter.iview.MvpView;
import com.melnovan.mynt.receiver.BaseReceiver;
import com.melnovan.mynt.uix.activity.LoginActivity;
import com.melnovan.mynt.uix.dlg.MyntPopWin;
import com.melnovan.mynt.uix.view.widget.BaseView;
import com.umeng.analytics.MobclickAgent;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 1, 绑定/解绑 EventBus 2, 绑定/解绑 CloudSyncManager
 */
abstract public class BaseActivity extends AppCompatActivity implements Actions, DeviceSync.DeviceSyncListener, MvpView {

    /**
     * Set to the runtime subclass's simple name in onCreate, so it is null before then.
     */
    protected String TAG;
    private String LifecycleTag;
    protected UpdateManager mCloudSyncManager = UpdateManager.getInstance();

    /**
     * Four subscriptions are created in onCreate and unsubscribed in onDestroy; each one feeds
     * exactly one hook method.
     */
    private Subscription mDeviceSubscription;
    private Subscription mDeviceDbSubscription;
    private Subscription mBleSubscription;
    private Subscription mPushSubscription;


    /**
     * Static and built without a looper argument, so it binds to the looper of the thread that
     * initializes this class; onException posts its error handling here.
     */
    private static Handler mMainHandler = new Handler();

    private static final int REQUEST_CODE_CONVERSATION_PERMISSIONS = 1;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getClass gives the concrete subclass, so a subclass named LoginActivity logs under
        // "Lifecycle_LoginActivity".
        TAG = this.getClass().getSimpleName();
        LifecycleTag = "Lifecycle_" + TAG;
        if (MyntApplication.isLogVisible) {
            Logger.i(LifecycleTag, "--->onCreate()");
        }

        // Paired with removeSyncListener in onDestroy.
        mCloudSyncManager.addSyncListener((DeviceSync.DeviceSyncListener) this);
        // Work is subscribed on an io thread and observed on the main thread, so the hooks may
        // touch views directly; the lambda unpacks each event into its type, address and argument
        // array.
        mDeviceSubscription = EventBus.getInstance().toObservable(DeviceStateEvent.class).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(event -> onDeviceEvent(event.eventType, event.deviceAddress, event.args));

        mDeviceDbSubscription = EventBus.getInstance().toObservable(MyntEvent.class).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(event -> onDeviceDbEvent(event.eventType, event.args));

        mBleSubscription = EventBus.getInstance().toObservable(DeviceEvent.class).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(e -> onBleEvent(e.eventType, e.args));

        mPushSubscription = EventBus.getInstance().toObservable(DeviceEvent3.class).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(e -> onPushEvent(e.eventType, e.args));

        //注册home键监听事件
        mHomePressReceiver = new HomePressReceiver();
        // When this broadcast arrives, HomePressReceiver checks its reason extra to detect the
        // Home key.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(mHomePressReceiver, intentFilter);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (MyntApplication.isLogVisible) {
            Logger.e(LifecycleTag, "--->onDestroy()");
        }

        // Dismisses the loading dialog so it is not left showing for an activity that is being
        // destroyed.
        hideLoadingDialog();
        mCloudSyncManager.removeSyncListener(this);
        // Each isUnsubscribed check makes sure unsubscribe runs only on a subscription that is
        // still active.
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

        // The receiver is registered in onCreate, so here it is unregistered once per instance.
        if (mHomePressReceiver != null) {
            unregisterReceiver(mHomePressReceiver);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (MyntApplication.isLogVisible) {
            Logger.i(LifecycleTag, "--->onResume()");
        }

        // Paired with detach and unbindActivity in onPause, so the notifier and AppManager hold
        // this activity only while it is resumed.
        MyntApplication.getInstance().getLostFoundNotifier().attach(this);
        AppManager.bindActivity(this);

        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (MyntApplication.isLogVisible) {
            Logger.i(LifecycleTag, "--->onPause()");
        }

        MyntApplication.getInstance().getLostFoundNotifier().detach();

        MobclickAgent.onPause(this);

        AppManager.unbindActivity(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (MyntApplication.isLogVisible) {
            Logger.i(LifecycleTag, "--->onStart()");
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (MyntApplication.isLogVisible) {
            Logger.w(LifecycleTag, "--->onStop()");
        }
    }

    @Override
    public void onSyncSuccess() {
    }

    @Override
    public void onSyncError(int errorCode, String error) {
    }

    /* 模版方法实现,由子类实现业务逻辑或UI *********************************************************/

    /**
     * 设备状态变更事件(蓝牙相关)
     *
     * @param eventType
     * @param deviceAddress
     * @param params
     */
    protected void onDeviceEvent(int eventType, String deviceAddress, Object... params) {
        //防丢器电量不足提醒弹窗
        switch (eventType) {
            // For event type 1016 this shows a bottom pop-up with the low-power strings and the
            // device address as its avatar, and the confirm button only dismisses it. Other types
            // do nothing here, so overrides must call super to keep the dialog.
            case 1016:
                new MyntPopWin(this)
                        .setIcon(R.drawable.dialog_reminder_60dp)
                        .setTitle(R.string.MYNTSETTING_INFO_LOWPOWER_DIALOG_TITLE)
                        .setMsg(R.string.MYNTSETTING_INFO_LOWPOWER_DIALOG_MESSAGE)
                        .setAvatars(new String[]{deviceAddress})
                        .setConfirmButton(R.string.MYNTSETTING_INFO_LOWPOWER_DIALOG_BUTTON, (win, v) -> win.dismiss()).build().showAtWindowBottom();
                break;
            default:
                break;
        }
    }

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
     * 设备状态变更事件(系统 DB 相关)
     *
     * @param eventType
     * @param params
     */
    protected void onDeviceDbEvent(int eventType, Object... params) {
        //GPS电量不足提醒弹窗
        if (eventType == 1109) {
            // Expects params[0] to be the address string and params[1] an Integer reminder level;
            // an event with any other shape fails these casts.
            String deviceAddress = (String) params[0];
            int reminder = (int) params[1];

            // Reminder 12 picks the GPS_LOWPOWER2 strings and 11 picks GPS_LOWPOWER1; any other
            // value shows nothing.
            if (reminder == 11 || reminder == 12) {
                boolean isDeadBattery = reminder == 12;
                new MyntPopWin(this)
                        .setIcon(R.drawable.dialog_reminder_60dp)
                        .setTitle(isDeadBattery ? R.string.GPS_LOWPOWER2_DIALOG_TILTE : R.string.GPS_LOWPOWER1_DIALOG_TILTE)
                        .setMsg(isDeadBattery ? R.string.GPS_LOWPOWER2_DIALOG_MESSAGE : R.string.GPS_LOWPOWER1_DIALOG_MESSAGE)
                        .setAvatars(new String[]{deviceAddress})
                        .setConfirmButton(R.string.GPS_DIALOG_YES, (win, v) -> win.dismiss()).build().showAtWindowBottom();
            }
        }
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

    /**
     * Return localized String
     *
     * @param resId
     * @param params
     * @return
     */
    protected String findString(@android.support.annotation.StringRes int resId, Object... params) {
        // Delegates to LanguageManager, passing the format arguments along with the resource id.
        return LanguageManager.getString(resId, params);
    }
    /* 业务方法 ************************************************************************************/

    public void log(String msg) {
        log(this.getClass().getName(), msg);
    }

    public void log(String tag, String msg) {
        Logger.i(tag, msg);
    }
    public void showToast(String text) {
        OvalToast.showToast(this, text, Toast.LENGTH_SHORT);
    }

    public void showToast(@StringRes int resId) {
        showToast(findString(resId));
    }

    /**
     * Only a CloudException produces a toast, using its error message; other throwables are
     * dropped.
     */
    public void showToast(Throwable throwable) {
        if (throwable instanceof CloudException) {
            CloudException cloudException = (CloudException) throwable;
            showToast(cloudException.getErrorMsg());
        }
    }

    @Override
    public void onException(Throwable throwable) {
        // Non-cloud throwables are ignored. The error code is copied into a final local so that
        // the posted lambda can read it after this method returns.
        if (throwable instanceof CloudException) {
            CloudException cloudException = (CloudException) throwable;
            final int code = cloudException.getErrorCode();
            mMainHandler.post(() -> {
                switch (code) {
                    // Code 100012 forces a logout. Any other code becomes a resource name, so 5002
                    // looks up "API_MESSAGE_5002", and because getIdentifier returns 0 when no
                    // such string exists, unknown codes show no toast.
                    case 100012:
                        forcedLoginOut();
                        break;
                    default:
                        int resid = getResources().getIdentifier(getPackageName() + ":string/" +
                                "API_MESSAGE_" + code, null, null);
                        if (resid != 0) {
                            showToast(resid);
                        }
                        break;
                }
            });

        }
    }

    /**
     * Logs the current user out through the presenter and passes an empty alias to JPushInterface.
     * It then opens LoginActivity with ARG_ACTION 1 and FLAG_ACTIVITY_CLEAR_TOP, which drops
     * activities above an existing LoginActivity in the task, and finishes this activity.
     */
    protected void forcedLoginOut() {
        //踢出登录
        UserInfoPresenter userInfoPresenter = new UserInfoPresenter(this);
        userInfoPresenter.logout(MyntApplication.getCurrentUser());
        JPushInterface.setAlias(getApplicationContext(), 0, "");
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra(LoginActivity.ARG_ACTION, 1);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
        finish();
    }

    @Override
    public void showToastMsg(String msg) {
        showToast(msg);
    }

    /**
     * Unlike forcedLoginOut, this path does not log out and passes "viewType" 0; it redirects only
     * when the current user is not signed in.
     */
    protected void checkLogin() {
        if (!MyntApplication.getCurrentUser().isSignedIn()) {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra("viewType", 0);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            startActivity(intent);
            overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
            finish();
        }
    }

    /**
     * Inflated with a null parent, so the layout root's own layout params are discarded and
     * FrameLayout's default match-parent params apply when it is added to the decor view.
     */
    private View createMaskView() {
        return getLayoutInflater().inflate(R.layout.activity_mask, null);
    }

    private View mMaskView;
    /**
     * Counts nested showMaskView calls, so the mask is added on the first show and removed only
     * when a hide brings the count back to zero.
     */
    private int mMaskCount;
    private Dialog mLoadingDialog;

    public void showMaskView() {
        // Example: two shows and then one hide leave the count at 1 with the mask still in place;
        // the second hide brings the count to 0 and removes the view.
        if (mMaskCount++ > 0 || mMaskView != null) {
            return;
        }
        try {
            // Adding the mask to the decor view covers the whole window, including the action bar;
            // if this fails, the exception is printed and mMaskView stays null.
            FrameLayout activityRoot = (FrameLayout) getWindow().getDecorView();
            View mask = createMaskView();
            activityRoot.addView(mask);
            mMaskView = mask;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void hideMaskView() {
        if (--mMaskCount > 0 || mMaskView == null) {
            return;
        }
        try {
            FrameLayout activityRoot = (FrameLayout) getWindow().getDecorView();
            activityRoot.removeView(mMaskView);
            mMaskView = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The dialog is built once and reused, with a 60dp ProgressBar as its only content.
     * canTouchOutside is applied only on that first build, so later calls with a different value
     * keep the first setting.
     */
    public void showLoadingDialog(boolean canTouchOutside) {
        if (null == mLoadingDialog) {
            mLoadingDialog = new Dialog(this, R.style.Dialog_Loading);
            ProgressBar progressBar = new ProgressBar(this);
            int size = (int) BaseView.dip2px(this, 60);
            mLoadingDialog.setContentView(progressBar, new ViewGroup.LayoutParams(size, size));
            mLoadingDialog.setCanceledOnTouchOutside(canTouchOutside);
            mLoadingDialog.setCancelable(canTouchOutside);
        }
        mLoadingDialog.show();
    }

    public void hideLoadingDialog() {
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
    }

    /**
     * Created and registered in onCreate and unregistered in onDestroy.
     */
    private HomePressReceiver mHomePressReceiver;

    private class HomePressReceiver extends BaseReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String SYSTEM_REASON = "reason";
            // A reason extra of "homekey" marks a Home press, and on it the activity finishes
            // itself; any other reason, or a missing extra, is ignored.
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(SYSTEM_REASON);
                if (reason != null) {
                    if (reason.equals("homekey")) {
                        //表示按了home键,程序到了后台
                        BaseActivity.this.finish();
                    }
                }
            }
        }

    }
}
