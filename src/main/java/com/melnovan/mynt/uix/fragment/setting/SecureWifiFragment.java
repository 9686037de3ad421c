/*
 * Lets the user pick the Wi-Fi network for a secure area and keeps the row list in step with the
 * phone's connection. onCreateView inflates the layout, then initSecureLocation fills the list. If
 * the host intent carries an ssid extra, that ssid is shown as the only row. Otherwise rows are
 * built from the current connection and the location's stored text, and the listener gets the
 * location so that later network-state changes rebuild the rows. mWifiItem holds the selected row,
 * which isValid and updateSecureLocation read. The listener is created in onAttach and
 * unregistered in onDetach.
 */
package com.melnovan.mynt.uix.fragment.setting;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnovan.common.util.DensityUtils;
import com.melnovan.common.receiver.WifiCallback;
import com.melnovan.common.receiver.WifiListener;
import com.melnovan.mynt.R;
import com.melnovan.mynt.manager.LanguageManager;
import com.melnovan.mynt.model.MotionState;
import com.melnovan.mynt.util.WifiUtils;

public class SecureWifiFragment extends SecureBaseFragment {

    /**
     * Row container; emptied at the start of every build so rows never pile up across rebuilds.
     */
    private ViewGroup mLayoutWifi;

    /**
     * Selected row, or null when nothing is selectable. It is changed only through setWifiItem, so
     * at most one selected row shows its tick.
     */
    private WifiItem mWifiItem;

    /**
     * Must exist before onCreateView runs, because initSecureLocation hands it the location.
     */
    private WifiStateListener mWifiListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Created here rather than in onCreateView, so the listener is ready when
        // initSecureLocation calls setLocation.
        mWifiListener = new WifiStateListener(activity);
    }

    @Override
    public void onDetach() {
        // Stops callbacks that would otherwise rebuild rows for a detached fragment.
        mWifiListener.unregister();

        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_secure_wifi, container, false);
        TextView tvIntro = (TextView) view.findViewById(R.id.tv_description);
        tvIntro.setText(findString(R.string.SECURE_AREA_WIFI_INTRO));
        mLayoutWifi = (ViewGroup) view.findViewById(R.id.layout_wifi);
        // Needs mLayoutWifi assigned first, because every build path adds rows to it.
        initSecureLocation();

        return view;
    }

    private void initSecureLocation() {
        // With no location nothing is built, so mWifiItem stays null and isValid returns false.
        if (mLocation != null) {
            // 判断是否当前已经绑定的ssid
            String ssid = getActivity().getIntent().getStringExtra("SAFEZONE_WIFI");
            // A preset ssid yields a single ticked row with no click handler. The listener never
            // gets a location here, so network changes do not rebuild this list.
            if (ssid != null) {
                mLayoutWifi.removeAllViews();
                mWifiItem = null;

                WifiItem wifiItem = WifiItem.createWithText(getActivity(), ssid, true);
                wifiItem.addTo(mLayoutWifi);
                setWifiItem(wifiItem);
            } else {
                buildWifiItems(mLocation);

                // Set after the first build; from then on each network-state transition rebuilds
                // the rows for this location.
                mWifiListener.setLocation(mLocation);
            }
        }
    }

    private void buildWifiItems(MotionState location) {
        // Takes a one-off connection reading for the initial build; later builds use the state
        // reported by the listener instead.
        boolean connected = WifiUtils.isNetworkConnected(getActivity());

        buildWifiItems(location, connected);
    }

    /**
     * Rebuilds from scratch. When connected, the current ssid row is selected. If the location has
     * an index and its text differs, a second row with that text is added and selected, and both
     * rows become clickable. Example: connected to "A", location text "B", index set: rows A and
     * B, B ticked, and tapping A moves the tick. When not connected, a placeholder row is added,
     * plus a selected row for the location text if it has an index.
     */
    private void buildWifiItems(MotionState location, boolean isWifiConnected) {
        mLayoutWifi.removeAllViews();
        mWifiItem = null;

        FragmentActivity activity = getActivity();
        // An end index of -1 means the location has no stored network, so only the current or
        // placeholder row appears.
        boolean hasIndex = location.getEndIndex() != -1;
        if (isWifiConnected) {
            String currentSsid = WifiUtils.getSsid(activity);
            WifiItem currentItem = WifiItem.createWithText(activity, currentSsid, true);
            currentItem.addTo(mLayoutWifi);
            setWifiItem(currentItem);

            if (hasIndex) {
                String locationWifi = location.getText();
                // When the names match, one row is shown, and it gets no click listener because
                // there is nothing to switch to.
                if (!locationWifi.equals(currentSsid)) {
                    WifiItem historyItem = WifiItem.createWithText(activity, locationWifi, true);
                    historyItem.addTo(mLayoutWifi);
                    setWifiItem(historyItem);

                    // Listeners are bound only in the two-choice case.
                    bindWifiItemClickListener(currentItem);
                    bindWifiItemClickListener(historyItem);
                }
            }
        } else {
            WifiItem noWifiItem = WifiItem.createWithResId(activity, R.string.SECURE_AREA_NO_WIFI, false);
            // The placeholder is never passed to setWifiItem, so without an indexed location
            // mWifiItem stays null and the screen is invalid.
            noWifiItem.setSelectable(false);
            noWifiItem.addTo(mLayoutWifi);

            if (hasIndex) {
                WifiItem historyItem = WifiItem.createWithText(activity, location.getText(), true);
                historyItem.addTo(mLayoutWifi);
                setWifiItem(historyItem);
            }
        }

    }

    /**
     * Hides the previous selection's tick, then stores and ticks the new row, so the selection and
     * the visible tick stay in step.
     */
    private void setWifiItem(WifiItem item) {
        if (mWifiItem != null) {
            mWifiItem.setTickVisible(false);
        }
        mWifiItem = item;
        mWifiItem.setTickVisible(true);
    }

    private void bindWifiItemClickListener(final WifiItem item) {
        // Non-selectable rows, such as the placeholder, never get a click handler.
        if (item != null && item.isSelectable()) {
            item.setClickListener(view -> setWifiItem(item));
        }
    }

    @Override
    public boolean isValid() {
        // Valid only once some row has been selected.
        return mWifiItem != null;
    }

    @Override
    public void updateSecureLocation() {
        if (mWifiItem != null) {
            // Saves the selected row's displayed text as the network name.
            String wifiName = mWifiItem.getText().toString();
            setWifiName(wifiName);
        }
    }

    /**
     * Appends a full-width, 1 px tall transparent view that acts as a spacer.
     */
    public void addDivider(ViewGroup group) {
        FragmentActivity activity = getActivity();
        View lineView = new View(activity);
        lineView.setBackgroundColor(Color.TRANSPARENT);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);

        group.addView(lineView, params);
    }


    /**
     * One inflated row holding a text view and a tick image. Factories set the text and initial
     * tick, and addTo places the row in a container.
     */
    public static final class WifiItem {

        private View rootView;

        private TextView textView;
        private ImageView tickView;

        /**
         * Defaults to true; only the no-Wi-Fi placeholder is switched off.
         */
        private boolean selectable = true;

        public WifiItem(Context context) {
            LayoutInflater inflater = LayoutInflater.from(context);
            // Inflated without a parent, so the layout params are supplied in addTo.
            View itemView = inflater.inflate(R.layout.item_wifi_tick, null);
            textView = (TextView) itemView.findViewById(R.id.text);
            tickView = (ImageView) itemView.findViewById(R.id.tick);

            rootView = itemView;
        }

        /**
         * Resolves the text through LanguageManager rather than the context's resources.
         */
        public static WifiItem createWithResId(Context context, int resId, boolean visible) {
            WifiItem item = new WifiItem(context);
            item.setText(LanguageManager.getString(resId));
            item.setTickVisible(visible);

            return item;
        }

        public static WifiItem createWithText(Context context, CharSequence text, boolean visible) {
            WifiItem item = new WifiItem(context);
            item.setText(text);
            item.setTickVisible(visible);

            return item;
        }

        public void addTo(ViewGroup group) {
            // Full width and 40 dp tall, converted to pixels by DensityUtils.
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(group, 40));
            group.addView(rootView, params);
        }

        public void setClickListener(View.OnClickListener listener) {
            rootView.setOnClickListener(listener);
        }

        public CharSequence getText() {
            return textView.getText();
        }

        public void setText(CharSequence text) {
            textView.setText(text);
        }

        public void setTextResId(int resId) {
            textView.setText(LanguageManager.getString(resId));
        }

        public void setTickVisible(boolean visible) {
            // GONE rather than INVISIBLE, so a hidden tick takes no space in the row.
            tickView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        public boolean isSelectable() {
            return selectable;
        }

        public void setSelectable(boolean selectable) {
            this.selectable = selectable;
        }

    }

    /**
     * Receives Wi-Fi callbacks and rebuilds the fragment's rows when the network state changes,
     * once a location has been set.
     */
    private class WifiStateListener extends WifiListener implements WifiCallback {

        MotionState location;
        /**
         * Starts at UNKNOWN, so the first reported real state always counts as a change.
         */
        NetworkInfo.State lastState = NetworkInfo.State.UNKNOWN;

        WifiStateListener(Context context) {
            super(context);

            // Registers itself as the callback, so all three callbacks below land on this object.
            setCallback(this);
        }

        @Override
        public void unregister() {
            super.unregister();
        }

        public void setLocation(MotionState location) {
            this.location = location;
        }

        /**
         * Adapter on/off changes are ignored; only network state drives rebuilds.
         */
        @Override
        public void onWifiStateChanged(int state) {
        }

        @Override
        public void onNetworkStateChanged(NetworkInfo networkInfo, @Nullable String wifiName, @Nullable WifiInfo wifiInfo) {
            NetworkInfo.State state = networkInfo.getState();

            // Repeated reports of the same state are dropped. Example: CONNECTED, CONNECTED,
            // DISCONNECTED gives two rebuilds. lastState is updated even when there is no location
            // yet.
            if (lastState != state) {
                lastState = state;

                if (location != null) {
                    // Every state other than CONNECTED, including CONNECTING, builds the
                    // not-connected rows.
                    boolean isWifiConnected = (state == NetworkInfo.State.CONNECTED);

                    buildWifiItems(location, isWifiConnected);
                }
            }
        }

        /**
         * Signal strength changes never affect the list.
         */
        @Override
        public void onRssiChanged(int rssi) {
        }

    }


}
