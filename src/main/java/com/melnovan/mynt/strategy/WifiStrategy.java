/*
 * A Strategy whose condition is a Wi-Fi connection to an SSID in a list loaded from
 * SecureLocationDao. While on such a network the strategy is active and added devices wait. A
 * disconnect, or a connection to any other SSID, makes it idle, which fires the waiting devices;
 * devices added while off those networks fire at once. Connection changes arrive through
 * WifiListener callbacks, and the SSID set is guarded by this object's monitor.
 */
package com.melnovan.mynt.strategy;

import android.content.Context;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.support.annotation.Nullable;

import com.melnovan.common.Logger;
import com.melnovan.common.receiver.WifiCallback;
import com.melnovan.common.receiver.WifiListener;
import com.melnovan.mynt.MyntApplication;
import com.melnovan.mynt.model.MotionState;
import com.melnovan.mynt.persistence.db.dao.SecureLocationDao;
import com.melnovan.mynt.util.WifiUtils;

import java.util.HashSet;
import java.util.Set;

public class WifiStrategy extends Strategy implements WifiCallback {
    static final String TAG = "WiFiStrategy";

    /**
     * Last network state seen; it starts as UNKNOWN, so the first callback is never skipped as a
     * repeat.
     */
    private NetworkInfo.State networkState = NetworkInfo.State.UNKNOWN;
    private SecureLocationDao deviceDao = new SecureLocationDao();
    /**
     * SSIDs taken from the text of each row of the DAO query, rebuilt by onStart.
     */
    private Set<String> knownNetworks = new HashSet<>();
    private Context context;

    /**
     * The holder class is initialised on the first getInstance call, and JVM class initialisation
     * creates the single instance once.
     */
    public static WifiStrategy getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public WifiStrategy() {
        context = MyntApplication.getInstance();
        // The callback is registered before onStart loads the SSID list and sets the first state.
        new WifiListener(context).setCallback(this);
        onStart();
    }

    /**
     * 重新加载 WiFi 列表并纠正状态
     */
    @Override
    public void onStart() {
        synchronized (this) {
            knownNetworks.clear();
            // The set is rebuilt from scratch, so onStart must be called again after the stored
            // networks change.
            for (MotionState model : deviceDao.listBySecureType(1)) {
                knownNetworks.add(model.getText());
            }

            // If the phone is not on a listed network, this can move the state to idle and fire
            // every waiting device.
            updateState();
        }
    }

    @Override
    protected boolean isTriggered() {
        // Uses the current connection reported by WifiUtils, while onNetworkStateChanged passes
        // the state from the broadcast instead.
        boolean connected = WifiUtils.isNetworkConnected(context);
        return checkNetwork(connected);
    }

    protected boolean checkNetwork(boolean connected) {
        return containsNetwork(WifiUtils.getSsid(context), connected);
    }

    private boolean containsNetwork(String ssid, boolean connected) {
        // When not connected, the result is false without looking at the SSID.
        if (!connected) return false;
        synchronized (this) {
            return knownNetworks.contains(ssid);
        }
    }

    @Override
    public void onWifiStateChanged(int i) {

    }

    @Override
    public void onNetworkStateChanged(NetworkInfo networkInfo, @Nullable String s, @Nullable WifiInfo wifiInfo) {
        NetworkInfo.State state = networkInfo.getState();
        // Repeated states are ignored; intermediate states such as CONNECTING still update
        // networkState, so a later CONNECTED is processed.
        if (networkState == state) return;
        networkState = state;
        Logger.info(TAG, "onNetworkStateChanged: " + state.name());

        switch (state) {
            case DISCONNECTED:
            case CONNECTED:
                boolean connected = state == NetworkInfo.State.CONNECTED;
                // For example, connecting to an SSID missing from the list gives false, so the
                // state becomes IDLE and the waiting devices are fired.
                setState(checkNetwork(connected) ? STATE_ACTIVE : STATE_IDLE);
                break;
            default:
                break;
        }
    }

    @Override
    public void onRssiChanged(int i) {

    }

    private static class InstanceHolder {
        final static WifiStrategy INSTANCE = new WifiStrategy();
    }

}
