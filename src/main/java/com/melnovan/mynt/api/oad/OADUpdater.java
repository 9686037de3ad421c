/*
 * Base for updating device firmware over a Bluetooth LE connection. It finds the update services
 * and characteristics on the connector, writes connection parameters, reads image files from a
 * path or the app's assets, and reports errors, progress and stop to a Callback on the main
 * thread. GattHandler turns the connector's broadcasts into calls to the on* hooks and into
 * results for the ResultWaiter that its write methods wait on, so it must be registered for those
 * results to arrive. CallbackHandler moves callbacks from worker threads to the main looper and
 * can run a ProgressTimer whose 0–6 ramp comes before real progress, which is then mapped onto
 * 6–100. Subclasses implement start and stop and share the progress counters, the updating flag
 * and the discovered characteristics.
 */
package com.melnovan.mynt.api.oad;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.melnovan.bluetooth.le.LeDeviceConnector;
import com.melnovan.bluetooth.le.ResultWaiter;
import com.melnovan.internal.util.ConvertUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

@TargetApi(18)
public abstract class OADUpdater
{
	static final String TAG = OADUpdater.class.getName();
	static final boolean DEBUG = false;
	
	/* Error Codes */
	public static final int ERROR_NO_OAD_SERVICE = 100;
	public static final int ERROR_NO_OAD_CHARACTERISTIC = 101;
	public static final int ERROR_FILE_NOT_EXIST = 102;
	public static final int ERROR_FILE_OPEN_FAILED = 103;
	public static final int ERROR_IMAGE_INCOMPATIBLE = 104;
	public static final int ERROR_IMAGE_TARGET_INFO_NOT_GOT = 105;
	public static final int ERROR_CONN_PARAMS_NOT_SET = 106;
	public static final int ERROR_DISCONNECT = 107;
	public static final int ERROR_RESEND_COUNT_OUT = 108;
	public static final int ERROR_NOTIFY_ENABLE = 109;
	public static final int ERROR_BLOCK_WRITE = 110;
	
	protected Context context;
	protected LeDeviceConnector connector;
	/**
	 * Single counters object shared with subclasses and read by CallbackHandler.notifyProgress;
	 * getProgress hands out this same instance, so callers see live values.
	 */
	protected UpdateProgress progress = new UpdateProgress();
	protected FileLoader fileLoader = new FileLoader();
	
	protected CallbackHandler callbackHandler;
	protected GattHandler gattHandler;
	
	/**
	 * The services and characteristics below are null until discoverCharacteristics fills them.
	 */
	protected BluetoothGattService oadService;
	protected BluetoothGattService connControlService;
	protected BluetoothGattCharacteristic identifyCharacteristic;
	protected BluetoothGattCharacteristic blockCharacteristic;
	protected BluetoothGattCharacteristic connParamsCharacteristic;
	
	/**
	 * Wait in milliseconds used by setDefaultConnParams.
	 */
	private final int timeout = 2000;
	/**
	 * Set by subclasses while a transfer runs; the CC254x writer thread keeps looping while it is
	 * true.
	 */
	protected boolean updating = false;
	
	
	/* Public Methods */
	
	public OADUpdater(Context context, LeDeviceConnector connector)
	{
		this.context = context;
		this.connector = connector;
		this.callbackHandler = new CallbackHandler(this);
		this.gattHandler = new GattHandler(this);
	}
	
	public UpdateProgress getProgress()
	{
		return progress;
	}
	
	public boolean isFromAssets()
	{
		return fileLoader.isFromAssets();
	}
	
	public OADUpdater setFromAssets(boolean fromAssets)
	{
		fileLoader.setFromAssets(fromAssets);
		return this;
	}
	
	
	public boolean isUpdating()
	{
		return updating;
	}
	
	public abstract void stop();
	
	
	public abstract void start(String filename, Callback callback);
	
	
	/* Protected Methods */
	
	protected boolean isConnected()
	{
		// A false result has already been reported as ERROR_DISCONNECT, so callers just return
		// without reporting again.
		if ( connector.isConnectedAndReady() ) {
			return true;
		} else {
			fail(ERROR_DISCONNECT);
			return false;
		}
	}
	
	/**
	 * Every write needs the characteristic fields, so this must succeed before any write. A
	 * missing service or characteristic is reported through fail, which also unregisters the
	 * receiver, and the method returns false. When the connector isn't ready, isConnected has
	 * already reported the error, so the else branch only returns false.
	 */
	protected boolean discoverCharacteristics()
	{
		if ( isConnected() ) {
			oadService = connector.getService(OadUuidBase.CONTROL_UUID);
			connControlService = connector.getService(OadUuidBase.PATCH_LENGTH_UUID);
			if ( oadService == null || connControlService == null ) {
				if ( oadService == null ) {
					Log.w(TAG, "no oad service: " + OadUuidBase.CONTROL_UUID);
				}
				if ( connControlService == null ) {
					Log.w(TAG, "no connection control Service: " + OadUuidBase.PATCH_LENGTH_UUID);
				}
				fail(ERROR_NO_OAD_SERVICE);
				return false;
			}
			identifyCharacteristic = oadService.getCharacteristic(OadUuidBase.MEM_DEV_UUID);
			blockCharacteristic = oadService.getCharacteristic(OadUuidBase.GPIO_MAP_UUID);
			connParamsCharacteristic = connControlService.getCharacteristic(OadUuidBase.DESCRIPTOR_UUID);
			if ( identifyCharacteristic == null || blockCharacteristic == null ||
					connParamsCharacteristic == null ) {
				Log.w(TAG, "no oad characteristics");
				fail(ERROR_NO_OAD_CHARACTERISTIC);
				return false;
			}
			// Block writes go out as write-without-response, so no GATT-level acknowledgement is
			// requested for each block.
			blockCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Sets the connection parameters and waits for the write to be confirmed, listening for the
	 * confirmation while it waits.
	 */
	protected boolean requestConnParams(int timeout)
	{
		gattHandler.register();
		return setConnParams(timeout);
	}
	
	/**
	 * Unlike requestConnParams this doesn't register the receiver, so the write result reaches the
	 * waiter only if the receiver is already registered.
	 */
	protected boolean setDefaultConnParams()
	{
		return setConnParams(timeout);
	}
	
	/**
	 * The four values are fixed; only the wait changes between callers.
	 */
	protected boolean setConnParams(int timeout)
	{
		short interval = (short) 0x0009;
		short timeMax = (short) 0x000c;
		short latency = (short) 0x0000;
		short supervisionTimeout = (short) 0x07d0;
		return writeConnParams(interval, timeMax, latency, supervisionTimeout, timeout);
	}
	/**
	 * Each short becomes two bytes, the lowByte result first, giving eight bytes in the order
	 * interval, timeMax, latency, timeout. The short named timeout goes into the payload;
	 * waitTimeout only bounds the wait for the write result.
	 */
	protected boolean writeConnParams(short interval, short timeMax, short latency, short timeout,
			int waitTimeout)
	{
		byte[] value = new byte[8];
		value[0] = ConvertUtils.lowByte(interval);
		value[1] = ConvertUtils.highByte(interval);
		value[2] = ConvertUtils.lowByte(timeMax);
		value[3] = ConvertUtils.highByte(timeMax);
		value[4] = ConvertUtils.lowByte(latency);
		value[5] = ConvertUtils.highByte(latency);
		value[6] = ConvertUtils.lowByte(timeout);
		value[7] = ConvertUtils.highByte(timeout);
		return gattHandler.writeBytesWithTimeout(connParamsCharacteristic, value, waitTimeout);
	}
	
	/**
	 * Empty hooks that subclasses override; GattHandler.onReceive calls them on the main thread
	 * after handing the matching result to the waiter.
	 */
	protected void onNotify(String uuid, byte[] value)
	{}
	
	protected void onWriteCharacteristic(String uuid, byte[] value, int status)
	{}
	
	protected void onWriteDescriptor(String uuid, byte[] value, int status)
	{}
	
	protected void onStateChanged(String address, int status)
	{}
	
	
	/* fail */
	protected void fail(int code)
	{
		// Reports the code, which also cancels any progress timer, then stops listening for GATT
		// broadcasts and restores the connector's earlier broadcast setting. It leaves updating
		// unchanged.
		callbackHandler.notifyError(code);
		gattHandler.unregister();
	}
	
	/**
	 * Codes outside the eleven constants, such as 99 or 111, return "ERROR_UNKNOWN".
	 */
	public static String getErrorName(int errorcode)
	{
		String error = "ERROR_UNKNOWN";
		switch (errorcode) {
			case ERROR_NO_OAD_SERVICE:
				error = "ERROR_NO_OAD_SERVICE"; break;
			case ERROR_NO_OAD_CHARACTERISTIC:
				error = "ERROR_NO_OAD_CHARACTERISTIC"; break;
			case ERROR_FILE_NOT_EXIST:
				error = "ERROR_FILE_NOT_EXIST"; break;
			case ERROR_FILE_OPEN_FAILED:
				error = "ERROR_FILE_OPEN_FAILED"; break;
			case ERROR_IMAGE_INCOMPATIBLE:
				error = "ERROR_IMAGE_INCOMPATIBLE"; break;
			case ERROR_IMAGE_TARGET_INFO_NOT_GOT:
				error = "ERROR_IMAGE_TARGET_INFO_NOT_GOT"; break;
			case ERROR_CONN_PARAMS_NOT_SET:
				error = "ERROR_CONN_PARAMS_NOT_SET"; break;
			case ERROR_DISCONNECT:
				error = "ERROR_DISCONNECT"; break;
			case ERROR_RESEND_COUNT_OUT:
				error = "ERROR_RESEND_COUNT_OUT"; break;
			case ERROR_NOTIFY_ENABLE:
				error = "ERROR_NOTIFY_ENABLE"; break;
			case ERROR_BLOCK_WRITE:
				error = "ERROR_BLOCK_WRITE"; break;
		}
		return error;
	}
	
	
	/* Callback */
	public interface Callback
	{
		/**
		 * Every method runs on the main thread, whichever thread the matching notify call came
		 * from; onProgress gets a float no higher than 100.
		 */
		public void onPrepare(OADUpdater updater);
		public void onStart(OADUpdater updater);
		public void onProgress(OADUpdater updater, float progress);
		public void onStop(OADUpdater updater, boolean success);
		
		public void onError(OADUpdater updater, int errorcode);
	}
	
	
	/* CallbackHandler */
	protected static final class CallbackHandler extends Handler
	{
		/**
		 * Message codes for handleMessage; the error code and the stop flag travel in arg1, and
		 * progress travels in the data Bundle under "progress".
		 */
		private final int MSG_ERROR = 1;
		private final int MSG_PREPARE = 2;
		private final int MSG_START = 3;
		private final int MSG_PROGRESS = 4;
		private final int MSG_STOP = 5;
		
		private OADUpdater owner;
		private OADUpdater.Callback callback;
		/**
		 * Current progress timer, replaced by each postRunnable call and cleared by cancelTimer.
		 * While it is non-null, notifyProgress rescales block counts into 6–100, even after the
		 * timer itself has finished.
		 */
		private ProgressTimer timer;
		
		
		private CallbackHandler setOwner(OADUpdater owner)
		{
			if ( owner == null ) {
				throw new IllegalArgumentException();
			}
			this.owner = owner;
			return this;
		}
		
		private CallbackHandler(OADUpdater owner)
		{
			// Bound to the main looper, so every posted message and delayed runnable runs on the
			// main thread, including the timer ticks and the CC254x target-info check.
			super(Looper.getMainLooper());
			setOwner(owner);
		}
		
		public CallbackHandler setCallback(OADUpdater.Callback callback)
		{
			this.callback = callback;
			return this;
		}
		
		private boolean isMainThread()
		{
			return Looper.myLooper() == Looper.getMainLooper();
		}
		
		/**
		 * Starts a fresh timer whose first tick comes after 100 ms. The runnable runs once, on the
		 * first tick at or after 6000 ms, unless notifyError or notifyStop cancels the timer
		 * first.
		 */
		public void postRunnable(Runnable runnable)
		{
			timer = new ProgressTimer(this);
			timer.start(runnable);
		}
		
		/**
		 * Same as postRunnable, but the first tick waits delayMillis. The 6000 ms still count from
		 * this call, so with a delay of 1000 the first value reported is about 1.0.
		 */
		public void postRunnableDelayed(Runnable runnable, long delayMillis)
		{
			timer = new ProgressTimer(this);
			timer.startWithDelay(runnable, delayMillis);
		}
		
		private void cancelTimer()
		{
			if ( timer != null ) {
				timer.cancel();
			}
			timer = null;
		}
		
		private void notifyError(int errorCode)
		{
			// The timer is cancelled before the callback check, so after a failure neither more
			// ticks nor the timer's finishing runnable run, even when no callback is set.
			cancelTimer();
			if ( callback == null ) {
				return;
			}
			// On the main thread the callback runs at once; from a worker it is queued, so it runs
			// after the call returns and after any messages queued before it.
			if ( isMainThread() ) {
				callback.onError(owner, errorCode);
			} else {
				Message msg = this.obtainMessage(MSG_ERROR, errorCode, 0);
				this.sendMessage(msg);
			}
		}
		
		public void notifyPrepare()
		{
			if ( callback == null ) {
				return;
			}
			if ( isMainThread() ) {
				callback.onPrepare(owner);
			} else {
				this.sendEmptyMessage(MSG_PREPARE);
			}
		}
		
		public void notifyStart()
		{
			if ( callback == null ) {
				return;
			}
			if ( isMainThread() ) {
				callback.onStart(owner);
			} else {
				this.sendEmptyMessage(MSG_START);
			}
		}
		
		public void notifyProgress()
		{
			if ( callback == null ) {
				return;
			}
			UpdateProgress progress = owner.getProgress();
			// Float division; 30 of 120 blocks gives 25.0. The count is the one the running
			// updater keeps (CC254x completed blocks, CC26xx sent blocks).
			float progressValue = progress.getSentCount() * 100f / progress.totalBlocks;
			// Without a timer the raw percentage goes out unchanged.
			if ( timer == null ) {
				notifyProgressValue(progressValue);
			} else {
				progressValue = timer.scaleProgress(progressValue);
				notifyProgressValue(progressValue);
			}
		}
		
		public void notifyProgressValue(float progress)
		{
			if ( callback == null ) {
				return;
			}
			if ( isMainThread() ) {
				callback.onProgress(owner, progress);
			} else {
				// A float can't travel in arg1 or arg2, so it goes in the message's Bundle.
				Message msg = this.obtainMessage(MSG_PROGRESS);
				Bundle data = msg.getData();
				data.putFloat("progress", progress);
				this.sendMessage(msg);
			}
		}
		
		/**
		 * Also cancels the timer; on the queued path success becomes arg1, 1 or 0.
		 */
		public void notifyStop(boolean success)
		{
			cancelTimer();
			if ( callback == null ) {
				return;
			}
			if ( isMainThread() ) {
				callback.onStop(owner, success);
			} else {
				Message msg = this.obtainMessage(MSG_STOP, success ? 1 : 0, 0);
				this.sendMessage(msg);
			}
		}
		
		@Override
		public void handleMessage(Message msg)
		{
			// Messages queued before the callback was cleared are dropped here, and unknown what
			// values fall through the switch.
			if ( callback == null ) {
				return;
			}
			
			switch ( msg.what ) {
				case MSG_PROGRESS: {
					Bundle data = msg.getData();
					float progress = data.getFloat("progress");
					callback.onProgress(owner, progress);
				} break;
				case MSG_ERROR: callback.onError(owner, msg.arg1); break;
				case MSG_PREPARE: callback.onPrepare(owner); break;
				case MSG_START: callback.onStart(owner); break;
				case MSG_STOP: callback.onStop(owner, msg.arg1 == 1); break;
			}
		}
		
	}
	
	/**
	 * Receives the connector's broadcasts for state changes, write results and notifications. Each
	 * write or notify request calls the connector and then passes a kind and a UUID to
	 * ResultWaiter.awaitResult; onReceive supplies the matching deliverResult. The receiver must
	 * be registered around any wait whose result should arrive.
	 */
	protected static final class GattHandler extends BroadcastReceiver
	{
		private OADUpdater owner;
		private boolean isRegistered = false;
		/**
		 * Connector broadcast setting seen by register and put back by unregister.
		 */
		private boolean previousNotifyState;
		private ResultWaiter waiter = new ResultWaiter();
		
		
		private GattHandler setOwner(OADUpdater owner)
		{
			if ( owner == null ) {
				throw new IllegalArgumentException();
			}
			this.owner = owner;
			return this;
		}
		
		private GattHandler(OADUpdater owner)
		{
			setOwner(owner);
		}
		
		private Context getContext()
		{
			return owner.context;
		}
		
		private LeDeviceConnector getConnector()
		{
			return owner.connector;
		}
		
		public synchronized void register()
		{
			if ( isRegistered ) {
				return;
			}
			
			// Broadcasts stay on for the connector while registered, because the waits depend on
			// them; a second register returns early and doesn't overwrite the saved setting.
			previousNotifyState = getConnector().isBroadcastEnabled();
			getConnector().setBroadcastEnabled(true);
			
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.melnovan.ble.action.STATE_CHANGED");
			filter.addAction("com.melnovan.ble.action.DATA_WRITE");
			filter.addAction("com.melnovan.ble.action.DATA_NOTIFY");
			// From API 33 the receiver is registered as not exported, so broadcasts from other
			// apps don't reach it.
			if ( Build.VERSION.SDK_INT >= 33 ) {
				getContext().registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				getContext().registerReceiver(this, filter);
			}
			
			isRegistered = true;
		}
		
		public synchronized void unregister()
		{
			if ( !isRegistered ) {
				return;
			}
			
			// Restores the setting saved by register rather than simply turning broadcasts off.
			getConnector().setBroadcastEnabled(previousNotifyState);
			
			// unregisterReceiver throws if the context no longer holds this receiver; the
			// exception is only printed, and isRegistered still clears.
			try {
				getContext().unregisterReceiver(this);
			} catch (Exception e) {
				e.printStackTrace();
			}
			isRegistered = false;
		}
		
		public boolean writeCharacteristic(BluetoothGattCharacteristic chara)
		{
			return writeCharacteristicWithTimeout(chara, 2000);
		}
		/**
		 * Writes the value the characteristic already holds. A timeout of 0 or less returns the
		 * connector's result without waiting.
		 */
		public boolean writeCharacteristicWithTimeout(BluetoothGattCharacteristic chara, int timeout)
		{
			boolean result = getConnector().writeCharacteristic(chara);
			if ( result && timeout > 0 ) {
				// 3: characteristic write result
				result = waiter.awaitResult(timeout, 3, chara.getUuid());
			}
			return result;
		}
		
		public boolean writeByte(BluetoothGattCharacteristic chara, byte value)
		{
			return writeBytesWithTimeout(chara, new byte[] { value }, 2000);
		}
		
		public boolean writeBytes(BluetoothGattCharacteristic chara, byte[] value)
		{
			return writeBytesWithTimeout(chara, value, 2000);
		}
		
		public boolean writeByteWithTimeout(BluetoothGattCharacteristic chara, byte value, int timeout)
		{
			return writeBytesWithTimeout(chara, new byte[] { value }, timeout);
		}
		public boolean writeBytesWithTimeout(BluetoothGattCharacteristic chara, byte[] value, int timeout)
		{
			// The value is set on the characteristic object itself before the write. With a
			// timeout above 0, success also needs a type-3 DATA_WRITE broadcast for this UUID
			// within the timeout.
			chara.setValue(value);
			boolean result = getConnector().writeCharacteristic(chara);
			if ( result && timeout > 0 ) {
				result = waiter.awaitResult(timeout, 3, chara.getUuid());
			}
			return result;
		}
		
		public boolean writeDescriptor(BluetoothGattCharacteristic chara, BluetoothGattDescriptor desc)
		{
			return writeDescriptorWithTimeout(chara, desc, 2000);
		}
		/**
		 * The wait is keyed by chara's UUID rather than the descriptor's, so chara must be the
		 * characteristic that owns desc.
		 */
		public boolean writeDescriptorWithTimeout(BluetoothGattCharacteristic chara, BluetoothGattDescriptor desc, int timeout)
		{
			boolean result = getConnector().writeDescriptor(desc);
			if ( result && timeout > 0 ) {
				// 5: descriptor write result
				result = waiter.awaitResult(timeout, 5, chara.getUuid());
			}
			return result;
		}
		
		public boolean setNotify(BluetoothGattCharacteristic chara, boolean enable)
		{
			return setNotifyWithTimeout(chara, enable, 2000);
		}
		public boolean setNotifyWithTimeout(BluetoothGattCharacteristic chara, boolean enable, int timeout)
		{
			boolean result = getConnector().setCharacteristicNotification(chara, enable);
			// Success needs a DATA_NOTIFY from this characteristic within the timeout, so the
			// device must actually send a notification; enabling notifications on the connector
			// isn't enough.
			if ( result ) {
				// 1: notification
				result = waiter.awaitResult(timeout, 1, chara.getUuid());
			}
			return result;
		}
		
		/**
		 * Runs on the main thread, because no scheduler is given at registration. Each branch
		 * hands the result to the waiter before calling the owner's hook, so a waiting writer can
		 * resume while the hook runs.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String address;
			String uuid;
			if ( "com.melnovan.ble.action.DATA_NOTIFY".equals(action) ) {
				byte[] value = intent.getByteArrayExtra("com.melnovan.ble.extra.DATA");
				uuid = intent.getStringExtra("com.melnovan.ble.extra.UUID");
				// Broadcasts without a UUID are dropped, since UUID.fromString needs a value.
				if ( uuid == null ) {
					return;
				}
				waiter.deliverResult(1, UUID.fromString(uuid));
				owner.onNotify(uuid, value);
			} else if ( "com.melnovan.ble.action.DATA_WRITE".equals(action) ) {
				// A missing TYPE counts as a characteristic write result (3); any other value is
				// treated as a descriptor write result (5).
				int type = intent.getIntExtra("com.melnovan.ble.extra.TYPE", 3);
				int status = intent.getIntExtra("com.melnovan.ble.extra.STATUS", 0);
				byte[] value = intent.getByteArrayExtra("com.melnovan.ble.extra.DATA");
				uuid = intent.getStringExtra("com.melnovan.ble.extra.UUID");
				if ( uuid == null ) {
					return;
				}
				if ( type == 3 ) {
					Log.i(TAG, "Receive char write result: " + ConvertUtils.toHexString(value));
					waiter.deliverResult(3, UUID.fromString(uuid));
					owner.onWriteCharacteristic(uuid, value, status);
				} else {
					Log.i(TAG, "Receive desc write result: " + ConvertUtils.toHexString(value));
					waiter.deliverResult(5, UUID.fromString(uuid));
					owner.onWriteDescriptor(uuid, value, status);
				}
			} else if ( "com.melnovan.ble.action.STATE_CHANGED".equals(action) ) {
				address = intent.getStringExtra("com.melnovan.ble.extra.ADDRESS");
				int status = intent.getIntExtra("com.melnovan.ble.extra.STATUS", -1);
				// A status of -1 means the extra was missing, and such broadcasts are ignored.
				if ( status != -1 ) {
					owner.onStateChanged(address, status);
				}
			}
		}
		
		
	}
	
	
	
	/**
	 * Block counts of a transfer. The CC254x updater counts completedBlocks, the CC26xx one
	 * sentBlocks.
	 */
	public static class UpdateProgress
	{
		public int completedBlocks;
		public int sentBlocks;
		public int totalBlocks;
		public int sentBytes;
		public int totalBytes;
		/**
		 * Offset of the next payload in the loaded image; the CC254x updater advances it by 16 for
		 * each written block.
		 */
		public int byteOffset;
		
		/**
		 * Example: completedBlocks 30 and sentBlocks 0 give 30.
		 */
		public int getSentCount()
		{
			return Math.max(completedBlocks, sentBlocks);
		}
	}
	
	
	/* Progress Timer */
	private static final class ProgressTimer
	{
		/**
		 * Reports a time-based progress ramp from 0 toward 6 over 6000 ms, ticking every 100 ms
		 * through the CallbackHandler, then runs a finishing action once. scaleProgress then
		 * shifts real progress so that it starts at 6.
		 */
		private final long totalDuration = 6000;
		private final float progressScale = 6f;
		private final long tickInterval = 100;
		private CallbackHandler handler;
		private Runnable finishAction;
		private Runnable tickRunnable;
		
		public ProgressTimer(CallbackHandler handler)
		{
			this.handler = handler;
		}
		
		public void start(Runnable finishAction)
		{
			startWithDelay(finishAction, tickInterval);
		}
		public void startWithDelay(Runnable finishAction, long delayMillis)
		{
			this.finishAction = finishAction;
			tickRunnable = new Runnable() {
				// Captured when the runnable is created, so any initial delay counts toward the
				// 6000 ms.
				final long startTime = System.currentTimeMillis();
				
				@Override
				public void run()
				{
					if ( tickRunnable == null ) {
						// canceled by #cancel method.
						return;
					}
					long now = System.currentTimeMillis();
					long elapsed = now - startTime;
					if ( elapsed >= totalDuration ) {
						// The finishing action runs once, then both references are cleared so that
						// any stray later tick returns early.
						ProgressTimer.this.finishAction.run();
						ProgressTimer.this.finishAction = null;
						tickRunnable = null;
					} else {
						// At 3000 ms elapsed this reports 3000 × 6 / 6000 = 3.0; values stay below
						// 6 until the finishing tick.
						float progress = elapsed * progressScale / (float) totalDuration;
						handler.notifyProgressValue(progress);
						handler.postDelayed(this, tickInterval);
					}
				}
			};
			handler.postDelayed(tickRunnable, delayMillis);
		}
		
		/**
		 * Removes a pending tick. A tick that is already running may repost itself once, but that
		 * next run sees null and returns.
		 */
		public void cancel()
		{
			if ( tickRunnable != null ) {
				handler.removeCallbacks(tickRunnable);
			}
			tickRunnable = null;
		}
		
		/**
		 * Maps 0–100 onto 6–100: 0 gives 6.0 and 100 gives 100.0.
		 */
		public float scaleProgress(float origin)
		{
			float baseProg = this.progressScale;
			float totalProg = 100 - this.progressScale;
			float oldProg = origin * totalProg / 100f;
			float progress = baseProg + oldProg;
			return progress;
		}
	}
	
	/**
	 * Inner class, so it can open assets through the outer context and report errors through the
	 * outer fail. Each read opens, reads and closes its own stream; fromAssets chooses between the
	 * app's assets and a file-system path.
	 */
	protected class FileLoader
	{
		final int bufferSize = 8192;
		private boolean fromAssets = false;
		
		public boolean isFromAssets()
		{
			return fromAssets;
		}
		
		public void setFromAssets(boolean fromAssets)
		{
			this.fromAssets = fromAssets;
		}
		
		/**
		 * Uses the current fromAssets setting.
		 */
		public boolean loadImage(byte[] buffer, String filename)
		{
			return loadImage(buffer, filename, fromAssets);
		}
		/**
		 * Reads until the buffer is full or the file ends. It returns true even when the file is
		 * shorter, and bytes past the file's end keep their previous contents. Longer files are cut
		 * at the buffer size. Errors go through the outer fail.
		 */
		public boolean loadImage(byte[] buffer, String filename, boolean fromAssets)
		{
			boolean success = false;
			InputStream fis = null;
			try {
				fis = openStream(filename, fromAssets);
				int read = 0;
				int count;
				// A full buffer ends the loop, as does a read returning 0 or -1; partial reads are
				// appended at the current offset.
				while (read < buffer.length && (count = fis.read(buffer, read, buffer.length - read)) > 0) {
					read += count;
				}
				fis.close();
				success = true;
			} catch (FileNotFoundException e) {
				fail(ERROR_FILE_NOT_EXIST);
			} catch (IOException e) {
				fail(ERROR_FILE_OPEN_FAILED);
			} finally {
				closeQuietly(fis);
			}
			return success;
		}
		
		public byte[] readFile(String filename)
		{
			return readFile(filename, fromAssets);
		}
		public byte[] readFile(String filename, boolean fromAssets)
		{
			// Returns the whole stream as a new array, or null after reporting
			// ERROR_FILE_NOT_EXIST or ERROR_FILE_OPEN_FAILED through fail.
			byte[] buffer = null;
			InputStream input = null;
			try {
				input = openStream(filename, fromAssets);
				buffer = this.readStream(input);
				input.close();
			} catch (FileNotFoundException e) {
				fail(ERROR_FILE_NOT_EXIST);
			} catch (IOException e) {
				fail(ERROR_FILE_OPEN_FAILED);
			} finally {
				closeQuietly(input);
			}
			return buffer;
		}
		
		/**
		 * Asset names are relative to the assets folder; otherwise filename is a file-system path,
		 * and a missing path throws FileNotFoundException.
		 */
		public InputStream openStream(String filename, boolean fromAssets) throws IOException
		{
			if ( fromAssets ) {
				return context.getAssets().open(filename);
			} else {
				return new FileInputStream(new File(filename));
			}
		}
		
		/**
		 * Copies until read returns -1 and returns the byte count; 20000 bytes, for example, need
		 * at least three reads of up to 8192 bytes.
		 */
		public long copyStream(InputStream input, OutputStream output) throws IOException
		{
			byte[] buffer = new byte[bufferSize];
			long length = 0;
			int bytes;
			
			while ( ( bytes = input.read(buffer) ) != -1 ) {
				output.write(buffer, 0, bytes);
				length += bytes;
			}
			return length;
		}
		
		public byte[] readStream(InputStream input) throws IOException
		{
			// available() is only a size hint; at least 32 bytes are reserved, and the output
			// grows as needed.
			ByteArrayOutputStream output = new ByteArrayOutputStream(Math.max(0x20, input.available()));
			copyStream(input, output);
			return output.toByteArray();
		}
		
		/**
		 * Lets the finally blocks close a stream that may be null or already closed; a close error
		 * is swallowed so it doesn't replace the result already decided.
		 */
		private void closeQuietly(InputStream stream)
		{
			if ( stream != null ) {
				try {
					stream.close();
				} catch (IOException e) {
					// nothing more to report here
				}
			}
		}
	}
	
}
