/*
 * Handles push-notification broadcasts. A tapped notification opens the web link from its JSON
 * extra, or else the main screen. A custom message is parsed and dispatched by its numeric type.
 * Dispatch either updates stored device data through the device and GPS-info presenters or posts a
 * PushEvent on the app's event bus, and some types do both. Received-notification broadcasts are
 * accepted but do nothing.
 */
package com.melnovan.mynt.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.melnovan.mynt.MyntApplication;
import com.melnovan.mynt.event.EventBus;
import com.melnovan.mynt.event.PushEvent;
import com.melnovan.mynt.model.EventCode;
import com.melnovan.mynt.presenter.DevicePresenter;
import com.melnovan.mynt.presenter.GpsInfoPresenter;
import com.melnovan.mynt.uix.activity.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class JpushMessageReceiver extends BroadcastReceiver {

    private static final String TAG = JpushMessageReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {

        Bundle bundle = intent.getExtras();

        // The extra is a JSON string and may be absent, in which case a tapped notification falls
        // back to the main screen.
        String extra = bundle.getString("cn.jpush.android.EXTRA");

        if ("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(intent.getAction())) {
            // 打开自定义的Activity
            if (extra != null) {
                try {
                    JSONObject json = new JSONObject(extra);
                    if (json.has("open_url")) {
                        // A JSON extra without open_url also opens the main screen, while
                        // unparseable JSON opens nothing because the exception is only printed.
                        openUrl(json.optString("open_url"));
                    } else {
                        openMainActivity();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                openMainActivity();
            }

        } else if ("cn.jpush.android.intent.MESSAGE_RECEIVED".equals(intent.getAction())) {

            // The bundle is passed whole because handleMessage reads the same extra again itself.
            handleMessage(bundle);

        } else if ("cn.jpush.android.intent.NOTIFICATION_RECEIVED".equals(intent.getAction())) {

        }
    }

    /**
     * Returns without effect when the extra is missing, unparseable or has no type field. An
     * absent sn becomes the empty string, and a type matching no case does nothing.
     */
    public void handleMessage(Bundle bundle) {
        String extra = bundle.getString("cn.jpush.android.EXTRA");

        JSONObject json = null;
        if (extra != null) {
            try {
                json = new JSONObject(extra);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (json == null || !json.has("type")) {
            return;
        }

        // The application instance is used because handleMessage receives only the bundle, not the
        // receiver's context.
        Context context = MyntApplication.getInstance();
        DevicePresenter presenter = new DevicePresenter(context);

        // optInt gives 0 for a non-numeric type, which matches no case below.
        int type = json.optInt("type");
        String sn = json.has("sn")? json.optString("sn") : "";

        switch (type) {
            case 103:
                // 位置信息
                double latitude = json.optDouble("latitude");
                double longitude = json.optDouble("longitude");
                long updateTime = json.optLong("update_time");
                int provider = json.optInt("location_type");

                // When both coordinates are exactly zero, the message is treated as carrying no
                // position and is dropped before any update or event.
                if (latitude == 0 && longitude == 0) {
                    return;
                }

                // The 103 event, which also carries the provider code, is posted only when
                // updateLocation returns true.
                if (presenter.updateLocation(sn, latitude, longitude, updateTime)) {
                    EventBus.getInstance().post(new PushEvent(103, sn, latitude, longitude, updateTime, provider));
                }
                break;
            case 101:
                // 工作状态
                int status = json.optInt("work_status");
                long timestamp = json.optLong("update_time");
                GpsInfoPresenter gpsInfoPresenter = new GpsInfoPresenter(context);
                // Work status and its update time go to the GPS-info presenter, and no event is
                // posted from here.
                gpsInfoPresenter.changeDeviceStatusDelayed(sn, status, timestamp);
                break;
            case 102:
                // Type 102 reads nothing beyond sn, so the presenter gets the rest of the device
                // data itself.
                presenter.loadDeviceFromCloud(sn);
                break;
            case 104:
                // 更新设备头像
                String avatar = json.optString("pic");
                presenter.updatePic(sn, avatar);
                break;
            case 105:
                // Types 105, 106, 201, 202, 301 and 302 only relay the sn to event-bus listeners,
                // and type 501 posts an event without any sn.
                EventBus.getInstance().post(new PushEvent(105, sn));
                break;
            case 106:
                EventBus.getInstance().post(new PushEvent(106, sn));
                break;
            case 201:
                EventBus.getInstance().post(new PushEvent(201, sn));
                break;
            case 202:
                EventBus.getInstance().post(new PushEvent(202, sn));
                break;
            case 301:
                EventBus.getInstance().post(new PushEvent(301, sn));
                break;
            case 302:
                EventBus.getInstance().post(new PushEvent(302, sn));
                break;
            case 501:
                EventBus.getInstance().post(new PushEvent(501));
                break;
            case 401:
            case 403:
                // 流量卡信息
                EventCode eventCode = new EventCode();
                // The SIM fields are packed into a generic EventCode: sim_type goes to type,
                // sim_status to value, expiry_time to startTime, update_time to endTime, and iccid
                // to message, defaulting to empty.
                eventCode.type = json.optInt("sim_type");
                eventCode.value = json.optInt("sim_status");
                eventCode.startTime = json.optLong("expiry_time");
                eventCode.endTime = json.optLong("update_time");
                eventCode.message = json.optString("iccid", "");

                int state = json.optInt("arrearage_state");
                // An arrearage_state of 1 overrides the reported sim_status with the fixed value
                // 0x66, and any other state keeps it. Example: sim_status 2 with arrearage_state 1
                // is saved with value 0x66.
                if (state == 1) {
                    eventCode.value = 0x66;
                }

                GpsInfoPresenter gpsInfoPresenter1 = new GpsInfoPresenter(context);
                gpsInfoPresenter1.saveSimInfo(sn, eventCode);
                break;
            case 405:
                // 刷新流量卡信息
                GpsInfoPresenter gpsInfoPresenter2 = new GpsInfoPresenter(context);
                // Only sn is read here, so the presenter reloads the SIM info on its own.
                gpsInfoPresenter2.loadSimInfo(sn);
                break;
            case 402:
                // Uses the same mapping as 401 and 403, except that message is left unset and a
                // 402 event follows the save.
                EventCode eventCode1 = new EventCode();
                eventCode1.type = json.optInt("sim_type");
                eventCode1.value = json.optInt("sim_status");
                eventCode1.startTime = json.optLong("expiry_time");
                eventCode1.endTime = json.optLong("update_time");

                int state1 = json.optInt("arrearage_state");
                if (state1 == 1) {
                    eventCode1.value = 0x66;
                }

                GpsInfoPresenter gpsInfoPresenter3 = new GpsInfoPresenter(context);
                gpsInfoPresenter3.saveSimInfo(sn, eventCode1);

                EventBus.getInstance().post(new PushEvent(402, sn));
                break;
            case 303:
                // 权限变更
                String privilegeSn = sn;
                int privilege = json.optInt("privilege");
                // The 303 event is posted only when updateDeviceSetting returns true.
                if (presenter.updateDeviceSetting(privilegeSn, privilege)) {
                    EventBus.getInstance().post(new PushEvent(303, privilegeSn));
                }
                break;

        }
    }

    private void openMainActivity() {
        Intent it = new Intent(MyntApplication.getInstance(), MainActivity.class);
        // NEW_TASK is required because the activity is started from the application context rather
        // than from an activity.
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MyntApplication.getInstance().startActivity(it);
    }

    private void openUrl(String url) {
        // Only URLs starting with http, including https, are opened, and anything else is ignored
        // without notice.
        if (url.startsWith("http")) {
            Uri uri = Uri.parse(url);
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MyntApplication.getInstance().startActivity(it);
        }
    }

}
