/*
 * Wraps a lazily created SoundPlayer bound to one fixed raw resource and forwards a listener to it
 * whenever it exists. Play either starts a fresh request or stops and restarts the current one
 * with a new loop count. Release drops the player, so the next play builds a new one.
 */
package com.melnovan.mynt.media;

import android.content.Context;

public class AlarmPlayer {

    private SoundPlayer player;

    private Context context;
    private int resId;

    private OnAlarmListener listener;

    public AlarmPlayer(Context context, int resId) {
        this.context = context;
        this.resId = resId;
    }

    private SoundPlayer getPlayer() {
        if (this.player == null) {
            this.player = new SoundPlayer(this.context);
            this.player.setListener(this.listener);
        }
        return this.player;
    }

    public void setListener(OnAlarmListener listener) {
        this.listener = listener;
        // Forwarded at once only if the player exists; otherwise getPlayer attaches it on
        // creation.
        if (this.player != null) {
            this.player.setListener(this.listener);
        }
    }

    public boolean isPlaying() {
        return this.player != null && this.player.isBusy();
    }

    public void playOnce() {
        play(SoundPlayer.LOOP_NONE);
    }

    public void playRepeated() {
        play(SoundPlayer.LOOP_REPEAT);
    }

    public boolean play(int loopCount) {
        if (this.getPlayer().isIdle()) {
            // Idle means no request yet or a reset player, so a new raw-resource request is built.
            this.player.play(this.resId, loopCount, SoundPlayer.SOURCE_RAW);
        } else {
            // Stop fires onSoundStop with manual true before the restart. Replay then reuses the
            // recorded request and fully re-prepares it, because the state is now STOPPED.
            this.player.stop();
            this.player.setLoopCount(loopCount);
            this.player.replay();
        }
        return true;
    }

    public boolean stop() {
        return this.player != null && this.player.stop();
    }

    public void release() {
        if (this.player == null) {
            return;
        }

        this.player.reset();
        this.player = null;
    }

    public interface OnAlarmListener
            extends SoundPlayer.OnSoundListener {

    }
}
