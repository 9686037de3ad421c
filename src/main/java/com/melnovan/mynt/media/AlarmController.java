/*
 * Plays three raw sounds, an alarm, a reminder ringtone and a GPS help cue, through one
 * AlarmPlayer each, from a single process-wide instance. All three players share one saved-volume
 * slot. The first sound to start records the music-stream volume, every start pushes the volume to
 * maximum, and any stop puts the recorded level back and clears the flag. Only the reminder
 * player's callbacks set the active flag. That flag blocks playAlarm and decides which way
 * toggleReminding goes. Turning the reminder on also posts one alarm notification, and turning it
 * off dismisses it.
 */
package com.melnovan.mynt.media;

import android.content.Context;

import com.melnovan.mynt.MyntApplication;
import com.melnovan.mynt.R;
import com.melnovan.mynt.notice.AlarmNotification;

public class AlarmController {

    /**
     * True once the reminder has really started, after asynchronous preparation, and false again
     * when it stops or when stopAlarm or stopAlarmIfPlaying clear it.
     */
    private boolean active = false;
    /**
     * Time in ms of the last accepted toggle. It starts at 0, so the first toggle passes the
     * one-second check.
     */
    private long lastToggleTime;

    private Context context;
    private AlarmPlayer alarmPlayer;
    private AlarmPlayer reminderPlayer;
    private AlarmPlayer gpsPlayer;

    private VolumeController volumeController;
    /**
     * Volume from before the first sound raised it. It only means something while volumeRaised is
     * true.
     */
    private int savedVolume;
    private boolean volumeRaised = false;

    private AlarmNotification alarmNotification;

    private AlarmController(Context context, final int alarmRawId, final int reminderRawId, final int gpsRawId) {
        this.context = context;
        this.reminderPlayer = new AlarmPlayer(context, reminderRawId);
        this.alarmPlayer = new AlarmPlayer(context, alarmRawId);
        this.gpsPlayer = new AlarmPlayer(context, gpsRawId);

        this.volumeController = new VolumeController(context);

        this.alarmPlayer.setListener(new AlarmPlayer.OnAlarmListener() {

            @Override
            public void onSoundPlay() {
                // Only the first start saves the level, so a second sound starting over a first
                // keeps the original value. Example: level 5, the alarm starts (saved 5, set to
                // max), then the reminder starts (saved stays 5); either one stopping restores 5.
                if (!AlarmController.this.volumeRaised) {
                    AlarmController.this.savedVolume = volumeController.getVolume();
                    AlarmController.this.volumeRaised = true;
                }
                volumeController.setMaxVolume();
            }

            @Override
            public void onSoundResume() {

            }

            @Override
            public void onSoundPause() {

            }

            @Override
            public void onSoundStop(boolean manual) {
                // Restores the shared saved level even if another player is still sounding. It
                // clears the flag so the next start saves afresh.
                volumeController.setVolume(AlarmController.this.savedVolume);
                AlarmController.this.volumeRaised = false;
            }
        });

        this.reminderPlayer.setListener(new AlarmPlayer.OnAlarmListener() {

            @Override
            public void onSoundPlay() {
                if (!AlarmController.this.volumeRaised) {
                    AlarmController.this.savedVolume = volumeController.getVolume();
                    AlarmController.this.volumeRaised = true;
                }
                volumeController.setMaxVolume();
                // Set here rather than in setReminding because play only begins preparation, so
                // the flag follows real playback.
                AlarmController.this.active = true;
            }

            @Override
            public void onSoundResume() {

            }

            @Override
            public void onSoundPause() {

            }

            @Override
            public void onSoundStop(boolean manual) {
                volumeController.setVolume(AlarmController.this.savedVolume);
                AlarmController.this.volumeRaised = false;
                // Cleared on any stop of the reminder, whether manual or on reaching its last
                // loop.
                AlarmController.this.active = false;
            }
        });

        this.gpsPlayer.setListener(new AlarmPlayer.OnAlarmListener() {

            @Override
            public void onSoundPlay() {
                if (!AlarmController.this.volumeRaised) {
                    AlarmController.this.savedVolume = volumeController.getVolume();
                    AlarmController.this.volumeRaised = true;
                }
                volumeController.setMaxVolume();
            }

            @Override
            public void onSoundResume() {

            }

            @Override
            public void onSoundPause() {

            }

            @Override
            public void onSoundStop(boolean manual) {
                volumeController.setVolume(AlarmController.this.savedVolume);
                AlarmController.this.volumeRaised = false;
            }
        });
    }

    private AlarmController() {
        this(MyntApplication.getInstance(), R.raw.alarm, R.raw.reminder_ringtone_30s, R.raw.gps_help);
    }

    /**
     * The nested holder builds the instance on the first getInstance call, under the JVM's
     * class-initialisation lock.
     */
    private static class AlarmControllerHolder {
        static final AlarmController INSTANCE = new AlarmController();
    }

    public synchronized static AlarmController getInstance() {
        return AlarmControllerHolder.INSTANCE;
    }

    public boolean playGpsHelp() {
        // A loop count of 3 means the cue plays four times in total.
        return this.gpsPlayer != null && this.gpsPlayer.play(3);
    }

    public boolean stopGpsHelp() {
        return this.gpsPlayer != null && this.gpsPlayer.stop();
    }

    public boolean playAlarm(int loopCount) {
        // Refused while the reminder is active or when loopCount is 0 or negative, so the
        // loop-forever value -1 is never accepted here.
        return !this.active && loopCount > 0 && this.alarmPlayer != null && this.alarmPlayer.play(loopCount);
    }

    public boolean stopAlarm() {
        this.active = false;
        return this.alarmPlayer != null && this.alarmPlayer.stop();
    }

    /**
     * Same as playAlarm but ignores the reminder's active flag.
     */
    public boolean playAlarmForced(int loopCount) {
        return loopCount > 0 && this.alarmPlayer != null && this.alarmPlayer.play(loopCount);
    }

    public boolean stopAlarmIfPlaying() {
        if (this.alarmPlayer != null) {
            this.active = false;
            return this.alarmPlayer.stop();
        }
        return false;
    }

    public void setReminding(boolean on) {
        this.setReminding(on, false);
    }

    public boolean setReminding(boolean on, boolean vibration) {
        if (on) {
            if (vibration) {
                VibrationController.getInstance().vibrate();
            }
            // The alarm notification's stop action turns the reminder off again (AlarmReceiver).
            this.showNotification();
            // 12 loops give 13 plays of the reminder ringtone.
            return (this.reminderPlayer != null && this.reminderPlayer.play(12));
        }

        // The notification is dismissed before stopping, even when the reminder was not playing.
        this.hideNotification();

        return this.reminderPlayer != null && this.reminderPlayer.stop();
    }

    public void toggleReminding() {
        long now = System.currentTimeMillis();
        int interval = 1000;
        // Calls less than 1000 ms after the last accepted one are dropped. Toggles at 0, 600 and
        // 1200 ms act only at 0 and 1200.
        if ((now - this.lastToggleTime) < interval) {
            return;
        }

        lastToggleTime = now;
        // The direction follows active, which the reminder listener sets, not whether the
        // notification is shown.
        this.setReminding(!this.active, false);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Releases the three players when the instance is collected. It nulls them so that the
        // play and stop methods return false afterwards.
        if (this.alarmPlayer != null) {
            this.alarmPlayer.release();
            this.alarmPlayer = null;
        }
        if (this.reminderPlayer != null) {
            this.reminderPlayer.release();
            this.reminderPlayer = null;
        }
        if (this.gpsPlayer != null) {
            this.gpsPlayer.release();
            this.gpsPlayer = null;
        }
    }

    private void showNotification() {
        // Only one notification object is kept, so turning the reminder on again while one is
        // shown posts nothing new.
        if (alarmNotification == null) {
            alarmNotification = new AlarmNotification();
            alarmNotification.show();
        }
    }

    private void hideNotification() {
        if (alarmNotification != null) {
            alarmNotification.dismiss();
            // Nulled after dismissing, so the next showNotification builds and posts a fresh one.
            alarmNotification = null;
        }
    }
}
