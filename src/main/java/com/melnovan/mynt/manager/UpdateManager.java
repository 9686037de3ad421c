/*
 * A singleton that shows the app-update prompt and syncs the user's devices with the cloud through
 * one shared DeviceSync. checkAppUpdate asks SyncCloud for an update, and the handler builds a
 * dialog with text from LanguageManager. OK starts the APK download, and Cancel can record the
 * version as skipped. syncDevicesWithCloud reads the stored device list and passes it, with the
 * current user and avatar directory, to the same DeviceSync whose listeners are added and removed
 * here.
 */
package com.melnovan.mynt.manager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.melnovan.mynt.MyntApplication;
import com.melnovan.mynt.R;
import com.melnovan.mynt.cloud.business.DeviceSync;
import com.melnovan.mynt.cloud.business.SyncCloud;
import com.melnovan.mynt.model.AppUpdateInfo;
import com.melnovan.mynt.device.DeviceState;
import com.melnovan.mynt.presenter.DeviceDataPresenter;
import com.melnovan.mynt.service.ApkDownloadService;

import java.util.List;

public final class UpdateManager {

    private DeviceRegistry deviceManager = DeviceRegistry.getInstance();
    /**
     * One DeviceSync serves both the listener methods and syncDevicesWithCloud, so registered
     * listeners see syncs started here.
     */
    private DeviceSync deviceSync = new DeviceSync(MyntApplication.getInstance(), deviceManager);

    private UpdateManager() {
    }

    public void addSyncListener(DeviceSync.DeviceSyncListener listener) {
        deviceSync.addListener(listener);
    }

    public void removeSyncListener(DeviceSync.DeviceSyncListener listener) {
        deviceSync.removeListener(listener);
    }

    public void checkAppUpdate(Context context) {
        SyncCloud syncCloud = new SyncCloud(context);
        syncCloud.checkCloudUpdate(new SyncCloud.AppUpdateHandler(context) {
            @Override
            public void showUpdate(AppUpdateInfo info) {
                // custom dialog
                final View view = LayoutInflater.from(context).inflate(R.layout.dlg_app_update, null, false);
                ((TextView) view.findViewById(R.id.title)).setText(LanguageManager.getString(R.string.APP_UPDATE));
                ((TextView) view.findViewById(R.id.text)).setText(info.getChangelog());
                ((CheckBox) view.findViewById(R.id.checkbox)).setText(LanguageManager.getString(R.string.APP_UPDATE_SKIP_TIPS));

                // Because it is not cancelable, Back or an outside tap does not close the dialog;
                // only the two buttons dismiss it.
                final Dialog dialog = new AlertDialog.Builder(context)
                        .setView(view)
                        .setCancelable(false)
                        .create();

                view.findViewById(R.id.btn_ok).setOnClickListener(v -> {
                    dialog.dismiss();
                    String appName = LanguageManager.getString(R.string.APP_NAME);
                    // Example: with version name 2.1 the download title is the app name, a space
                    // and 2.1; without a version name it is the app name alone.
                    String title = null != info.getVersionName() ? appName + " " + info.getVersionName() : appName;
                    ApkDownloadService.start(context, info.getDownloadUrl(), title);
                });

                view.findViewById(R.id.btn_cancel).setOnClickListener(v -> {
                    // The skip checkbox is read only on Cancel, and the update's version code is
                    // saved only when it is checked.
                    if (((CheckBox) view.findViewById(R.id.checkbox)).isChecked()) {
                        saveSkippedVersion(info.getVersionCode());
                    }

                    dialog.dismiss();
                });

                dialog.show();
            }
        });
    }

    public void syncDevicesWithCloud() {
        DeviceDataPresenter presenter = new DeviceDataPresenter(MyntApplication.getInstance());
        // The device list is read from local storage through the presenter each time this method
        // is called.
        List<DeviceState> devices = presenter.listDevices();

        deviceSync.syncDevices(devices, MyntApplication.getCurrentUser(), MyntApplication.getInstance().getDirAvatar());
    }

    private static class InstanceHolder {
        static final UpdateManager instance = new UpdateManager();
    }

    public static UpdateManager getInstance() {
        return InstanceHolder.instance;
    }
}
