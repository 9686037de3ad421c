/*
 * Runs three main-screen checks: suggesting a frequently seen Wi-Fi network as a safe zone,
 * looking up found locations while any stored device is lost, and asking whether this login's uuid
 * was deleted. It builds its own DAOs and DeviceApi instead of relying on inherited ones. Results
 * reach IMainView on the main thread, and only while a view is attached.
 */
package com.melnovan.mynt.presenter;

import android.content.Context;

import com.melnovan.mynt.cloud.UserCloudApi;
import com.melnovan.mynt.cloud.api.DeviceApi;
import com.melnovan.mynt.model.LocationRecord;
import com.melnovan.mynt.persistence.db.dao.DeviceDao;
import com.melnovan.mynt.persistence.db.dao.SafeZoneWifiDao;
import com.melnovan.mynt.persistence.db.dao.SecureLocationDao;
import com.melnovan.mynt.presenter.iview.IMainView;

import java.util.ArrayList;
import java.util.List;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class MainPresenter extends BasePresenter<IMainView> {

    private SafeZoneWifiDao wifiDao;
    private SecureLocationDao trustedWifiDao;
    private DeviceDao deviceDao;
    private DeviceApi cloudDeviceApi;

    public MainPresenter(Context context) {
        super(context);
        wifiDao = new SafeZoneWifiDao();
        trustedWifiDao = new SecureLocationDao();
        deviceDao = new DeviceDao();
        cloudDeviceApi = new DeviceApi(context);
    }

    public void checkWifiSafety(int days, int wifiCountLimit) {
        // Old Wi-Fi records are pruned with wifiCountLimit as the age argument, but only when that
        // limit exceeds days.
        if (wifiCountLimit > days) {
            wifiDao.deleteOlderThan(wifiCountLimit);
        }
        if (getDatabase().isPromptSafezoneWifi()) {
            // 24 / 6 is integer 4, so the expected count is 5 per day; for 7 days that is 35
            // records before any suggestion is considered.
            long expectWifiCount = 24 / 6 * days + days;
            long actuallyWifiCount = wifiDao.countRecentDays(days);
            logMessage(MainPresenter.class.getName(), "expectWifiCount:" + expectWifiCount + "\t\tactuallyWifiCount:" + actuallyWifiCount);
            if (actuallyWifiCount >= expectWifiCount) {
                String[] mostWifi = wifiDao.findMostUsedSsid(days);
                // The most-used entry must be an SSID and count pair, and that SSID must not
                // already be in the secure-location table.
                if (mostWifi != null && mostWifi.length == 2 && !trustedWifiDao.existsByWifiName(mostWifi[0])) {
                    logMessage(MainPresenter.class.getName(), "MostWifi:" + mostWifi[0] + " count:" + mostWifi[1]);
                    int mostUsedCount = Integer.valueOf(mostWifi[1]);
                    // The top SSID must appear in more than a quarter of the records, with integer
                    // division: 43 records give 10, so 11 or more sightings trigger the prompt.
                    long expectMostWifi = actuallyWifiCount / 4;
                    logMessage(MainPresenter.class.getName(), "expect MostWifi:" + expectMostWifi);
                    if (mostUsedCount > expectMostWifi) {
                        if (isViewAttached()) {
                            getView().onPromptSmartSafeZoneWifi(mostWifi[0]);
                        }
                    }
                }
            }
        }
    }

    public void setSmartSafeZoneEnabled(boolean isEnable) {
        // Sets the flag that checkWifiSafety reads before it counts anything.
        getDatabase().setPromptSafezoneWifi(isEnable);
    }

    /**
     * The network query runs only when at least one stored device is reported lost.
     */
    public void checkLostDevices() {
        if (deviceDao.findLost().size() > 0) {
            cloudDeviceApi.getFoundLocations()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<List<LocationRecord>>() {

                        @Override
                        public void onCompleted() {}

                        @Override
                        public void onError(Throwable e) {
                            handleError(e);
                        }

                        @Override
                        public void onNext(List<LocationRecord> records) {
                            handleLostDevices(records);
                        }

                        public void handleLostDevices(List<LocationRecord> records) {
                            // Records with latitude or longitude exactly 0 are treated as having
                            // no position and dropped; the view is called only when at least one
                            // record remains.
                            List<LocationRecord> usableRecords = new ArrayList<LocationRecord>();
                            for (LocationRecord item : records) {
                                if (item.getLatitude() != 0 && item.getLongitude() != 0) {
                                    usableRecords.add(item);
                                }
                            }
                            if (usableRecords.size() > 0 && isViewAttached()) {
                                getView().onLostDevicesFound(usableRecords);
                            }
                        }
                    });
        }
    }

    public void checkOtherLogin(UserCloudApi userCloudApi) {
        userCloudApi.checkUuidDeleted()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Boolean>() {
                    @Override
                    public void onCompleted() {}

                    @Override
                    public void onError(Throwable e) {
                        handleError(e);
                    }

                    @Override
                    public void onNext(Boolean isDeleted) {
                        handleLoginState(isDeleted);
                    }

                    public void handleLoginState(Boolean isDeleted) {
                        // Only a true result signals a login elsewhere; false is ignored.
                        if (isDeleted && isViewAttached()) {
                            getView().onLoginOtherDevice();
                        }
                    }
                });
    }
}
