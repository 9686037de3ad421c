/*
 * Serves translated strings from a language plugin APK that is downloaded at runtime. A JSON
 * record of local, target and plugin versions sits next to the download in a shared directory.
 * checkVersion reloads that record and asks PluginPresenter for the newest plugin. When the
 * reported version differs from the local one, it loads the stored copy if that copy is for the
 * same version, otherwise it downloads the plugin, waits for the completion broadcast, copies the
 * file into private storage and loads it. The static getString reads the plugin's text when a
 * plugin is loaded and the versions differ, and falls back to the app's own resources otherwise.
 */
package com.melnovan.mynt.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonWriter;
import android.util.Log;

import com.melnovan.common.io.FileUtils;
import com.melnovan.mynt.presenter.PluginPresenter;
import com.melnovan.mynt.service.PluginDownloadService;
import com.melnovan.mynt.util.PluginResourceUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class LanguageManager {
    private final String TAG = LanguageManager.class.getSimpleName();

    /**
     * The constructor sets this, so getString can only be used after some LanguageManager has been
     * constructed.
     */
    private static Context appContext;

    /**
     * Where the download lands in the shared directory; its parent directory also holds
     * lang_version.json, which reloadVersion and saveVersion use.
     */
    private final File versionFile;
    /**
     * The copy that is loaded, in app-private storage where no other app can replace it. The
     * download itself can only land in the shared folder.
     */
    private final File pluginFile;

    /**
     * 1000 * 60 * 10 = 600000 ms, i.e. ten minutes, after which the download receiver is
     * unregistered.
     */
    private final long downloadTimeoutMs = 1000 * 60 * 10;
    private final int maxRetries = 3;
    /**
     * Static, so it is shared by every instance and read by the static getString.
     */
    private static LangVersion langVersion;
    /**
     * Set by loadPlugin; getString uses the plugin only when both this and langClass are non-null.
     */
    private static Resources langResources = null;
    private static Class<?> langClass = null;

    private final String pluginFileName = "LangPlugin.apk";

    /**
     * The receiver registered by the latest downloadPlugin call; the previous one is unregistered
     * when a new download starts.
     */
    private BroadcastReceiver downloadReceiver;


    public LanguageManager(Context context, File publicDirectory) {
        appContext = context;
        versionFile = new File(publicDirectory, pluginFileName);
        pluginFile = new File(context.getDir("plugin", Context.MODE_PRIVATE), pluginFileName);
        // If the record cannot be read, for example when the file is empty, all three versions
        // start at 0.
        try {
            LangVersionFile langVersionFile = new LangVersionFile(publicDirectory);
            langVersion = langVersionFile.read();
        } catch (IOException e) {
            e.printStackTrace();
            langVersion = new LangVersion();
        }

        // Whatever the file held, localVersion becomes 3 and is written back; checkVersion sends
        // this value to the cloud.
        langVersion.localVersion = 3;
        saveVersion();
    }

    public LanguageManager(Context context, String publicDirPath) {
        this(context, new File(publicDirPath));
    }

    /**
     * The text comes from the app's own resources first. When a plugin applies, the entry name of
     * stringRes (for example APP_NAME) is looked up as a field on the plugin's string class, and
     * the plugin's text for that id replaces it. Any failure in that step keeps the app text. If
     * the app lookup also fails, the result is an empty string.
     */
    public static String getString(@StringRes int stringRes, Object... obj) {
        String text = "";
        try {
            text = appContext.getString(stringRes, obj);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Example: with localVersion 3 and targetVersion 3 the app's own text is used. With
        // targetVersion 4 and a loaded plugin, the plugin's text is used.
        if (langVersion.localVersion != langVersion.targetVersion
                && langResources != null
                && langClass != null) {

            int resId;
            try {
                resId = PluginResourceUtils.readResourceId(langClass, appContext.getResources()
                        .getResourceEntryName(stringRes));
                text = langResources.getString(resId, obj);
            } catch (Exception e) {
            }
        }
        return text;
    }

    public void checkVersion() {
        // Re-reads the file first, so the callback works on the values last saved; on a read
        // failure the in-memory record stays as it was.
        reloadVersion();
        PluginPresenter pluginPresenter = new PluginPresenter(appContext);
        pluginPresenter.attachView(new PluginPresenter.EmptyPluginView() {
            @Override
            public void onNewLangPlugin(int version, String url) {
                super.onNewLangPlugin(version, url);
                // The target is saved before the load-or-download decision, so it persists even if
                // the download never finishes.
                langVersion.targetVersion = version;
                saveVersion();
                if (langVersion.localVersion != langVersion.targetVersion) {
                    // The download is skipped only when the private copy exists and was recorded
                    // for exactly the target version.
                    if (langVersion.targetVersion == langVersion.pluginVersion
                            && pluginFile.exists()) {
                        loadPlugin();
                    } else {
                        downloadPlugin(version, url);
                    }
                }
            }
        });
        Log.i(TAG, "Check version from cloud. localVersion=" + langVersion.localVersion);
        pluginPresenter.loadLangPlugin(langVersion.localVersion);
    }

    private void downloadPlugin(final int version, String url) {
        // Without a URL nothing is deleted, downloaded or registered.
        if (TextUtils.isEmpty(url)) return;

        try {
            // Removes an earlier download at the shared path before a new one starts; a failed
            // delete is ignored.
            FileUtils.deleteFile(versionFile);
        } catch (IOException e) {
            // ignore
        }

        PluginDownloadService.start(appContext, url, pluginFileName, "Language package is downloading...");

        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String path = intent.getStringExtra("plugin_path");
                // Broadcasts for other files are ignored; the receiver stays registered until a
                // matching path arrives or the timeout fires.
                if (!TextUtils.isEmpty(path) && path.contains(pluginFileName)) {
                    try {
                        // Unregisters itself so one download completion is handled at most once.
                        appContext.unregisterReceiver(this);
                    } catch (IllegalArgumentException e) {
                        // already unregistered
                    }
                    try {
                        // If the copy fails, pluginVersion is not updated, so the next
                        // checkVersion downloads again instead of loading a stale copy.
                        FileUtils.copyFile(versionFile, pluginFile, true);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return;
                    }
                    // Recorded only after a successful copy, so pluginVersion always describes the
                    // file in private storage.
                    langVersion.pluginVersion = version;
                    saveVersion();
                    loadPlugin();
                }
            }
        };

        // Only one download receiver is listened to at a time; IllegalArgumentException means the
        // earlier one was already removed.
        if (downloadReceiver != null) {
            try {
                appContext.unregisterReceiver(downloadReceiver);
            } catch (IllegalArgumentException e) {
                // already unregistered
            }
        }
        downloadReceiver = receiver;
        appContext.registerReceiver(receiver, new IntentFilter("com.melnovan.mynt.action.plugin_download_complete"));

        // Posts to the main looper so the timed unregister runs ten minutes later even if no
        // broadcast arrives.
        Handler handler = new Handler(appContext.getMainLooper());
        handler.postDelayed(() -> {
            if (receiver != null) {
                try {
                    appContext.unregisterReceiver(receiver);
                } catch (IllegalArgumentException e) {
                    // already unregistered
                }
            }
        }, downloadTimeoutMs);
    }

    /**
     * Always loads from the private copy, never from the shared download. The string class is
     * looked up only when the resources loaded; if they did not, langResources is null and
     * getString keeps using the app text.
     */
    private void loadPlugin() {
        String path = pluginFile.getPath();

        langResources = PluginResourceUtils.loadResources(appContext, path);

        if (langResources != null) {
            langClass = PluginResourceUtils.getStringResourceClass(appContext, path);
        }
    }

    private void reloadVersion() {
        try {
            langVersion = new LangVersionFile(versionFile.getParentFile()).read();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rewrites the whole file with all three values; failures are only printed.
     */
    private void saveVersion() {
        try {
            new LangVersionFile(versionFile.getParentFile()).write(langVersion);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * targetVersion is the latest version reported by the cloud, pluginVersion is the version of
     * the private copy, and localVersion is the value set by the constructor and sent to the
     * cloud.
     */
    private class LangVersion {
        int localVersion;
        int targetVersion;
        int pluginVersion;
    }


    private class LangVersionFile {
        private final String fileName = "lang_version.json";
        private final String KEY_LOCAL_VERSION = "local_version";
        private final String KEY_TARGET_VERSION = "target_version";
        private final String KEY_PLUGIN_VERSION = "plugin_version";
        private final File file;

        /**
         * Creates the directory and an empty file when they are missing. Reading an empty file
         * makes read() throw, and the callers handle that error.
         */
        LangVersionFile(@NonNull File dir) {
            file = new File(dir, fileName);
            if (!file.exists()) {
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        LangVersionFile(@NonNull String publicDirPath) {
            this(new File(publicDirPath));
        }

        /**
         * Lenient parsing; any of the three keys that is absent keeps the default 0.
         */
        public LangVersion read() throws IOException {
            LangVersion langVersion = new LangVersion();
            JsonReader reader = openReader();
            reader.setLenient(true);
            try {
                reader.beginObject();
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    if (TextUtils.equals(name, KEY_LOCAL_VERSION)) {
                        langVersion.localVersion = reader.nextInt();
                    } else if (TextUtils.equals(name, KEY_TARGET_VERSION)) {
                        langVersion.targetVersion = reader.nextInt();
                    } else if (TextUtils.equals(name, KEY_PLUGIN_VERSION)) {
                        langVersion.pluginVersion = reader.nextInt();
                    }
                }
                reader.endObject();
            } finally {
                reader.close();
            }
            return langVersion;
        }

        /**
         * FileOutputStream truncates the file, so the new object with four-space indent replaces
         * the old contents.
         */
        public void write(LangVersion langVersion) throws IOException {
            JsonWriter writer = openWriter();
            writer.setIndent("    ");
            try {
                writer.beginObject();
                writer.name(KEY_LOCAL_VERSION).value(langVersion.localVersion);
                writer.name(KEY_TARGET_VERSION).value(langVersion.targetVersion);
                writer.name(KEY_PLUGIN_VERSION).value(langVersion.pluginVersion);

                writer.endObject();
            } finally {
                writer.close();
            }
        }

        private JsonReader openReader() throws IOException {
            return new JsonReader(new InputStreamReader(new FileInputStream(file), "utf-8"));
        }

        private JsonWriter openWriter() throws IOException {
            return new JsonWriter(new OutputStreamWriter(new FileOutputStream(file), "utf-8"));
        }

    }

}
