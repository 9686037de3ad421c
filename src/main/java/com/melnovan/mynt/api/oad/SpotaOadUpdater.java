/*
 * Drives a firmware update over BLE as a chain of GATT callbacks, where each write completion or
 * control notification triggers the next write. start checks the services, and a background thread
 * loads and splits the image and writes a connection-parameter request. The steps then run in
 * order: parameter reply, a 10-second delay, notification enable on the control characteristic,
 * mem dev value, GPIO map, patch length, block chunks, then end and reboot values. Instance flags
 * and counters record the current step and position, so start resets them before each run. stop
 * drops the image, which turns every later send into a no-op. FirmwareImage appends an XOR
 * checksum byte and cuts the data into 240-byte blocks of 20-byte chunks.
 */
package com.melnovan.mynt.api.oad;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.melnovan.bluetooth.le.LeDeviceConnector;
import com.melnovan.internal.util.ConvertUtils;
import com.melnovan.mynt.api.internal.MyntGattInfo;

import java.util.Arrays;
import java.util.UUID;

public class SpotaOadUpdater extends OADUpdater {

    /**
     * Set when the delayed start runs; used only to log the whole transfer's duration after the
     * end signal's write completes.
     */
    private long startTimeMillis;

    private BluetoothGattCharacteristic controlCharacteristic;
    private BluetoothGattCharacteristic memDevCharacteristic;
    private BluetoothGattCharacteristic gpioMapCharacteristic;
    private BluetoothGattCharacteristic patchLengthCharacteristic;
    private BluetoothGattCharacteristic blockCharacteristic;

    private BluetoothGattService gattService;
    private BluetoothGattService cmdService;
    private BluetoothGattCharacteristic requestCharacteristic;

    /**
     * Parsed image; null before loading and after stop, and every send method returns early while
     * it is null.
     */
    private FirmwareImage firmware;

    /**
     * endSignalSent tells the mem dev write callback that the end value was the write that just
     * finished, since the start, end and reboot values all go to that same characteristic; it also
     * keeps a repeated 0x02 from sending the end value twice.
     */
    private boolean endSignalSent, rebootSent;
    /**
     * lastBlockReached turns true once the block index points at the final block;
     * lastPatchLengthSet records that the shorter final patch length was written, so the control
     * notification sends it only once.
     */
    private boolean lastBlockReached = false;
    private boolean lastPatchLengthSet = false;
    /**
     * Transfer position; currentChunkIndex is -1 at a block boundary, meaning no chunk of the
     * current block has gone out yet.
     */
    private int currentBlockIndex = 0;
    private int currentChunkIndex = -1;
    /**
     * Set after the final block's last chunk; from then on a 0x02 notification sends the end
     * signal, and sendBlock only reports progress.
     */
    private boolean allBlocksSent;
    /**
     * Counts sendGpioMap calls; the map is written only on the second call.
     */
    private int gpioStepCount;
    /**
     * True between writing the mem dev value and its write callback, so that callback starts step
     * 3 exactly once.
     */
    private boolean memDevSent;


    public SpotaOadUpdater(Context context, LeDeviceConnector connector) {
        super(context, connector);
    }

    /**
     * Resets every progress field so a second run starts from block 0, then loads the file on a
     * new thread only if the services check passed; failures reach the caller through the
     * callback, not as a return value.
     */
    @Override
    public void start(final String path, Callback callback) {
        // The callback must be set before discoverCharacteristics, because a failed check reports
        // its error through callbackHandler.
        callbackHandler.setCallback(callback);
        endSignalSent = false;
        rebootSent = false;
        lastBlockReached = false;
        lastPatchLengthSet = false;
        currentBlockIndex = 0;
        currentChunkIndex = -1;
        allBlocksSent = false;
        gpioStepCount = 0;
        memDevSent = false;
        boolean isOK = discoverCharacteristics();
        if (isOK) {
            // File reading and parsing happen off the calling thread; every later step is driven
            // by GATT callbacks.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    loadFirmware(path);
                }
            }).start();
        }
    }

    @Override
    public void stop() {
        // Clearing firmware turns every send method into a no-op for callbacks still in flight.
        firmware = null;
        gattHandler.unregister();
    }

    /**
     * Checks the connection, then both services, then all six characteristics, caching them in
     * fields; each failing stage calls fail with its own code and returns false.
     */
    @Override
    protected boolean discoverCharacteristics() {
        boolean servicesAvailable = false;
        if (!isConnected()) {
            fail(107);
            return false;
        }

        gattService = connector.getService(OadGattUuids.SPOTA_SERVICE_UUID);
        cmdService = connector.getService(MyntGattInfo.CMD_SERV);
        if (gattService == null || cmdService == null) {
            fail(100);
            return false;
        }

        // Get GATT characteristics
        controlCharacteristic = gattService.getCharacteristic(OadGattUuids.SPOTA_CONTROL_UUID);
        memDevCharacteristic = gattService.getCharacteristic(OadGattUuids.SPOTA_MEM_DEV_UUID);
        gpioMapCharacteristic = gattService.getCharacteristic(OadGattUuids.SPOTA_GPIO_MAP_UUID);
        patchLengthCharacteristic = gattService.getCharacteristic(OadGattUuids.SPOTA_PATCH_LENGTH_UUID);
        blockCharacteristic = gattService.getCharacteristic(OadGattUuids.SPOTA_BLOCK_UUID);
        requestCharacteristic = cmdService.getCharacteristic(MyntGattInfo.CMD_CHAR_REQUEST);

        if (controlCharacteristic != null
                && memDevCharacteristic != null
                && gpioMapCharacteristic != null
                && patchLengthCharacteristic != null
                && blockCharacteristic != null
                && requestCharacteristic != null) {
            servicesAvailable = true;
        } else {
            fail(101);
        }

        return servicesAvailable;
    }

    /**
     * Returns whether the write was started; loadFirmware retries once on false.
     */
    @Override
    protected boolean setConnParams(int timeout) {
        // Min connection interval = 6, max interval = 12, latency = 0, timeout = 2000
        return writeConnParams((short) 6, (short) 12, (short) 0, (short) 2000, timeout);
    }

    @Override
    protected boolean writeConnParams(short minInterval, short maxInterval, short latency, short timeout, int waitTimeout) {
        // A request frame for the command service: three fixed header bytes, then minInterval,
        // maxInterval, latency and timeout as byte pairs, lowByte before highByte; for timeout
        // 2000 the pair comes from 0x07D0.
        byte[] data = new byte[]{
                (byte) 0xBA, (byte) 0xB0, (byte) 0x08,
                ConvertUtils.lowByte(minInterval), ConvertUtils.highByte(minInterval),
                ConvertUtils.lowByte(maxInterval), ConvertUtils.highByte(maxInterval),
                ConvertUtils.lowByte(latency), ConvertUtils.highByte(latency),
                ConvertUtils.lowByte(timeout), ConvertUtils.highByte(timeout)
        };

        requestCharacteristic.setValue(data);
        BluetoothGatt gatt = connector.getGatt();
        // Only means the write was queued; the device's answer arrives later in onNotify.
        return gatt != null && gatt.writeCharacteristic(requestCharacteristic);
    }

    /**
     * A successful reply to the connection-parameter request starts the programming sequence, and
     * values on the control characteristic advance the transfer.
     */
    @Override
    protected void onNotify(String uuid, byte[] value) {
        super.onNotify(uuid, value);

        UUID charUuid = UUID.fromString(uuid);
        if (charUuid.equals(MyntGattInfo.CMD_CHAR_REPLY)) {
            // for BA, B0
            if (value[1] == (byte) 0xB0 && value[3] == 0x00) {
                Log.i(TAG, "Connection Params set successfully. Request Connection Priority. ");
                // requestConnectionPriority needs API 21, so older versions skip it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    BluetoothGatt gatt = connector.getGatt();
                    if (gatt != null) {
                        gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                    }
                }
                Log.i(TAG, "Start delay.");
                // Step 1 runs 10 seconds later on callbackHandler; the duration logged at the end
                // is measured from inside this runnable, so it excludes the delay.
                callbackHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.i(TAG, "Start programming...");
                        startTimeMillis = System.currentTimeMillis();
                        callbackHandler.notifyStart();
                        Log.d(TAG, "Step 1. Enable notification.");
                        connector.getGatt().setCharacteristicNotification(controlCharacteristic, true);
                        BluetoothGattDescriptor descriptor = controlCharacteristic.getDescriptor(OadGattUuids.SPOTA_DESCRIPTOR_UUID);
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        // Its completion arrives in onWriteDescriptor, which starts step 2.
                        connector.getGatt().writeDescriptor(descriptor);
                    }
                }, 10000);
            }
        } else if (charUuid.equals(OadGattUuids.SPOTA_CONTROL_UUID)) {
            // The first byte selects the action; codes other than 0x02 and 0x10 are ignored.
            byte errCode = value[0];
            switch (errCode) {
                case 0x02:
                    // 0x02 advances the transfer. Before the final block, the shorter patch length
                    // is written first, and its write callback then sends that block's first
                    // chunk. After the final chunk the end signal goes out once; otherwise the
                    // next block starts.
                    if (this.lastBlockReached && !this.lastPatchLengthSet) {
                        // patch length not set for last block
                        Log.i(TAG, "Set patch length for last block");
                        sendPatchLength();
                    } else {
                        if (allBlocksSent) {
                            if (!endSignalSent) {
                                Log.i(TAG, "Step 5 done!");
                                sendEndSignal();
                            }
                        } else { // SendBlock
                            sendBlock();
                        }
                    }
                    break;
                case 0x10:

                    // One of two triggers for the GPIO map; because sendGpioMap writes only on its
                    // second call, the map waits for both this notification and the mem dev write
                    // callback, in either order.
                    sendGpioMap();
                    break;
            }
        }
    }

    @Override
    protected void onWriteDescriptor(String uuid, byte[] value, int status) {
        super.onWriteDescriptor(uuid, value, status);
        // Any failed descriptor write aborts with code 109.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            fail(109);
            return;
        }

        UUID charUuid = UUID.fromString(uuid);
        if (charUuid.equals(OadGattUuids.SPOTA_DESCRIPTOR_UUID)) {
            Log.i(TAG, "SPOTA_DESCRIPTOR_UUID notification enable success.");
            sendMemDev(); // Start step 2
        }
    }

    /**
     * Each completed write picks the next write from the characteristic's UUID and the step flags.
     */
    @Override
    protected void onWriteCharacteristic(String uuid, byte[] value, int status) {
        super.onWriteCharacteristic(uuid, value, status);
        if (status != BluetoothGatt.GATT_SUCCESS) {
            fail(110);
        }

        UUID charUuid = UUID.fromString(uuid);

        if (charUuid.equals(OadGattUuids.SPOTA_MEM_DEV_UUID)) {
			// The mem dev characteristic carries several writes, so the flags pick the step:
			// memDevSent for step 2 and endSignalSent for step 6. memDevSent is checked first and
			// cleared after use, so the later end-signal write reaches the next branch.
			if(memDevSent){
				Log.i(TAG, "Step 2 done! Start Step 3!");
                sendGpioMap(); // Step 3
                memDevSent = false;
			}
			else if(endSignalSent){
                Log.i(TAG, "Step 6 done!");
                // Set to default connection params
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Log.d(TAG, "Connection parameters update request (balanced)");
                    connector.getGatt().requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
                }
                // Must run before stop(), which clears firmware and would make sendRebootSignal
                // return without writing.
                sendRebootSignal();

                callbackHandler.notifyStop(true);
                stop();

                // Whole seconds, truncated; 95400 ms gives 95.
                int timeSpent = (int) ((System.currentTimeMillis() - startTimeMillis) / 1000);
                Log.e(TAG, "OAD cost time: " + timeSpent + "s.");
			} else if(rebootSent) {
                Log.i(TAG, "Reboot result: " + ConvertUtils.bytesToString(value));
            }
        } else if (charUuid.equals(OadGattUuids.SPOTA_GPIO_MAP_UUID)) { // Step 3
            Log.i(TAG, "Step 3 done!");
            // Step 4 writes the full 240-byte patch length unless the last block is already
            // reached.
            sendPatchLength();
        } else if (charUuid.equals(OadGattUuids.SPOTA_PATCH_LENGTH_UUID)) { // Step 4
            Log.i(TAG, "Step 5. send block");
            sendBlock();
        } else if (charUuid.equals(OadGattUuids.SPOTA_BLOCK_UUID)) {
            // Chunks within a block go out back to back on write callbacks; once a block's last
            // chunk is out, currentChunkIndex is -1 and the next block waits for a 0x02 control
            // notification instead.
            if (!allBlocksSent && currentChunkIndex != -1) {
                Log.i(TAG, "Step 5. send block");
                sendBlock();
            }
        }
    }

    /**
     * Runs on the background thread from start. fromBytes yields null only when the read gives
     * null, which ends with code 103; otherwise gattHandler is registered before step 0 is
     * written, and the request is retried once before failing with 106.
     */
    private void loadFirmware(final String path) {
        callbackHandler.notifyPrepare();
        firmware = FirmwareImage.fromBytes(fileLoader.readFile(path));
        if (firmware == null) {
            fail(103);
        } else {
            Log.i(TAG, "Load block data successfully");
            gattHandler.register();

            boolean flag = setConnParams(3000); // Step 0. Set connection params
            if (!flag) {
                flag = setConnParams(3000);
                if (!flag) {
                    Log.w(TAG, "OAD set conn params failed");
                    fail(106);
                }
            }
        }
    }

    /**
     * Step 2 writes the fixed 32-bit value 0x13000000 to mem dev and sets memDevSent so its write
     * callback can be told apart from the end-signal write.
     */
    private void sendMemDev() {
        if (firmware == null) {
            return;
        }

        BluetoothGattCharacteristic memDevChar = connector.getService(OadGattUuids.SPOTA_SERVICE_UUID).getCharacteristic(OadGattUuids.SPOTA_MEM_DEV_UUID);
        memDevChar.setValue(0x13000000, BluetoothGattCharacteristic.FORMAT_UINT32, 0);
        Log.d(TAG, "Step 2. Set SPOTA mem dev: " + String.format("%#10x", 0x13000000));
        connector.getGatt().writeCharacteristic(memDevChar);
        memDevSent = true;
    }

    private void sendGpioMap() {
        // The prefix increment counts every call: the first returns, the second writes, and later
        // calls return until start resets the count; the count advances even when firmware is
        // null.
        if (++gpioStepCount != 2 || firmware == null) {
            return;
        }

        Log.d(TAG, "Step 3. Set SpotaGpioMap: " + String.format("%#10x", 0x05060300));
        BluetoothGattCharacteristic charac = connector.getService(OadGattUuids.SPOTA_SERVICE_UUID).getCharacteristic(OadGattUuids.SPOTA_GPIO_MAP_UUID);
        charac.setValue(0x05060300, BluetoothGattCharacteristic.FORMAT_UINT32, 0);
        connector.getGatt().writeCharacteristic(charac);
    }

    private void sendPatchLength() {
        if (firmware == null) {
            return;
        }

        // The patch length is the byte count of the next block: 240 for full blocks. For the final
        // block it is (dataLength - 1) % 240 + 1, which maps an exact multiple to 240 instead of
        // 0; 501 bytes give 500 % 240 + 1 = 21, and 480 bytes give 240.
        int patchLengthValue = FirmwareImage.BLOCK_SIZE;
        if (lastBlockReached) {
            patchLengthValue = (firmware.getDataLength() - 1) % FirmwareImage.BLOCK_SIZE + 1;
            lastPatchLengthSet = true;
        }
        Log.d(TAG, "Step 4. setPatchLength: " + patchLengthValue + " - " + String.format("%#4x", patchLengthValue));
        BluetoothGattCharacteristic charPatchLenght = connector.getService(OadGattUuids.SPOTA_SERVICE_UUID).getCharacteristic(OadGattUuids.SPOTA_PATCH_LENGTH_UUID);
        // Sent as an unsigned 16-bit value at offset 0.
        charPatchLenght.setValue(patchLengthValue, BluetoothGattCharacteristic.FORMAT_UINT16, 0);
        connector.getGatt().writeCharacteristic(charPatchLenght);
    }

    /**
     * Writes one chunk per call and moves the block and chunk position forward; once allBlocksSent
     * is true it writes nothing but still reports progress.
     */
    private void sendBlock() {
        if (firmware == null) {
            return;
        }

        // Progress counts the current block as done from its first chunk; block index 1 of 3
        // reports 100 * 2 / 3, about 66.7.
        float progress = 100.0f * ((currentBlockIndex + 1) / (float) firmware.getBlockCount());
        if (!allBlocksSent) {
            byte[][] chunks = firmware.getBlock(currentBlockIndex);
            currentChunkIndex++;
            int chunkIndex = currentChunkIndex;
            if (currentChunkIndex == 0) {
                // print current block only once
                Log.d(TAG, "Current block: " + (currentBlockIndex + 1) + " of " + firmware.getBlockCount());
            }
            boolean lastChunk = false;

            if (currentChunkIndex == chunks.length - 1) {
                // block finished, reset chunk counter
                currentChunkIndex = -1;
                lastChunk = true;
            }

            String msgBlock = "Sending block " + (currentBlockIndex + 1)
                    + ", chunk " + (chunkIndex + 1) + " of " + chunks.length
                    + ", size " + chunks[chunkIndex].length
                    + ", data=" + ConvertUtils.bytesToString(chunks[chunkIndex]);
            Log.d(TAG, msgBlock);
            BluetoothGattCharacteristic p = connector.getService(OadGattUuids.SPOTA_SERVICE_UUID).getCharacteristic(OadGattUuids.SPOTA_BLOCK_UUID);
            p.setValue(chunks[chunkIndex]);
            // Chunks use write without response; the next chunk is still driven by
            // onWriteCharacteristic.
            p.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            connector.getGatt().writeCharacteristic(p);
            // After a block's last chunk the index moves on, or, if this was the final block,
            // allBlocksSent is set. With 3 blocks, finishing block 1 moves the index to 2, and 2 +
            // 1 == 3 sets lastBlockReached, so the next 0x02 sends the short patch length first.
            if (lastChunk) {
                if (!lastBlockReached) {
                    currentBlockIndex++;
                } else {
                    allBlocksSent = true;
                }

                if (currentBlockIndex + 1 == firmware.getBlockCount()) {
                    lastBlockReached = true;
                }
            }
        }

        callbackHandler.notifyProgressValue(progress);
    }

    /**
     * Step 6. Writes the end signal to the mem dev characteristic.
     */
    private void sendEndSignal() {
        if (firmware == null) {
            return;
        }

        Log.d(TAG, "Step 6. sendEndSignal");
        BluetoothGattCharacteristic memDevChar = connector.getService(OadGattUuids.SPOTA_SERVICE_UUID).getCharacteristic(OadGattUuids.SPOTA_MEM_DEV_UUID);
        // FORMAT_UINT32 writes the int's 32 bits, so this hex literal goes out as written even
        // though it is negative as a Java int.
        memDevChar.setValue(0xFE000000, BluetoothGattCharacteristic.FORMAT_UINT32, 0);
        connector.getGatt().writeCharacteristic(memDevChar);
        // Makes the next mem dev write callback run the finish branch.
        endSignalSent = true;
    }

    private void sendRebootSignal() {
        if (firmware == null) {
            return;
        }

        Log.d(TAG, "sendRebootSignal");
        BluetoothGattCharacteristic charac = connector.getService(OadGattUuids.SPOTA_SERVICE_UUID).getCharacteristic(OadGattUuids.SPOTA_MEM_DEV_UUID);
        // Goes to the same mem dev characteristic as steps 2 and 6, with the fixed value
        // 0xFD000000.
        charac.setValue(0xFD000000, BluetoothGattCharacteristic.FORMAT_UINT32, 0);
        connector.getGatt().writeCharacteristic(charac);
        rebootSent = true;
    }

    /**
     * Holds the file bytes plus one XOR checksum byte and precomputes their blocks of chunks; data
     * and blocks stay null until parse succeeds.
     */
    public static class FirmwareImage {

        public static final int HEADER_SIZE = (int) Math.ceil(8 + 4);
        /**
         * BLOCK_SIZE is a multiple of CHUNK_SIZE, so every full block splits into 12 whole chunks.
         */
        public static final int BLOCK_SIZE = 240;
        public static final int CHUNK_SIZE = 20;

        private byte[] data;
        private byte crc;
        private int blockCount = -1;
        private int payloadLength;
        private int chunkCount;
        private byte[][][] blocks;

        public static FirmwareImage fromBytes(byte[] bytes) {
            FirmwareImage image = new FirmwareImage();
            boolean success = image.parse(bytes);
            return success ? image : null;
        }

        /**
         * A null input returns false and leaves the image unparsed; any other array, even an empty
         * one, succeeds. Empty input gives one block with a single one-byte chunk that holds just
         * the checksum.
         */
        public boolean parse(byte[] bytes) {
            if (bytes != null) {
                payloadLength = bytes.length;

                // and add 1 byte for CRC
                this.data = new byte[payloadLength + 1];
                System.arraycopy(bytes, 0, data, 0, payloadLength);

                // calculate crc of image
                crc = computeCrc();
                this.data[this.data.length - 1] = crc;

                // form blocks
                blockCount = (int) Math.ceil(this.data.length / (double) FirmwareImage.BLOCK_SIZE);
                splitIntoBlocks();
                return true;
            }
            return false;
        }

        public int getDataLength() {
            return this.data.length;
        }

        /**
         * Walks the data once, filling each block with chunks of up to 20 bytes; a shorter chunk
         * appears only at the end of the data. With 501 bytes, blocks 0 and 1 get 12 chunks of 20,
         * and block 2 (21 bytes) gets a 20-byte chunk and a 1-byte chunk, so chunkCount is 26.
         */
        private void splitIntoBlocks() {
            blocks = new byte[blockCount][][];

            // current data offset
            int offs = 0;
            // offset within the current block
            int n = 0;
            // chunk counter
            int chunkCnt = 0;

            for (int i = 0; i < blockCount; i++, n = 0) {
                int blkSize = FirmwareImage.BLOCK_SIZE;
                if (i + 1 == blockCount) {
                    // last block have another size
                    blkSize = (this.data.length - 1) % FirmwareImage.BLOCK_SIZE + 1;
                }
                // Chunk slots per block: 240 bytes need 12, and 21 bytes need ceil(21 / 20) = 2.
                blocks[i] = new byte[(int) Math.ceil(blkSize / (double) FirmwareImage.CHUNK_SIZE)][];
                while (n < blkSize) {
                    int chunkSize = CHUNK_SIZE;
                    // Trims the chunk that would run past the end of the data.
                    if (offs + CHUNK_SIZE > this.data.length) {
                        chunkSize = this.data.length - offs;
                    } else if (n + chunkSize > blkSize) {
                        chunkSize = 0;
                    }
                    byte[] chunk = Arrays.copyOfRange(this.data, offs, offs + chunkSize);
                    // n advances by whole chunks, so n / CHUNK_SIZE is the slot index.
                    blocks[i][n / FirmwareImage.CHUNK_SIZE] = chunk;
                    chunkCnt++;
                    n += FirmwareImage.CHUNK_SIZE;
                    offs += chunkSize;
                }
            }
            this.chunkCount = chunkCnt;
        }

        public byte[][] getBlock(int i) {
            return this.blocks[i];
        }

        public int getBlockCount() {
            return this.blockCount;
        }

        public int getChunkCount() {
            return chunkCount;
        }

        /**
         * XOR of the file bytes only, leaving out the checksum slot itself; 0x01, 0x02, 0x04 give
         * 0x07.
         */
        private byte computeCrc() {
            byte crc = 0;
            for (int i = 0; i < this.payloadLength; i++) {
                crc ^= this.data[i];
            }

            Log.d("crc", String.format("Fimware CRC: %#04x", crc & 0xff));
            return crc;
        }

        public byte getCrc() {
            return this.crc;
        }

    }

}
