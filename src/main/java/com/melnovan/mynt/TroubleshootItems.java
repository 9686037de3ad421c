/*
 * Provides five fixed troubleshooting checks, each a TroubleshootItem singleton giving a title
 * resource, an offline title resource and a list of solution string resources. The deprecated
 * getters return hard-coded Chinese text next to these resource-based getters. ErrorTextGroup
 * reads GPS_NETWORK_ITEM so that its offline title and solutions can be fetched through static
 * calls.
 */
package com.melnovan.mynt;

public class TroubleshootItems {

    /**
     * In every item here getTitleRes and getOfflineTitleRes return the same resource, so both
     * getters give one title.
     */
    public static TroubleshootItem SIM_ITEM = new TroubleshootItem() {

        @Override
        @Deprecated
        public String getOnlineText() {
            return "设备SIM卡检测";
        }

        @Override
        public int getTitleRes() {
            return R.string.SIM_CHECK_CARD_TITLE;
        }

        @Override
        @Deprecated
        public String getOfflineText() {
            return "设备SIM卡检测异常";
        }

        @Override
        public int getOfflineTitleRes() {
            return R.string.SIM_CHECK_CARD_TITLE;
        }

        @Override
        @Deprecated
        public String[] getSolutionTexts() {
            // The array is built anew on each call, so a caller may change it without affecting
            // later calls.
            String[] texts = {
                    "1. 使用赠送的卡针，取出卡槽，重新插入",
                    "2. 只支持移动联通 nano SIM 卡",
                    "3. 可以购买官方指定的 SIM 卡",
                    "4. 使用的 SIM 卡请确保在有效期内",
            };
            return texts;
        }

        @Override
        public int[] getSolutionResIds() {
            int[] resIds = {
                    R.string.SIM_SOLUTION_CARD_NONE_1,
                    R.string.SIM_SOLUTION_CARD_NONE_2,
                    R.string.SIM_SOLUTION_CARD_NONE_3,
                    R.string.SIM_SOLUTION_CARD_NONE_4
            };
            return resIds;
        }

    };

    /**
     * Bluetooth check; its two title getters share SIM_CHECK_PHONE_TITLE.
     */
    public static TroubleshootItem BLUETOOTH_ITEM = new TroubleshootItem() {

        @Override
        @Deprecated
        public String getOnlineText() {
            return "蓝牙开启状态";
        }

        @Override
        public int getTitleRes() {
            return R.string.SIM_CHECK_PHONE_TITLE;
        }

        @Override
        @Deprecated
        public String getOfflineText() {
            return "蓝牙未开启";
        }

        @Override
        public int getOfflineTitleRes() {
            return R.string.SIM_CHECK_PHONE_TITLE;
        }

        @Override
        @Deprecated
        public String[] getSolutionTexts() {
            String[] texts = {
                    "1. 打开手机设置菜单",
                    "2. 找到蓝牙选项",
                    "3. 打开蓝牙"
            };
            return texts;
        }

        @Override
        public int[] getSolutionResIds() {
            int[] resIds = {
                    R.string.SIM_SOLUTION_BLUETOOTH_1,
                    R.string.SIM_SOLUTION_BLUETOOTH_2
            };
            return resIds;
        }

    };

    /**
     * Network check, with two solution resources and two deprecated text lines.
     */
    public static TroubleshootItem NETWORK_ITEM = new TroubleshootItem() {

        @Override
        @Deprecated
        public String getOnlineText() {
            return "手机网络连接状态";
        }

        @Override
        public int getTitleRes() {
            return R.string.SIM_CHECK_APP_TITLE;
        }

        @Override
        @Deprecated
        public String getOfflineText() {
            return "手机无网络连接";
        }

        @Override
        public int getOfflineTitleRes() {
            return R.string.SIM_CHECK_APP_TITLE;
        }

        @Override
        @Deprecated
        public String[] getSolutionTexts() {
            String[] texts = {
                    "1. 检查手机是否连接 WiFi",
                    "2. 检查手机的蜂窝网络是否开启"
            };
            return texts;
        }

        @Override
        public int[] getSolutionResIds() {
            int[] resIds = {
                    R.string.SIM_SOLUTION_NETWORK_1,
                    R.string.SIM_SOLUTION_NETWORK_2
            };
            return resIds;
        }

    };

    /**
     * GPS device check: four deprecated text lines but three solution resources.
     */
    public static TroubleshootItem GPS_ITEM = new TroubleshootItem() {

        @Override
        @Deprecated
        public String getOnlineText() {
            return "GPS设备连接状态";
        }

        @Override
        public int getTitleRes() {
            return R.string.SIM_CHECK_MYNT_TITLE;
        }

        @Override
        @Deprecated
        public String getOfflineText() {
            return "GPS设备未连接";
        }

        @Override
        public int getOfflineTitleRes() {
            return R.string.SIM_CHECK_MYNT_TITLE;
        }

        @Override
        @Deprecated
        public String[] getSolutionTexts() {
            String[] texts = {
                    "1. 长按GPS智能定位器的按钮三秒，如果设备处于关机状态将会打开",
                    "2. 如果设备处于10%电量以下请及时进行充电",
                    "3. 查看设备列表，定位器是否已处在链接状态",
                    "4. 在右上角进行绑定操作"
            };
            return texts;
        }

        @Override
        public int[] getSolutionResIds() {
            int[] resIds = {
                    R.string.SIM_SOLUTION_CONNECTITY_1,
                    R.string.SIM_SOLUTION_CONNECTITY_2,
                    R.string.SIM_SOLUTION_CONNECTITY_3
            };
            return resIds;
        }

    };

    /**
     * Read by ErrorTextGroup below, so changing its offline title or solution list changes what
     * getApnTitle and getApnDetails return.
     */
    public static TroubleshootItem GPS_NETWORK_ITEM = new TroubleshootItem() {

        @Override
        @Deprecated
        public String getOnlineText() {
            return "GPS设备联网检测";
        }

        @Override
        public int getTitleRes() {
            return R.string.SIM_CHECK_NET_TITLE;
        }

        @Override
        @Deprecated
        public String getOfflineText() {
            return "GPS设备无网络连接";
        }

        @Override
        public int getOfflineTitleRes() {
            return R.string.SIM_CHECK_NET_TITLE;
        }

        @Override
        @Deprecated
        public String[] getSolutionTexts() {
            String[] texts = {
                    "1. 出去走走，您所处的位置可能信号不佳",
                    "2. apn 设置有误，点击进行设置（如果您知道运营准确提供的 apn）"
            };
            return texts;
        }

        @Override
        public int[] getSolutionResIds() {
            int[] resIds = {
                    R.string.SIM_SOLUTION_DEVICE_NETWORK_1,
                    R.string.SIM_SOLUTION_DEVICE_NETWORK_2
            };
            return resIds;
        }

    };

    /**
     * Title and solutions shown when a GPS device has no network; its second solution is the APN
     * setting.
     */
    public static class ErrorTextGroup {

        /**
         * Delegates to the offline title resource of GPS_NETWORK_ITEM.
         */
        public static int getApnTitle() {
            return GPS_NETWORK_ITEM.getOfflineTitleRes();
        }

        /**
         * Returns the whole two-entry solution array, a fresh one per call, not just the APN
         * entry.
         */
        public static int[] getApnDetails() {
            return GPS_NETWORK_ITEM.getSolutionResIds();
        }
    }

    /**
     * Contract for one check: getTitleRes and getOfflineTitleRes pair with getOnlineText and
     * getOfflineText, and getSolutionResIds with getSolutionTexts; the three deprecated methods
     * give inline strings in place of resources.
     */
    public static abstract class TroubleshootItem {

        @Deprecated
        public abstract String getOnlineText();

        public abstract int getTitleRes();

        @Deprecated
        public abstract String getOfflineText();

        public abstract int getOfflineTitleRes();

        @Deprecated
        public abstract String[] getSolutionTexts();

        /**
         * Implementations here return a new array per call, and its length need not match
         * getSolutionTexts, e.g. BLUETOOTH_ITEM has three texts but two ids, so the two lists
         * cannot be paired by index.
         */
        public abstract int[] getSolutionResIds();

    }

}
