/*
 * Sets up process-wide state when the app starts and exposes it through a static instance.
 * onCreate creates the storage folders and then installs crash handling that writes into them. It
 * registers with JPush and tags the device with its locale language, then resumes the device
 * search when a stored preference and AppStatus both allow it. The rest are helpers: folder
 * getters, a lazily built ImageLoader, and checks on locale, time zone, Play Services, network,
 * camera flash and app version, with getPlayStoreRegion combining some of these checks into a
 * region code.
 */
package com.melnovan.mynt;

import android.app.Application;
import android.content.Context;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import cn.jpush.android.api.JPushInterface;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.melnovan.core.AppStatus;
import com.melnovan.common.CrashHandler;
import com.melnovan.common.CrashReporter;
import com.melnovan.common.model.UserSettings;
import com.melnovan.common.io.FileUtils;
import com.melnovan.common.util.StorageUtils;
import com.melnovan.mynt.manager.DeviceManager;
import com.melnovan.mynt.manager.ServiceLocator;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

public class MyApplication extends Application {

	public static boolean debuggable = false;

	private static MyApplication instance;
	private File dataDir;
	private File tempDir;
	private File photoDir;
	private File avatarDir;
	private ImageLoader imageLoader;

	public static MyApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Set before anything else, so that getInstance works for code run later in this method
		// and throughout the process.
		instance = this;

		// The folders come first because the crash handler is given dataDir/crash as its location.
		initDirectories();
		initCrashReporting();
		JPushInterface.init(this);
		Set<String> tags = new HashSet<String>();
		// The single tag is the current locale's language code, for example "en".
		tags.add(getResources().getConfiguration().locale.getLanguage());
		JPushInterface.setTags(this, tags, new TagsCallback(this));
		
		// The search restarts only when setSearchStarted has stored true earlier and AppStatus
		// reports enabled.
		if(isSearchStarted() && AppStatus.isEnabled()) {
			DeviceManager.getInstance().startSearch();
		}
	}

	private void initCrashReporting() {
		CrashReporter.setDebug(false);
		new CrashHandler(this, new File(dataDir, "crash"));
	}

	private void initDirectories() {
		dataDir = StorageUtils.getStorageDir(this);
		tempDir = new File(dataDir, "temp");
		photoDir = new File(dataDir, "photo");
		avatarDir = new File(dataDir, "avatar");

		ensureDirectory(dataDir);
		ensureDirectory(tempDir);
		ensureDirectory(photoDir);
		ensureDirectory(avatarDir);
	}

	/**
	 * Returns true if the path already exists as a directory or mkdirs created it, and false if it
	 * exists as a file or creation failed; initDirectories ignores the result.
	 */
	private boolean ensureDirectory(File dir) {
		if(dir.exists()) {
			return dir.isDirectory();
		} else {
			return dir.mkdirs();
		}
	}

	public boolean isSearchStarted() {
		return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("search_started", false);
	}

	public void setSearchStarted() {
		// commit writes synchronously. This class only ever stores true, so once set the search
		// resumes on every later start.
		PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("search_started", true).commit();
	}

	public File getRootDir() {
		return dataDir;
	}

	public File getTempDir() {
		return tempDir;
	}

	public File getPhotoDir() {
		return photoDir;
	}

	public File getAvatarDir() {
		return avatarDir;
	}

	public static UserSettings getUserSettings() {
		return ServiceLocator.getInstance().getUserSettings();
	}

	/**
	 * Built on the first call and reused after that. If build throws, the exception reaches the
	 * caller, the field stays null, and the next call tries again.
	 */
	public static ImageLoader getImageLoader() throws IOException {
		MyApplication app = getInstance();
		if (app.imageLoader == null) {
			app.imageLoader = new ImageLoader.Builder().build(app);
		}
		return app.imageLoader;
	}

	public void clearTempDir() {
		try {
			// Failures are printed and swallowed, so the caller cannot tell whether the folder was
			// emptied.
			FileUtils.cleanDirectory(tempDir);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public boolean isGooglePlayAvailable() {
		return GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
	}
	
	public boolean isChineseLanguage() {
		return getResources().getConfiguration().locale.getLanguage().endsWith("zh");
	}
	
	public boolean isChinaCountry() {
		return getResources().getConfiguration().locale.getCountry().toLowerCase().equals("cn");
	}
	
	public boolean isChinaTimeZone() {
		// An exact string comparison against the default zone's short name without daylight time.
		return TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT).equals("GMT+08:00");
	}
	
	public int getPlayStoreRegion() {
		// Returns 1 when Play Services is available and the device is not both in country CN and
		// in zone GMT+08:00; otherwise 2. For example, Play available with country CN and another
		// zone gives 1, while country CN with GMT+08:00 gives 2.
		if(isGooglePlayAvailable() && (!isChinaCountry() || !isChinaTimeZone())) {
			return 1;
		} else {
			return 2;
		}
		
	}
	
	public boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// With no active network, getActiveNetworkInfo returns null and this returns false.
		return info != null ? info.isAvailable() : false;
	}
	
	public boolean hasCameraFlash() {
        boolean cameraFlash = false;
        // Scans every feature the system reports and stops at the first one named
        // FEATURE_CAMERA_FLASH.
        FeatureInfo[] features = this.getPackageManager().getSystemAvailableFeatures(); 
        
        for(FeatureInfo info : features) {
        	if (PackageManager.FEATURE_CAMERA_FLASH.equals(info.name)) { // 判断设备是否支持闪光灯
                cameraFlash = true;
                break;
            }
        }

        return cameraFlash;
    }
	
	public String getVersionName() {
		// Falls back to "" on any exception, as getVersionCode falls back to -1.
		String name = "";
		try {
			name = this.getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return name;
	}
	
    public int getVersionCode() {
		int code = -1;
		try {
			code = this.getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return code;
	}
}
