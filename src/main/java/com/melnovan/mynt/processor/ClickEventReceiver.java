/*
 * Receives click and action broadcasts from devices and routes them to alarm or flashlight control
 * through the AlarmController and FlashlightController singletons. onReceive checks the intent
 * action, reads the serial number and event from the extras, and hands them to one of two
 * handlers. Each handler first looks the serial number up in DeviceRegistry, then switches on the
 * event. Only some event values have an effect; the rest fall through to a default that does
 * nothing.
 */
package com.melnovan.mynt.processor;

import android.content.Context;
import android.content.Intent;

import com.melnovan.mynt.api.event.ActionEvent;
import com.melnovan.mynt.api.event.ClickEvent;
import com.melnovan.mynt.api.mode.ConnectMode;
import com.melnovan.mynt.flashlight.FlashlightController;
import com.melnovan.mynt.manager.DeviceRegistry;
import com.melnovan.mynt.media.AlarmController;
import com.melnovan.mynt.device.DeviceState;
import com.melnovan.mynt.receiver.BaseReceiver;

/**
 * Turns device click and action broadcasts into alarm and flashlight changes. Events from serial
 * numbers that DeviceRegistry does not know are dropped.
 */
public class ClickEventReceiver extends BaseReceiver {
    /**
     * Senders must put the event under these extra keys for the receiver to read it; the serial
     * number always goes under SN_EXTRA_KEY.
     */
    public static final String CLICK_EVENT_EXTRA_KEY = "click_event";
    public static final String ACTION_EVENT_EXTRA_KEY = "action_event";
    public static final String SN_EXTRA_KEY = "sn";
    private static final String TAG = ClickEventReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the two action strings below are handled; any other action is ignored.
        String action = intent.getAction();
        if (action.equals("com.melnovan.mynt.action.MYNT_CLICK_EVENT")) {
            String deviceSn = intent.getStringExtra(SN_EXTRA_KEY);
            // The extra must hold a ClickEvent, because getSerializableExtra's result is cast
            // straight to that type.
            ClickEvent clickEvent = (ClickEvent) intent.getSerializableExtra(CLICK_EVENT_EXTRA_KEY);
            handleClickEvent(deviceSn, clickEvent);
        } else if (action.equals("com.melnovan.mynt.action.MYNT_ACTION_EVENT")) {
            String deviceSn = intent.getStringExtra(SN_EXTRA_KEY);
            // As with click events, the extra must hold an ActionEvent for this cast to succeed.
            ActionEvent actionEvent = (ActionEvent) intent.getSerializableExtra(ACTION_EVENT_EXTRA_KEY);
            handleActionEvent(deviceSn, actionEvent);
        }
    }

    /**
     * Only LongClick toggles the alarm reminder here; every other ClickEvent value is ignored.
     */
    private void handleClickEvent(String deviceSn, ClickEvent clickEvent) {
        DeviceState device = DeviceRegistry.getInstance().getDevice(deviceSn);
        if (device == null) return;
        switch (clickEvent) {
            case LongClick:
                AlarmController.getInstance().toggleReminding();
                break;
            default:
                break;
        }
    }

    private void handleActionEvent(String deviceSn, ActionEvent actionEvent) {
        DeviceState device = DeviceRegistry.getInstance().getDevice(deviceSn);
        if (device == null) return;
        switch (actionEvent) {
            case ACTION_FLASHLIGHT:
                FlashlightController.getInstance().toggle();
                break;
            case ACTION_LONG_CLICK:
                // A long click toggles the reminder only when the device is not in CONNECT_HID
                // mode; a HID-connected device's long click does nothing here.
                if (device.getConnectMode() != ConnectMode.CONNECT_HID) {
                    AlarmController.getInstance().toggleReminding();
                }
                break;
            // The press-down and press-up pair sets reminding on and then off, so the reminder
            // lasts exactly as long as the button is held.
            case ACTION_LONG_PRESS_DOWN:
                AlarmController.getInstance().setReminding(true);
                break;
            case ACTION_LONG_PRESS_UP:
                AlarmController.getInstance().setReminding(false);
                break;
            case ACTION_HELP:
                // A help action plays the GPS help sound instead of changing the reminder state.
                AlarmController.getInstance().playGpsHelp();
                break;
            default:
                break;
        }
    }

}
