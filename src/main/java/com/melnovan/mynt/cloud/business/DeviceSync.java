/*
 * Reconciles the local device list with the cloud. syncDevices posts each local device's cloud id,
 * update time, serial number and picture time as one JSON array, and the cloud answers with a list
 * of Op.SyncRecord operations. A SyncWorker thread applies them in order, calling the cloud API
 * for adds, updates and fetches and reporting each result through DeviceLocalSync. When the worker
 * ends, or the first request fails with a CloudException, a message goes to the handler, which on
 * its own thread calls every DeviceSyncListener and sends an action_sync_result broadcast.
 */
package com.melnovan.mynt.cloud.business;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.melnovan.common.Logger;
import com.melnovan.common.cloud.exception.CloudException;
import com.melnovan.mynt.cloud.Op;
import com.melnovan.mynt.cloud.UserCloudApi;
import com.melnovan.mynt.cloud.api.DeviceApi;
import com.melnovan.mynt.device.DeviceState;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class DeviceSync {

    private static final String TAG = DeviceSync.class.getName();

    /**
     * Local device store the worker reads from and writes to; getLocalUploadDevice is called with
     * an operation's key and must return a non-null device for UPDATE operations, since its cloud
     * id is read right away.
     */
    public interface DeviceLocalSync {

        DeviceState getLocalUploadDevice(String key);
        void onLocalAdd(DeviceState device);
        void onLocalCloudIdUpdate(DeviceState device);
        void onLocalUpdate(DeviceState device);
        void onLocalRemove(String sn);
        void onRefreshLocalDevices();
        void onLocalPicUpdate(String sn, String path, long dump);

    }

    /**
     * Called on the handler's thread: onSyncSuccess after the worker has run every operation,
     * onSyncError only when the initial sync request fails with a CloudException.
     */
    public interface DeviceSyncListener {
        void onSyncSuccess();
        void onSyncError(int errorCode, String errorMsg);
    }

    private Context context;
    private DeviceApi cloudApi;
    /**
     * Iterated with for-each by notifySyncComplete and notifySyncError, so a listener that adds or
     * removes listeners from inside its callback raises ConcurrentModificationException.
     */
    private List<DeviceSyncListener> listeners = new ArrayList<>();
    private DeviceLocalSync localSync;

    /**
     * The handler field is created during this constructor with the no-arg Handler constructor, so
     * it is bound to the looper of the thread that builds this object, and that thread must have
     * one.
     */
    public DeviceSync(Context context, DeviceLocalSync localSync) {
        this.context = context;
        this.cloudApi = new DeviceApi(context);
        this.localSync = localSync;
    }

    public void addListener(DeviceSyncListener listener) {
        listeners.add(listener);
    }

    public void removeListener(DeviceSyncListener listener) {
        listeners.remove(listener);
    }

    /**
     * Returns without any listener callback or broadcast when the user is not signed in or no local
     * sync is set.
     */
    public void syncDevices(List<DeviceState> localDevices, UserCloudApi userCloudApi, final File file) {
        if (!userCloudApi.isSignedIn()) {
            return;
        }

        if (localSync == null) {
            return;
        }

        // One map per local device; a local cloud id of -1 is what the worker treats as a device
        // not yet on the cloud.
        List<Map<String, Object>> list = new ArrayList<>();

        for (DeviceState d : localDevices) {
            Map map = new HashMap();
            map.put("device_id", d.getCloudId());
            map.put("update_time", d.getUpdateTime());
            map.put("sn", d.getSerialNumber());
            map.put("pic_time", d.getPicTime());
            list.add(map);
        }
        // JSONArray wraps each map as a JSON object; an empty local list sends an empty array.
        final org.json.JSONArray jsonArray = new org.json.JSONArray(list);
        Logger.info(TAG, "syn Device start" + jsonArray.toString());
        // No observeOn here, so the callbacks run on whatever thread the API emits on; that is why
        // the error is routed through the handler and the operations go to a separate worker
        // thread. Each emitted list starts its own SyncWorker, and onCompleted does nothing.
        new DeviceApi(context).syncDevices(jsonArray.toString())
                .subscribe(new Subscriber<List<Op.SyncRecord>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        //同步失败
                        Message message = handler.obtainMessage();
                        // The handler reports only CloudException; any other Throwable ends the
                        // sync with no listener call and no broadcast.
                        message.what = MSG_SYNC_ERROR;
                        message.obj = throwable;
                        handler.sendMessage(message);
                    }

                    @Override
                    public void onNext(List<Op.SyncRecord> remotes) {
                        //拉取云端记录成功 同步本地记录
                        startSyncWorker(remotes);
                    }

                    public void startSyncWorker(List<Op.SyncRecord> operations) {
                        new SyncWorker(operations, file).start();
                    }
                });


    }

    /**
     * Message codes for the handler: 2 after the worker finishes, 3 when the initial request
     * fails.
     */
    private static final int MSG_SYNC_COMPLETE = 2;
    private static final int MSG_SYNC_ERROR = 3;
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SYNC_COMPLETE:
                    notifySyncComplete();
                    break;
                case MSG_SYNC_ERROR:
                    Throwable throwable = (Throwable) msg.obj;
                    if (throwable instanceof CloudException) {
                        CloudException cloudException = (CloudException) throwable;
                        notifySyncError(cloudException.getErrorCode(), cloudException.getErrorMsg());
                    }
                    break;
            }
        }
    };

    /**
     * Runs operations one at a time in list order. Each cloud call is asynchronous, so the worker
     * waits on the TAG monitor until onCompleted or onError calls notifyAll, or WAIT_MILLIS when
     * the call ended on the worker's own thread before the wait began; an interruption is only
     * logged and the next operation starts.
     */
    private class SyncWorker extends Thread {

        /**
         * Upper bound in milliseconds for each cloud call, so every operation that gets no
         * callback holds the worker for up to 15 s.
         */
        static final long WAIT_MILLIS = 15000;

        /**
         * Per-worker monitor that shadows the outer TAG string, which is why logging uses
         * DeviceSync.TAG; separate workers never wake each other.
         */
        Object TAG = new Object();
        List<Op.SyncRecord> operations;
        File path;

        SyncWorker(List<Op.SyncRecord> operations, File file) {
            this.operations = operations;
            this.path = file;
        }

        /**
         * Dispatches on localOp: UPDATE pushes a local device up, GET_UPDATE and GET_ADD pull a
         * device by cloud id, DELETE removes it locally; any other constant does nothing. It runs
         * while run holds TAG.
         */
        public void handleOperation(Op.SyncRecord operation) {
            switch (operation.localOp) {
                case UPDATE:
                    Logger.info(DeviceSync.TAG, "syn updateOptional");
                    // An operation value of -1 means the cloud has no record, so the device is
                    // added; any other value is taken as its cloud id and the device is updated.
                    if (!operation.value.equals("-1")){
                        Logger.info(DeviceSync.TAG, "syn updateOptional  cloud");
                        final DeviceState deviceState = localSync.getLocalUploadDevice(operation.key);
                        String value = deviceState.getCloudId();

                        // When the local copy still has no cloud id (-1), it adopts the id from
                        // the operation and persists it before the upload, so the update carries
                        // that id.
                        if (value.equals("-1")) {
                            deviceState.setCloudId(operation.value);
                            localSync.onLocalCloudIdUpdate(deviceState);
                            Logger.info(DeviceSync.TAG, "updateOptional local cloud id");
                        }

                        // Both onCompleted and onError notify TAG, so the wait below ends whether
                        // or not the update succeeds; onNext only logs.
                        cloudApi.updateDevice("sync",deviceState).subscribe(new Subscriber<JSONObject>() {
                            @Override
                            public void onCompleted() {
                                // 此处解锁线程锁
                                synchronized (TAG) {
                                    TAG.notifyAll();
                                }
                            }

                            @Override
                            public void onError(Throwable throwable) {
                                Logger.info(DeviceSync.TAG, "cloud updateOptional error errorCode:"+ throwable.getMessage());
                                synchronized (TAG) {
                                    TAG.notifyAll();
                                }
                            }

                            @Override
                            public void onNext(final JSONObject jsonObject) {
                                handleCloudUpdated(jsonObject);
                            }

                            public void handleCloudUpdated(JSONObject jsonObject) {
                                Logger.info(DeviceSync.TAG, "cloud updateOptional success sn:"+deviceState.getSerialNumber());

                            }
                        });

                        try {
                            synchronized (TAG) {
                                // wait releases TAG while blocking, which lets a callback on
                                // another thread enter its synchronized block and notify; the
                                // monitor is taken back before the wait returns.
                                TAG.wait(WAIT_MILLIS);
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                    }else if (operation.value.equals("-1")) {
                        // In onNext the device returned by the cloud is passed to
                        // onLocalCloudIdUpdate, so the local store receives the cloud's copy
                        // rather than ds.
                        DeviceState ds = localSync.getLocalUploadDevice(operation.key);
                        cloudApi.addDevice(ds).subscribe(new Subscriber<DeviceState>() {
                            @Override
                            public void onCompleted() {
                                // 此处解锁线程锁
                                synchronized (TAG) {
                                    TAG.notifyAll();
                                }
                            }

                            @Override
                            public void onError(Throwable throwable) {
                                Logger.info(DeviceSync.TAG, "cloud  add error errorCode:"+ throwable.getMessage());
                                synchronized (TAG) {
                                    TAG.notifyAll();
                                }
                            }

                            @Override
                            public void onNext(DeviceState d) {
                                handleCloudAdded(d);
                            }

                            public void handleCloudAdded(DeviceState d) {
                                Logger.info(DeviceSync.TAG, " cloud add success"+d.getSerialNumber());
                                localSync.onLocalCloudIdUpdate(d);
                            }
                        });
                        Logger.info(DeviceSync.TAG, "get remote_add" + ds.getSerialNumber());


                        try {
                            synchronized (TAG) {
                                TAG.wait(WAIT_MILLIS);
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                break;
                case GET_UPDATE:
                    Logger.info(DeviceSync.TAG, "syn get updateOptional");
                    // The query is a fresh DeviceState holding only the cloud id from the
                    // operation value. observeOn moves the callbacks to the main thread, so
                    // onLocalUpdate runs there while this worker waits, and the wait ends early
                    // only if the main looper is free to deliver onCompleted or onError.
                    final DeviceState updated = new DeviceState();
                    updated.setCloudId(operation.value);


                    cloudApi.getDevice(updated).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<DeviceState>() {
                        @Override
                        public void onCompleted() {
                            synchronized (TAG) {
                                TAG.notifyAll();
                            }
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            Logger.info(DeviceSync.TAG, "get updateOptional errorL"+ throwable.getMessage());
                            synchronized (TAG) {
                                TAG.notifyAll();
                            }
                        }

                        @Override
                        public void onNext(DeviceState deviceState) {
                            handleUpdated(deviceState);
                        }

                        public void handleUpdated(DeviceState deviceState) {
                            localSync.onLocalUpdate(deviceState);
                            Logger.info(DeviceSync.TAG, "get updateOptional success" + deviceState.getSerialNumber());

                            return;
                        }
                    });
                    try {
                        synchronized (TAG) {
                            TAG.wait(WAIT_MILLIS);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    break;

                case GET_ADD:
                    Logger.info(DeviceSync.TAG, "syn add");
                    // Same pattern as GET_UPDATE, but the fetched device goes to onLocalAdd on the
                    // main thread; a failed fetch is only logged and the worker moves on after the
                    // notify or the timeout.
                    final DeviceState add = new DeviceState();
                    add.setCloudId(operation.value);
                    cloudApi.getDevice(add).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<DeviceState>() {
                        @Override
                        public void onCompleted() {
                            synchronized (TAG) {
                                TAG.notifyAll();
                            }

                        }

                        @Override
                        public void onError(Throwable throwable) {
                            Logger.info(DeviceSync.TAG, "get add error:"+ throwable.getMessage());
                            synchronized (TAG) {
                                TAG.notifyAll();
                            }

                        }

                        @Override
                        public void onNext(final DeviceState deviceState) {
                            handleAdded(deviceState);

                        }

                        public void handleAdded(DeviceState deviceState) {
                            localSync.onLocalAdd(deviceState);
                            Logger.info(DeviceSync.TAG, "get add success" + deviceState.getSerialNumber());
                            return;
                        }
                    });
                    try {
                        synchronized (TAG) {
                            TAG.wait(WAIT_MILLIS);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    break;
                case DELETE:
                    Logger.info(DeviceSync.TAG, "delete:"+operation.key);
                    // DELETE makes no cloud call and needs no wait; the operation key is passed as
                    // the serial number to remove.
                    localSync.onLocalRemove(operation.key);
                    break;
            }

        }

        @Override
        public void run() {
            // An empty operation list goes straight to the completion message.
            for (Op.SyncRecord operation : operations) {
                // Holding TAG from the call until the wait keeps a reply on another thread from
                // notifying before the worker waits.
                synchronized (TAG) {
                    handleOperation(operation);
                }
            }

            // Completion is posted after the loop whatever the individual results were, so
            // onSyncSuccess and the type 1 broadcast follow even when every cloud call failed or
            // timed out.
            Message message = handler.obtainMessage();
            message.what = MSG_SYNC_COMPLETE;
            handler.sendMessage(message);
        }

    }

    /**
     * Refreshes the local list first, so listeners and broadcast receivers see the updated
     * devices; the broadcast carries result type 1.
     */
    private void notifySyncComplete() {
        if (localSync != null) {
            localSync.onRefreshLocalDevices();
        }
        for (DeviceSyncListener listener : listeners) {
            listener.onSyncSuccess();
        }
        Intent intent = new Intent();
        intent.setAction("action_sync_result");
        intent.putExtra("arg_device_sync_res_type", 1);
        context.sendBroadcast(intent);
        Logger.info(TAG, "devices sync complete");
    }

    /**
     * Reports the failure with result type 2 plus the error code and message; unlike success, it
     * does not ask localSync to refresh.
     */
    private void notifySyncError(int errorCode, String errorMsg) {
        for (DeviceSyncListener listener : listeners) {
            listener.onSyncError(errorCode, errorMsg);
        }
        Intent intent = new Intent();
        intent.setAction("action_sync_result");
        intent.putExtra("arg_device_sync_res_type", 2);
        intent.putExtra("arg_device_sync_errorcode", errorCode);
        intent.putExtra("arg_device_sync_errormsg", errorMsg);
        context.sendBroadcast(intent);
        Logger.info(TAG, "synDevice error: errorCode:" + errorCode + "errorMsg:" + errorMsg);
    }

}
