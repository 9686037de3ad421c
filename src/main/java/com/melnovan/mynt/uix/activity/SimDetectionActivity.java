/*
 * Runs a device check sequence for one device serial and shows its progress. DeviceCheckTask
 * reports through mHandler: message 1 carries in arg1 the index of a check that passed, and
 * message 2 carries a TroubleshootItem when a check fails. These messages drive a state machine
 * that moves from NORMAL to DETECTING, then to FAIL or FINISH. Each state change restyles the
 * status ring, progress bar, state text and bottom button, and a failure swaps the check list
 * fragment for a failure fragment. The bottom button starts the check from NORMAL, restarts it
 * from FAIL and closes the screen from FINISH.
 */
package com.melnovan.mynt.uix.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.melnovan.mynt.R;
import com.melnovan.mynt.TroubleshootItems.TroubleshootItem;
import com.melnovan.mynt.task.DeviceCheckTask;
import com.melnovan.mynt.uix.base.ActionBarActivity;
import com.melnovan.mynt.uix.fragment.detection.SimDetectionFailFragment;
import com.melnovan.mynt.uix.fragment.detection.SimDetectionListFragment;
import com.melnovan.mynt.uix.view.widget.BaseView;

public class SimDetectionActivity extends ActionBarActivity {


    /**
     * Values of mCurrentDetectState; onOperationClick reads them to decide what the bottom button
     * does.
     */
    private static final int STATE_NORMAL = 0;
    private static final int STATE_DETECTING = 1;
    private static final int STATE_DETECT_FAIL = 2;
    private static final int STATE_DETECT_FINISH = 3;

    private final String TAG_LIST_FRAGMENT = "sim_detection_list_fragment";
    private final String TAG_FAIL_FRAGMENT = "sim_detection_fail_fragment";

    /**
     * Start and end colors of the left-to-right progress gradient, one pair per state, swapped in
     * through setColors.
     */
    private final int[] PROGRESS_GRADIENT_COLORS_NORMAL = new int[]{0x33ACB1C5, 0xFFACB1C5};
    private final int[] PROGRESS_GRADIENT_COLORS_FAIL = new int[]{0xFFF77F7B, 0xFFED544F};
    private final int[] PROGRESS_GRADIENT_COLORS_FINISH = new int[]{0xFFCFFC6E, 0xFFA8F02A};

    @BindView(R.id.v_state_bg) View mVStateBackground;
    @BindView(R.id.v_state_stroke) View mVStateStroke;
    @BindView(R.id.iv_state) ImageView mIvDetectionState;
    @BindView(R.id.tv_state) TextView mTextDetectionState;
    @BindView(R.id.pb_detection) ProgressBar mPbDetection;
    @BindView(R.id.iv_detection_stick) ImageView mIvDetectionStick;
    // 底部按钮
    @BindView(R.id.btn_operation) Button mBtnOperation;

    private FragmentManager mFragmentManager;
    private SimDetectionListFragment mDetectionListFragment;
    private GradientDrawable mStateStrokeDrawable;
    private GradientDrawable mProgressDrawable;

    private DeviceCheckTask mDetectionTask;
    private String[] mDetectionTitles;

    private String mDeviceSn;

    /**
     * The serial travels in the device_sn extra and is read back in onCreate.
     */
    public static void toActivity(Activity activity, String deviceSn) {
        Intent intent = new Intent(activity, SimDetectionActivity.class);
        intent.putExtra("device_sn", deviceSn);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on while this activity is shown, so the screen does not turn off
        // during a check.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_sim_detection);
        ButterKnife.bind(this);

        mDeviceSn = getIntent().getStringExtra("device_sn");

        // mHandler is a field initializer, so it already exists when handed to the task here. The
        // check names and the check count also come from the task.
        mDetectionTask = new DeviceCheckTask(this, mHandler, mDeviceSn);
        mDetectionTitles = mDetectionTask.getCheckNames();

        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The task is cancelled first so it stops posting. Queued messages are then removed so
        // none reaches the handler after destroy.
        mDetectionTask.cancel();
        mHandler.removeCallbacksAndMessages(null);
        mHandler = null;
    }

    @Override
    public void onActionBarCreated(View actionBar, Bundle savedInstanceState) {
        super.onActionBarCreated(actionBar, savedInstanceState);
        mBtnLeft.setImageResource(R.drawable.ic_title_back);
    }

    @Override
    protected void onActionBarBtnLeftClick(View btnLeft) {
        super.onActionBarBtnLeftClick(btnLeft);
        finish();
    }

    @OnClick(R.id.btn_operation)
    public void onOperationClick(View btnOperation) {
        // DETECTING has no case: the button is hidden during a run, so a second start cannot be
        // triggered from here.
        switch (mCurrentDetectState) {
            case STATE_NORMAL :
            case STATE_DETECT_FAIL:
                // notifyDetectStart checks whether the state is still FAIL to reset the previous
                // run, and only then sets DETECTING itself.
                mDetectionTask.start();
                notifyDetectStart();
                break;
            case STATE_DETECT_FINISH:
                finish();
                break;
        }
    }

    private void initView() {
        mTextDetectionState.setText(findString(R.string.SIM_CHECK_STATE_READY));
        mBtnOperation.setText(findString(R.string.SIM_CHECK_BUTTON_START));

        // 状态圆 背景色
        GradientDrawable drawableColor = new GradientDrawable();
        drawableColor.setShape(GradientDrawable.OVAL);
        // The background ring is drawn as a 35 dp stroke on an oval. The 2 dp stroke below is the
        // one recoloured per state.
        drawableColor.setStroke((int) BaseView.dip2px(this, 35), 0x0FFFFFFF);
        drawableColor.setAutoMirrored(true);
        mVStateBackground.setBackground(drawableColor);
        // 状态圆 边框
        mStateStrokeDrawable = new GradientDrawable();
        mStateStrokeDrawable.setShape(GradientDrawable.OVAL);
        mStateStrokeDrawable.setStroke((int) BaseView.dip2px(this, 2), 0xFFFFFFFF);
        mStateStrokeDrawable.setAutoMirrored(true);
        mVStateStroke.setBackground(mStateStrokeDrawable);

        // 进度条
        mProgressDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, PROGRESS_GRADIENT_COLORS_NORMAL);
        mProgressDrawable.setShape(GradientDrawable.RECTANGLE);
        mProgressDrawable.setAutoMirrored(true);
        // The ClipDrawable reveals the gradient from the left in proportion to progress over max.
        // With max set to the check count, each passed check widens the fill one step; for
        // example, with 4 checks a progress of 2 shows the left half.
        ClipDrawable progressDrawable = new ClipDrawable(mProgressDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);
        progressDrawable.setAutoMirrored(true);
        mPbDetection.setProgressDrawable(progressDrawable);
        mPbDetection.setMax(mDetectionTask.getCheckCount());

        mFragmentManager = getSupportFragmentManager();
        // The list fragment is added under a tag and kept for the whole activity; a failure hides
        // it and a restart brings it back.
        mDetectionListFragment = SimDetectionListFragment.newInstance(mDetectionTitles);
        mFragmentManager.beginTransaction()
            .add(R.id.fl_frag_container, mDetectionListFragment, TAG_LIST_FRAGMENT)
            .commit();
    }

    /**
     * Declared next to the notify methods that move it; starts at NORMAL.
     */
    private int mCurrentDetectState = STATE_NORMAL;

    private void notifyDetectStart() {
        // Restart after a failure. The list, ring colour, gradient and progress are reset, with
        // progress back to 0, and the result icon is hidden. The container's content is then
        // replaced with the list fragment, which removes the failure fragment and undoes the
        // earlier hide.
        if (mCurrentDetectState == STATE_DETECT_FAIL) {
            mDetectionListFragment.resetDetectState();
            mStateStrokeDrawable.setStroke((int) BaseView.dip2px(this, 2), getResources().getColor(R.color.sim_detection_state_normal));
            mProgressDrawable.setColors(PROGRESS_GRADIENT_COLORS_NORMAL);
            mPbDetection.setProgress(0);
            mIvDetectionState.setVisibility(View.GONE);
            mFragmentManager.beginTransaction()
                .replace(R.id.fl_frag_container, mDetectionListFragment, TAG_LIST_FRAGMENT)
                .show(mDetectionListFragment)
                .commit();
        }
        // Common to the first run and a restart: start the list, spin the stick animation, and
        // hide the button so a run cannot be started twice.
        mDetectionListFragment.notifyDetectStart();
        mIvDetectionStick.setVisibility(View.VISIBLE);
        mIvDetectionStick.startAnimation(AnimationUtils.loadAnimation(this, R.anim.rotate));
        mTextDetectionState.setText(findString(R.string.SIM_CHECK_STATE_PROGRESS));
        mBtnOperation.setVisibility(View.GONE);
        mCurrentDetectState = STATE_DETECTING;
    }

    private void notifyDetectFail(TroubleshootItem item) {
        mStateStrokeDrawable.setStroke((int) BaseView.dip2px(this, 2), getResources().getColor(R.color.sim_detection_state_fail));
        mIvDetectionState.setImageResource(R.drawable.myntgps_check_mistakes_18dp);
        mIvDetectionState.setVisibility(View.VISIBLE);
        // The animation is cleared before the stick is hidden so it stops running.
        mIvDetectionStick.clearAnimation();
        mIvDetectionStick.setVisibility(View.GONE);
        mTextDetectionState.setText(findString(R.string.SIM_CHECK_STATE_FAILURE));
        mProgressDrawable.setColors(PROGRESS_GRADIENT_COLORS_FAIL);

        // Resource ids from the TroubleshootItem are resolved to strings, keeping their order,
        // before being handed to the failure fragment.
        String offlineTitle = findString(item.getOfflineTitleRes());
        int[] solutions = item.getSolutionResIds();
        String[] solutionStrs = new String[solutions.length];
        for (int i = 0, len = solutionStrs.length; i < len; i++) {
            solutionStrs[i] = findString(solutions[i]);
        }

        // The list is hidden rather than removed, and the failure fragment is added over it with a
        // slide animation. commitAllowingStateLoss keeps a failure that arrives after the state is
        // saved from throwing.
        mFragmentManager.beginTransaction()
            .setCustomAnimations(R.anim.slide_in_left_to_right, R.anim.slide_out_right_to_left)
            .hide(mDetectionListFragment)
            .add(R.id.fl_frag_container, SimDetectionFailFragment.newInstance(mDeviceSn, offlineTitle, solutionStrs), TAG_FAIL_FRAGMENT)
            .commitAllowingStateLoss();
        mBtnOperation.setVisibility(View.VISIBLE);
        mBtnOperation.setText(findString(R.string.SIM_CHECK_BUTTON_RESTART));
        mCurrentDetectState = STATE_DETECT_FAIL;
    }

    /**
     * Called only from notifyDetectCellSuccess, after the last check passes.
     */
    private void notifyDetectFinish() {
        mStateStrokeDrawable.setStroke((int) BaseView.dip2px(this, 2), getResources().getColor(R.color.sim_detection_state_finish));
        mIvDetectionState.setImageResource(R.drawable.myntgps_check_ok_18dp);
        mIvDetectionState.setVisibility(View.VISIBLE);
        mIvDetectionStick.clearAnimation();
        mIvDetectionStick.setVisibility(View.GONE);
        mTextDetectionState.setText(findString(R.string.SIM_CHECK_STATE_SUCCESS));
        mProgressDrawable.setColors(PROGRESS_GRADIENT_COLORS_FINISH);
        mBtnOperation.setVisibility(View.VISIBLE);
        mBtnOperation.setText(findString(R.string.SIM_CHECK_BUTTON_BACK));
        mCurrentDetectState = STATE_DETECT_FINISH;
    }

    private void notifyDetectCellSuccess(int position) {
        // position is 0-based, so progress is position + 1. With 5 checks, position 4 sets
        // progress 5 and, being the last index, triggers notifyDetectFinish.
        mPbDetection.setProgress(position + 1);
        mDetectionListFragment.notifyDetectSuccess(position);
        if (position == mDetectionTask.getCheckCount() - 1) {
            notifyDetectFinish();
        }
    }

    /**
     * Built with the no-argument constructor, so messages are handled on the looper of the thread
     * that constructs the activity, the main thread, where the views may be touched.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // 单项检测成功
                case 1:
                    notifyDetectCellSuccess(msg.arg1);
                    break;
                // 检测失败
                case 2:
                    // A failure message without a TroubleshootItem is ignored. The state then
                    // stays DETECTING with the button still hidden.
                    if (msg.obj != null && msg.obj instanceof TroubleshootItem) {
                        notifyDetectFail((TroubleshootItem) msg.obj);
                    }
                    break;
            }
        }
    };

}
