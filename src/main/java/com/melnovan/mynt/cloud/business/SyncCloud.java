/*
 * Checks the cloud for a newer app release at most once per calendar day. checkCloudUpdate
 * consults SyncPrefs, records today's date in the cloud_sync preferences, requests update info
 * through AppUpdateApi and hands any AppUpdateInfo to the listener on the main thread.
 * AppUpdateHandler is a listener that compares that info with the installed version code and with
 * a stored skipped version, and calls showUpdate, empty in this class, only when both checks pass.
 */
package com.melnovan.mynt.cloud.business;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.melnovan.common.Logger;
import com.melnovan.common.date.DateUtil;
import com.melnovan.common.util.ProviderChecker;
import com.melnovan.mynt.cloud.api.AppUpdateApi;
import com.melnovan.mynt.model.AppUpdateInfo;
import com.melnovan.mynt.model.BaseModel;

import java.util.Date;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class SyncCloud {

    /**
     * While false, the once-per-day gate applies; set true, every call sends a request without
     * reading or writing the stored date.
     */
    private static final boolean DEBUG = false;
    private static final String TAG = SyncCloud.class.getSimpleName();

    private Context context;
    private AppUpdateApi cloudClient;

    public SyncCloud(Context context) {
        this.context = context;
        cloudClient = new AppUpdateApi(context);
    }

    public void checkCloudUpdate(final OnSyncCloudListener listener) {
        if (listener == null) {
            return;
        }

        if (!ProviderChecker.isAvailable(context)) {
            return;
        }

        if (!DEBUG) {
            SyncPrefs prefs = new SyncPrefs(context);
            if (prefs.isSyncedToday()) {
                return;
            }
            // The date is recorded before the request is sent, so a failed or ignored request is
            // not retried until the next day.
            prefs.markSyncedToday();
        }

        // Results arrive on the main thread; errors are only printed, and any BaseModel that is
        // not an AppUpdateInfo is dropped.
        cloudClient.getAppUpdate().observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<BaseModel>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        throwable.printStackTrace();
                    }

                    @Override
                    public void onNext(BaseModel baseModel) {
                        handleUpdate(baseModel);
                    }

                    public void handleUpdate(BaseModel baseModel) {
                        if (baseModel instanceof AppUpdateInfo) {
                            AppUpdateInfo info = (AppUpdateInfo) baseModel;
                            listener.onSyncAppNew(info);
                        }
                    }
                });
    }

    public interface OnSyncCloudListener {
        void onSyncAppNew(AppUpdateInfo info);
    }

    /**
     * Wraps the private cloud_sync preferences with two keys: date, the yyyy-MM-dd day of the last
     * check, and vcode, a skipped version code.
     */
    public static class SyncPrefs {

        private SharedPreferences prefs;

        public SyncPrefs(Context context) {
            prefs = context.getSharedPreferences("cloud_sync", Context.MODE_PRIVATE);
        }

        public String getToday() {
            return DateUtil.format(new Date(), "yyyy-MM-dd");
        }

        public boolean isSyncedToday() {
            String lastSyncDate = getSyncDate();

            // A missing date, as before the first check, gives false; otherwise the stored string
            // must equal today's exactly.
            return lastSyncDate != null && lastSyncDate.equals(getToday());
        }

        public String getSyncDate() {
            return prefs.getString("date", null);
        }

        public void markSyncedToday() {
            prefs.edit().putString("date", getToday()).apply();
        }

        public void setSyncDate(String date) {
            prefs.edit().putString("date", date).apply();
        }

        public boolean isSyncedVersion(int version) {
            int skippedVersion = getSyncedVersion();

            // -1 is the default for a missing value, so version -1 never counts as skipped; e.g. a
            // stored 13 matches only 13.
            return skippedVersion != -1 && skippedVersion == version;
        }

        public int getSyncedVersion() {
            return prefs.getInt("vcode", -1);
        }

        public void setSyncedVersion(int version) {
            prefs.edit().putInt("vcode", version).apply();
        }
    }

    public static class AppUpdateHandler implements OnSyncCloudListener {

        private Context context;

        public AppUpdateHandler(Context context) {
            this.context = context;
        }

        private int getLocalVersionCode() {
            // Stays -1 if the package lookup throws, which lets any non-negative cloud version
            // pass the check in onSyncAppNew.
            int version = -1;
            try {
                version = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0).versionCode;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return version;
        }

        public void saveSkippedVersion(int code) {
            new SyncPrefs(context).setSyncedVersion(code);
        }

        public void showUpdate(AppUpdateInfo info) {
        }

        @Override
        @SuppressLint("DefaultLocale")
        public void onSyncAppNew(AppUpdateInfo info) {
            if (info == null) {
                return;
            }

            int version = getLocalVersionCode();

            // Ignores releases not newer than the installed one: local 12 with cloud 12 returns
            // here, while cloud 13 goes on to the skip check.
            if (info.getVersionCode() <= version) {
                Logger.warn(TAG, String.format("unexpected version code: %d; local: %d",
                        info.getVersionCode(), version));
                return;
            }

            SyncPrefs prefs = new SyncPrefs(context);
            if (prefs.isSyncedVersion(info.getVersionCode())) {
                Logger.warn(TAG, String.format("skipped version code: %d; local: %d",
                        info.getVersionCode(), version));
                return;
            }

            showUpdate(info);
        }
    }
}
