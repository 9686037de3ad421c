/*
 * Runs a fixed list of polling tasks each time the service is started, and offers static helpers
 * that schedule or cancel repeated starts of a service through AlarmManager. onCreate flags the
 * service as running in the application and registers the tasks. onStartCommand starts each task,
 * and onDestroy clears the list and resets the flag.
 */
package com.melnovan.mynt.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.annotation.Nullable;

import com.melnovan.mynt.MyntApplication;
import com.melnovan.mynt.task.SsidSaveTask;
import com.melnovan.mynt.task.ThreadTask;

import java.util.ArrayList;
import java.util.List;

public class PollingService extends BaseService  {

    public static final String ACTION= "com.melnovan.mynt.service.PollingService";

    //轮询任务集合
    private List<ThreadTask> mTasks;

    public PollingService() {
        mTasks = new ArrayList<ThreadTask>();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        MyntApplication.getInstance().setPollingServiceState(true);
        registerTasks();
    }
    private void registerTasks() {
        // Only an SsidSaveTask is registered, once per service instance, and later start commands
        // reuse it.
        SsidSaveTask ssidSaveTask = new SsidSaveTask();
        mTasks.add(ssidSaveTask);
    }
    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        for (ThreadTask task : mTasks) {
            // Every start command calls start on each task again, so each alarm-driven start
            // repeats the tasks.
            task.start();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mTasks.clear();
        MyntApplication.getInstance().setPollingServiceState(false);
    }

    /**
     * 开启轮询服务
     * @param seconds 时间间隔,单位秒
     * @param cls 需要轮询的服务
     * @param action 标识
     */
    public static void startPollingService(Context context, int seconds, Class<?> cls, String action) {
        AlarmManager manager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, cls);
        intent.setAction(action);
        // Request code 0 with the same component and action yields the same PendingIntent. A
        // repeat call therefore replaces the earlier alarm instead of adding one, and
        // stopPollingService can find it.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // 开始时间
        long triggerAtTime = SystemClock.elapsedRealtime();
        // The first start fires immediately. Example: seconds 60 gives 60000 ms between starts,
        // counted from boot, and the alarm wakes the device.
        int interval = seconds * 1000;
        manager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                triggerAtTime, interval, pendingIntent);
    }
    /**
     * 停止轮询服务
     */
    public static void stopPollingService(Context context, Class<?> cls,
                                          String action) {
        AlarmManager manager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, cls);
        intent.setAction(action);
        // Built with the same class, action, request code and flags as in startPollingService, so
        // it matches the scheduled alarm for cancel.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        manager.cancel(pendingIntent);
    }
}
