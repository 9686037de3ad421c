/*
 * Creates or edits one secure zone, stored as a MotionState through SecureLocationDao. initAction
 * chooses update mode when the intent carries the update action and the id lookup finds a row.
 * Otherwise it chooses add mode with a fresh MotionState. initViews then fills the name field and
 * shows the Wi-Fi or GPS fragment, and both fragments receive the same MotionState. On the confirm
 * button, the name and the current fragment's data are pushed into that object, which is then
 * updated or saved; WifiStrategy is started and RESULT_OK is returned. Unchanged edits and invalid
 * new zones finish with RESULT_CANCELED instead.
 */
package com.melnovan.mynt.uix.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melnovan.mynt.R;
import com.melnovan.mynt.model.MotionState;
import com.melnovan.mynt.persistence.db.dao.SecureLocationDao;
import com.melnovan.mynt.strategy.WifiStrategy;
import com.melnovan.mynt.uix.base.ActionBarActivity;
import com.melnovan.mynt.uix.fragment.setting.SecureBaseFragment;
import com.melnovan.mynt.uix.fragment.setting.SecureGPSFragment;
import com.melnovan.mynt.uix.fragment.setting.SecureWifiFragment;

/**
 * 创建/编辑围栏
 */
public class SecureLocationActivity extends ActionBarActivity implements RadioGroup.OnCheckedChangeListener {

    /**
     * Extra keys read in initAction. For a new zone, EXTRA_TYPE becomes getProgress(), where 0, 1
     * or 2 choose the name mode in initViews. EXTRA_ID is the row looked up in update mode.
     */
    public static final String EXTRA_TYPE = "loc_type";
    public static final String EXTRA_ID = "loc_id";
    /**
     * Values passed to showFragment and setSecureType. Elsewhere getCount() is compared with 2 for
     * GPS, and any other value falls to Wi-Fi.
     */
    public static final int SECURE_WIFI = 1;
    public static final int SECURE_GPS = 2;

    /**
     * Shared with both fragments through setSecureLocation, so their edits land on this one object
     * before it is saved.
     */
    private MotionState mLocation;
    private SecureLocationDao mTableLocation = new SecureLocationDao();

    @BindView(R.id.edit_name) EditText mEditName;
    @BindView(R.id.group_options) RadioGroup mRadioGroup;

    private SecureBaseFragment mWifiFragment;
    private SecureBaseFragment mGPSFragment;

    /**
     * Holds either the add or the update action string, and decides in onActionBarBtnRightClick
     * whether save or updateLocation is called.
     */
    private String mAction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_secure_location);
        ButterKnife.bind(this);

        initAction();
        initViews();
    }

    /**
     * 初始化Action
     */
    private void initAction() {
        Intent intent = getIntent();
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.melnovan.mynt.action.UPDATE")) {
                // A missing id yields -1; if findById returns null for the id, the code drops to
                // add mode below.
                int locId = intent.getIntExtra(EXTRA_ID, -1);
                mLocation = mTableLocation.findById(locId);

            }
        }

        // Reached when there is no intent, the action is not the update action, or the lookup
        // returned null.
        if (mLocation == null) {
            mAction = "com.melnovan.mynt.action.ADD";
            mLocation = new MotionState();
            int type = 0;
            if (intent != null) {
                type = intent.getIntExtra(EXTRA_TYPE, 0);
            }
            // The type extra, default 0, is stored as getProgress(), which initViews uses to pick
            // the name mode.
            mLocation.setProgress(type);
        } else {
            mAction = "com.melnovan.mynt.action.UPDATE";
        }
    }

    /**
     * 初始化view
     */
    private void initViews() {
        mEditName.setHint(findString(R.string.SECURE_AREA_NAME_PLACEHOLDER));
        // The listener is attached before the check() calls below, so a check that changes the
        // selection already runs showFragment. The explicit call after it then finds the fragment
        // field set and only shows that fragment again.
        mRadioGroup.setOnCheckedChangeListener(this);

        // 初始化名称
        switch (mLocation.getProgress()) {
            // 自定义
            case 0:
                // Only this kind keeps the field editable, and the cursor is placed after the
                // stored title.
                mEditName.setFocusable(true);
                mEditName.setText(mLocation.getTitle());
                mEditName.setSelection(mLocation.getTitle().length());
                break;
            // Home
            case 1:
                // Fixed names: the field cannot take focus, yet updateSecureName still reads this
                // preset text into the fragment.
                mEditName.setFocusable(false);
                mEditName.setText(findString(R.string.SECURE_AREA_HOME));
                break;
            // Office
            case 2:
                mEditName.setFocusable(false);
                mEditName.setText(findString(R.string.SECURE_AREA_OFFICE));
                break;
            default:
                break;
        }

        // A getCount() of 2 opens the GPS tab; any other value opens Wi-Fi.
        if (mLocation.getCount() == 2) {
            mRadioGroup.check(R.id.opt_gps);
            showFragment(SECURE_GPS);
        } else {
            mRadioGroup.check(R.id.opt_wifi);
            showFragment(SECURE_WIFI);
        }
    }

    @Override
    public void onActionBarCreated(View actionBar, Bundle savedInstanceState) {
        mBtnLeft.setImageResource(R.drawable.setting_add_safezone_close_25x25dp);
        mBtnRight.setImageResource(R.drawable.setting_add_safezone_ok_25x25dp);
        mTextTitle.setText(findString(R.string.SECURE_AREA));
    }

    @Override
    protected void onActionBarBtnLeftClick(View btnLeft) {
        finish();
    }

    @Override
    protected void onActionBarBtnRightClick(View btnRight) {
        // The name goes in first, then the fragment's own data, so the comparisons and the write
        // below see both on mLocation.
        if (mLocation != null) {
            updateSecureName();
            updateSecureLocation();
            if (mAction.equals("com.melnovan.mynt.action.UPDATE")) {
                // 如果没有改变
                if (mLocation.getCount() == 1 && !mWifiFragment.hasChanged()) {
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                    return;
                } else if (mLocation.getCount() == 2 && !mGPSFragment.hasChanged()) {
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                    return;
                }
                mTableLocation.updateLocation(mLocation, true);
            } else {
                // 是否有效
                if (!isValid()) {
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                    return;
                }
                mTableLocation.save(mLocation);
            }
            // 通知围栏策略
            WifiStrategy.getInstance().onStart();
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    /**
     * 更新围栏名称
     */
    private void updateSecureName() {
        // Trimmed, so a name made only of spaces reaches the fragment as an empty string.
        String name = mEditName.getText().toString().trim();
        currentFragment().setName(name);
    }

    /**
     * 当前围栏是否有效（当前围栏的数据是否已设置）
     */
    private boolean isValid() {
        // Starts false, so a getCount() other than 1 or 2 is invalid and no toast is shown. For 1
        // or 2 the matching fragment decides, and a toast explains a failure.
        boolean result = false;
        if (mLocation.getCount() == 1) {
            if (!mWifiFragment.isValid()) {
                showToast(R.string.SECURE_AREA_NO_WIFI_NO_SETTING);
            }
            result = mWifiFragment.isValid();
        } else if (mLocation.getCount() == 2) {
            if (!mGPSFragment.isValid()) {
                showToast(R.string.SECURE_AREA_NO_GPS_NO_SETTING);
            }
            result = mGPSFragment.isValid();
        }
        return result;
    }

    /**
     * 更新围栏数据
     */
    private void updateSecureLocation() {
        currentFragment().updateSecureLocation();
    }

    /**
     * The fragment of the checked tab: only that one has been created when an existing zone opens.
     */
    private SecureBaseFragment currentFragment() {
        // Chooses by getCount(), not by which radio button is checked.
        return mLocation.getCount() == SECURE_GPS ? mGPSFragment : mWifiFragment;
    }

    @Override
    public void finish() {
        // Applies the close transition to every finish() call, including the OK and cancel paths
        // above.
        super.finish();
        overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_close_exit);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // A tab switch only changes which fragment is visible; other ids are ignored.
        switch (checkedId) {
            case R.id.opt_wifi:
                showFragment(SECURE_WIFI);
                break;
            case R.id.opt_gps:
                showFragment(SECURE_GPS);
                break;
        }
    }

    /**
     * 显示相应的 Fragment
     */
    public void showFragment(int type) {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // Hides the other fragment if it exists. The requested fragment is created on first use
        // and handed mLocation, or else shown again, and its type is set each time. Both fragments
        // stay added, so switching back does not rebuild them.
        switch (type) {
            case SECURE_WIFI:
                if (mGPSFragment != null) {
                    transaction.hide(mGPSFragment);
                }
                if (mWifiFragment == null) {
                    mWifiFragment = new SecureWifiFragment();
                    mWifiFragment.setSecureLocation(mLocation);
                    transaction.add(R.id.fl_fragment, mWifiFragment);
                } else {
                    transaction.show(mWifiFragment);
                }
                mWifiFragment.setSecureType(SECURE_WIFI);
                break;
            case SECURE_GPS:
                if (mWifiFragment != null) {
                    transaction.hide(mWifiFragment);
                }
                if (mGPSFragment == null) {
                    mGPSFragment = new SecureGPSFragment();
                    mGPSFragment.setSecureLocation(mLocation);
                    transaction.add(R.id.fl_fragment, mGPSFragment);
                } else {
                    transaction.show(mGPSFragment);
                }
                mGPSFragment.setSecureType(SECURE_GPS);
                break;
        }
        // commit() is asynchronous, so the add, hide or show takes effect on a later main-loop
        // pass rather than inside this call.
        transaction.commit();
    }
}
