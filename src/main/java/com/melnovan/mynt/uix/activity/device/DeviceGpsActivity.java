/*
 * Runs the device page for devices that carry a SIM. It builds the fragment list and the action
 * sheet, dispatches sheet clicks, and reacts to SIM status reports. onCreate creates three
 * presenters, attaches this activity or an adapter as each one's view, and then asks for SIM info.
 * onDestroy detaches all three and drops any pending handler posts. SIM status arrives through
 * onSimInfo, where status 103 schedules a reminder popup. The popup's confirm button loads
 * customer service, first requesting camera and storage permission when either is missing.
 */
package com.melnovan.mynt.uix.activity.device;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.View;

import com.melnovan.common.util.PermissionUtils;
import com.melnovan.mynt.MyntApplication;
import com.melnovan.mynt.R;
import com.melnovan.mynt.api.internal.cmd.callback.StringPairCallBack;
import com.melnovan.mynt.ble.OadUpdater;
import com.melnovan.mynt.manager.DeviceManager;
import com.melnovan.mynt.model.ActivityInfo;
import com.melnovan.mynt.model.EventCode;
import com.melnovan.mynt.device.DeviceState;
import com.melnovan.mynt.presenter.CustomerServicePresenter;
import com.melnovan.mynt.presenter.GpsFuncPresenter;
import com.melnovan.mynt.presenter.GpsInfoPresenter;
import com.melnovan.mynt.presenter.iview.IGpsInfoView;
import com.melnovan.mynt.uix.activity.SimDetectionActivity;
import com.melnovan.mynt.uix.activity.charge.ChargeActivity;
import com.melnovan.mynt.uix.dlg.ActionSheetDialog;
import com.melnovan.mynt.uix.dlg.MyntPopWin;
import com.melnovan.mynt.uix.dlg.MyntReminderPopWin;
import com.melnovan.mynt.uix.fragment.device.BottomFragment;
import com.melnovan.mynt.uix.fragment.device.GpsActivityFragment;
import com.melnovan.mynt.uix.fragment.device.GpsLossSettingFragment;
import com.melnovan.mynt.uix.fragment.device.GpsTipFragment;
import com.melnovan.mynt.uix.fragment.device.MapFragment;
import com.melnovan.mynt.uix.fragment.device.RemoteSettingFragment;
import com.melnovan.mynt.util.FirmwareUtils;

import java.util.ArrayList;
import java.util.List;

public class DeviceGpsActivity extends DeviceActivity
        implements IGpsInfoView {

    /**
     * Request code for the camera and storage permission request; onRequestPermissionsResult
     * checks for it.
     */
    private static final int PER_REQ_CAMERA = 10;

    /**
     * Sheet item id for reading the ICCID. It shares its value with PER_REQ_CAMERA, but the two
     * are compared in different callbacks.
     */
    private final int OP_READ_ICCID = 10;

    private GpsFuncPresenter mGpsFuncPresenter;
    /**
     * Adapter that the function presenter uses as its view. It turns the shutdown result into a
     * device command.
     */
    private GpsFuncPresenter.GpsFuncViewAdapter mIGpsFuncAdapter = new GpsFuncPresenter.GpsFuncViewAdapter() {
        @Override
        public void onShutDown() {
            // The shutdown command is sent only to an online device, and status 13 is then
            // reported through the info presenter. An offline device gets nothing.
            DeviceState d = findMTDevice(mSn);
            if (d.online) {
                mBleManager.getClient().shutdown(mSn, null);
                mGpsInfoPresenter.changeDeviceStatus(mSn, 13);
            }
        }

        @Override
        public void onException(Throwable e) {
            // Errors go to DeviceActivity's handler, not the adapter's own.
            DeviceGpsActivity.super.onException(e);
        }
    };

    private GpsInfoPresenter mGpsInfoPresenter;

    /**
     * Used for the delayed popup, so that onDestroy can cancel it.
     */
    private final Handler mHandler = new Handler();

    private CustomerServicePresenter mCustomServicePresenter;

    /**
     * On success the returned intent is started. On failure a fixed toast is shown, and errCode
     * and msg are not used.
     */
    private CustomerServicePresenter.CustomerServiceViewAdapter mICustomServiceAdapter = new CustomerServicePresenter.CustomerServiceViewAdapter() {
        @Override
        public void toCustomServiceActivity(Intent intent) {
            startActivity(intent);
        }

        @Override
        public void requestServiceFail(int errCode, String msg) {
            showToast("Load custom service failed!");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mGpsFuncPresenter = new GpsFuncPresenter(this);
        mGpsFuncPresenter.attachView(mIGpsFuncAdapter);

        mGpsInfoPresenter = new GpsInfoPresenter(this);
        // The views are attached before loadSimInfo is called below, so the SIM result has a view
        // to reach.
        mGpsInfoPresenter.attachView(this);

        mCustomServicePresenter = new CustomerServicePresenter(this);
        mCustomServicePresenter.attachView(mICustomServiceAdapter);

        mGpsInfoPresenter.loadSimInfo(mSn);

        DeviceState d = findMTDevice(mSn);
        // For a device that this user does not own, the device function helper is disabled.
        if (!d.isOwner()) {

            mDeviceFuncHelper.setEnabled(false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        mGpsFuncPresenter.detachView();
        mGpsInfoPresenter.detachView();
        mCustomServicePresenter.detachView();
        // Passing null clears every pending post, including the 3000 ms popup, so the popup is not
        // shown after the page is destroyed.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] per,
                                           @NonNull int[] grantRs) {

        // Only the camera request code is acted on. Customer service loads only when both entries
        // are granted; otherwise nothing happens.
        if (grantRs.length > 0 && requestCode == PER_REQ_CAMERA) {
            if (grantRs[0] == PackageManager.PERMISSION_GRANTED
                    && grantRs[1] == PackageManager.PERMISSION_GRANTED) {
                mCustomServicePresenter.loadCustomerService();
                return;
            }
        }
    }

    @Override
    protected List<FragmentSpec> onWaterfallFragmentBuild() {
        // Unlike the other device pages, every fragment here is added without a firmware check.
        // GpsActivity sits between LossSetting and ControlSetting.
        List<FragmentSpec> sepcs = new ArrayList<>();
        sepcs.add(new FragmentSpec(GpsTipFragment.newInstance(mSn), "Tip"));
        sepcs.add(new FragmentSpec(MapFragment.newInstance(mSn), "Map"));
        sepcs.add(new FragmentSpec(GpsLossSettingFragment.newInstance(mSn), "LossSetting"));
        sepcs.add(new FragmentSpec(GpsActivityFragment.newInstance(mSn), "GpsActivity"));
        sepcs.add(new FragmentSpec(RemoteSettingFragment.newInstance(mSn), "ControlSetting"));
        sepcs.add(new FragmentSpec(BottomFragment.newInstance(mSn), "Bottom"));
        return sepcs;
    }

    @Override
    protected void onActionSheetBuild(ActionSheetDialog dialog) {
        DeviceState device = findMTDevice(mSn);

        // The rename entry (id 0) appears only when FirmwareUtils.isAvailable passes for this
        // device.
        if (FirmwareUtils.isAvailable(device)) {
            dialog.addSheetItem(findString(R.string.MODIFY_AVATARS_AND_NAMES),
                    0, ActionSheetDialog.SheetItemColor.Blue, this);
        }

        if (OadUpdater.canUpdate(device)) {
            dialog.addSheetItem(findString(R.string.OAD_FIRMWARE_UPDATE),
                    4, ActionSheetDialog.SheetItemColor.Blue, this);
        }

        int dtype = device.getDeviceType();
        // Deposit and share are offered only to the owner of a device of type 1. Deposit also
        // needs checkCharge: for example, SIM status 102 qualifies and 104 does not.
        if (dtype == 1 && device.isOwner()) {
            if (checkCharge(device)) {
                dialog.addSheetItem(findString(R.string.MYNT_GPS_DEPOSIT),
                        6, ActionSheetDialog.SheetItemColor.Blue, this);
            }
            dialog.addSheetItem(findString(R.string.MYNT_GPS_SHARE),
                    7, ActionSheetDialog.SheetItemColor.Blue, this);
        }

        // Diagnosis (id 9) is offered only while the device is online.
        if (device.online) {
            dialog.addSheetItem(findString(R.string.MYNT_GPS_DIAGNOSIS),
                    9, ActionSheetDialog.SheetItemColor.Blue, this);
        }

        // A debug entry shown in black, only in develop mode and only while the device is online.
        if (MyntApplication.developMode && device.online) {
            String item = "Read ICCID";
            dialog.addSheetItem(item, OP_READ_ICCID, ActionSheetDialog.SheetItemColor.Black, this);
        }

        // Turn off (id 8) is owner-only. The red remove entry (id 2) always ends the sheet.
        if (device.isOwner()) {
            dialog.addSheetItem(findString(R.string.MYNT_GPS_TURN),
                    8, ActionSheetDialog.SheetItemColor.Blue, this);
        }

        dialog.addSheetItem(findString(R.string.REMOVE_THIS_MYNT),
                2, ActionSheetDialog.SheetItemColor.Red, this);
    }

    @Override
    public void onSheetActionClick(int position, Object object) {
        // The base class sees every click first. This switch acts only on ids 6, 7, 8, 9 and
        // OP_READ_ICCID and ignores all others.
        super.onSheetActionClick(position, object);

        switch ((int) object) {
            case 6: // deposit
                ChargeActivity.toActivity(this, mSn);
                break;
            case 7: // share
                DeviceShareActivity.toActivity(this, mSn);
                break;
            case 8: // turn off
                // The presenter answers through mIGpsFuncAdapter.onShutDown, which sends the
                // command only if the device is online.
                mGpsFuncPresenter.shutDown(mSn);
                break;
            case 9: // diagnosis
                SimDetectionActivity.toActivity(this, mSn);
                break;
            case OP_READ_ICCID:
                DeviceManager dm = DeviceManager.getInstance();
                dm.getClient().readIccid(mSn, new StringPairCallBack() {
                    @Override
                    public void onResult(String sn, String b) {
                        showToast(b);
                        mGpsInfoPresenter.bindDevice(sn, b);
                    }

                    @Override
                    public void onSuccess(String sn) {

                    }

                    @Override
                    public void onError(String sn, int errCode) {
                        // Every error is shown in a toast. Only errCode -1 also binds the device,
                        // with an empty ICCID.
                        showToast("read iccid errCode: " + errCode);
                        if (errCode == -1) {
                            mGpsInfoPresenter.bindDevice(sn, "");
                        }
                    }

                    @Override
                    public void onTimeOut(String sn) {
                        // A timeout only shows a toast and binds nothing.
                        showToast("read iccid timeout");
                    }
                });
                break;
        }
    }

    @Override
    public void onActivityInfo(ActivityInfo data) {

    }


    @Override
    public void onSimInfo(EventCode event) {
        int code = event.value;
        // Only code 103 is acted on; every other code is ignored.
        switch (code) {
            case 103:
                // The popup is posted through mHandler to show 3000 ms later, which lets onDestroy
                // cancel it.
                mHandler.postDelayed(() -> {
                    MyntPopWin window = new MyntReminderPopWin(DeviceGpsActivity.this)
                            .setTitle("重要提示")
                            .setMsg("卡已停用")
                            .setConfirmButton(R.string.ADD_OK, (lv, v) -> {
                                lv.dismiss();

                                //判断权限
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    if (!PermissionUtils.hasPermission(DeviceGpsActivity.this,
                                            Manifest.permission.CAMERA) ||
                                            !PermissionUtils.hasPermission(DeviceGpsActivity.this,
                                                    Manifest.permission.READ_EXTERNAL_STORAGE)) {
                                        requestPermissions(new String[]{
                                                Manifest.permission.CAMERA,
                                                Manifest.permission.READ_EXTERNAL_STORAGE
                                        }, PER_REQ_CAMERA);
                                        return;
                                    }
                                }
                                mCustomServicePresenter.loadCustomerService();
                            });
                    window.build().showAtWindowBottom();

                }, 3000L);
                break;
        }
    }

    @Override
    public void onRealTimeDurationInfo(long left, long duration) {

    }

    @Override
    public void onSyncSuccess() {
        super.onSyncSuccess();

        // After a sync, if the manager no longer knows this serial, the page closes.
        DeviceState d = mDeviceManager.getDevice(mSn);
        if (d == null) {
            finish();
        }
    }

    @Override
    protected void onPushEvent(int what, Object... extra) {
        super.onPushEvent(what, extra);

        // Event 303 carries a serial in extra[0]. The stretch panel is enabled according to that
        // device's firmware availability, which is looked up by the event's serial, not by mSn.
        if (what == 303) {
            String deviceSN = (String) extra[0];
            DeviceState device = findMTDevice(deviceSN);
            mStretchPanelHelper.setEnabled(FirmwareUtils.isAvailable(device));
        }
    }

    @Override
    public void onRingClick(View v) {
        DeviceState d = findMTDevice(mSn);
        // The alarm is toggled only while the device is online; otherwise the click does nothing.
        if (d.online) {
            mBleManager.toggleAlarm(d);
        }
    }

    private boolean checkCharge(DeviceState device) {
        // Returns true for SIM status 101, 102 or 103, and false for any other value.
        if (device.getSimStatus() == 101
                || device.getSimStatus() == 102
                || device.getSimStatus() == 103) {
            return true;
        }
        return false;
    }


}
