/*
 * Drives one lazily created MediaPlayer through its own state machine (IDLE, PREPARING, PLAYING,
 * PAUSED, STOPPED), playing a file path, an asset or a raw resource with a loop count. Play builds
 * a Request, and playRequest resets the MediaPlayer, sets the source and prepares it
 * asynchronously. The prepared callback records the request as current and starts playback, and
 * the completion callback replays or stops according to the request's loop counters. State changes
 * are reported both to overridable protected hooks and to an optional OnSoundListener.
 */
package com.melnovan.mynt.media;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import com.melnovan.common.Logger;

import java.io.IOException;

public class SoundPlayer {

    /**
     * Loop counts are extra plays after the first: 0 plays once, 10 plays eleven times, and any
     * value of -1 or below repeats until stopped.
     */
    public static final int LOOP_NONE = 0;
    public static final int LOOP_FOREVER = -1;
    public static final int LOOP_REPEAT = 10;

    /**
     * These select how prepareSource reads Request.source: a String path, a String asset name, or
     * an Integer raw resource id.
     */
    public static final int SOURCE_PATH = 0;
    public static final int SOURCE_ASSET = 1;
    public static final int SOURCE_RAW = 2;

    public enum State {
        IDLE,
        PREPARING,
        PLAYING,
        PAUSED,
        STOPPED,
    }

    public static class Request {

        /**
         * Object as source file name or resource id
         */
        public Object source;
        public int sourceType;

        public int loops;
        /**
         * Copied from loops when preparation finishes and counted down on each completion.
         * Playback stops once it reaches 0.
         */
        public int remainingLoops;
    }

    private MediaPlayer mediaPlayer;

    protected Context context;

    /**
     * Assigned only in the prepared callback, so during PREPARING it still refers to the previous
     * request.
     */
    private Request currentRequest;

    private State state = State.IDLE;

    private OnSoundListener listener;

    public void setListener(OnSoundListener listener) {
        this.listener = listener;
    }

    public SoundPlayer(Context context) {
        this.context = context;
    }

    private MediaPlayer getMediaPlayer() {
        if (this.mediaPlayer == null) {
            this.mediaPlayer = new MediaPlayer();
        }
        return this.mediaPlayer;
    }

    private void releaseMediaPlayer() {
        if (this.mediaPlayer == null) {
            return;
        }

        this.mediaPlayer.release();
        this.mediaPlayer = null;
    }

    public State getState() {
        return state;
    }

    public boolean isIdle() {
        return state == State.IDLE;
    }

    public boolean isPlaying() {
        return state == State.PLAYING;
    }

    /**
     * Counts preparation as busy, unlike isPlaying.
     */
    public boolean isBusy() {
        return (state == State.PLAYING) || (state == State.PREPARING);
    }

    public boolean isPaused() {
        return state == State.PAUSED;
    }

    public boolean isStopped() {
        return state == State.STOPPED;
    }

    /**
     * True only while a prepared MediaPlayer has not been stopped, which is when seek, position
     * and duration query it.
     */
    public boolean isStarted() {
        return (state == State.PLAYING) || (state == State.PAUSED);
    }

    protected void onPrepared() {}
    protected void onResumed() {}
    protected void onPaused() {}
    protected void onStopped(boolean isAutoComplete) {}

    public void seek(int msec) {
        if (isStarted()) {
            this.getMediaPlayer().seekTo(msec);
        }
    }

    public int getPosition() {
        if (isStarted()) {
            return this.getMediaPlayer().getCurrentPosition();
        }
        return 0;
    }

    public int getDuration() {
        if (isStarted()) {
            return this.getMediaPlayer().getDuration();
        }
        return 0;
    }

    /**
     * Has no effect before a request has been prepared. The next prepare refills remainingLoops
     * from loops anyway.
     */
    public void setLoopCount(int loopCount) {
        if (this.currentRequest != null) {
            this.currentRequest.loops = loopCount;
            this.currentRequest.remainingLoops = loopCount;
        }
    }

    public void replay() {
        // Does nothing if no request was ever prepared, or after reset.
        if (this.currentRequest == null) {
            return;
        }

        this.playRequest(this.currentRequest);
    }

    public void play(String source) {
        this.play(source, LOOP_NONE, SOURCE_PATH);
    }

    public void play(String source, int loopCount) {
        this.play(source, loopCount, SOURCE_PATH);
    }

    /**
     * play sound
     *
     * @param source Object as source file name or resource id
     * @param loopCount LOOP_NONE means play only a time.
     *                  1 means loop 1 time, that is, totally 2 times.
     *                  LOOP_FOREVER means loop forever.
     * @param sourceType SOURCE_PATH, SOURCE_ASSET or SOURCE_RAW
     */
    public void play(Object source, int loopCount, int sourceType) {
        Request request = new Request();
        request.source = source;
        request.sourceType = sourceType;
        request.loops = loopCount;

        this.playRequest(request);
    }

    private void playRequest(final Request request) {
        final MediaPlayer mp = this.getMediaPlayer();
        // Identity decides whether this is a restart: only the recorded currentRequest object
        // counts.
        boolean sameRequest = request == this.currentRequest;

        // A started request is rewound and restarted on the same prepared MediaPlayer without
        // re-preparing, which is how the completion callback loops. If the player was paused, the
        // resume hooks fire first.
        if (sameRequest && this.isStarted()) {
            // replay
            if (this.isPaused()) {
                this.onResumed();
                if (this.listener != null) {
                    this.listener.onSoundResume();
                }
            }
            this.state = State.PLAYING;
            mp.seekTo(0);
            mp.start();
            return;
        }

        try {
            // The state goes to IDLE before reset, so a failure in reset or in source setup leaves
            // the player idle, and the catch only prints the exception.
            this.state = State.IDLE;
            mp.reset();

            this.prepareSource(mp, request);
            mp.setOnPreparedListener(mediaPlayer -> {
                this.state = State.PLAYING;
                // The loop budget is refilled here, so each fresh start, including a replay from
                // STOPPED, counts its loops anew.
                request.remainingLoops = request.loops;
                this.currentRequest = request;
                mediaPlayer.start();

                this.onPrepared();
                if (this.listener != null) {
                    this.listener.onSoundPlay();
                }
            });
            // Errors are only logged. Returning false tells MediaPlayer the error was not handled,
            // so it goes on to call the completion listener.
            mp.setOnErrorListener((mediaPlayer, what, extra) -> {
                Logger.e("onSyncError", String.format("what: %d; extra: %d", what, extra));
                return false;
            });
            mp.setOnCompletionListener(mediaPlayer -> {
                // After a reset there is no request, so nothing is replayed.
                if (this.currentRequest == null) {
                    return;
                }

                // Example with loops 2: prepare sets remaining to 2. The first completion drops it
                // to 1 and rewinds, the second drops it to 0 and rewinds, and the third calls stop
                // with manual false, for three plays in all.
                if (this.currentRequest.loops <= LOOP_FOREVER) {
                    // loop forever
                    this.playRequest(this.currentRequest);

                } else if (this.currentRequest.loops == LOOP_NONE) {
                    this.stop(false);
                    return;

                } else {
                    if (this.currentRequest.remainingLoops > 0) {
                        this.currentRequest.remainingLoops--;
                        this.playRequest(this.currentRequest);
                        return;
                    } else {
                        this.stop(false);
                        return;
                    }
                }
            });

            // PREPARING is set after the listeners are attached and just before prepareAsync, so
            // isBusy reports the pending start.
            this.state = State.PREPARING;
            mp.prepareAsync();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean prepareSource(MediaPlayer mp, Request request) throws IOException {
        if (request.sourceType == SOURCE_ASSET) {
            AssetFileDescriptor resourceFile = this.context.getAssets().openFd((String) request.source);
            // The descriptor's offset and length select the sound inside the packed asset. The
            // descriptor is closed as soon as setDataSource returns.
            mp.setDataSource(resourceFile.getFileDescriptor(), resourceFile.getStartOffset(), resourceFile.getLength());
            resourceFile.close();
            return true;

        } else if (request.sourceType == SOURCE_RAW) {
            AssetFileDescriptor resourceFile = this.context.getResources().openRawResourceFd((Integer) request.source);
            // A null descriptor returns false without setting a source.
            if (resourceFile == null) {
                return false;
            }
            mp.setDataSource(resourceFile.getFileDescriptor(), resourceFile.getStartOffset(), resourceFile.getLength());
            resourceFile.close();
            return true;

        } else {
            // Any other source type, including SOURCE_PATH, treats source as a path string.
            mp.setDataSource((String) request.source);
            return true;
        }
    }

    public void resume() {
        if (this.isPaused()) {
            this.state = State.PLAYING;
            this.getMediaPlayer().start();

            this.onResumed();
            if (this.listener != null) {
                this.listener.onSoundResume();
            }
        }
    }

    public void pause() {
        if (this.isPlaying()) {
            this.getMediaPlayer().pause();
            this.state = State.PAUSED;

            this.onPaused();
            if (this.listener != null) {
                this.listener.onSoundPause();
            }
        }
    }

    public boolean stop() {
        return this.stop(true);
    }

    public boolean stop(boolean manual) {
        // Returns false when nothing was started, so the hooks and listener fire at most once per
        // start.
        if (this.isIdle() || this.isStopped()) {
            return false;
        }

        this.getMediaPlayer().stop();
        this.state = State.STOPPED;

        this.onStopped(manual);
        if (this.listener != null) {
            this.listener.onSoundStop(manual);
        }

        return true;
    }

    /**
     * Unlike stop, fires no hooks or listener. The next play creates a new MediaPlayer.
     */
    public void reset() {
        this.releaseMediaPlayer();

        this.currentRequest = null;

        this.state = State.IDLE;
    }

    public interface OnSoundListener {
        void onSoundPlay();
        void onSoundResume();
        void onSoundPause();
        void onSoundStop(boolean manual);
    }
}
