/*
 * Shows a settings screen with two tabs, application and account, plus a customer-service entry.
 * Each tab is a fragment created on first selection and then only hidden or shown. Tapping the
 * customer-service entry opens an in-app help page when the locale is Japanese. Otherwise it asks
 * CustomerServicePresenter to load customer service. On Android 6.0 and later it first requests
 * camera and storage permission when either is missing, and loads once both are granted in the
 * permission callback. The presenter is attached to an adapter in onCreate and detached in
 * onDestroy; the adapter starts the Intent it receives or shows a toast on failure.
 */
package com.melnovan.mynt.uix.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.melnovan.common.util.PermissionUtils;
import com.melnovan.mynt.R;
import com.melnovan.mynt.presenter.CustomerServicePresenter;
import com.melnovan.mynt.uix.base.ActionBarActivity;
import com.melnovan.mynt.uix.fragment.setting.AccountSettingFragment;
import com.melnovan.mynt.uix.fragment.setting.AppSettingFragment;
import com.melnovan.mynt.util.LocaleUtils;

/**
 * 设置界面
 */
public class SettingActivity extends ActionBarActivity implements RadioGroup.OnCheckedChangeListener {
    @BindView(R.id.rg_options)
    RadioGroup mTabRadioGroup;

    private AppSettingFragment mAppSettingFragment;
    private AccountSettingFragment mAccountSettingFragment;

    private CustomerServicePresenter mCustomServicePresenter;

    /**
     * Request code that ties requestPermissions in onCustomClicked to the check in
     * onRequestPermissionsResult.
     */
    private static final int PER_REQ_CAMERA = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        ButterKnife.bind(this);

        initViews();
        // Shows the application tab at start directly, without waiting for a radio-group event.
        showAppSettingFragment();

        mCustomServicePresenter = new CustomerServicePresenter(this);
        mCustomServicePresenter.attachView(mICustomServiceAdapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mCustomServicePresenter.detachView();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Loads only for this screen's request code and only when the first two results are
        // granted. Their order follows the array passed in onCustomClicked: camera, then storage.
        // A denial does nothing further.
        if (grantResults.length > 0){
            if (requestCode == PER_REQ_CAMERA) {
                if(grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    mCustomServicePresenter.loadCustomerService();
                }
            }
        }
    }

    private void initViews() {
        // 初始化 Tabs
        ((RadioButton) findViewById(R.id.rb_app_setting)).setText(findString(R.string.APPLICATION_SETTINGS));
        ((RadioButton) findViewById(R.id.rb_account_setting)).setText(findString(R.string.ACCOUNT_SETTINGS));
        ((TextView) findViewById(R.id.tv_custom_service)).setText(findString(R.string.Q_A));

        mTabRadioGroup.setOnCheckedChangeListener(this);
    }

    @Override
    protected void onActionBarBtnLeftClick(View btnLeft) {
        finish();
        // Close transition applied right after finish().
        overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_close_exit);
    }

    @Override
    public void onActionBarCreated(View actionBar, Bundle savedInstanceState) {
        mBtnLeft.setImageResource(R.drawable.setting_add_safezone_close_25x25dp);
        mTextTitle.setText(findString(R.string.APP_SETTINGS));
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.rb_app_setting:
                showAppSettingFragment();
                break;
            case R.id.rb_account_setting:
                showAccountSettingFragment();
                break;
        }
    }

    /**
     * 显示应用设置界面
     */
    private void showAppSettingFragment() {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // The fragment is created and added once; later selections only show it and hide the other
        // tab, so neither fragment is rebuilt when switching.
        if (mAppSettingFragment == null) {
            mAppSettingFragment = new AppSettingFragment();
            transaction.add(R.id.frag_container, mAppSettingFragment);
        } else {
            transaction.show(mAppSettingFragment);
        }
        if (mAccountSettingFragment != null) {
            transaction.hide(mAccountSettingFragment);
        }
        // commitAllowingStateLoss does not throw if the activity state is already saved, but such
        // a change can be lost if the activity is restored.
        transaction.commitAllowingStateLoss();
    }

    /**
     * 显示账户设置界面
     */
    private void showAccountSettingFragment() {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        if (mAccountSettingFragment == null) {
            mAccountSettingFragment = new AccountSettingFragment();
            transaction.add(R.id.frag_container, mAccountSettingFragment);
        } else {
            transaction.show(mAccountSettingFragment);
        }
        if (mAppSettingFragment != null) {
            transaction.hide(mAppSettingFragment);
        }
        transaction.commitAllowingStateLoss();
    }

    @OnClick(R.id.ll_custom)
    public void onCustomClicked(View view) {
        // A Japanese locale bypasses the presenter and the permission request entirely.
        if (LocaleUtils.isJapanese(this)) {
            openEmail();
        } else {
            // Runtime permissions apply from API 23. If either permission is missing, both are
            // requested and loading waits for onRequestPermissionsResult.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (
                !PermissionUtils.hasPermission(this, Manifest.permission.CAMERA)
                        || !PermissionUtils.hasPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE))) {
                requestPermissions(new String[]{Manifest.permission.CAMERA,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                }, PER_REQ_CAMERA);
            } else {
                mCustomServicePresenter.loadCustomerService();
            }
        }
    }

    private void openEmail() {
        // Opens the help page in HtmlActivity, titled with the Q&A title string.
        HtmlActivity.toActivity(this,
                findString(R.string.QA_TITLE), "http://www.vendor-support.example/help/chat");
    }

    /**
     * Callbacks from the presenter. On success it supplies the Intent to start. On failure,
     * errorCode and msg are ignored and a fixed English toast is shown.
     */
    private CustomerServicePresenter.CustomerServiceViewAdapter mICustomServiceAdapter
            = new CustomerServicePresenter.CustomerServiceViewAdapter() {
        @Override
        public void toCustomServiceActivity(Intent intent) {
            startActivity(intent);
        }

        @Override
        public void requestServiceFail(int errorCode, String msg) {
            showToast("Load custom service failed!");
        }
    };
}
