/*
 * Edits a bound device: it sets or clears its picture, renames it, authorises it through
 * DeviceAuthApi, and deletes it from the cloud and the local database. The picture requests are
 * not switched to the main thread, so their error handlers post handleError through a main-looper
 * Handler. Authorisation and removal are observed on the main thread and call the view directly.
 * Local changes go through inherited helpers such as updatePic and renameDeviceAndSync and through
 * the inherited deviceDao.
 */
package com.melnovan.mynt.presenter;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.melnovan.common.io.FileUtils;
import com.melnovan.mynt.MyntApplication;
import com.melnovan.mynt.cloud.api.DeviceAuthApi;
import com.melnovan.mynt.cloud.api.bean.NamedId;
import com.melnovan.mynt.device.DeviceState;
import com.melnovan.mynt.presenter.iview.IDeviceInfoView;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class DeviceInfoPresenter2 extends DeviceBasePresenter<IDeviceInfoView> {

    /**
     * Used only by authorizeWx. The device cloud calls go through the inherited cloudApi.
     */
    private DeviceAuthApi wxAuthApi;

    public DeviceInfoPresenter2(Context context) {
        super(context);
        wxAuthApi = new DeviceAuthApi(context);
    }

    public void updateAvatar(final String sn, String filePath) {
        DeviceState device = getDevice(sn);
        // A null or empty path means the picture should be removed. Otherwise the file at filePath
        // is uploaded.
        if (TextUtils.isEmpty(filePath)) {
            cloudApi.deletePic(device).subscribe(new Subscriber<Object>() {
                @Override
                public void onCompleted() {
                }

                @Override
                public void onError(Throwable t) {
                    // This chain has no observeOn, so the error is posted to the main looper
                    // before handleError reaches the view.
                    Handler handler = new Handler(getContext().getMainLooper());
                    handler.post(() -> handleError(t));
                }

                @Override
                public void onNext(Object result) {
                    handleResult((NamedId) result);
                }

                private void handleResult(NamedId namedId) {
                    // device is the record read before the request, so getPic still names the old
                    // local file to delete.
                    String model = device.getPic();
                    if (!TextUtils.isEmpty(model)) {
                        File toFile = new File(MyntApplication.getInstance().getDirAvatar(), model);
                        if (toFile != null && toFile.exists()) {
                            toFile.delete();
                        }
                    }
                    // Cleared to an empty name even when no local file existed.
                    updatePic(sn, "");
                }
            });
        } else {
            // The emitted String is used as the file name inside the avatar directory.
            cloudApi.uploadPic(device, filePath, MyntApplication.getInstance().getDirAvatar())
                    .subscribe(new Subscriber<String>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            Handler handler = new Handler(getContext().getMainLooper());
                            handler.post(() -> handleError(e));
                        }

                        @Override
                        public void onNext(String fileName) {
                            handleResult(fileName);
                        }

                        private void handleResult(String fileName) {
                            File fromFile = new File(filePath);
                            File toFile = new File(MyntApplication.getInstance().getDirAvatar(), fileName);
                            try {
                                // Copies the chosen file into the avatar directory under the
                                // returned name.
                                FileUtils.copyFile(fromFile, toFile, true);
                            } catch (IOException e) {
                                // A failed copy is only printed and does not stop updatePic below.
                                e.printStackTrace();
                            }
                            // Runs on whatever thread the upload emits on, because this chain has
                            // no observeOn.
                            updatePic(sn, fileName);
                        }
                    });
        }

    }

    public void renameDevice(String sn, String name) {
        renameDeviceAndSync(sn, name, true);
    }

    public void authorizeWx(final String sn) {
        // Reads the record straight from the DAO. Each missing input stops here with a toast and
        // no request.
        DeviceState deviceState = deviceDao.findBySn(sn);
        if (deviceState == null) {
            if (isViewAttached()) {
                getView().showToastMsg("device  is null");
            }
            return;
        }
        if (deviceState.getMac() == null) {
            if (isViewAttached()) {
                getView().showToastMsg("mac  is null");
            }
            return;
        }
        // Colons are removed before the empty check, so "AA:BB" is sent as "AABB" and a value made
        // only of colons counts as missing.
        String mac = deviceState.getMac().replace(":", "");
        if (mac.equals("")) {
            if (isViewAttached()) {
                getView().showToastMsg("mac  is null");
            }
            return;
        }

        // Sends the serial number, cloud id and colon-free MAC. The JSON reply is not read, so any
        // reply counts as success.
        wxAuthApi.authorizeDevice(deviceState.getSerialNumber(), deviceState.getCloudId(), mac)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<JSONObject>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        handleError(e);
                    }

                    @Override
                    public void onNext(JSONObject data) {
                        handleResult(data);
                    }

                    private void handleResult(JSONObject data) {
                        if (isViewAttached()) {
                            getView().onAuthorizeWXSuccess();
                        }
                    }
                });
    }

    public void removeDevice(final String sn) {
        // The serial must be known locally, because device is dereferenced without a check. Its
        // cloud id and update time identify the record to delete.
        final DeviceState device = getDevice(sn);
        cloudApi.deleteDevice(device.getCloudId(), device.getUpdateTime())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<JSONObject>() {

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        handleError(e);
                    }

                    @Override
                    public void onNext(JSONObject data) {
                        handleResult(data);
                    }

                    private void handleResult(JSONObject data) {
                        // The local row is removed only after the cloud answers, so a failed
                        // request leaves the device in place.
                        deviceDao.removeBySn(device.getSerialNumber());
                        if (isViewAttached()) {
                            getView().onRemoveSuccess();
                        }
                    }
                });
    }
}
