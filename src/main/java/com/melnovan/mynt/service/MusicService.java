/*
 * Wraps a MusicPlayer in a service that is both started and bound. The static play, previous, next
 * and stop helpers send action intents through startService, and onStartCommand maps them to
 * player calls. Bound clients get the instance through LocalBinder and call its public methods
 * directly. As the player's listener, it forwards every callback to its registered listeners,
 * refreshes the PlaylistUi notification on pause, change and stop, and stores the current song id
 * and play mode in default shared preferences, which onCreate reads back. The static running flag
 * controls whether unregisterMediaButton acts.
 */
package com.melnovan.mynt.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.melnovan.mynt.R;
import com.melnovan.mynt.player.MusicPlayer;
import com.melnovan.mynt.player.MusicPlayer.PlayerListener;
import com.melnovan.mynt.model.Song;
import com.melnovan.mynt.receiver.MediaButtonReceiver;
import com.melnovan.mynt.ui.MusicActivity;
import com.melnovan.mynt.ui.notification.PlaylistUi;

import java.util.ArrayList;
import java.util.List;

public class MusicService extends BaseService implements PlayerListener {

	/**
	 * music_id and mode serve as preference keys; foreground is an intent extra.
	 */
	static final String EXTRA_MUSIC_ID = "music_id";
	static final String EXTRA_MODE = "mode";
	static final String EXTRA_FOREGROUND = "foreground";

	/**
	 * Becomes true on any start command that carries an intent while songs exist, and false only
	 * on the STOP action; while it is true, unregisterMediaButton does nothing.
	 */
	public static boolean running;
	private LocalBinder binder = new LocalBinder();
	private SharedPreferences preferences;
	private PlaylistUi playlistUi;
	private List<PlayerListener> listeners;
	private MusicPlayer player;

	public class LocalBinder extends Binder {
		public MusicService getService() {
			return MusicService.this;
		}
	}

	public static void play(Context context, boolean foreground) {
		sendAction(context, "com.melnovan.mynt.action.PLAY", foreground);
	}

	public static void previous(Context context, boolean foreground) {
		sendAction(context, "com.melnovan.mynt.action.PREV", foreground);
	}

	public static void next(Context context, boolean foreground) {
		sendAction(context, "com.melnovan.mynt.action.NEXT", foreground);
	}

	public static void stop(Context context, boolean foreground) {
		sendAction(context, "com.melnovan.mynt.action.STOP", foreground);
	}

	/**
	 * An explicit intent with the action string; if the service is already running, startService
	 * just delivers another onStartCommand.
	 */
	private static void sendAction(Context context, String action, boolean foreground) {
		Intent intent = new Intent(action, null, context, MusicService.class);
		intent.putExtra(EXTRA_FOREGROUND, foreground);
		context.startService(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		listeners = new ArrayList<PlayerListener>();

		player = new MusicPlayer(this);
		player.setListener(this);

		playlistUi = new PlaylistUi();

		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		// -1 means no song was saved; otherwise the last id stored by onSongChanged is restored.
		long id = preferences.getLong(EXTRA_MUSIC_ID, -1);
		if (id != -1) {
			player.setSongId(id);
		}

		// With no saved mode, the player gets 0.
		int mode = preferences.getInt(EXTRA_MODE, 0);
		player.setMode(mode);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// With no songs, the service shows a toast and stops before reading the intent, so running
		// keeps its previous value.
		if (!player.hasSongs()) {
			Toast.makeText(this, R.string.NO_SONGS, Toast.LENGTH_SHORT).show();
			stopSelf();
			return super.onStartCommand(intent, flags, startId);
		} else {
			// The intent can be null when the system restarts the service; then no action is taken
			// and no activity is opened.
			if (intent != null) {
				boolean foreground = intent.getBooleanExtra(EXTRA_FOREGROUND, false);

				running = true;
				String action = intent.getAction();
				if (action != null) {
					if (action.equals("com.melnovan.mynt.action.PLAY")) {
						// A paused song resumes from where it stopped; otherwise play is started.
						if (player.isPaused()) {
							player.resume();
						} else {
							player.play();
						}
					} else if (action.equals("com.melnovan.mynt.action.PREV")) {
						// In mode 2, both previous and next restart the current song instead of
						// moving through the list.
						if (player.getMode() == 2) {
							player.replay();
						} else {
							player.previous();
						}
					} else if (action.equals("com.melnovan.mynt.action.NEXT")) {
						if (player.getMode() == 2) {
							player.replay();
						} else {
							player.next();
						}
					} else if (action.equals("com.melnovan.mynt.action.STOP")) {
						player.stop();
						closePlayerActivity();
						stopSelf();

						// running must be false before unregisterMediaButton, because that method
						// skips unregistering while running is true.
						running = false;
						unregisterMediaButton(getApplication());
					}
				}

				// The activity opens only when the request asked for foreground and the player is
				// playing after the action ran.
				if (foreground && player.isPlaying()) {
					openPlayerActivity();
				}
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * There is no duplicate check, so a listener added twice receives every callback twice.
	 */
	public void addListener(PlayerListener listener) {
		listeners.add(listener);
	}

	@Override
	public void onSongSwitched(Song song, boolean loop) {
		for (PlayerListener listener : listeners) {
			listener.onSongSwitched(song, loop);
		}

		// The toast is shown after all listeners have been told.
		if (loop) {
			Toast.makeText(this, R.string.LOOP_TO_LAST, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onSongBoundary(Song song, boolean loop) {
		for (PlayerListener listener : listeners) {
			listener.onSongBoundary(song, loop);
		}

		if (loop) {
			Toast.makeText(this, R.string.LOOP_TO_FIRST, Toast.LENGTH_SHORT).show();
		}

	}

	@Override
	public void onSongStarted(Song song) {
		for (PlayerListener listener : listeners) {
			listener.onSongStarted(song);
		}
	}

	@Override
	public void onSongPaused(Song song, boolean force) {
		updateNotification();

		for (PlayerListener listener : listeners) {
			listener.onSongPaused(song, force);
		}
	}

	@Override
	public void onSongChanged(Song song) {
		updateNotification();

		for (PlayerListener listener : listeners) {
			listener.onSongChanged(song);
		}

		// Saving the id lets the next onCreate select the same song.
		preferences.edit().putLong(EXTRA_MUSIC_ID, song.id).commit();
	}

	@Override
	public void onSongStopped(Song song) {
		updateNotification();

		for (PlayerListener listener : listeners) {
			listener.onSongStopped(song);
		}
	}

	private void updateNotification() {
		// Reads the current song and playing state from the player at the moment of the call.
		playlistUi.update(player.getCurrentSong(), player.isPlaying());
	}

	private void removeNotification() {
		playlistUi.remove();
	}

	private void openPlayerActivity() {
		Intent intent = new Intent(this, MusicActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}

	private void closePlayerActivity() {
		MusicActivity.closeActivity(MusicActivity.class);
	}

	@Override
	public void onDestroy() {
		// Removes the notification, releases the player and drops all listeners before the base
		// class runs its own teardown.
		removeNotification();

		player.release();

		if (listeners != null) {
			listeners.clear();
		}

		super.onDestroy();
	}

	public boolean isPlaying() {
		return player.isPlaying();
	}

	public int getPlayMode() {
		return player.getMode();
	}

	/**
	 * The mode is applied to the player and saved, so it survives the service being recreated.
	 */
	public void setPlayMode(int mode) {
		player.setMode(mode);
		preferences.edit().putInt(EXTRA_MODE, mode).commit();
	}

	public void play() {
		player.play();
	}

	public void playSong(Song song) {
		player.play(song);
	}

	public boolean selectSongById(long id) {
		return player.selectSong(id);
	}

	public void resume() {
		player.resume();
	}

	public void playPrevious() {
		player.previous();
	}

	public void playNext() {
		player.next();
	}

	public void restartSong() {
		player.replay();
	}

	/**
	 * Does the same steps as the STOP action, but leaves running and the media button registration
	 * as they are.
	 */
	public void stopPlayback() {
		player.stop();
		closePlayerActivity();
		stopSelf();
	}

	public Song getCurrentSong() {
		return player.getCurrentSong();
	}

	public int getSongCount() {
		return player.getSongCount();
	}

	public int getSongPosition() {
		return player.getSongPosition();
	}

	public void setSortOrder(int order) {
		player.setSortOrder(order);
	}

	public static void registerMediaButton(Context context) {
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// The receiver is named by package and class, so media button presses reach
		// MediaButtonReceiver through a broadcast.
		audioManager.registerMediaButtonEventReceiver(new ComponentName(context.getPackageName(), MediaButtonReceiver.class.getName()));
	}

	public static void unregisterMediaButton(Context context) {
		// Skipped while running is true, so ongoing playback keeps receiving button presses.
		if (!running) {
			AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			audioManager.unregisterMediaButtonEventReceiver(new ComponentName(context.getPackageName(), MediaButtonReceiver.class.getName()));
		}
	}
}
