/*
 * Sets up the app once, in the process whose name equals the package name. In that process it
 * creates the storage folders, crash capture, cloud settings, optional file logging, language
 * handling and the push, chat and WeChat SDKs, then starts AppManager. onCreate runs these steps
 * in a fixed order because later steps read the folders and values made by earlier ones. The
 * static instance gives the rest of the app the folders, a user API, profile and notifier made on
 * first use, and the polling-service flag kept in AppInfoPrefs.
 */
package com.melnovan.mynt;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;
import android.text.format.DateFormat;

import cn.jpush.android.api.JPushInterface;

import com.alibaba.mobileim.YWAPI;
import com.alibaba.mobileim.aop.AdviceBinder;
import com.alibaba.mobileim.aop.PointCutEnum;
import com.alibaba.wxlib.util.SysUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.melnovan.common.CrashHandler;
import com.melnovan.common.Logger;
import com.melnovan.common.io.FileUtils;
import com.melnovan.common.util.ProcessUtils;
import com.melnovan.common.util.StorageUtils;
import com.melnovan.mynt.cloud.CloudDeviceRX;
import com.melnovan.mynt.cloud.CloudSettings;
import com.melnovan.mynt.cloud.UserCloudApi;
import com.melnovan.mynt.manager.AppManager;
import com.melnovan.mynt.manager.LanguageManager;
import com.melnovan.mynt.notifier.NearbyNotifier;
import com.melnovan.mynt.persistence.prefs.AppInfoPrefs;
import com.melnovan.mynt.service.PollingService;
import com.melnovan.mynt.thirdpart.alimobile.CustomChatOperation;
import com.melnovan.mynt.thirdpart.alimobile.CustomChatUI;
import com.melnovan.mynt.util.LocaleUtils;
import com.melnovan.wallet.WalletUtils;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

public class MyntApplication extends MultiDexApplication {

    public static boolean firstShowSplash = false;

    public static boolean developMode = false;

    public static boolean advancedDevelopMode = false;

    /**
     * Set to true only by onCreate when the channel is "internal"; the other public flags above
     * are not written anywhere in this class.
     */
    public static boolean isLogVisible = false;

    /**
     * Assigned only in the main process, so in any other process getInstance returns null and the
     * static getters below that dereference it must not be called there.
     */
    private static MyntApplication instance;

    private ThirdPartySdk mOpenSDK;

    private File mDirPkg;
    private File mDirTemp;
    private File mDirPhoto;
    private File mDirAvatar;
    private File mDirPlugin;

    private LanguageManager mLanguageManager;

    private CloudSettings mCloudConfig;

    private UserCloudApi mUser;

    private OadProfile mProfile;
    private NearbyNotifier mLostFoundNotifier;

    public static MyntApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        String prcName = ProcessUtils.getProcessName(this);
        // SDK service processes also create this Application, so everything below is skipped
        // unless the current process name equals the package name.
        if (TextUtils.equals(prcName, getPackageName())) {
            instance = this;

            // initDirs must run first: CrashHandler writes under mDirPkg, the log file goes in
            // mDirTemp and LanguageManager uses mDirPlugin.
            initDirs();
            initConfig();
            initCloudConfig();

            if (TextUtils.equals(getProductFlavor(), "internal")) {
                Logger.FileLogWriter writer = new Logger.FileLogWriter(this);
                // The file name is the launch day in yyyyMMdd form plus ".txt", so every launch on
                // the same day writes to the same file in the temp folder.
                writer.setFile(new File(mDirTemp, DateFormat.format("yyyyMMdd", System.currentTimeMillis()).toString() + ".txt"));
                writer.setLevel(3);

                Logger.setLogWriter(writer);
                Logger.setEnabled(true);

                isLogVisible = true;
            }

            mLanguageManager = new LanguageManager(this, mDirPlugin);

            mOpenSDK = new ThirdPartySdk(this);
            mOpenSDK.initJPush();
            mOpenSDK.initAliIm();
            mOpenSDK.initWeChat();

            // Clears the stored running flag and stops the service on every start, so
            // startPollingService later sees it as not running and may start it again.
            setPollingServiceState(false);
            AppManager.getInstance().start();
        }
    }

    public LanguageManager getLanguageManager() {
        return mLanguageManager;
    }

    public NearbyNotifier getLostFoundNotifier() {
        if (mLostFoundNotifier == null) {
            mLostFoundNotifier = new NearbyNotifier();
        }
        return mLostFoundNotifier;
    }

    //渠道
    public String getProductFlavor() {
        // Stays "debug" if the lookup throws, for example when the manifest has no metadata; a
        // metadata bundle without a CHANNEL entry returns null instead.
        String channel = "debug";
        try {
            PackageManager pm = getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            channel = ai.metaData.getString("CHANNEL");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return channel;
    }

    private String getDeviceUUID() {
        AppInfoPrefs infoPrefs = new AppInfoPrefs(this);
        String id = infoPrefs.getDeviceUuid();
        // Generated once and saved, so later launches reuse the same id until the preferences are
        // cleared.
        if (TextUtils.isEmpty(id)) {
            id = UUID.randomUUID().toString();
            infoPrefs.setDeviceUuid(id);
        }
        return id;
    }

    private void initCloudConfig() {
        mCloudConfig = CloudSettings.getInstance();
        mCloudConfig.setLogEnabled(true);
        mCloudConfig.setMode(2);
        // FLAG_CLOUD_RELEASE is true, so the wallet is told offline mode is false.
        WalletUtils.setOfflineMode(!MyntApplication.FLAG_CLOUD_RELEASE);
        mCloudConfig.setAppVersion(getAppVersionCode());
        mCloudConfig.setLoginDeviceUuid(getDeviceUUID());
    }

    public static final boolean FLAG_CLOUD_RELEASE = true;
    public static final boolean FLAG_ES_ENABLE = true;

    public void startPollingService() {
        boolean firstDevice = new AppInfoPrefs(this).isFirstDeviceMap();
        // Starts only when the stored flag is false and the first-device flag is set; the interval
        // argument is 60 * 60 = 3600. This method never sets the flag itself.
        if (!isPollingServiceRunning() && firstDevice) {
            Logger.log(MyntApplication.class.getName(), "startPollingService");
            PollingService.startPollingService(this, 60 * 60, PollingService.class, "com.melnovan.mynt.service.PollingService");
        }
        // With no first device the service is stopped, whatever the stored flag says.
        if (!firstDevice) {
            PollingService.stopPollingService(this, PollingService.class, "com.melnovan.mynt.service.PollingService");
        }
    }

    /**
     * Saves the flag in preferences; true only records it, while false also stops the service.
     */
    public void setPollingServiceState(boolean b) {
        Logger.log(MyntApplication.class.getName(), "setPollingServiceState:" + b);
        AppInfoPrefs infoPrefs = new AppInfoPrefs(this);
        infoPrefs.setPollingServiceRunning(b);
        if (!b) {
            PollingService.stopPollingService(this, PollingService.class, "com.melnovan.mynt.service.PollingService");
        }
    }

    /**
     * Reads the saved preference only; it does not check whether the service is actually alive.
     */
    public boolean isPollingServiceRunning() {
        AppInfoPrefs infoPrefs = new AppInfoPrefs(this);
        return infoPrefs.isPollingServiceRunning();
    }

    private void initConfig() {
        Logger.setEnabled(false);
        // Crash output goes to a "crash" folder under the package folder, which initDirs must
        // already have set.
        new CrashHandler(this, new File(mDirPkg, "crash"));
    }

    private void initDirs() {
        mDirPkg = StorageUtils.getPackageDir(this);
        mDirTemp = new File(mDirPkg, "temp");
        mDirPhoto = new File(mDirPkg, "photo");
        mDirAvatar = new File(mDirPkg, "avatar");
        mDirPlugin = new File(mDirPkg, "plugin");

        mkdirs(mDirPkg);
        mkdirs(mDirTemp);
        mkdirs(mDirPhoto);
        mkdirs(mDirAvatar);
        mkdirs(mDirPlugin);
    }

    /**
     * Returns true if the path already is a directory or was just created, and false if a file
     * holds the name or creation fails; initDirs ignores the result.
     */
    private boolean mkdirs(File dir) {
        if (dir.exists()) {
            return dir.isDirectory();
        } else {
            return dir.mkdirs();
        }
    }

    public File getDirPkg() {
        return mDirPkg;
    }

    public File getDirTemp() {
        return mDirTemp;
    }

    public File getDirPhoto() {
        return mDirPhoto;
    }

    public File getDirAvatar() {
        return mDirAvatar;
    }

    public File getDirPlugin() {
        return mDirPlugin;
    }

    public static UserCloudApi getCurrentUser() {
        MyntApplication myntApplication = getInstance();
        // Built on the first call and cached for the life of the process.
        if (myntApplication.mUser == null) {
            myntApplication.mUser = CloudDeviceRX.newUserCloudApi(myntApplication);
        }
        return myntApplication.mUser;
    }

    public static OadProfile getProfile() throws IOException {
        MyntApplication myntApplication = getInstance();
        // If readProfile throws, mProfile stays null and the next call tries to read it again.
        if (myntApplication.mProfile == null) {
            myntApplication.mProfile = new OadProfile.OadProfileReader().readProfile(myntApplication);
        }
        return myntApplication.mProfile;
    }

    public void cleanDirTemp() {
        try {
            // Any failure is printed and swallowed, so callers cannot tell whether the temp folder
            // was emptied.
            FileUtils.cleanDirectory(mDirTemp);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isGooglePlayServicesAvailable() {
        return (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS);
    }

    private int getAppVersionCode() {
        // Stays -1 when the package info cannot be read, and that value is then sent to
        // CloudSettings.
        int versionCode = -1;
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionCode = info.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    public ThirdPartySdk getOpenSDK() {
        return mOpenSDK;
    }

    /**
     * Non-static inner class, created only by onCreate, holding SDK setup and the WeChat API
     * handle; getWxApi returns null until initWeChat has run.
     */
    public class ThirdPartySdk {
        private void initJPush() {
            JPushInterface.setDebugMode(false);
            JPushInterface.init(context);

            Set<String> tags = new HashSet<String>();
            // For a default locale of en_US the tags are "en" and "en_us", plus the SIM country if
            // any; the Set drops duplicates.
            tags.add(Locale.getDefault().getLanguage().toLowerCase());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                String script = Locale.getDefault().getScript();
                if (!TextUtils.isEmpty(script)) {
                    tags.add(script.toLowerCase());
                }
            }

            String simCountry = LocaleUtils.getSimCountry(MyntApplication.this);
            if (!TextUtils.isEmpty(simCountry)) {
                // The SIM country is added as LocaleUtils returns it, without lowercasing, unlike
                // the other tags.
                tags.add(simCountry);
            }
            tags.add(Locale.getDefault().toString().toLowerCase());

            JPushInterface.setTags(context, 0, tags);
        }

        private void initAliIm() {
            SysUtil.setApplication(MyntApplication.this);
            // The chat SDK's own service process returns here without setup; in the main process
            // the chat fragments get the custom UI and operation advice.
            if (SysUtil.isTCMSServiceProcess(MyntApplication.this)) {
                return;
            } else if (SysUtil.isMainProcess()) {
                YWAPI.init(MyntApplication.this, ThirdPartySdk.aliAppKey);
                AdviceBinder.bindAdvice(PointCutEnum.CHATTING_FRAGMENT_UI_POINTCUT, CustomChatUI.class);
                AdviceBinder.bindAdvice(PointCutEnum.CHATTING_FRAGMENT_POINTCUT, CustomChatOperation.class);
            }
        }

        public static final String appKey = "YOUR_APP_KEY";

        //设置阿里聊旺
        public static final String aliAppKey = "YOUR_ALI_APP_KEY";

        private static final String wechatAppId = "YOUR_WECHAT_APP_ID";
        private Context context;
        private IWXAPI wxApi;

        private ThirdPartySdk(Context context) {
            this.context = context;
        }

        private void initWeChat() {
            // The true argument asks the WeChat SDK to check the app signature; registerApp must
            // follow before wxApi is used.
            wxApi = WXAPIFactory.createWXAPI(context, wechatAppId, true);
            wxApi.registerApp(wechatAppId);
        }

        public IWXAPI getWxApi() {
            return wxApi;
        }
    }
}
