/*
 * Fetches a URL into a file on a background thread: the body streams into path + ".part", and only
 * a finished transfer replaces the target by rename. The outcome, the target path and the view
 * given at construction reach the listener on the UI thread in onPostExecute.
 */
package com.melnovan.common.net;

import android.os.AsyncTask;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads params[0] (a URL) to the file params[1] and reports the result on the UI thread.
 */
public class DownloadAsyncTask extends AsyncTask<String, Void, Boolean> {

    private final View view;
    private final DownloadListener listener;
    /**
     * Set in doInBackground and read in onPostExecute, which AsyncTask runs after it, so the
     * listener gets the path.
     */
    private String path;

    public DownloadAsyncTask(View view, DownloadListener listener) {
        this.view = view;
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        path = params[1];
        File file = new File(path);
        File tmp = new File(path + ".part");
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(params[0]).openConnection();
            // Any status but 200 is failure, including other 2xx codes.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
            }
            // An existing target is deleted first; false if that delete or the rename fails.
            return (!file.exists() || file.delete()) && tmp.renameTo(file);
        } catch (Exception e) {
            return false;
        } finally {
            // After a successful rename tmp no longer exists and this does nothing; on any failure
            // it removes the partial file.
            tmp.delete();
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        if (listener != null) {
            listener.onDownloadEnd(view, ok != null && ok, path);
        }
    }

    public interface DownloadListener {
        void onDownloadEnd(View view, boolean success, String path);
    }
}
