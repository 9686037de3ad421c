/*
 * Shared device logic for presenters: each change is written to the local DeviceDao first, then
 * usually announced on the EventBus and pushed to the cloud through DeviceApi. Most cloud pushes
 * go through syncOptional, which rereads the device so the request carries its stored cloud id and
 * update time; a device absent from the database is not synced. Cloud results here are only logged
 * or ignored, errors go to handleError, and these calls do not switch to the main thread.
 */
package com.melnovan.mynt.presenter;

import android.content.Context;
import android.text.TextUtils;

import com.melnovan.common.Logger;
import com.melnovan.mynt.BitOps;
import com.melnovan.mynt.LossSettings;
import com.melnovan.mynt.api.mode.ControlMode;
import com.melnovan.mynt.cloud.api.DeviceApi;
import com.melnovan.mynt.cloud.api.DeviceServiceApi;
import com.melnovan.mynt.cloud.api.bean.GpsLocation;
import com.melnovan.mynt.event.DeviceStateEvent;
import com.melnovan.mynt.event.EventBus;
import com.melnovan.mynt.event.MyntEvent;
import com.melnovan.mynt.manager.LanguageManager;
import com.melnovan.mynt.model.SportData;
import com.melnovan.mynt.model.SportSummary;
import com.melnovan.mynt.device.DeviceState;
import com.melnovan.mynt.persistence.db.dao.AddressDao;
import com.melnovan.mynt.persistence.db.dao.DeviceDao;
import com.melnovan.mynt.presenter.iview.MvpView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;

public abstract class DeviceBasePresenter<T extends MvpView> extends BasePresenter<T> {

    /**
     * Local device store, keyed by serial number, used by the reads and writes below.
     */
    protected DeviceDao deviceDao = new DeviceDao();
    protected AddressDao bindingDao = new AddressDao();

    protected DeviceApi cloudApi;
    protected DeviceServiceApi shareApi;

    public DeviceBasePresenter(Context context) {
        super(context);
        cloudApi = new DeviceApi(context);
        shareApi = new DeviceServiceApi(context);
    }

    public List<DeviceState> listDevices() {
        return deviceDao.findAll();
    }

    public DeviceState getDevice(String sn) {
        return deviceDao.findBySn(sn);
    }

    protected long getDeviceTime(String sn) {
        // Returns 0 when no device has this serial number.
        return deviceDao.findBySn(sn) == null ? 0 : deviceDao.findBySn(sn).getUpdateTime();
    }

    public void saveDevice(DeviceState deviceState) {
        deviceDao.save(deviceState);
    }

    public void saveDeviceTimestamp(DeviceState deviceState, long timestamp) {
        deviceDao.updateDevice(deviceState, timestamp);
    }

    @Deprecated
    public void setDeviceState(String sn, boolean isLost) {
        DeviceState device = getDevice(sn);
        if (device != null) {
            // The new flags come from BitOps.selectBits applied to the current flags with isLost
            // and are written back; a device that is not found changes nothing.
            int flags = BitOps.selectBits(device.getFlags(), 8, 12, isLost);
            deviceDao.updateState(sn, flags);
        }
    }

    public void renameDeviceAndSync(String deviceId, String name, boolean isSync) {
        deviceDao.updateName(deviceId, name);

        // The event goes out whether or not the cloud sync runs.
        EventBus.getInstance().post(new MyntEvent(1110, deviceId, name));

        // Callers that send the name inside another cloud update pass false to avoid a second
        // request, as updateUsageInfo does.
        if (isSync) {
            Map<String, Object> info = new HashMap<>();
            info.put("name", name);
            syncOptional(false, "name", deviceId, info);
        }
    }

    /**
     * Stores the cloud id and its update time, which syncOptional later sends with each update.
     */
    public void saveCloudId(String sn, String cloudId, long updateTime) {
        deviceDao.updateCloudId(sn, cloudId, updateTime);
    }

    public void updatePic(String sn, String pic) {
        deviceDao.updatePic(sn, pic);

        EventBus.getInstance().post(
                new DeviceStateEvent(sn, 1018, pic));
    }

    @Deprecated
    public void updatePicWithTime(String sn, String pic, long picTime) {
        deviceDao.updatePicWithTime(sn, pic, picTime);
    }

    public Observable<DeviceState> updateDeviceCloud(DeviceState device) {
        return cloudApi.addDevice(device);
    }

    protected void updateUsageInfo(String sn, String name, String colorGradient, int usage) {
        DeviceState device = getDevice(sn);
        // Checked before the usage changes, so it compares the name with the localized name of the
        // old usage; a name still equal to that default is replaced by the new usage name, while a
        // custom name is kept locally.
        boolean isMatched = isUsageMatched(device);

        if (isMatched) {
            // isSync is false because the name travels in the usage request below.
            renameDeviceAndSync(sn, name, false);
        }

        deviceDao.updateUsage(sn, usage);
        deviceDao.updateUsageColorGradient(sn, colorGradient);

        // A device without a picture gets a picture event with an empty value.
        if (TextUtils.isEmpty(device.getPic())) {
            EventBus.getInstance().post(
                    new DeviceStateEvent(sn, 1018, ""));
        }

        Map<String, Object> info = new HashMap<>();
        info.put("usage", usage);
        info.put("name", name);
        info.put("usage_color_gradient", colorGradient);
        // One "usage" request carries usage, name and color gradient together.
        syncOptional(false, "usage", sn, info);

        EventBus.getInstance().post(new MyntEvent(1114, sn, usage));
    }

    /**
     * Stores the sport data locally, then sends it to the cloud and posts event 1115 only if the
     * device is found after the write.
     */
    protected void updateDeviceInfo(String sn, SportData sportData) {
        deviceDao.updateFunction(sn, sportData);
        DeviceState device = deviceDao.findBySn(sn);

        if (device != null) {
            Subscriber<JSONObject> subscriber = new Subscriber<JSONObject>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    handleError(e);
                }

                @Override
                public void onNext(JSONObject jsonObject) {
                    handleResult(jsonObject);
                }

                // The response body is not used; only errors reach handleError.
                private void handleResult(JSONObject jsonObject) {

                }
            };

            cloudApi.updateUsage(device, sportData).subscribe(subscriber);

            EventBus.getInstance().post(new MyntEvent(
                    1115, sn, sportData));
        }
    }

    /**
     * Same flow as updateDeviceInfo, with the SportSummary stored as the extension and sent
     * through updateControl, then event 1113 posted.
     */
    protected void updateDeviceSettings(final String sn, SportSummary sportSummary) {
        deviceDao.updateExtension(sn, sportSummary);
        DeviceState device = deviceDao.findBySn(sn);

        if (device != null) {
            Subscriber<JSONObject> subscriber = new Subscriber<JSONObject>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    handleError(e);
                }

                @Override
                public void onNext(JSONObject jsonObject) {
                    handleResult(jsonObject);
                }

                private void handleResult(JSONObject jsonObject) {

                }
            };

            cloudApi.updateControl(device, sportSummary).subscribe(subscriber);

            EventBus.getInstance().post(new MyntEvent(
                    1113,
                    sn, sportSummary
            ));
        }
    }

    protected void setControlMode(String sn, int controlMode) {
        deviceDao.updateControlMode(sn, controlMode);

        Map<String, Object> info = new HashMap<>();
        // Mode 0 is stored locally as 0 but sent to the cloud as the CONTROL_MODE_CUSTOM value;
        // other modes are sent unchanged.
        info.put("control", controlMode == 0 ? ControlMode.CONTROL_MODE_CUSTOM.value() : controlMode);
        syncOptional(false, "control", sn, info);

        EventBus.getInstance().post(new MyntEvent(1112, sn, controlMode));
    }

    public void resetDevice(String sn) {
        deviceDao.updateControlEnableFlag(sn, true);
    }

    /**
     * Compares the device name with the localized name of the loss scenario for its current usage
     * value, so a name saved in another language does not match.
     */
    public boolean isUsageMatched(DeviceState device) {
        int resolution = device.getUsage();
        LossSettings.LossScenario scenario = LossSettings.getScenario(resolution);

        // Compares against the localized name of the device's usage
        return TextUtils.equals(device.getName(),
                LanguageManager.getString(scenario.getNameRes()));
    }

    public void syncDeviceInfo(String sn) {
        // Empty serial numbers skip the request. On a result, the latest cloud location and its
        // time are written to the device row; a null location is ignored.
        if (!TextUtils.isEmpty(sn)) {
            Subscriber subscriber = new Subscriber() {
                @Override
                public void onNext(Object o) {
                    GpsLocation gpsLocation = (GpsLocation) o;
                    handleResult(gpsLocation);
                }

                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    handleError(e);
                }

                private void handleResult(GpsLocation gpsLocation) {
                    if (gpsLocation != null) {
                        deviceDao.updateLocation(sn, gpsLocation.latitude, gpsLocation.longitude, gpsLocation.updateTime);
                    }
                }
            };

            cloudApi.getLatestLocation(sn)
                    .subscribe(subscriber);
        }
    }

    /**
     * Sends the changed fields in info as an update of type updateType, tagged with the device's
     * stored cloud id and update time; isReset is passed through unchanged and a success is only
     * logged.
     */
    protected void syncOptional(boolean isReset, String updateType, String deviceId, Map<String, Object> info) {
        DeviceState device = deviceDao.findBySn(deviceId);
        if (device != null) {
            Subscriber observer = new Subscriber() {
                @Override
                public void onNext(Object o) {
                    JSONObject jsonObject = (JSONObject) o;
                    handleResult(jsonObject);
                }

                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    handleError(e);
                }

                private void handleResult(JSONObject jsonObject) {
                    Logger.debug("ContentValues", "cloud updateOptional success sn:" + deviceId);
                }
            };

            cloudApi.postUpdate(isReset, updateType, device.getCloudId(), deviceId, device.getUpdateTime(), info)
                    .subscribe(observer);
        }
    }

}
