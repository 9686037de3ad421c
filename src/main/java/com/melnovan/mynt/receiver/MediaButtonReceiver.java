/*
 * Turns media button broadcasts into MusicService commands, acting only on key release. Headset
 * hook and play/pause map to play, while previous and next map to their own service calls; every
 * other key is ignored. Each command carries whether DeviceManager currently holds a foreground
 * activity.
 */
package com.melnovan.mynt.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.melnovan.mynt.manager.DeviceManager;
import com.melnovan.mynt.service.MusicService;

public class MediaButtonReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Passed along with each command; the service opens its player activity only when this is
		// true and music is playing.
		boolean foreground = DeviceManager.foregroundActivity != null;

		if (intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
			KeyEvent key = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
			if (key == null) {
				return;
			}

			// Acting only on ACTION_UP makes one press send one command instead of two, for key
			// down and key up.
			if (key.getAction() != KeyEvent.ACTION_UP) {
				return;
			}

			switch (key.getKeyCode()) {
				case KeyEvent.KEYCODE_HEADSETHOOK:
				case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
					MusicService.play(context, foreground);
					break;
				case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
					MusicService.previous(context, foreground);
					break;
				case KeyEvent.KEYCODE_MEDIA_NEXT:
					MusicService.next(context, foreground);
					break;
			}
		}
	}
}
