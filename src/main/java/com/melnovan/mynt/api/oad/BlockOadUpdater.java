/*
 * Runs a BLE firmware image transfer in which the peripheral pulls the image one block at a time.
 * start hands a worker thread the job of loading the image, building its 16-byte metadata header
 * with a CRC, requesting connection parameters, enabling notifications on the block characteristic
 * and writing the header to the identify characteristic. The image is either a raw binary or Intel
 * HEX converted to a binary whose index 0 is flash address 0x1000. Each block-index notification
 * is answered with an index-plus-payload packet until as many requests as blocks have been served;
 * stop() then ends the session and reports whether the counts match. A ConnectionWatchdog fails
 * the session if the first request is late and disconnects on stalls or a slow pace, while the
 * updating flag and image field, cleared by finishUpdate, make late callbacks and posted tasks do
 * nothing. Static helpers hold the header layout, the CRC-16 and a test routine that checks sample
 * files' metadata on standard output.
 */
package com.melnovan.mynt.api.oad;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.melnovan.bluetooth.le.LeDeviceConnector;
import com.melnovan.internal.util.ConvertUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Formatter;
import java.util.Timer;
import java.util.TimerTask;

/**
 * OAD升级管理类
 */
public class BlockOadUpdater extends OADUpdater {

    /**
     * Image kinds accepted by OadImage.load and HexImageConverter.convert; any other value makes
     * them throw. The type decides where the image ends and so its length.
     */
    public static final int TYPE_APP = 1;
    public static final int TYPE_APP_STACK = 2;

    /**
     * Payload bytes per block request; one block spans 16 / WORD_SIZE = 4 words.
     */
    static final int BLOCK_PAYLOAD_SIZE = 16;
    static final int WORD_SIZE = 4;
    /**
     * Both page constants hold 4096 and are used interchangeably in address arithmetic.
     */
    static final int FLASH_PAGE_SIZE = 0x1000;
    static final int FLASH_PAGE_BYTES = 0x1000;

    /**
     * Inclusive last flash addresses. With image index 0 taken as flash 0x1000, as
     * HexImageConverter produces and dump labels it, an APP image covers 0x1000..0xEFFF (0xE000
     * bytes) and an APP+Stack image 0x1000..0x1CFFF (0x1C000 bytes).
     */
    static final int APP_END_ADDR = 0xEFFF;
    static final int STACK_START_ADDR = APP_END_ADDR + 1;
    static final int STACK_END_ADDR = 0x1CFFF;

    /**
     * Set by loadImage on the worker thread and cleared by finishUpdate; enableNotifications
     * treats null as a finished session.
     */
    private OadImage image;
    /**
     * Exists only between enableNotifications and finishUpdate; block requests and the Timer
     * thread both reach it.
     */
    private ConnectionWatchdog watchdog;
    /**
     * Must be set before start, since the worker reads it when loading the file.
     */
    private int imageType = TYPE_APP;
    /**
     * When true, failed parameter requests do not abort the update, and notifications are enabled
     * through a task posted to the callback handler instead of directly on the worker thread.
     */
    private boolean connParamsOptional = false;

    public int getImageType() {
        return imageType;
    }

    public BlockOadUpdater setImageType(int imageType) {
        this.imageType = imageType;
        return this;
    }

    public void setConnParamsOptional(boolean connParamsOptional) {
        this.connParamsOptional = connParamsOptional;
    }

    public BlockOadUpdater(Context context, LeDeviceConnector device) {
        super(context, device);
    }

    @Override
    public void start(final String path, Callback callback) {
        // The callback is set before discovery; if discoverCharacteristics returns false, no
        // worker starts and nothing else happens here.
        callbackHandler.setCallback(callback);
        if (discoverCharacteristics()) {
            // Loading, CRC work and blocking GATT calls run on their own thread so the caller of
            // start is not held up.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    runUpdate(path);
                }
            }).start();
        }
    }

    @Override
    public void stop() {
        // finishUpdate does not check whether an update is running, so each call to stop ends with
        // its own notifyStop.
        finishUpdate();
    }

    @Override
    protected void onNotify(String characteristic, byte[] value) {
        // Notifications before enableNotifications sets updating, or after finishUpdate clears it,
        // are dropped.
        if (!updating) {
            return;
        }

        if (characteristic.equals(blockCharacteristic.getUuid().toString())) {
            if (value == null || value.length < 2) {
                Log.w(TAG, "wrong block index data");
                fail(110);
                stop();
                return;
            }

            // The index is little endian: value[0] is masked to unsigned, value[1] is
            // sign-extended. For bytes {0x05, 0x01} the index is 0x105 = 261; a high byte of 0x80
            // or more gives a negative index, rejected below.
            int index = (value[1] << 8) + (value[0] & 0xff);

            if (index < 0) {
                Log.w(TAG, "wrong block index: " + index);
                fail(110);
                stop();
            } else if (index < 0xFFFF && index < progress.totalBlocks) {
                writeBlock(index);
                // Counts answered requests, not distinct indexes, so a repeated index also moves
                // the count toward totalBlocks.
                ++progress.sentBlocks;
                callbackHandler.notifyProgress();
                if (watchdog != null) {
                    // Marks activity for the idle check, cancels the first-request timeout and
                    // feeds the one-time speed check.
                    watchdog.onBlockReceived();
                }

                // 已经完成传输
                if (progress.sentBlocks == progress.totalBlocks) {
                    // The counters are equal here, so finishUpdate reports success.
                    stop();
                }
            } else {
                Log.w(TAG, "wrong block index: " + index);
                fail(110);
                stop();
            }
        }
    }

    private void writeBlock(int index) {
        // getBlock returns the image's shared buffer, which the next call overwrites; it is used
        // only for this write.
        byte[] blockData = image.getBlock(index);
        // A failed write is only logged; onNotify still counts the block as sent.
        if (!gattHandler.writeBytesWithTimeout(blockCharacteristic, blockData, -1)) {
            Log.w(TAG, "GATT write block failed");
        }
    }

    @Override
    protected void onStateChanged(String characteristic, int status) {
        switch (status) {
            // Status 5 ends a running update with fail code 107; outside an update it is ignored,
            // as are all other statuses.
            case 5:
                // 升级中出现该状态时终止升级
                if (isUpdating()) {
                    fail(107);
                    stop();
                }
        }
    }

    private void runUpdate(String path) {
        // Steps run in this order on the worker thread; a load or parameter failure reports fail
        // and returns before notifyStart, so no session starts.
        callbackHandler.notifyPrepare();
        if (!loadImage(path)) {
            Log.w(TAG, "OAD image file load failed");
            return;
        }

        // Two attempts, each waiting up to 3000 ms.
        boolean success = requestConnParams(3000);
        if (!success) success = requestConnParams(3000);
        if (!success && !connParamsOptional) {
            Log.w(TAG, "OAD set conn params failed");
            fail(106);
            return;
        }

        // Asks Android for a high-priority connection, which shortens the connection interval,
        // only on M and later and only when the connector has a GATT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            BluetoothGatt gatt = connector.getGatt();
            if (gatt != null)
                gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
        }

        // Totals come from the loaded image's metadata, so the reset must follow loadImage;
        // finishUpdate later compares these counters.
        resetCounters();
        callbackHandler.notifyStart();

        // Reaching this point means the parameters were set or are optional. With
        // connParamsOptional the enabling task is posted to the callback handler at once; with it
        // false the parameters succeeded and the else branch enables notifications on this thread.
        if (!success || connParamsOptional) {
            Log.w(TAG, "OAD set conn params failed");
            Runnable task = new Runnable() {
                public void run() {
                    enableNotifications();
                }
            };
            if (connParamsOptional) {
                callbackHandler.post(task);
            } else {
                callbackHandler.postDelayed(task, 2000L);
            }
        } else {
            enableNotifications();
        }
    }

    private void resetCounters() {
        progress.sentBytes = 0;
        progress.sentBlocks = 0;
        // APP example: 14336 words give 3584 blocks and 57344 bytes.
        progress.totalBlocks = image.getBlockCount();
        progress.totalBytes = image.getByteSize();
    }

    private void enableNotifications() {
        // stop() clears image, so a task that runs after a finish does nothing.
        if (image == null) return;

        // Paired with unregister in finishUpdate.
        gattHandler.register();

        // The first-request timeout starts at 3000 ms and grows by 1000 ms for each GATT step that
        // fails; with both failing it is 5000 ms.
        long timeout = 3000L;
        // Set before notifications are enabled so a block request arriving right after is not
        // dropped by onNotify.
        updating = true;

        if (!gattHandler.setNotifyWithTimeout(blockCharacteristic, true, 2000)) {
            timeout += 1000L;
        }

        // A notify or status callback may call stop() while the blocking GATT call above is
        // running. Re-checking updating keeps the identify write and the watchdog from starting
        // after a finish.
        if (updating) {
            // A failed header write, like a failed notify setup, does not stop the update; it only
            // lengthens the timeout.
            byte[] data = image.getMetadataBytes();
            if (!gattHandler.writeBytesWithTimeout(identifyCharacteristic, data, 2000)) {
                timeout += 1000L;
            }

            if (updating) {
                // Started after the header write so the timeout measures the wait for the first
                // block request.
                watchdog = new ConnectionWatchdog();
                watchdog.start();
                watchdog.scheduleTimeout(timeout);
            }
        }
    }

    private void finishUpdate() {
        // Clearing updating and image below makes onNotify, onStateChanged and any pending
        // enableNotifications task do nothing afterwards.
        gattHandler.unregister();

        updating = false;
        image = null;
        // The watchdog's stop cancels its Timer and removes its pending timeout task, so no fail
        // can follow.
        if (watchdog != null)
            watchdog.stop();
        watchdog = null;
        // Success is reported only when the request count equals the block count.
        callbackHandler.notifyStop(progress.sentBlocks == progress.totalBlocks);
    }

    private boolean loadImage(String path) {
        boolean success;
        // A new OadImage per update, so state from an earlier update is never reused.
        image = new OadImage();

        // fileLoader is inherited; loadFile converts paths ending in .hex before loading.
        success = image.loadFile(fileLoader, path, imageType);
        if (!success) {
            fail(103);
        }
        return success;
    }

    /**
     * Loads sample assets relative to the JVM working directory and prints PASS or FAIL for each,
     * comparing the metadata hex string with the expected text; a mismatch throws nothing.
     */
    public static void runTests(String[] args) {
        ImageTester tester = new ImageTester();
        String workDir = System.getProperty("user.dir");
        tester.log("workDir: " + workDir);
        File assetsDir = new File(workDir, "app-demos/src/main/assets/");
        tester.logEmptyLine();
        tester.test(new File(assetsDir, "15120319_10.bin"), 1, "CC 53 FF FF 00 00 00 2C 45 45 45 45 00 04 01 FF");
        tester.runTest(new File(assetsDir, "H_151229_12.bin"), 1, "69 0B FF FF 00 00 00 70 45 45 45 45 00 04 01 FF", true);
    }

    public static class ImageTester {

        /**
         * One OadImage serves every test; load replaces its metadata and data only when it
         * succeeds.
         */
        private OadImage image = new OadImage();

        public <T> void logEmptyLine() {
            System.out.println();
        }

        public <T> void log(T o) {
            System.out.println(o);
        }

        /**
         * Label for test titles; an unsupported type throws here, before the file is opened.
         */
        private String typeName(int type) {
            String name;
            switch (type) {
                case 1:
                    name = "APP";
                    break;
                case 2:
                    name = "APP+Stack";
                    break;
                default:
                    throw new IllegalStateException("Unsupported type: " + type);
            }
            return name;
        }

        public void test(File file, int type, String expected) {
            runTest(file, type, expected, false);
        }

        public void runTest(File file, int type, String expected, boolean dump) {
            boolean passed = false;
            // typeName runs outside the try, so its exception escapes runTest.
            String title = String.format("TEST %s: %s", typeName(type), file.getName());
            log(title);
            try {
                // The stream is closed in finally even when reading fails.
                FileInputStream in = new FileInputStream(file);
                byte[] raw;
                try {
                    raw = readAll(in);
                } finally {
                    in.close();
                }
                // Hex files are converted so both formats are compared as a binary whose index 0
                // is flash 0x1000.
                byte[] bin = file.getName().endsWith(".hex") ? new HexImageConverter().convert(raw, type) : raw;
                image.load(bin, 0, type);
                if (dump) {
                    image.dump();
                }
                // The expected text must match ConvertUtils.toHexString output character for
                // character.
                passed = ConvertUtils.toHexString(image.metadata.toBytes()).equals(expected);
            } catch (IOException e) {
                e.printStackTrace();
            }
            log(title + " " + (passed ? "PASS" : "FAIL"));
        }

        /**
         * Reads 1024-byte chunks until read returns -1 (or 0), keeping the whole file in memory.
         */
        private byte[] readAll(InputStream stream) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            while (true) {
                int read = stream.read(buffer);
                if (read <= 0) {
                    return out.toByteArray();
                }
                out.write(buffer, 0, read);
            }
        }
    }

    /**
     * Timing for the watchdog's speed check: start time, the last two tick times and a tick count,
     * with -1 marking ticks not yet seen.
     */
    private static class TransferStats {

        private long startMs;
        private long lastTickMs;
        private long prevTickMs;
        private long count; // blocks

        public void start() {
            this.startMs = System.currentTimeMillis();
            this.lastTickMs = this.prevTickMs = -1;
            this.count = 0;
        }

        public void tick() {
            // Shifts the last tick into prev only once one exists, so after the first tick prev
            // stays -1.
            if (lastTickMs != -1) {
                prevTickMs = lastTickMs;
            }
            lastTickMs = System.currentTimeMillis();
            ++count;
        }

        public long getCount() {
            return count;
        }

        public long getElapsedMs() {
            return System.currentTimeMillis() - startMs;
        }

        /**
         * Gap between the last two ticks, e.g. ticks at 1000 and 1250 ms give 250; -1 until two
         * ticks exist.
         */
        public long getIntervalMs() {
            return (lastTickMs != -1 && prevTickMs != -1) ? (lastTickMs - prevTickMs) : -1;
        }
    }

    /**
     * Guards the transfer in three ways: no first block request within scheduleTimeout's delay
     * fails with 110 and stops, a gap of more than 5000 ms once requests have begun disconnects,
     * and a slow pace at the 16th request disconnects. Work runs on a Timer thread and the
     * callback handler.
     */
    private class ConnectionWatchdog {

        private Timer timer;
        private TransferStats transferStats;
        private Runnable timeoutTask;
        private long lastReceivedMs = -1;

        /**
         * A second call while running does nothing. The Timer first checks 3000 ms after start and
         * then every 8000 ms, so a stall is caught between 5000 and 13000 ms after the last
         * request.
         */
        public void start() {
            if (timer == null) {
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        checkIdle();
                    }
                }, 3000, 8000);
                transferStats = new TransferStats();
                transferStats.start();
                lastReceivedMs = -1;
            }
        }

        /**
         * Can be called before start; every field is cleared, including any pending timeout task.
         */
        public void stop() {
            if (timer != null) {
                timer.cancel();
            }
            timer = null;
            transferStats = null;
            cancelTimeout();
        }

        /**
         * Any block request cancels the first-request timeout; later stalls are left to checkIdle.
         */
        public void onBlockReceived() {
            lastReceivedMs = System.currentTimeMillis();
            cancelTimeout();
            updateStats();
        }

        private void checkIdle() {
            // Runs on the Timer thread; while lastReceivedMs is -1, before any request, no
            // disconnect happens.
            if (lastReceivedMs != -1 && System.currentTimeMillis() - lastReceivedMs > 5000) {
                connector.disconnect(2);
            }
        }

        /**
         * The stats are dropped after the 16th request, so the speed check runs once per watchdog.
         */
        private void updateStats() {
            if (transferStats != null) {
                transferStats.tick();

                // 收到足够的块后检查一次传输速度
                if (transferStats.getCount() >= 16) {
                    // Disconnects only if the first 16 requests took at least 8000 ms and the last
                    // gap exceeded 300 ms; e.g. 9000 ms with a final gap of 400 ms disconnects,
                    // the same with a 200 ms gap does not.
                    if (transferStats.getElapsedMs() >= 8000) {
                        if (transferStats.getIntervalMs() > 300)
                            connector.disconnect(2);
                    }

                    transferStats = null;
                }
            }
        }

        /**
         * Only one task is pending at a time; a second call while one waits keeps the first delay.
         */
        public void scheduleTimeout(long delay) {
            if (timeoutTask == null) {
                timeoutTask = new Runnable() {
                    public void run() {
                        // Skips the failure if cancelTimeout has already cleared the task.
                        if (timeoutTask != null) {
                            Log.w(TAG, "receive timeout");
                            fail(110);
                            // The outer stop reaches this watchdog's stop through finishUpdate,
                            // which clears timeoutTask.
                            BlockOadUpdater.this.stop();
                        }
                    }
                };
                callbackHandler.postDelayed(timeoutTask, delay);
            }
        }

        private void cancelTimeout() {
            if (timeoutTask != null) {
                callbackHandler.removeCallbacks(timeoutTask);
                timeoutTask = null;
            }
        }
    }

    public static class ImageMetadata {

        // Image CRC
        public short crc0;
        public short crc1;

        // Image version
        public short ver;

        // Image length, in 4-byte words
        public short len;

        // Image UID
        public byte[] uid = new byte[4];

        // Starting address
        public short addr;

        // Image ID
        public byte imgType;

        // Image Status
        public byte state;

        /**
         * Byte offsets: 0-1 crc0, 2-3 crc1, 4-5 ver, 6-7 len, 8-11 uid, 12-13 addr, 14 imgType, 15
         * state; each short goes out as lowByte then highByte. uid must hold at least 4 bytes or
         * arraycopy throws.
         */
        public byte[] toBytes() {
            byte[] data = new byte[16];
            int i = 0;

            data[i++] = ConvertUtils.lowByte(crc0);
            data[i++] = ConvertUtils.highByte(crc0);
            data[i++] = ConvertUtils.lowByte(crc1);
            data[i++] = ConvertUtils.highByte(crc1);
            data[i++] = ConvertUtils.lowByte(ver);
            data[i++] = ConvertUtils.highByte(ver);
            data[i++] = ConvertUtils.lowByte(len);
            data[i++] = ConvertUtils.highByte(len);
            System.arraycopy(uid, 0, data, i, 4);
            i += 4;
            data[i++] = ConvertUtils.lowByte(addr);
            data[i++] = ConvertUtils.highByte(addr);
            data[i++] = imgType;
            data[i++] = state;

            return data;
        }

        /**
         * Hex column for toString, built from ConvertUtils.toLittleEndianBytes.
         */
        public String formatWord(short value) {
            return ConvertUtils.toHexString(ConvertUtils.toLittleEndianBytes(value));
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            Formatter fmt = new Formatter(sb);
            // Each row shows name, signed decimal value and hex, so a crc1 of 0xFFFF prints -1 in
            // the decimal column.
            fmt.format("%8s: %8s | %s\n", "crc0", crc0, formatWord(crc0));
            fmt.format("%8s: %8s | %s\n", "crc1", crc1, formatWord(crc1));
            fmt.format("%8s: %8s | %s\n", "ver", ver, formatWord(ver));
            fmt.format("%8s: %8s | %s\n", "len", len, formatWord(len));
            // uid and addr print "-" in the decimal column.
            fmt.format("%8s: %8s | %s\n", "uid", "-", ConvertUtils.toHexString(uid));
            fmt.format("%8s: %8s | %s\n", "addr", "-", formatWord(addr));
            fmt.format("%8s: %8s | %s\n", "imgType", imgType, ConvertUtils.toHex(imgType));
            fmt.format("%8s: %8s | %s\n", "state", state, ConvertUtils.toHex(state));
            fmt.close();
            return sb.toString();
        }
    }

    /**
     * Holds the image bytes, the offset where the image starts and the derived metadata, and
     * serves blocks from them. Sizes all come from metadata.len, so those getters throw until a
     * load succeeds.
     */
    public static class OadImage {

        /**
         * 2 index bytes plus 16 payload bytes = 18.
         */
        private final static int BLOCK_BUF_SIZE = BLOCK_PAYLOAD_SIZE + 2;

        private ImageMetadata metadata;
        private byte[] data;
        /**
         * Reused by every getBlock call; a block must be used before the next one is requested.
         */
        private final byte[] blockBuffer = new byte[BLOCK_BUF_SIZE];
        // 数据在data中的起始偏移
        private int offset = 0;

        public OadImage() { }

        public OadImage(byte[] imageData, int indent, int imageType) {
            load(imageData, indent, imageType);
        }

        private void requireLoaded(Object data) {
            if (data == null)
                throw new IllegalStateException("Please load data firstly");
        }

        /**
         * offset is kept; the next load sets it again.
         */
        public void clear() {
            metadata = null;
            data = null;
        }

        /**
         * APP example: 14336 words × 4 = 57344 bytes.
         */
        public int getByteSize() {
            return getWordCount() * WORD_SIZE;
        }

        public int getWordCount() {
            requireLoaded(metadata);
            return metadata.len;
        }

        /**
         * Whole pages only; APP gives 57344 / 4096 = 14.
         */
        public int getPageCount() {
            return getByteSize() / FLASH_PAGE_BYTES;
        }

        /**
         * Four words per block; APP gives 14336 / 4 = 3584, APP+Stack 28672 / 4 = 7168.
         */
        public int getBlockCount() {
            return getWordCount() / (BLOCK_PAYLOAD_SIZE / WORD_SIZE);
        }

        public byte[] getMetadataBytes() {
            requireLoaded(metadata);
            return metadata.toBytes();
        }

        public byte[] getBlock(int index) {
            // 块请求数据：2字节块序号 + 16字节数据
            int iOffset = index * BLOCK_PAYLOAD_SIZE + offset;

            blockBuffer[0] = ConvertUtils.lowByte(index);
            blockBuffer[1] = ConvertUtils.highByte(index);

            System.arraycopy(data, iOffset, blockBuffer, 2, BLOCK_PAYLOAD_SIZE);
            return blockBuffer;
        }

        /**
         * indent is the byte offset of the image within imageData.
         */
        public boolean load(byte[] imageData, int indent, int imageType) {
            boolean load_ok = false;

            int endAddr;
            switch (imageType) {
                case TYPE_APP:
                    endAddr = APP_END_ADDR;
                    break;
                case TYPE_APP_STACK:
                    endAddr = STACK_END_ADDR;
                    break;
                default:
                    throw new IllegalStateException("Unsupported type: " + imageType);
            }

            // metaDataStartAddr equals the image length in bytes: for APP, 0xEFFF − 0x1000 + 1 =
            // 0xE000. metaDataEndAddr is the last image byte in imageData, 0xDFFF + indent.
            int metaDataStartAddr = endAddr - FLASH_PAGE_SIZE + 1;
            int metaDataEndAddr = endAddr - FLASH_PAGE_SIZE + indent;

            // Needs more than metaDataEndAddr bytes; a null or shorter array returns false and
            // keeps the previous metadata and data.
            if (imageData != null && imageData.length > metaDataEndAddr) {
                ImageMetadata meta = new ImageMetadata();

                // With indent 0 on an APP image, crc16Range covers imageData[4..0xDFFF].
                meta.crc0 = new Crc16().crc16Range(imageData, indent, metaDataEndAddr);
                meta.crc1 = (short) 0xFFFF;
                meta.ver = (short) 0x0000;
                // APP: 0xE000 / 4 = 14336 words; APP+Stack: 0x1C000 / 4 = 28672, still within
                // short range.
                meta.len = (short) (metaDataStartAddr / 4);
                meta.uid[0] = 'E';
                meta.uid[1] = 'E';
                meta.uid[2] = 'E';
                meta.uid[3] = 'E';
                // 0x1000 / 4 = 0x400: flash 0x1000, where image index 0 sits, counted in words.
                meta.addr = (short) (FLASH_PAGE_SIZE / WORD_SIZE);
                // Set to 1 for both image types.
                meta.imgType = 1;
                meta.state = (byte) 0xFF;

                metadata = meta;
                data = imageData;
                offset = indent;
                load_ok = true;
            }

            return load_ok;
        }

        public boolean loadFile(OADUpdater.FileLoader loader, String path, int imageType) {
            // A null from the loader fails the load; a path ending in .hex (case-sensitive) is
            // converted, any other is used as raw binary at indent 0.
            byte[] data = loader.readFile(path);
            if (data == null) {
                return false;
            }

            if (path.endsWith(".hex")) {
                HexImageConverter convert = new HexImageConverter();
                data = convert.convert(data, imageType);
            }

            return load(data, 0, imageType);
        }

        private void log(String s) {
            System.out.println(s);
        }

        /**
         * Prints metadata and every block, with a flash address heading every 256 blocks (256 × 16
         * = 4096 bytes, one page) starting at 0x1000, so block 256 is headed 0x2000.
         */
        public void dump() {
            if (metadata == null) {
                log("Metadata: null");
            } else {
                log("Metadata: " + ConvertUtils.toHexString(metadata.toBytes()));
                log(metadata.toString());
            }

            if (data == null) {
                log("BinData: null");
            } else {
                log("BinData:");

                int len = getBlockCount();
                for (int i = 0; i < len; ++i) {
                    if (i % 256 == 0) {
                        log("0x" + Integer.toHexString(i / 256 * FLASH_PAGE_BYTES + FLASH_PAGE_SIZE));
                    }

                    // The shared buffer is formatted before the next getBlock overwrites it.
                    byte[] block = getBlock(i);
                    log(String.format("%4d: %s", i, ConvertUtils.toHexString(block)));
                }
            }
        }
    }

    /**
     * 将hex文件转成实际的image数据
     */
    public static class HexImageConverter {

        // 记录头（':' + 长度 + 地址 + 类型）的字符数
        final int headerSize = 9;
        /**
         * With the 9 header characters and 2 per data byte, these add 4 characters after the data:
         * the 2-digit checksum and two more. Records must therefore follow one another with
         * exactly two characters between them, such as CR LF, and no blank lines.
         */
        final int byteFieldSize = 2;
        final int checksumFieldSize = 2;

        public HexImageConverter() {
        }

        /**
         * Both types keep flash 0x1000..0x1CFFF, so the result is always 0x1C000 bytes with index
         * 0 at address 0x1000; load then uses the part its type needs.
         */
        public byte[] convert(byte[] hexImageData, int imageType) {
            int startAddr;
            switch (imageType) {
                case TYPE_APP:
                case TYPE_APP_STACK:
                    startAddr = FLASH_PAGE_SIZE;
                    break;
                default:
                    throw new IllegalStateException("Unsupported type: " + imageType);
            }
            return parseHexRange(hexImageData, startAddr, STACK_END_ADDR);
        }

        /**
         * 解析hex记录，只保留[startAddr, endAddr]范围内的数据，其余填0xFF
         */
        public byte[] parseHexRange(byte[] hexImageData, int startAddr, int endAddr) {
            // Holds up to 4 ASCII hex digits for Integer.valueOf(.., 16).
            byte[] tmp = new byte[4];
            byte[] bin = new byte[endAddr - startAddr + 1];
            // Bytes that no record sets stay 0xFF.
            Arrays.fill(bin, (byte) 0xFF);

            final int len = hexImageData.length;
            // Applies to every following record until another extended address record.
            int baseAddr = 0;
            // i points at each record's ':' character; n is the stride computed at the end of the
            // iteration.
            for (int i = 0, n; i < len; i += n) {
                // 块起始地址
                copyBytes(hexImageData, tmp, i + 3, 4);
                // The 4-digit address field is an offset from the base set by the last extended
                // address record. Only data records are placed, and a zero-length record adds
                // nothing.
                int blockAddr = Integer.valueOf(new String(tmp, 0, 4), 16);

                // 数据长度
                copyBytes(hexImageData, tmp, i + 1, 2);
                int blockLen = Integer.valueOf(new String(tmp, 0, 2), 16);

                // 记录类型
                copyBytes(hexImageData, tmp, i + 7, 2);
                int recordType = Integer.valueOf(new String(tmp, 0, 2), 16);
                // Type 4 sets the upper 16 bits (upper << 16), type 2 a segment base (upper << 4).
                // A type-4 value of 0x0001 makes a later offset 0x2000 the address 0x12000, stored
                // at bin[0x11000].
                if (recordType == 4 || recordType == 2) {
                    copyBytes(hexImageData, tmp, i + headerSize, 4);
                    int upper = Integer.valueOf(new String(tmp, 0, 4), 16);
                    baseAddr = recordType == 4 ? upper << 16 : upper << 4;
                }

                // k counts data bytes, j their hex characters, two per byte.
                for (int j = 0, k = 0; j < blockLen * 2; j += 2, ++k) {
                    // 数据
                    copyBytes(hexImageData, tmp, i + j + headerSize, 2);
                    int b = Integer.valueOf(new String(tmp, 0, 2), 16);
                    int addr = baseAddr + blockAddr + k;
                    // Only type-0 data inside [startAddr, endAddr] is stored; a byte at 0x0800 is
                    // below 0x1000 and dropped.
                    if (recordType == 0 && addr >= startAddr && addr <= endAddr) {
                        bin[addr - startAddr] = (byte) b;
                    }
                }

                // A 16-byte record advances 32 + 13 = 45 characters; a zero-length end record
                // advances 13.
                n = blockLen + blockLen + headerSize + byteFieldSize + checksumFieldSize;
            }

            return bin;
        }

        /**
         * A truncated record makes arraycopy throw IndexOutOfBoundsException.
         */
        private void copyBytes(byte[] src, byte[] dest, int srcPos, int len) {
            System.arraycopy(src, srcPos, dest, 0, len);
        }
    }

    /**
     * Bit-serial CRC-16 with polynomial 0x1021 and a zero initial register, over inclusive byte
     * ranges.
     */
    public static class Crc16 {

        // crc16's generator polynomial :(X16 + X12 + X5 + 1)
        private final int cCrcGenPolyBits = 0x1021;

        public short computeCrc(
                byte[] curData,
                int dataStartAddr,
                int dataEndAddr
        ) {
            // Arguments are page numbers, not byte offsets: pages 1..2 give bytes 0x1000..0x2FFF.
            int crcStrAdr = dataStartAddr * FLASH_PAGE_BYTES;
            int crcEndAdr = (dataEndAddr + 1) * FLASH_PAGE_BYTES - 1;
            return crc16Range(curData, crcStrAdr, crcEndAdr);
        }

        public short crc16Range(byte[] binData, int startAddr, int endAddr) {
            // 跳过开头的4个字节（CRC字段）
            short crc = crcOver(binData, startAddr + 4, endAddr);

            // 末尾再补两个0字节
            crc = crc16PerByte(crc, (byte) 0x00);
            crc = crc16PerByte(crc, (byte) 0x00);

            // The two zero bytes push the message's last 16 bits through the register, which this
            // bit-serial form needs to produce the final remainder.
            return crc;
        }

        /**
         * Both bounds are inclusive; if startAddr exceeds endAddr the result is 0.
         */
        public short crcOver(byte[] curData, int startAddr, int endAddr) {
            short crc = 0;
            for (; startAddr <= endAddr; startAddr++) {
                crc = crc16PerByte(crc, curData[startAddr]);
            }
            return crc;
        }

        /**
         * Shifts one byte in, MSB first: each step moves a data bit into bit 0 and XORs 0x1021
         * when the bit shifted out was 1. The compound shifts on short and byte narrow back,
         * dropping bits beyond the type width.
         */
        private short crc16PerByte(short crcShiftReg, byte inputVal) {
            byte bCtr;
            boolean msbSet;
            for (bCtr = 0; bCtr < 8; bCtr++) {
                // Tested before the shift, which drops this bit.
                msbSet = (crcShiftReg & 0x8000) == 0x8000;
                crcShiftReg <<= 1;
                if ((inputVal & 0x80) == 0x80) {
                    crcShiftReg |= 1;
                }
                if (msbSet) {
                    crcShiftReg ^= cCrcGenPolyBits;
                }
                inputVal <<= 1;
            }
            return crcShiftReg;
        }

    }

}
