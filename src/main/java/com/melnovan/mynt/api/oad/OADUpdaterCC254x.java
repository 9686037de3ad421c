/*
 * Updates a device's firmware image over BLE. It learns which image slot, A or B, the device runs,
 * loads a file for the other slot, sends that file's header to the identify characteristic, then
 * streams the image in 16-byte blocks from a worker thread. start either takes a preset image type
 * or enables notifications and writes 0 then 1 to the identify characteristic; the notification
 * that follows drives loadAndStart on the main thread. A delayed checkTargetInfo fails the run if
 * no notification has arrived by then. BlockWriter keeps calling writeNextBlock while updating is
 * true, and finishTransfer clears the flag and reports success only when every block was written.
 */
package com.melnovan.mynt.api.oad;

import android.content.Context;
import android.util.Log;

import com.melnovan.bluetooth.le.LeDeviceConnector;
import com.melnovan.internal.util.ConvertUtils;

public class OADUpdaterCC254x extends OADUpdater
{
	public static final char IMAGE_TYPE_A = 'A';
	public static final char IMAGE_TYPE_B = 'B';
	/**
	 * NONE (0) means the device is asked for its current type.
	 */
	public static final char IMAGE_TYPE_NONE = 0;
	
	private OadSettings settings = new OadSettings();
	
	/**
	 * 256 × 1024 = 262144 bytes; longer files are cut at this size.
	 */
	private final int maxImageSize = 256 * 1024;
	private final int blockPayloadSize = 16;
	private final int pageSize = 4;
	private final int packetSize = blockPayloadSize + 2;	// block payload size + 2 bytes for block number
	private final int headerLength = 8;
	private final byte[] imageBuffer = new byte[maxImageSize];
	/**
	 * Reused for every block; only one 18-byte packet is built at a time.
	 */
	private final byte[] packetBuffer = new byte[packetSize];
	
	/**
	 * Header parsed from the loaded file, which is the image to send.
	 */
	private ImageHeader targetInfo = null;
	/**
	 * Header the device reports for the image it runs, or just the preset type.
	 */
	private ImageHeader imageInfo = null;
	private String imagePath;
	private char imageType = IMAGE_TYPE_NONE;
	
	/**
	 * Failed block writes since the retry count was last reset at a page boundary.
	 */
	private int retryCount;
	private LoadCallback loadCallback;
	
	
	public OadSettings getSettings()
	{
		return settings;
	}
	
	public OADUpdaterCC254x setSettings(OadSettings settings)
	{
		if ( settings == null ) {
			throw new IllegalArgumentException("Should not be null.");
		}
		this.settings = settings;
		return this;
	}
	
	public OADUpdaterCC254x setLoadCallback(LoadCallback loadCallback)
	{
		this.loadCallback = loadCallback;
		return this;
	}
	
	/**
	 * Set A or B before start to skip asking the device; any other value asks.
	 */
	public OADUpdaterCC254x setImageType(char type)
	{
		imageType = type;
		return this;
	}
	
	public ImageHeader getTargetInfo()
	{
		return targetInfo;
	}
	
	public ImageHeader getImageInfo()
	{
		return imageInfo;
	}
	
	public OADUpdaterCC254x(Context context, LeDeviceConnector connector)
	{
		super(context, connector);
	}
	
	
	@Override
	public void start(String filename, Callback callback)
	{
		imagePath = filename;
		
		callbackHandler.setCallback(callback);
		if ( !discoverCharacteristics() ) {
			return;
		}
		
		// Cleared so that headers from an earlier run aren't reused.
		targetInfo = null;
		imageInfo = null;
		if ( imageType == IMAGE_TYPE_A || imageType == IMAGE_TYPE_B ) {
			imageInfo = new ImageHeader();
			imageInfo.type = imageType;
			loadAndStart(filename);
		} else {
			// Waits settings.connParamTimeout (5000 ms by default) for the notification before
			// checkTargetInfo runs.
			scheduleTargetInfoRead(settings.connParamTimeout);
		}
	}
	
	@Override
	public void stop()
	{
		// Clears updating, so BlockWriter exits, and reports success only if all blocks were
		// written.
		finishTransfer();
	}
	
	
	@Override
	protected void onNotify(String uuid, byte[] value)
	{
		if ( uuid.equals(identifyCharacteristic.getUuid().toString()) ) {
			if ( imageInfo == null ) {
				imageInfo = new ImageHeader();
			}
			// Needs at least 4 bytes: the version comes from bytes 1 and 0 and the length from
			// bytes 3 and 2. Bit 0 of the version picks the type, so 0x0003 gives B and 0x0002
			// gives A.
			imageInfo.version = ConvertUtils.toShort(value[1], value[0]);
			imageInfo.type = (imageInfo.version & 0x01) == 0x01 ? IMAGE_TYPE_B : IMAGE_TYPE_A;
			imageInfo.length = ConvertUtils.toShort(value[3], value[2]);
			
			loadAndStart(imagePath);
		}
	}
	
	
	/**
	 * If the request fails, ERROR_IMAGE_TARGET_INFO_NOT_GOT is reported at once and nothing is
	 * scheduled.
	 */
	private void scheduleTargetInfoRead(final int timeout) {
		if ( requestTargetInfo() ) {
			callbackHandler.postDelayed(new Runnable() {
				
				@Override
				public void run()
				{
					checkTargetInfo();
				}
			}, timeout);
		} else {
			Log.w(TAG, "Failed to get target info");
			fail(ERROR_IMAGE_TARGET_INFO_NOT_GOT);
		}
	}
	
	private void loadAndStart(String filename)
	{
		callbackHandler.notifyPrepare();
		// Stops listening, so a later identify notification can't call loadAndStart again.
		gattHandler.unregister();
		if ( !setDefaultConnParams() ) {
			Log.w(TAG, "OAD set conn params failed");
			fail(ERROR_CONN_PARAMS_NOT_SET);
		} else {
			// loadImageFile has already reported its own error through fail.
			if ( !loadImageFile(filename) ) {
				Log.w(TAG, "OAD image file load failed");
			} else {
				startTransfer();
			}
		}
	}
	
	private boolean requestTargetInfo()
	{
		// Registered first so the notification reaches onNotify. The steps stop at the first
		// failure: enable notifications, write 0, write 1.
		gattHandler.register();
		
		boolean result = gattHandler.setNotify(identifyCharacteristic, true);
		if ( result ) {
			byte value = 0;
			result = gattHandler.writeByte(identifyCharacteristic, value);
		}
		if ( result ) {
			byte value = 1;
			result = gattHandler.writeByte(identifyCharacteristic, value);
		}
		return result;
	}
	
	private void checkTargetInfo()
	{
		// unregister returns early when not registered, so this is harmless after loadAndStart has
		// already run.
		gattHandler.unregister();
		if ( imageInfo == null ) {
			fail(ERROR_IMAGE_TARGET_INFO_NOT_GOT);
		}
	}
	
	private boolean loadImageFile(String filename)
	{
		boolean success = false;
		if ( imageInfo == null ) {
			fail(ERROR_IMAGE_TARGET_INFO_NOT_GOT);
		} else {
			if ( loadCallback != null ) {
				// Asks for the opposite slot: a device running A gets a filename for B.
				char type = imageInfo.type == IMAGE_TYPE_A ? IMAGE_TYPE_B : IMAGE_TYPE_A;
				filename = loadCallback.imageFilename(filename, type);
			}
			if( fileLoader.loadImage(imageBuffer, filename) ) {
				if ( targetInfo == null ) {
					targetInfo = new ImageHeader();
				}
				// The file's header sits at the start of the image: version from bytes 5 and 4,
				// length from bytes 7 and 6, uid from bytes 8 to 11. The type follows the same
				// bit-0 rule as onNotify.
				targetInfo.version = ConvertUtils.toShort(imageBuffer[5], imageBuffer[4]);
				targetInfo.length = ConvertUtils.toShort(imageBuffer[7], imageBuffer[6]);
				targetInfo.type = (targetInfo.version & 0x01) == 0x01 ? IMAGE_TYPE_B : IMAGE_TYPE_A;
				System.arraycopy(imageBuffer, 8, targetInfo.uid, 0, 4);
				// Only an image for the other slot is accepted; the same type reports
				// ERROR_IMAGE_INCOMPATIBLE.
				success = targetInfo.type != imageInfo.type;
				if ( !success ) {
					fail(ERROR_IMAGE_INCOMPATIBLE);
				}
			}
		}
		return success;
	}
	
	private void resetProgress()
	{
		progress.byteOffset = 0;
		progress.completedBlocks = 0;
		// With a length of 100, totalBlocks is 25 and totalBytes 400.
		progress.totalBlocks = targetInfo.length / pageSize;
		progress.totalBytes = targetInfo.length * pageSize;
		retryCount = 0;
	}
	
	private void startTransfer()
	{
		updating = true;
		// 12 bytes: version, length, the 4 uid bytes, then four zero bytes.
		byte[] header = new byte[12];
		header[0] = ConvertUtils.lowByte(targetInfo.version);
		header[1] = ConvertUtils.highByte(targetInfo.version);
		header[2] = ConvertUtils.lowByte(targetInfo.length);
		header[3] = ConvertUtils.highByte(targetInfo.length);
		System.arraycopy(targetInfo.uid, 0, header, 4, 4);
		gattHandler.writeBytes(identifyCharacteristic, header);
		resetProgress();
		callbackHandler.notifyStart();
		// Progress is reset and onStart reported before the worker starts, so the first block is
		// number 0 at offset 0.
		new Thread(new BlockWriter()).start();
	}
	
	private void finishTransfer()
	{
		updating = false;
		// Zero total blocks never counts as success.
		boolean completed = progress.totalBlocks > 0 && progress.completedBlocks == progress.totalBlocks;
		callbackHandler.notifyStop(completed);
	}
	
	private void writeNextBlock() {
		if ( progress.completedBlocks < progress.totalBlocks ) {
			packetBuffer[0] = ConvertUtils.lowByte(progress.completedBlocks);
			packetBuffer[1] = ConvertUtils.highByte(progress.completedBlocks);
			// Block n's payload is imageBuffer[16n..16n+15]; block 3, for example, carries bytes
			// 48–63 after its two-byte block number.
			System.arraycopy(imageBuffer, progress.byteOffset, packetBuffer, 2, blockPayloadSize);
			boolean result = gattHandler.writeBytesWithTimeout(blockCharacteristic, packetBuffer, settings.writeTimeoutMs);
			if ( result ) {
				progress.completedBlocks++;
				progress.byteOffset += blockPayloadSize;
				callbackHandler.notifyProgress();
				// With the defaults the count resets after blocks 10, 20 and so on; an 11th
				// failure before the next reset ends the run.
				if ( progress.completedBlocks % settings.blocksPerPage == 0 ) {
					// A page written ok
					retryCount = 0;
				}
			} else {
				Log.w(TAG, "GATT write block failed or timeout");
				// On disconnect, isConnected has already reported ERROR_DISCONNECT, and stop is
				// then reported as unsuccessful.
				if ( !isConnected() ) {
					finishTransfer();
				} else if ( retryCount < settings.maxRetries ) {
					retryCount++;
				} else {
					updating = false;
					fail(ERROR_RESEND_COUNT_OUT);
					finishTransfer();
				}
			}
		} else {
			finishTransfer();
		}
	}
	
	
	/**
	 * Runs on its own thread. After startDelayMs it repeatedly sleeps pollIntervalMs and writes up
	 * to blocksPerPoll blocks, checking updating before each one. With the defaults that is at
	 * most 4 blocks per 30 ms pass, plus each write's wait of up to 300 ms.
	 */
	private class BlockWriter implements Runnable
	{
		
		@Override
		public void run()
		{
			try {
				Thread.sleep(settings.startDelayMs);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			while ( updating ) {
				try {
					Thread.sleep(settings.pollIntervalMs);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				for (int i = 0; i < settings.blocksPerPoll; i++) {
					if ( updating ) {
						writeNextBlock();
					} else {
						break;
					}
				}
			}
		}
		
	}
	
	/* OadSettings */
	public static class OadSettings
	{
		/**
		 * Values named Ms are milliseconds; in this class connParamTimeout is only the wait for
		 * the target-info notification.
		 */
		public int connParamTimeout = 5000;
		public int startDelayMs = 1000;
		public int pollIntervalMs = 30;
		public int blocksPerPoll = 4;
		public int writeTimeoutMs = 300;
		public int blocksPerPage = 10;
		public int maxRetries = 10;
	}
	
	/* ImageHeader */
	public class ImageHeader
	{
		/**
		 * Fields are filled by the updater; getUid returns the array itself.
		 */
		short version;
		short length;
		char type;
		byte[] uid = new byte[4];
		
		public short getVersion()
		{
			return version;
		}
		
		public short getLength()
		{
			return length;
		}
		
		public char getType()
		{
			return type;
		}
		
		public byte[] getUid()
		{
			return uid;
		}
	}
	
	/**
	 * Called once per load with the requested name and the slot letter the file must hold; the
	 * returned name replaces the requested one.
	 */
	public interface LoadCallback
	{
		public String imageFilename(String filename, char type);
	}
}
