/*
 * Base for fragments that edit one secure location held in mLocation. mLocation must be given
 * through setSecureLocation before the setters do anything; while it is null they are no-ops. Each
 * setter copies a value onto a MotionState field only when it differs, and then sets the changed
 * flag, which hasChanged reports. Subclasses supply validation and saving.
 */
package com.melnovan.mynt.uix.fragment.setting;

import com.melnovan.mynt.model.MotionState;
import com.melnovan.mynt.uix.base.BaseFragment;

public abstract class SecureBaseFragment extends BaseFragment {

    protected MotionState mLocation;

    /**
     * Set by the setters and never cleared here, so once set it stays true for the fragment's
     * lifetime.
     */
    private boolean mChanged = false;

    public SecureBaseFragment() {

    }

    public abstract boolean isValid();

    public void setSecureLocation(MotionState location) {
        mLocation = location;
    }

    public boolean hasChanged() {
        return mChanged;
    }

    public void setName(String name) {
        // The name is stored as the title, the secure type as count, the Wi-Fi name as text, the
        // address as hint and the radius as state.
        if (mLocation != null && !mLocation.getTitle().equals(name)) {
            mLocation.setTitle(name);
            mChanged = true;
        }
    }

    public void setSecureType(int secureType) {
        if (mLocation != null && mLocation.getCount() != secureType) {
            mLocation.setCount(secureType);
            mChanged = true;
        }
    }

    public void setWifiName(String wifiName) {
        if (mLocation != null && !mLocation.getText().equals(wifiName)) {
            mLocation.setText(wifiName);
            mChanged = true;
        }
    }

    public void setAddress(String address) {
        if (mLocation != null && !mLocation.getHint().equals(address)) {
            mLocation.setHint(address);
            mChanged = true;
        }
    }

    /**
     * Unlike the other setters, this one does not compare values, so even identical coordinates
     * mark the location as changed.
     */
    public void setLocation(double latitude, double longitude) {
        if (mLocation != null) {
            mLocation.setLatitude(latitude);
            mLocation.setLongitude(longitude);
            mChanged = true;
        }
    }

    public void setSecureRadius(int radius) {
        if (mLocation != null && mLocation.getState() != radius) {
            mLocation.setState(radius);
            mChanged = true;
        }
    }

    public abstract void updateSecureLocation();
}
