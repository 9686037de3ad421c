/*
 * Downloads an APK through the system DownloadManager and opens the package installer when it
 * finishes. start passes the URL and file name as extras. onStartCommand registers a completion
 * receiver, then enqueues the request and keeps its id. That receiver acts only on that id,
 * launches the install screen on success and stops the service either way. onDestroy unregisters
 * the receiver.
 */
package com.melnovan.mynt.service;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.melnovan.mynt.R;
import com.melnovan.mynt.manager.LanguageManager;

public class ApkDownloadService extends Service {

    private static final String TAG = ApkDownloadService.class.getSimpleName();

    public static final String EXTRA_DOWNLOAD_URL = "extra_download_url";
    public static final String EXTRA_DOWNLOAD_NAME = "extra_download_name";
    private DownloadManager mDM;
    /**
     * Id of the current download, and a completion broadcast carrying any other id is ignored.
     */
    private long mEnqueueId;
    private BroadcastReceiver mReceiver;

    /**
     * start service
     */
    public static void start (Context ctx, String url, String name) {
        Intent i = new Intent(ctx, ApkDownloadService.class);
        i.putExtra(EXTRA_DOWNLOAD_URL, url);
        i.putExtra(EXTRA_DOWNLOAD_NAME, name);
        ctx.startService(i);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mDM = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String url = intent.getStringExtra(EXTRA_DOWNLOAD_URL);
        // Without a URL nothing is enqueued and the service stops at once.
        if (url == null || url.isEmpty()) {
            stopSelf();
        } else {
            // A new start replaces the previous receiver and, further down, the stored id, so only
            // the latest download's completion is acted on.
            if (mReceiver != null) {
                unregisterReceiver(mReceiver);
            }

            mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent i) {
                    long id = i.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                    // A broadcast without an id reads as 0 and is ignored unless mEnqueueId is
                    // also 0.
                    if (mEnqueueId == id) {
                        DownloadManager.Query q = new DownloadManager.Query();
                        q.setFilterById(mEnqueueId);
                        Cursor c = mDM.query(q);
                        // The installer is offered only when the row exists and its status is
                        // successful, and a failed download just stops the service.
                        if (c.moveToFirst() &&
                                DownloadManager.STATUS_SUCCESSFUL ==
                                        c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS))) {
                            String path = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                            // The local URI goes to the package installer with the APK MIME type.
                            // NEW_TASK is needed because a service has no activity task to start
                            // into.
                            Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(
                                    Uri.parse(path), "application/vnd.android.package-archive");
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                        c.close();
                        stopSelf();
                    }
                }
            };

            // The receiver is registered before the request is enqueued, so a fast completion
            // still finds it listening.
            registerReceiver(mReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

            String name = intent.getStringExtra(EXTRA_DOWNLOAD_NAME);
            if (name == null) {
                // The localized app name becomes both the saved file name and the notification
                // title when no name was passed.
                name = LanguageManager.getString(R.string.APP_NAME);
            }

            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // The file is saved under this name in the app's external Downloads folder.
            req.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, name);
            req.setTitle(name);

            req.setMimeType("application/vnd.android.package-archive");
            mEnqueueId = mDM.enqueue(req);
        }

        // With START_NOT_STICKY, the system does not restart the service with a null intent after
        // its process is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }

        mReceiver = null;
    }

}
