/*
 * Sets up chat tracking for the current user: it initializes the tracking library with an ID built
 * from the cloud mode and user ID, then gathers profile, device and phone details into a map and
 * uploads it as one JSON string of extra info. The static trackInitialized flag is set only inside
 * the success callback of that upload, so every call before a success repeats both the init and
 * the upload. isRooted supplies one field of the map by running a shell command.
 */
package com.melnovan.mynt.thirdpart.alimobile;

import android.os.Build;
import android.util.Log;

import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.utility.YWTrackUtil;
import com.melnovan.mynt.MyntApplication;
import com.melnovan.mynt.cloud.CloudSettings;
import com.melnovan.mynt.cloud.UserCloudApi;
import com.melnovan.mynt.device.DeviceState;
import com.melnovan.mynt.manager.DeviceRegistry;
import com.melnovan.mynt.util.LocaleUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AliTrackHelper {
    /**
     * Becomes true only when the extra-info upload reports success; nothing here resets it.
     */
    private static boolean trackInitialized = false;

    public static void initTrack() {
        if (!trackInitialized) {
            UserCloudApi.UserPrefs userPrefs = new UserCloudApi.UserPrefs(MyntApplication.getInstance());
            // Mode 1 gives the prefix "d_" and any other mode "r_"; for example mode 1 and user ID
            // 42 give "d_42".
            String userId = (CloudSettings.getInstance().getMode() == 1 ? "d_" : "r_")
                    + userPrefs.getUserId();
            YWTrackUtil.init(userId, "YOUR_APP_KEY", new IWxCallback() {
                @Override
                public void onSuccess(Object... objects) {

                }

                @Override
                public void onError(int i, String s) {

                }

                @Override
                public void onProgress(int i) {

                }
            });

            Map<String, Object> map = new HashMap<>();
            map.put("昵称", userPrefs.getUserName());
            map.put("邮箱", userPrefs.getUserEmail());
            map.put("用户标识符", String.valueOf(userPrefs.getUserId()));
            StringBuilder snBuilder = new StringBuilder();
            List<DeviceState> devices = DeviceRegistry.getInstance().getDevices();
            int size = devices.size();
            // Joins serial numbers with commas and no trailing comma: devices A, B, C give
            // "A,B,C", and an empty list gives an empty string.
            for (int i = 0; i < size; ++i) {
                snBuilder.append(devices.get(i).getSerialNumber());
                if (i != size - 1) {
                    snBuilder.append(",");
                }
            }
            map.put("设备序列号", snBuilder.toString());
            map.put("地区", LocaleUtils.getSimCountry(MyntApplication.getInstance()));
            map.put("手机品牌", Build.BRAND);
            map.put("手机型号", Build.MODEL);
            map.put("系统版本", Build.VERSION.RELEASE);
            map.put("是否Root", isRooted() ? "是" : "否");
            // The map goes out as one JSON string; only its field count is written to the log.
            JSONObject jsonObject = new JSONObject(map);
            Log.i("TXT", "extra info fields: " + jsonObject.length());
            YWTrackUtil.updateExtraInfo(jsonObject.toString(), "", new IWxCallback() {
                @Override
                public void onSuccess(Object... objects) {
                    trackInitialized = true;
                }

                @Override
                public void onError(int i, String s) {

                }

                @Override
                public void onProgress(int i) {

                }
            });
        }
    }

    private static boolean isRooted() {
        boolean isRoot = false;
        Process proc = null;
        try {
            // Starts su, sends exit on its input and blocks until it ends, and exit code 0 counts
            // as root. Any exception, such as su not being found, leaves the result false, and the
            // finally block destroys the process either way.
            proc = Runtime.getRuntime().exec("su");
            proc.getOutputStream().write("exit\n".getBytes());
            proc.getOutputStream().flush();
            int exitValue = proc.waitFor();
            if (exitValue == 0) {
                isRoot = true;
            }
        } catch (Exception e) {
        } finally {
            if (proc != null) {
                proc.destroy();
            }
        }
        return isRoot;
    }
}
