/*
 * Runs a firmware update for one device, found through the "sn" intent extra, and shows its
 * progress on screen. initViews creates an OadUpdater, registers this activity as its listener,
 * takes a wake lock and starts the update after one second. The updater then reports state codes 0
 * to 6 through onStateChange and percentages through onProgressChange, which drive the tip text,
 * the progress ring and the retry button. onDestroy turns off retrying, cancels the update and
 * releases the wake lock five seconds later.
 */
package com.melnovan.mynt.uix.activity;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melnovan.common.power.WakeLockAgent;
import com.melnovan.mynt.MyntApplication;
import com.melnovan.mynt.R;
import com.melnovan.mynt.ble.OadUpdater;
import com.melnovan.mynt.device.DeviceState;
import com.melnovan.mynt.uix.base.ActionBarActivity;
import com.melnovan.mynt.uix.view.widget.CircleImageView;
import com.melnovan.mynt.uix.view.widget.CircleProgressBar;
import com.melnovan.mynt.util.AvatarLoader;

public class OadUpdateActivity extends ActionBarActivity implements OadUpdater.OADUpdateListener {

    public static final String ARG_SN = "sn";
    private static final boolean FLAG_DEBUG = false;
    private OadUpdater mOadHelper;
    /**
     * Ring units per percentage point; initViews sets it to max × 0.01, which is 10 for a max of
     * 1000.
     */
    private float mRatio = 1.0f;
    /**
     * Read when states 4 and 5 arrive: true lets the updater retry or reconnect, false makes the
     * screen close instead.
     */
    private boolean mAllowRetrying = true;
    private WakeLockAgent mWakeLockAgent;

    @BindView(R.id.circle_progressBar)
    CircleProgressBar mCircleProgressBar;
    @BindView(R.id.circle_device_icon)
    CircleImageView mCircleImage;
    @BindView(R.id.tv_tip)
    TextView mTextTip;
    @BindView(R.id.tv_progress)
    TextView mTextProgress;
    @BindView(R.id.tv_sub_tip)
    TextView mTvSubTip;
    @BindView(R.id.btn_retry)
    Button mBtnTry;

    private String mDeviceSn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_oad_update);
        ButterKnife.bind(this);

        mTextTip.setText(findString(R.string.OAD_FRONT_WAKE_HINT));
        mTvSubTip.setText(findString(R.string.OAD_PROGRESS_BATTERY_TITLE));
        mBtnTry.setText(findString(R.string.PAIR_RETRY));

        initViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Retrying is disabled before cancelling, so a state 4 or 5 reported while cancelling
        // closes the screen instead of starting a retry.
        allowRetrying(false);
        mOadHelper.cancelUpdate();

        Runnable runnable = () -> {
            if (mWakeLockAgent != null) {
                mWakeLockAgent.release();
                mWakeLockAgent = null;
            }
        };

        // postDelayed returns false when the handler's looper is exiting; the lock is then
        // released at once instead of after the five-second delay.
        if (!((new Handler()).postDelayed(runnable, 5 * 1000))) {
            runnable.run();
        }
    }

    private void initViews() {
        // The activity must be started with an ARG_SN extra; getExtras() is dereferenced without a
        // check.
        mDeviceSn = getIntent().getExtras().getString(ARG_SN);
        mOadHelper = new OadUpdater(this);
        mOadHelper.setListener(this);

        DeviceState deviceState = findMTDevice(mDeviceSn);
        AvatarLoader loader = new AvatarLoader();
        loader.loadImage(mCircleImage, deviceState);

        mCircleProgressBar.setMax(1000);
        mCircleProgressBar.setProgress(0);
        mRatio = mCircleProgressBar.getMax() * 0.01F;

        mBtnTry.setVisibility(View.INVISIBLE);
        // A manual retry resets the progress display to 0 and state 0, then restarts with a fresh
        // lookup of the device rather than the instance captured below.
        mBtnTry.setOnClickListener((v) -> {
            updateProgress(0);
            updateView(0);
            mOadHelper.startUpdate(findMTDevice(mDeviceSn));
        });

        setText(R.string.OAD_FRONT_WAKE_HINT);
        updateView(0);

        // The wake lock is held for the whole update and released only from onDestroy.
        mWakeLockAgent = new WakeLockAgent(OadUpdateActivity.this);
        mWakeLockAgent.acquire();

        mTextProgress.postDelayed(() -> {
            // The first update attempt starts one second after setup, posted on the progress view.
            mOadHelper.startUpdate(deviceState);
        }, 1 * 1000);
    }

    private void updateView(int state) {
        // Every state first hides the retry button; only state 6 makes it visible again.
        showTryButton(false);

        switch (state) {
            case 0:
                showProgress();
                setText(R.string.OAD_UPDATE_PREPARE);
                break;
            case 1:
                setText(R.string.OAD_UPDATE_START);
                updateProgress(0);
                break;
            case 2:
                setText(R.string.OAD_PROGRESS_FILE_COMPLETED_TITLE);
                // After file transfer the text reads "completed", then switches to the
                // verification message 1.5 seconds later.
                new Handler().postDelayed(() -> {
                    setText(R.string.OAD_PROGRESS_WAITVERIFY_TITLE);
                }, 1500);
                break;
            case 3:
                setText(R.string.OAD_PROGRESS_SUCCESS_TITLE);
                showToast(R.string.OAD_PROGRESS_SUCCESS_TITLE);
                delayDismiss();
                break;
            case 4:
                if (allowRetrying()) {
                    mOadHelper.retryCurrent();
                } else {
                    delayDismiss();
                }
                break;
            case 5:
                if (allowRetrying()) {
                    mOadHelper.recoverConnection();
                } else {
                    delayDismiss();
                }
                break;
            case 6:
                showTryButton(true);
                setText(R.string.OAD_PROGRESS_FAIL_TITLE);
                break;
            default:
                // Any state outside 0 to 6 throws.
                throw new IllegalArgumentException("Incorrect content type.");
        }
    }

    public void delayDismiss() {
        new Handler().postDelayed(() -> {
            finish();
        }, 1000);
    }

    public boolean allowRetrying() {
        return mAllowRetrying;
    }

    private void allowRetrying(boolean allow) {
        mAllowRetrying = allow;
    }

    private void setText(int stringId) {
        mTextTip.setText(findString(stringId));
    }

    private void showProgress() {
        mCircleProgressBar.setVisibility(View.VISIBLE);
        mBtnTry.setVisibility(View.INVISIBLE);
    }

    private void showTryButton(boolean enabled) {
        int visible = enabled ? View.VISIBLE : View.INVISIBLE;
        mBtnTry.setVisibility(visible);
    }

    private void updateProgress(float progress) {
        // show text
        mTextProgress.setText(String.format("%.1f%%", progress));
        mTextProgress.setTextSize(TypedValue.COMPLEX_UNIT_SP, 36);
        // show progress
        mCircleProgressBar.setProgress((int) (progress * mRatio));
    }

    @Override
    public void onActionBarCreated(View decorView, Bundle savedInstanceState) {
        super.onActionBarCreated(decorView, savedInstanceState);
        mBtnLeft.setImageResource(R.drawable.setting_add_safezone_close_25x25dp);
        mTextTitle.setText(findString(R.string.OAD_FIRMWARE_UPDATE));
    }

    @Override
    protected void onActionBarBtnLeftClick(View view) {
        // Closing is refused with a toast while the update is running.
        if (!isFirmwareUpdating()) {
            finish();
            overridePendingTransition(R.anim.activity_close_enter,  R.anim.activity_close_exit);
        } else {
            showToast(R.string.OAD_PROGRESS_SUBTITLE);
        }
    }

    @Override
    public void waitReconnect(String sn) {
        // nothing
    }

    @Override
    public void onStateChange(int state) {
        updateView(state);
    }

    @Override
    public void onProgressChange(float progress) {
        updateProgress(progress);
    }

    public boolean isFirmwareUpdating() {
        // In develop mode the update is never reported as running, so the close button always
        // works.
        if (MyntApplication.developMode) {
            return false;
        }

        return mOadHelper.isUpdating();
    }

    //============================================================================================//
    //=============================================Event==========================================//
    //============================================================================================//

    @Override
    protected void onDeviceEvent(int type, String sn, Object... objects) {
        super.onDeviceEvent(type, sn, objects);

        // Event 1013 for this screen's device restarts the update, provided the device can still
        // be looked up.
        if (type == 1013
                && TextUtils.equals(sn, mDeviceSn)) {
            DeviceState deviceState = findMTDevice(sn);
            if (null != deviceState) {
                mOadHelper.retryUpdate(deviceState);
            }
        }
    }

    @Override
    protected void onBleEvent(int type, Object... objects) {
        super.onBleEvent(type, objects);
    }
}
