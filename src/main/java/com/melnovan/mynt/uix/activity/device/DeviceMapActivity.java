/*
 * Shows the map for one device in a single fragment container. onCreate picks a GPS map fragment
 * for device type 1 and a plain device map fragment otherwise. For type 1 it also sets an icon on
 * the right title-bar button, whose action sheet toggles the track path. The sheet offers one
 * entry at a time, show or hide, based on the fragment's current track visibility.
 * onSheetActionClick casts the stored fragment back to GpsMapFragment to act on the chosen entry.
 */
package com.melnovan.mynt.uix.activity.device;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.melnovan.mynt.R;
import com.melnovan.mynt.device.DeviceState;
import com.melnovan.mynt.uix.base.ActionBarActivity;
import com.melnovan.mynt.uix.dlg.ActionSheetDialog;
import com.melnovan.mynt.uix.fragment.map.DeviceMapFragment;
import com.melnovan.mynt.uix.fragment.map.GpsMapFragment;

public class DeviceMapActivity extends ActionBarActivity
        implements ActionSheetDialog.OnSheetItemClickListener {
    /**
     * Extra key for the device serial. toActivity writes it and onCreate reads it back.
     */
    public static final String ARG_SN = "sn";

    /**
     * Sheet id for showing the track; OP_GPS_TRACKER_HIDE is the id for hiding it.
     */
    public static final int OP_GPS_TRACKER = 10;

    public static final int OP_GPS_TRACKER_HIDE = 11;


    private String mSn;
    private DeviceState mDevice;
    private DeviceMapFragment mMapFragment;


    /**
     * Opens the page for one serial with a custom open animation. finish plays the matching close
     * animation.
     */
    public static void toActivity(Activity from, String sn) {
        Intent intent = new Intent(from, DeviceMapActivity.class);
        intent.putExtra(ARG_SN, sn);

        from.startActivity(intent);
        from.overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_close_exit);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getIntent().getExtras();
        // Expects the intent built by toActivity, which always carries the serial extra.
        mSn = args.getString(ARG_SN);
        mDevice = findMTDevice(mSn);

        setContentView(R.layout.activity_frag_container);

        int deviceType = mDevice.getDeviceType();
        // Type 1 gets the more-icon button and the GPS fragment. The GpsMapFragment casts in the
        // methods below rely on this pairing.
        if (deviceType == 1) {
            mBtnRight.setImageResource(R.drawable.titlebar_more_25x25dp);
            mMapFragment = GpsMapFragment.newInstance(mSn);
        } else {
            mMapFragment = DeviceMapFragment.newInstance(mSn);
        }

        FragmentManager fm = getSupportFragmentManager();
        // A recreated activity gets its fragment back from the saved state.
        if (fm.findFragmentById(R.id.frag_container) != null) {
            // The fragment built above is dropped in favour of the restored one, so mMapFragment
            // points at the fragment that is actually shown.
            mMapFragment = (DeviceMapFragment) fm.findFragmentById(R.id.frag_container);
        } else {
            // On first creation the fragment built above is added to the container.
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.frag_container, mMapFragment);
            ft.commit();
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_close_exit);
    }

    @Override
    public void onActionBarCreated(View v, Bundle savedInstanceState) {
        mTextTitle.setText(findString(R.string.MAP));
        mBtnLeft.setImageResource(R.drawable.setting_add_safezone_close_25x25dp);
    }

    @Override
    protected void onActionBarBtnLeftClick(View v) {
        finish();
    }

    @Override
    protected void onActionBarBtnRightClick(View v) {
        super.onActionBarBtnRightClick(v);

        // For any type other than 1, the right button does nothing beyond the base class.
        int deviceType = mDevice.getDeviceType();
        if (deviceType == 1) {
            ActionSheetDialog actions = new ActionSheetDialog(this).builder();
            // Only one of the two entries is added, chosen by whether the track is visible right
            // now.
            if (((GpsMapFragment) mMapFragment).isTrackerVisible()) {
                actions.addSheetItem(findString(R.string.HIDE_STRACK), OP_GPS_TRACKER_HIDE,
                        ActionSheetDialog.SheetItemColor.Blue, this);
            } else {
                actions.addSheetItem(findString(R.string.SHOW_STRACK), OP_GPS_TRACKER,
                        ActionSheetDialog.SheetItemColor.Blue, this);
            }
            actions.setCancelable(true);
            actions.show();
        }
    }

    @Override
    public void onSheetActionClick(int position, Object object) {
        int deviceType = mDevice.getDeviceType();
        // Clicks are ignored for other device types, and ids other than the two track ids do
        // nothing.
        if (deviceType == 1) {
            if ((int) object == OP_GPS_TRACKER) {
                ((GpsMapFragment) mMapFragment).showTrackPath();
            } else if ((int) object == OP_GPS_TRACKER_HIDE) {
                ((GpsMapFragment) mMapFragment).hideTrackPath();
            }
        }
    }
}
