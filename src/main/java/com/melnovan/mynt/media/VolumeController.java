/*
 * Reads and sets the media stream volume through AudioManager, clamping any requested level into
 * the range 0 to the music stream's maximum.
 */
package com.melnovan.mynt.media;

import android.content.Context;
import android.media.AudioManager;

public class VolumeController {

    private Context context;
    private AudioManager audioManager;

    public VolumeController(Context context) {
        this.context = context;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public int getVolume() {
        return this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public int getMaxVolume() {
        return this.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    public void setVolume(int stream, int volume) {
        int max = this.getMaxVolume();

        // Example with a music maximum of 15: 20 becomes 15 and -3 becomes 0. Flags 0 change the
        // level without showing the system volume UI.
        if (volume < 0) {
            volume = 0;
        } else if (volume > max) {
            volume = max;
        }

        this.audioManager.setStreamVolume(stream, volume, 0);
    }

    public void setVolume(int volume) {
        this.setVolume(AudioManager.STREAM_MUSIC, volume);
    }

    public void setMaxVolume() {
        this.setVolume(this.getMaxVolume());
    }
}
