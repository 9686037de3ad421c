/*
 * Supplies, for this device family, the ordered fragment list and the action-sheet entries that
 * DeviceActivity asks its subclasses for. Both methods read the device serial mSn from the base
 * class. Each sheet entry carries an integer id and uses this activity as its click listener.
 */
package com.melnovan.mynt.uix.activity.device;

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

public class DeviceMyntActivity extends DeviceActivity {

    @Override
    protected List<FragmentSpec> onWaterfallFragmentBuild() {
        // The list order is the order in which the specs are handed back. The Bottom fragment is
        // always last.
        List<FragmentSpec> sepcs = new ArrayList<>();
        sepcs.add(new FragmentSpec(TipFragment.newInstance(mSn), "Tip"));
        sepcs.add(new FragmentSpec(MapFragment.newInstance(mSn), "Map"));
        sepcs.add(new FragmentSpec(LossSettingFragment.newInstance(mSn), "LossSetting"));

        int firmwareVersion = FirmwareUtils.getFirmwareVersionById(mSn);
        // Remote-control settings need firmware above 9, with no develop mode check: version 10
        // adds the fragment and version 9 does not.
        if (firmwareVersion > 9) {
            sepcs.add(new FragmentSpec(RemoteSettingFragment.newInstance(mSn), "ControlSetting"));
        }

        sepcs.add(new FragmentSpec(BottomFragment.newInstance(mSn), "Bottom"));
        return sepcs;
    }

    @Override
    protected void onActionSheetBuild(ActionSheetDialog dialog) {
        DeviceState device = findMTDevice(mSn);

        // The rename entry (id 0) is always added, the firmware update entry (id 4) only when
        // OadUpdater allows it, and the disconnect entry (id 1) only while the device is online.
        dialog.addSheetItem(findString(R.string.MODIFY_AVATARS_AND_NAMES),
                0, ActionSheetDialog.SheetItemColor.Blue, this);

        if (OadUpdater.canUpdate(device)) {
            dialog.addSheetItem(findString(R.string.OAD_FIRMWARE_UPDATE),
                    4, ActionSheetDialog.SheetItemColor.Blue, this);
        }

        if (device.online) {
            dialog.addSheetItem(findString(R.string.DISCONNECT),
                    1, ActionSheetDialog.SheetItemColor.Blue, this);
        }

        // The red remove entry (id 2) is always the last item in the sheet.
        dialog.addSheetItem(findString(R.string.REMOVE_THIS_MYNT),
                2, ActionSheetDialog.SheetItemColor.Red, this);
    }

}
