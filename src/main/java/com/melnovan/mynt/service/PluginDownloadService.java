/*
 * Downloads a plugin file into the app's plugin directory through DownloadManager and reports the
 * outcome by broadcast. onStartCommand first checks that the system downloads provider is enabled,
 * and if it is not, broadcasts a failure with ERROR_DOWNLOAD_MANAGER_DISABLED. Otherwise it checks
 * that the target name stays inside the plugin directory, enqueues the request and registers
 * DownloadResultReceiver. That receiver matches on the stored enqueue id, broadcasts the finished
 * file's path on success and stops the service.
 */
package com.melnovan.mynt.service;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;

import com.melnovan.mynt.Actions;
import com.melnovan.mynt.MyntApplication;

import java.io.File;
import java.io.IOException;

public class PluginDownloadService extends Service implements Actions{
    public static final String EXTRA_DOWNLOAD_URL = "download_url";
    public static final String EXTRA_DOWNLOAD_NAME = "download_name";
    public static final String EXTRA_DOWNLOAD_TITLE = "download_title";
    public static final String EXTRA_PLUGIN_PATH = "plugin_path";
    public static final String ACTION_PLUGIN_DOWNLOAD_COMPLETE = "com.melnovan.mynt.action.plugin_download_complete";

    public static final String EXTRA_ERROR = "error_code";
    public static final int ERROR_DOWNLOAD_MANAGER_DISABLED = 0;
    public static final String ACTION_PLUGIN_DOWNLOAD_FAIL = "com.melnovan.mynt.action.plugin_download_fail";
    private final String TAG = PluginDownloadService.class.getSimpleName();

    private DownloadResultReceiver mResultReceiver;
    private DownloadManager mDownloadManager;
    private long mEnqueueId;

    public static void start(Context context, String url, String name, String title) {
        Intent intent = new Intent(context, PluginDownloadService.class);
        intent.putExtra(EXTRA_DOWNLOAD_URL, url);
        intent.putExtra(EXTRA_DOWNLOAD_NAME, name);
        intent.putExtra(EXTRA_DOWNLOAD_TITLE, title);
        context.startService(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding throws, so the service can only be used by starting it.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mDownloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String name = intent.getStringExtra(EXTRA_DOWNLOAD_NAME);
        String downloadUrl = intent.getStringExtra(EXTRA_DOWNLOAD_URL);
        String downloadTitle = intent.getStringExtra(EXTRA_DOWNLOAD_TITLE);

        // Any earlier result receiver is dropped before a new request, so only the latest enqueue
        // id is watched.
        if (mResultReceiver != null) {
            unregisterReceiver(mResultReceiver);
            mResultReceiver = null;
        }

        // A request is made only when the system downloads provider package is in none of the
        // three disabled states.
        int state = getPackageManager().getApplicationEnabledSetting("com.android.providers.downloads");
        if(state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED ||
                state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED ||
                state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER) {
            Intent i = new Intent(ACTION_PLUGIN_DOWNLOAD_FAIL);
            i.putExtra(EXTRA_ERROR, ERROR_DOWNLOAD_MANAGER_DISABLED);
            sendBroadcast(i);
        } else {
            // The file name comes from the intent, so a name such as ../x resolves outside the
            // plugin directory and is rejected below.
            File pluginFile = new File(MyntApplication.getInstance().getDirPlugin(), name);
            // Appending "." lets getCanonicalPath yield the directory's own resolved path for the
            // prefix test.
            File pluginDir = new File(MyntApplication.getInstance().getDirPlugin(), ".");
            // Example: with plugin directory /p, name a.apk resolves to /p/a.apk and passes, while
            // ../b resolves to /b and the service stops without downloading or broadcasting.
            if (!isInsideDir(pluginDir, pluginFile)) {
                stopSelf();
                return START_NOT_STICKY;
            }
            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(downloadUrl));
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
            // A file URI destination writes the plugin straight to its final path inside the
            // plugin directory.
            req.setDestinationUri(Uri.fromFile(pluginFile));
            req.setTitle(downloadTitle);
            mEnqueueId = mDownloadManager.enqueue(req);
            mResultReceiver = new DownloadResultReceiver();
            registerReceiver(mResultReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mResultReceiver != null) {
            unregisterReceiver(mResultReceiver);
        }
    }

    private static boolean isInsideDir(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // The trailing separator stops a sibling such as /p2/x from matching directory /p by
            // plain prefix.
            String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
            return filePath.startsWith(prefix);
        } catch (IOException e) {
            // A path that cannot be resolved is treated as outside the directory.
            return false;
        }
    }

    private class DownloadResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
            if (mEnqueueId == id) {
                DownloadManager.Query q = new DownloadManager.Query();
                q.setFilterById(mEnqueueId);
                Cursor c = mDownloadManager.query(q);
                if (c.moveToFirst() &&
                        DownloadManager.STATUS_SUCCESSFUL == c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS))) {
                    String path = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    Uri uri = Uri.parse(path);
                    Intent i = new Intent(ACTION_PLUGIN_DOWNLOAD_COMPLETE);
                    // Listeners receive the path part of the local file URI, not the URI string.
                    i.putExtra(EXTRA_PLUGIN_PATH, uri.getPath());
                    sendBroadcast(i);
                }
                c.close();
                // The service stops after its own download finishes whether or not it succeeded,
                // and no failure broadcast is sent for an unsuccessful download.
                stopSelf();
            }
        }
    }
}
