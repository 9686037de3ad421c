/*
 * Persists each device's state in mt_device, keyed by serial number, and keeps four companion DAOs
 * in step: usage modes, control profiles, and, for device type 1, SIM and GPS info. Whole-state
 * writes (save, updateDevice) go to the companions first and then to the main row. Most
 * single-field updates funnel through updateValuesNotify, which stamps update_time in seconds and
 * posts a MyntEvent with code 1101. Deletes fan out to every companion with the same sn filter.
 * readDevice also pulls each device's companion data, so queries return fully assembled
 * DeviceState objects.
 */
package com.melnovan.mynt.persistence.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.melnovan.mynt.BitOps;
import com.melnovan.mynt.Constants;
import com.melnovan.mynt.api.mode.ControlMode;
import com.melnovan.mynt.event.DeviceStateEvent;
import com.melnovan.mynt.event.EventBus;
import com.melnovan.mynt.event.MyntEvent;
import com.melnovan.mynt.model.ActivityInfo;
import com.melnovan.mynt.model.EventCode;
import com.melnovan.mynt.model.SportData;
import com.melnovan.mynt.model.SportSummary;
import com.melnovan.mynt.device.DeviceState;
import com.melnovan.mynt.persistence.db.schema.DeviceSchema;

import java.util.ArrayList;
import java.util.List;

public class DeviceDao extends BaseDao
        implements BaseDao.Cursor2Object, DeviceSchema {

    private static final String TAG = DeviceDao.class.getSimpleName();

    /**
     * All four companions are filtered by an sn column, so removeBySn reuses one where clause for
     * every table.
     */
    private MtUsageDao usageDao = new MtUsageDao();
    private MtControlDao controlDao = new MtControlDao();
    private SimInfoDao simInfoDao = new SimInfoDao();
    private GpsInfoDao gpsInfoDao = new GpsInfoDao();

    public DeviceDao() {
        super("mt_device");
    }

    /**
     * 读取全部MYNT。
     */
    public List<DeviceState> findAll() {
        String sql = "SELECT * FROM " + tableName;
        return queryList(sql, this);
    }

    /**
     * 按SN读。
     *
     * @param sn SN号码
     */
    public DeviceState findBySn(String sn) {
        // sn goes through String.valueOf before escaping, so a null sn searches for the literal
        // text null instead of failing.
        String sql = String.format("SELECT * FROM " + tableName + " WHERE %s=%s", "sn",
                DatabaseUtils.sqlEscapeString(String.valueOf(sn)));
        return (DeviceState) queryOne(sql, this);
    }

    public List<DeviceState> findLost() {
        // Filtering happens in memory after loading every device, including each device's
        // companion data.
        List<DeviceState> all = findAll();
        List<DeviceState> result = new ArrayList<>();

        for (DeviceState state : all) {
            int flags = state.getFlags();
            boolean lost = BitOps.testBits(flags, Constants.STATE_FLAG_LOST, Constants.STATE_MASK_LOST);
            if (lost) {
                result.add(state);
            }
        }

        return result;
    }

    public List<DeviceState> findByMyntType(int type) {
        // type is formatted with %d, so it enters the SQL as a plain integer.
        String sql = String.format("SELECT * FROM %s WHERE %s=%d", tableName, "mynt_type", type);
        return queryList(sql, this);
    }

    /**
     * Insert或Update。
     *
     * @param state Devic状态。
     * @return Insert
     */
    public boolean save(DeviceState state) {
        ContentValues values = toContentValues(state);

        List<SportData> modes = state.getModes();
        List<SportSummary> extensions = state.getProfiles();

        // Companion rows are written before the main row and are kept even if the main insert
        // fails.
        usageDao.saveAll(modes);
        controlDao.saveAll(extensions);

        // SIM and GPS info are stored only for device type 1.
        boolean isFirstBand = state.getDeviceType() == 1;
        if (isFirstBand) {
            simInfoDao.saveOrUpdate(state.getSerialNumber(), state.getSimInfo());
            gpsInfoDao.saveOrUpdate(state.getSerialNumber(), state.getGpsInfo());
        }

        boolean result = insert(values);
        // Event 1102 is posted only when the main row was written.
        if (result) {
            MyntEvent event = new MyntEvent(state.getSerialNumber(), 1102);
            postEvent(event);
        }

        return result;
    }

    public int removeBySn(String sn) {
        String where = "sn=?";
        String[] args = new String[]{sn};

        // The main row is deleted first, and event 1103 fires only if it existed. Companion rows
        // are deleted regardless, so companion data for an sn with no device row is cleared too.
        int deleted = delete3(where, args);

        if (deleted > 0) {
            MyntEvent event = new MyntEvent(sn, 1103);
            postEvent(event);
        }

        usageDao.delete3(where, args);
        controlDao.delete3(where, args);
        gpsInfoDao.delete3(where, args);
        simInfoDao.delete3(where, args);

        return deleted;
    }

    @Override
    public int clearAll() {
        // Companion tables are emptied before the main table. Event 1104 carries no serial number
        // and fires only if device rows were deleted.
        usageDao.clearAll();
        controlDao.clearAll();
        simInfoDao.clearAll();
        gpsInfoDao.clearAll();

        int deleted = delete3(null, null);
        if (deleted > 0) {
            MyntEvent event = new MyntEvent(1104);
            postEvent(event);
        }

        return deleted;
    }

    public int updateCloudId(String sn, String cloudId, long date) {
        ContentValues values = new ContentValues();
        values.put("cloud_id", cloudId);
        // Supplying update_time here stops updateValuesNotify from stamping the current time, so
        // date is stored as given.
        values.put("update_time", date);

        return updateValues(sn, values);
    }

    public int updateDevice(DeviceState pState, long date) {

        List<SportData> modes = pState.getModes();
        // Modes and profiles are saved one at a time, and a DeviceStateEvent is posted after each
        // group even when its list is empty.
        for (SportData mode : modes) {
            usageDao.save(mode);
        }
        EventBus.getInstance().post(new DeviceStateEvent(pState.getSerialNumber(), 1007));

        List<SportSummary> extensions = pState.getProfiles();
        for (SportSummary extension : extensions) {
            controlDao.save(extension);
        }
        EventBus.getInstance().post(new DeviceStateEvent(pState.getSerialNumber(), 1006));

        boolean isFirstBand = pState.getDeviceType() == 1;
        if (isFirstBand) {
            simInfoDao.saveOrUpdate(pState.getSerialNumber(), pState.getSimInfo());
            gpsInfoDao.saveOrUpdate(pState.getSerialNumber(), pState.getGpsInfo());
        }

        ContentValues values = toContentValues(pState);
        // sn is the where key, so it is dropped from the changed columns, and update_time becomes
        // date instead of the state's own value.
        values.remove("sn");
        values.put("update_time", date);

        return updateValues(pState.getSerialNumber(), values);
    }

    public int updateSimType(String sn, int type) {
        int updated = simInfoDao.updateType(sn, type);
        // Returns -1 when the SIM update changed no rows. Otherwise update_time is set to now and
        // event 1101 is posted.
        return updated > 0 ? updateTimeColumn(sn, 0, true) : -1;
    }

    public int updateSimStatus(String sn, int status) {
        int updated = simInfoDao.updateStatus(sn, status);
        return updated > 0 ? updateTimeColumn(sn, 0, true) : -1;
    }

    public int updateSimInfo(String sn, EventCode event) {
        int updated = simInfoDao.updateSimInfo(sn, event);
        // event.endTime becomes update_time, or the current time in seconds when it is 0.
        return updated > 0 ? updateTimeColumn(sn, event.endTime, true) : -1;
    }

    /**
     * 存储设备名称。
     */
    public int updateName(String sn, String name) {
        return putStringColumn(sn, "name", name);
    }

    /**
     * 存储设备蓝牙MAC地址。
     */
    public int updateMac(String sn, String mac) {
        return putStringColumn(sn, "mac", mac);
    }

    /**
     * 存储配对密码。
     */
    public int updatePassword(String sn, String password) {
        return putStringColumn(sn, "password", password);
    }

    /**
     * pic_time is left unchanged.
     */
    public int updatePic(String sn, String pic) {
        ContentValues values = new ContentValues();
        values.put("pic", pic);
        return updateValues(sn, values);
    }

    @Deprecated
    public int updatePicWithTime(String sn, String pic, long picTime) {
        ContentValues values = new ContentValues();
        values.put("pic_time", picTime);
        values.put("pic", pic);

        return updateValues(sn, values);
    }

    public int updateAuthority(String sn, int authority) {
        int updated = gpsInfoDao.updateAuthority(sn, authority);
        // Like updateWorkStatusAt and updateStepGoal, a GPS update that changes no rows returns
        // its own count, 0 or -1, rather than the fixed -1 the SIM updates use.
        return updated > 0 ? updateTimeColumn(sn, 0, true) : updated;
    }

    /**
     * 存储设备最后定位。
     */
    public int updateLocation(String sn, double latitude, double longitude, long time) {
        int accuracy = 0;
        return updateLocationWithAccuracy(sn, latitude, longitude, time, accuracy);
    }

    public int updateLocationWithAccuracy(String sn, double latitude, double longitude, long time, int accuracy) {
        AddressDao Dao = new AddressDao();
        // cacheLocation runs before the write, and the outcome of its address lookup does not
        // affect the returned count.
        Dao.cacheLocation(latitude, longitude);

        ContentValues values = new ContentValues();
        values.put("latitude", latitude);
        values.put("longitude", longitude);
        values.put("location_time", time);
        values.put("location_accuracy", accuracy);

        return updateValues(sn, values);
    }

    public int updateVersions(String sn, String firmware, String software, String hardware) {
        ContentValues values = new ContentValues();
        values.put("firmware_version", firmware);
        values.put("software_version", software);
        values.put("hardware_version", hardware);

        // The generic notification is suppressed, so only event 1107 is posted for a version
        // change.
        int updated = updateValuesNotify(sn, values, false);
        if (updated > 0) {
            MyntEvent event = new MyntEvent(sn, 1107);
            postEvent(event);
        }

        return updated;
    }

    public int updateModeConfig(String sn, ActivityInfo info) {
        // Returns -1 for an empty sn or null info. The device row's update_time is not touched
        // here.
        if (TextUtils.isEmpty(sn) || info == null) {
            return -1;
        }

        return gpsInfoDao.updateSportData(sn, info);
    }

    public int updateWorkStatus(String sn, int workStatus) {
        return updateWorkStatusAt(sn, workStatus, 0);
    }

    public int updateWorkStatusAt(String sn, int workStatus, long date) {
        int result = gpsInfoDao.updateWorkStatus(sn, workStatus);
        // A date of 0 means the current time in seconds.
        return result > 0 ? updateTimeColumn(sn, date, true) : result;
    }

    public int updateExtension(String pSn, SportSummary pExtension) {
        controlDao.save(pExtension);

        // The values are empty, so the update only refreshes update_time. It also confirms the
        // device row exists before event 1105 is posted.
        ContentValues values = new ContentValues();
        int updated = updateValuesNotify(pSn, values, false);
        if (updated > 0) {
            MyntEvent event = new MyntEvent(pSn, 1105);
            postEvent(event);
        }

        return updated;
    }

    public int updateFunction(String pSn, SportData pFunction) {
        usageDao.save(pFunction);

        ContentValues values = new ContentValues();
        // Follows the same pattern as updateExtension, posting event 1106 after the usage mode is
        // saved.
        int updated = updateValuesNotify(pSn, values, false);
        if (updated > 0) {
            MyntEvent event = new MyntEvent(pSn, 1106);
            postEvent(event);
        }

        return updated;
    }

    public int updateStepGoal(String sn, int stepGoal) {
        int updated = gpsInfoDao.updateStepGoal(sn, stepGoal);
        return updated > 0 ? updateTimeColumn(sn, 0, true) : updated;
    }

    public int updateState(String sn, int state) {
        // This goes through the notifying path, so a successful update posts event 1101 and then
        // event 1116 with the new state value.
        int updated = putIntColumn(sn, "state", state);

        if (updated > 0) {
            MyntEvent event = new MyntEvent(1116, sn, state);
            EventBus.getInstance().post(event);
        }

        return updated;
    }

    public int updateLocationTime(String sn, long time) {
        ContentValues values = new ContentValues();
        values.put("location_time", time);

        // Only location_time changes; the coordinates and the address cache are left as they are.
        return updateValuesNotify(sn, values, true);
    }

    public int updateBattery(String sn, int status) {
        // The battery value goes through the generic path and posts event 1101 on success.
        return putIntColumn(sn, "battery", status);
    }

    public int updateIccid(String sn, String iccid) {
        // Same contract as the other SIM updates: returns -1 when the ICCID update changed
        // nothing.
        int updated = simInfoDao.updateIccid(sn, iccid);
        return updated > 0 ? updateTimeColumn(sn, 0, true) : -1;
    }

    public int updateControlMode(String sn, int mode) {
        ContentValues values = new ContentValues();
        values.put("control_mode", mode);

        // Posts event 1105 instead of 1101, the same code updateExtension uses.
        int updated = updateValuesNotify(sn, values, false);
        if (updated > 0) {
            MyntEvent event = new MyntEvent(sn, 1105);
            postEvent(event);
        }

        return updated;
    }

    public int updateUsage(String sn, int mode) {
        ContentValues values = new ContentValues();
        values.put("usage", mode);

        // Posts event 1106, matching updateFunction.
        int updated = updateValuesNotify(sn, values, false);
        if (updated > 0) {
            MyntEvent event = new MyntEvent(sn, 1106);
            postEvent(event);
        }

        return updated;
    }

    public int updateUsageColorGradient(String sn, String usageColorGradient) {
        return putStringColumn(sn, "usage_color_gradient", usageColorGradient);
    }

    public int updateLostFlag(String sn, boolean lost) {
        // This is a read-modify-write: the current flags are read, changed through
        // BitOps.selectBits with the lost flag and mask, and written back as the whole state
        // column. Returns -1 when no row exists.
        DeviceState state = findBySn(sn);
        if (state == null) {
            return -1;
        }

        int flags = state.getFlags();
        flags = BitOps.selectBits(flags, Constants.STATE_FLAG_LOST, Constants.STATE_MASK_LOST, lost);

        return putIntColumn(sn, "state", flags);
    }

    public int updateFoundFlag(String sn, boolean found) {
        DeviceState state = findBySn(sn);
        if (state == null) {
            return -1;
        }

        int flags = state.getFlags();
        // Uses the found flag with the same mask as updateLostFlag.
        flags = BitOps.selectBits(flags, Constants.STATE_FLAG_FOUND, Constants.STATE_MASK_LOST, found);

        return putIntColumn(sn, "state", flags);
    }

    public int updateControlEnableFlag(String sn, boolean enabled) {
        DeviceState pState = findBySn(sn);
        if (pState == null) {
            return -1;
        }

        int flags = pState.getFlags();
        // The control-enable constant serves as both flag and mask.
        flags = BitOps.selectBits(flags, Constants.STATE_FLAG_CONTROL_ENABLE, Constants.STATE_FLAG_CONTROL_ENABLE, enabled);

        return putIntColumn(sn, "state", flags);
    }

    private int putIntColumn(String sn, String column, int value) {
        ContentValues values = new ContentValues();
        values.put(column, value);

        return updateValues(sn, values);
    }

    private int putStringColumn(String pSn, String pColumn, String pValue) {
        ContentValues values = new ContentValues();
        values.put(pColumn, pValue);

        return updateValues(pSn, values);
    }

    private int updateValues(String pSn, ContentValues pValues) {
        return updateValuesNotify(pSn, pValues, true);
    }

    private int updateValuesNotify(String pSn, ContentValues pValues, boolean pNotify) {
        // update_time is added in seconds only when the caller did not supply one. The where
        // clause always matches by sn.
        if (!pValues.containsKey("update_time")) {
            pValues.put("update_time", System.currentTimeMillis() / 1000);
        }

        int updated = update3(pValues, "sn=?", new String[]{pSn});
        // No event is posted when nothing matched or update3 failed with -1.
        if (updated > 0 && pNotify) {
            MyntEvent event = new MyntEvent(pSn, 1101);
            postEvent(event);
        }

        return updated;
    }

    private int updateTimeColumn(String pSn, long pTime, boolean pNotify) {
        ContentValues values = new ContentValues();
        // A value of 0 stands for the current time in seconds, so callers pass 0 to mean now.
        if (pTime == 0) {
            pTime = System.currentTimeMillis() / 1000;
        }
        values.put("update_time", pTime);

        int updated = update3(values, "sn=?", new String[]{pSn});
        if (updated > 0 && pNotify) {
            MyntEvent event = new MyntEvent(pSn, 1101);
            postEvent(event);
        }

        return updated;
    }

    private void postEvent(@NonNull MyntEvent pEvent) {
        EventBus.getInstance().post(pEvent);
    }



    public DeviceState readDevice(Cursor cursor) {
        DeviceState state = new DeviceState();
        state.setCloudId(cursor.getString(cursor.getColumnIndex("cloud_id")));
        state.setName(cursor.getString(cursor.getColumnIndex("name")));
        state.setSerialNumber(cursor.getString(cursor.getColumnIndex("sn")));
        state.setMac(cursor.getString(cursor.getColumnIndex("mac")));
        state.setPassword(cursor.getString(cursor.getColumnIndex("password")));
        state.setPic(cursor.getString(cursor.getColumnIndex("pic")));
        state.setLatitude(cursor.getDouble(cursor.getColumnIndex("latitude")));
        state.setLongitude(cursor.getDouble(cursor.getColumnIndex("longitude")));
        state.setLocationAccuracy(cursor.getInt(cursor.getColumnIndex("location_accuracy")));
        state.setFirmwareVersion(cursor.getString(cursor.getColumnIndex("firmware_version")));
        state.setHardwareVersion(cursor.getString(cursor.getColumnIndex("hardware_version")));
        state.setSoftwareVersion(cursor.getString(cursor.getColumnIndex("software_version")));
        state.setUsage(cursor.getInt(cursor.getColumnIndex("usage")));
        // A stored control_mode of 0 is read back as the custom control mode, the same default
        // toContentValues applies on write.
        int controlModeValue = cursor.getInt(cursor.getColumnIndex("control_mode"));
        if (controlModeValue == 0) {
            // 数据库没有值时，给定默认值
            controlModeValue = ControlMode.CONTROL_MODE_CUSTOM.value();
        }
        state.setControlMode(controlModeValue);
        state.setUpdateTime(cursor.getLong(cursor.getColumnIndex("update_time")));
        state.setPicTime(cursor.getLong(cursor.getColumnIndex("pic_time")));

        state.setFlags(cursor.getInt(cursor.getColumnIndex("state")));
        state.setUsageColorGradient(cursor.getString(cursor.getColumnIndex("usage_color_gradient")));
        // location_time is read with getInt, unlike update_time and pic_time, which use getLong.
        state.setLocationTime(cursor.getInt(cursor.getColumnIndex("location_time")));
        state.setDeviceType(cursor.getInt(cursor.getColumnIndex("mynt_type")));
        state.setBattery(cursor.getInt(cursor.getColumnIndex("battery")));

        // Each device read triggers lookups in all four companion DAOs by sn.
        List<SportData> modes = usageDao
                .findBySn(state.getSerialNumber());
        List<SportSummary> extensions = controlDao
                .findBySn(state.getSerialNumber());

        state.setModes(modes);
        state.setProfiles(extensions);

        state.setSimInfo(simInfoDao.findBySn(state.getSerialNumber()));
        state.setGpsInfo(gpsInfoDao.findBySn(state.getSerialNumber()));

        return state;
    }

    @Override
    public Object cursor2Object(Cursor cursor) {
        return readDevice(cursor);
    }

    /**
     * Maps every main-table column, including sn, which updateDevice removes before updating.
     */
    private ContentValues toContentValues(DeviceState pState) {
        ContentValues values = new ContentValues();
        values.put("cloud_id", pState.getCloudId());
        values.put("name", pState.getName());
        values.put("sn", pState.getSerialNumber());
        values.put("mac", pState.getMac());
        values.put("password", pState.getPassword());
        values.put("pic", pState.getPic());
        values.put("latitude", pState.getLatitude());
        values.put("longitude", pState.getLongitude());
        values.put("location_accuracy", pState.getLocationAccuracy());
        values.put("firmware_version", pState.getFirmwareVersion());
        values.put("hardware_version", pState.getHardwareVersion());
        values.put("software_version", pState.getSoftwareVersion());
        values.put("usage", pState.getUsage());
        int controlModeValue = pState.getControlMode();
        if (controlModeValue == 0) {
            // 保存时，如果控制场景为0时，给定默认值
            controlModeValue = ControlMode.CONTROL_MODE_CUSTOM.value();
        }
        values.put("control_mode", controlModeValue);
        // update_time is copied from the state, so save keeps the caller's timestamp instead of
        // stamping the current time.
        values.put("update_time", pState.getUpdateTime());
        values.put("pic_time", pState.getPicTime());

        values.put("state", pState.getFlags());
        values.put("location_time", pState.getLocationTime());
        values.put("usage_color_gradient", pState.getUsageColorGradient());
        values.put("mynt_type", pState.getDeviceType());
        values.put("battery", pState.getBattery());

        return values;
    }

}
