/*
 * Fans each SDK callback out to two notifiers: a HandlerNotifier, which is also the Handler
 * returned by getHandler, and a BroadcastNotifier built from the constructor's Context.
 * Bluetooth-state, discovery, pairing and device event callbacks reach the handler notifier first
 * and then the broadcast notifier, so both see the same events in the same order. Key storage, key
 * pairing and debug logging go only to the handler notifier, so broadcast listeners never receive
 * them. Both notifiers are created in the constructor and reused for every call.
 */
package com.melnovan.mynt.api.internal.notifier;

import android.content.Context;
import android.os.Handler;

import com.melnovan.mynt.api.callback.KeyCallback;
import com.melnovan.mynt.api.event.ActionEvent;
import com.melnovan.mynt.api.event.ClickEvent;
import com.melnovan.mynt.api.model.Device;

/**
 * 
 * 合并后的事件通知器
 */
public class CompositeNotifier implements KeyCallback, INotifier {

	/**
	 * Receives every forwarded callback, including the key and log ones, and doubles as the
	 * Handler exposed through getHandler.
	 */
	private HandlerNotifier coreNotifier;
	/**
	 * Receives the shared device and event callbacks; the constructor's Context is handed only to
	 * this notifier.
	 */
	private BroadcastNotifier contextNotifier;
	 
	public CompositeNotifier(Context context) {
		this.coreNotifier = new HandlerNotifier();
		this.contextNotifier = new BroadcastNotifier(context);
	}
	
	public HandlerNotifier getCoreNotifier() {
		return coreNotifier;
	}
	
	public BroadcastNotifier getContextNotifier() {
		return contextNotifier;
	}

	/**
	 * The core notifier is a Handler on the main looper.
	 */
	public Handler getHandler() {
		// Returning the field works because HandlerNotifier is itself a Handler, so callers post
		// to the same object that processes the callbacks.
		return coreNotifier;
	}
	


	@Override
	public String keyStored(Device device) {		
		// The answer comes from the handler notifier alone; the broadcast notifier is never asked.
		return coreNotifier.keyStored(device);
	}
	
	@Override
	public void keyPaired(Device device, String key) {
		// As with keyStored, a newly paired key is passed only to the handler notifier and is
		// never broadcast.
		coreNotifier.keyPaired(device, key);
	}

	@Override
	public void bluetoothStateChanged(int state) {
		// The handler side is called first, then the broadcast side; every two-way method below
		// keeps the same order.
		coreNotifier.bluetoothStateChanged(state);
		contextNotifier.bluetoothStateChanged(state);
	}

	@Override
	public void foundFailed(int reason) {
		coreNotifier.foundFailed(reason);
		contextNotifier.foundFailed(reason);
	}
	
	@Override
	public void foundDevice(Device device, boolean reachable) {
		coreNotifier.foundDevice(device, reachable);
		contextNotifier.foundDevice(device, reachable);
	}

	@Override
	public void foundDeviceRemoved(Device device) {
		coreNotifier.foundDeviceRemoved(device);
		contextNotifier.foundDeviceRemoved(device);
	}

	@Override
	public void pairConnectStart(Device device) {
		coreNotifier.pairConnectStart(device);
		contextNotifier.pairConnectStart(device);
	}

	@Override
	public void pairConnectOver(Device device, int errorCode, int state) {
		coreNotifier.pairConnectOver(device, errorCode, state);
		contextNotifier.pairConnectOver(device, errorCode, state);
	}

	@Override
	public void pairServicesDiscovered(Device device, boolean success) {
		coreNotifier.pairServicesDiscovered(device, success);
		contextNotifier.pairServicesDiscovered(device, success);
	}

	@Override
	public void pairServicesDiscoverTimeout(Device device) {
		coreNotifier.pairServicesDiscoverTimeout(device);
		contextNotifier.pairServicesDiscoverTimeout(device);
	}
	
	@Override
	public void pairBindOver(Device device) {
		coreNotifier.pairBindOver(device);
		contextNotifier.pairBindOver(device);
	}
	
	@Override
	public void pairDisconnect(Device device, boolean byLocal) {
		coreNotifier.pairDisconnect(device, byLocal);
		contextNotifier.pairDisconnect(device, byLocal);
	}

	@Override
	public void pairDisconnectError(Device device, int errorCode, int state) {
		coreNotifier.pairDisconnectError(device, errorCode, state);
		contextNotifier.pairDisconnectError(device, errorCode, state);
	}

	@Override
	public void eventFired(Device device, ClickEvent clickEvent) {
		coreNotifier.eventFired(device, clickEvent);
		contextNotifier.eventFired(device, clickEvent);
	}

	@Override
	public void eventFired(Device device, ActionEvent actionEvent) {
		coreNotifier.eventFired(device, actionEvent);
		contextNotifier.eventFired(device, actionEvent);
	}

	@Override
	public void eventInfoChanged(Device device, Device.Info info) {
		coreNotifier.eventInfoChanged(device, info);
		contextNotifier.eventInfoChanged(device, info);
	}

	@Override
	public void eventActionChanged(Device device, Device.Action action) {
		coreNotifier.eventActionChanged(device, action);
		contextNotifier.eventActionChanged(device, action);
	}
	
	@Override
	public void eventRssiChanged(Device device, int rssi) {
		coreNotifier.eventRssiChanged(device, rssi);
		contextNotifier.eventRssiChanged(device, rssi);
	}

	@Override
	public void eventBatteryChanged(Device device, int voltage) {
		coreNotifier.eventBatteryChanged(device, voltage);
		contextNotifier.eventBatteryChanged(device, voltage);
	}

	@Override
	public void eventHistoryBattery(Device device, int[] socList, boolean done) {
		coreNotifier.eventHistoryBattery(device, socList, done);
		contextNotifier.eventHistoryBattery(device, socList, done);
	}

	@Override
	public void eventAlarmChanged(Device device, boolean start) {
		coreNotifier.eventAlarmChanged(device, start);
		contextNotifier.eventAlarmChanged(device, start);
	}
	
	@Override
	public void gpsLocationRequest(Device device) {
		coreNotifier.gpsLocationRequest(device);
		contextNotifier.gpsLocationRequest(device);
	}

	@Override
	public void debugLog(int level, String log) {
		// Debug output stays internal: it reaches only the handler notifier.
		coreNotifier.debugLog(level, log);
	}

}
