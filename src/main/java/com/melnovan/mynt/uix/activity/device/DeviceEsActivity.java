/*
 * Fills in the two hooks that a DeviceActivity subclass supplies for this device family: the
 * ordered list of fragments for the device page, and the entries of its action sheet. Both read
 * the device serial mSn from the base class. Each sheet entry is tagged with an integer id and
 * uses this activity as its click listener.
 */
package com.melnovan.mynt.uix.activity.device;

import com.melnovan.mynt.MyntApplication;
import com.melnovan.mynt.R;
import com.melnovan.mynt.ble.OadUpdater;
import com.melnovan.mynt.device.DeviceState;
import com.melnovan.mynt.uix.dlg.ActionSheetDialog;
import com.melnovan.mynt.uix.fragment.device.BottomFragment;
import com.melnovan.mynt.uix.fragment.device.LossSettingFragment;
import com.melnovan.mynt.uix.fragment.device.MapFragment;
import com.melnovan.mynt.uix.fragment.device.RemoteSettingFragment;
import com.melnovan.mynt.uix.fragment.device.TipFragment;
import com.melnovan.mynt.util.FirmwareUtils;

import java.util.ArrayList;
import java.util.List;

public class DeviceEsActivity extends DeviceActivity {


    @Override
    protected List<FragmentSpec> onWaterfallFragmentBuild() {
        // The list order is the order in which the specs are handed back to the base class. The
        // Bottom fragment is always added last.
        List<FragmentSpec> sepcs = new ArrayList<>();
        sepcs.add(new FragmentSpec(TipFragment.newInstance(mSn), "Tip"));
        sepcs.add(new FragmentSpec(MapFragment.newInstance(mSn), "Map"));
        sepcs.add(new FragmentSpec(LossSettingFragment.newInstance(mSn), "LossSetting"));

        int firmwareVersion = FirmwareUtils.getFirmwareVersionById(mSn);
        // The remote-control settings fragment needs both firmware 206 or above and the advanced
        // develop mode flag. With firmware 205, or with the flag off, it is left out.
        if (firmwareVersion >= 206) {
            if (MyntApplication.advancedDevelopMode) {
                sepcs.add(new FragmentSpec(RemoteSettingFragment.newInstance(mSn), "ControlSetting"));
            }
        }

        sepcs.add(new FragmentSpec(BottomFragment.newInstance(mSn), "Bottom"));
        return sepcs;
    }

    @Override
    protected void onActionSheetBuild(ActionSheetDialog dialog) {
        DeviceState device = findMTDevice(mSn);

        dialog.addSheetItem(findString(R.string.MODIFY_AVATARS_AND_NAMES),
                0, ActionSheetDialog.SheetItemColor.Blue, this);

        // The firmware update entry (id 4) appears only when OadUpdater allows it. The red remove
        // entry (id 2) is always the final item.
        if (OadUpdater.canUpdate(device)) {
            dialog.addSheetItem(findString(R.string.OAD_FIRMWARE_UPDATE),
                    4, ActionSheetDialog.SheetItemColor.Blue, this);
        }

        // The disconnect entry (id 1) is offered only while the device is online.
        if (device.online) {
            dialog.addSheetItem(findString(R.string.DISCONNECT),
                    1, ActionSheetDialog.SheetItemColor.Blue, this);
        }

        dialog.addSheetItem(findString(R.string.REMOVE_THIS_MYNT),
                2, ActionSheetDialog.SheetItemColor.Red, this);
    }

}
