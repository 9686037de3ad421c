/*
 * Plays an MP4 raw resource full screen, with timed subtitles overlaid from a JSON asset chosen by
 * app language. The cues are parsed once in onCreate. The player is built in onResume and released
 * in onPause, so each resume creates a new player. When the player reaches the ready state, a
 * Timer ticking every 500 ms posts a check to the main thread. That check shows the first cue
 * whose range covers the playback position. onConfigurationChanged resizes and moves the subtitle
 * for portrait or landscape.
 */
package com.melnovan.mynt.uix.activity;

import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.mp4.Mp4Extractor;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.RawResourceDataSource;
import com.melnovan.mynt.R;
import com.melnovan.mynt.uix.base.BaseActivity;
import com.melnovan.mynt.util.LocaleUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class VideoActivity extends BaseActivity {

  @BindView(R.id.exo_player)
  PlayerView mPlayerView;
  @BindView(R.id.tv_subtitle)
  TextView mTvSubtitle;

  /**
   * Replaced by a new instance on each onResume and released in onPause.
   */
  private SimpleExoPlayer mExoPlayer;

  /**
   * Filled once in onCreate and read on the main thread, at each timer tick, during playback.
   */
  private List<SubtitleCue> mSubtitleList = new ArrayList<>();
  /**
   * Recreated each time the player reports STATE_READY and cancelled in onPause.
   */
  private Timer mSubtitleDisplayTimer;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Window window = getWindow();
    window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    window.setNavigationBarColor(Color.BLACK);
    window.setStatusBarColor(Color.BLACK);
    setContentView(R.layout.activity_video);

    ButterKnife.bind(this);

    // Cues are loaded before any player exists, so the first timer tick already has the full list.
    initSubtitle();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  @Override
  protected void onResume() {
    super.onResume();

    // The player is built here, not in onCreate, because onPause releases it and a resumed
    // activity needs a fresh one.
    initExoPlayer();
  }

  @Override
  protected void onPause() {
    super.onPause();

    if (mExoPlayer != null) {
      mExoPlayer.release();
    }

    // Cancelling stops further ticks; a new timer starts only once the next player becomes ready.
    if (mSubtitleDisplayTimer != null) {
      mSubtitleDisplayTimer.cancel();
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) mTvSubtitle.getLayoutParams();

    // Portrait uses 12 sp text with a vertical bias of 0.65, and landscape uses 20 sp with 0.95,
    // which pushes the subtitle near the bottom; any other orientation leaves both unchanged.
    switch (newConfig.orientation) {
      case Configuration.ORIENTATION_PORTRAIT:
        mTvSubtitle.setTextSize(12);
        // getLayoutParams can be null before the view is attached, and the cast assumes the
        // subtitle sits in a ConstraintLayout.
        if (layoutParams != null) {
          layoutParams.verticalBias = 0.65f;
          mTvSubtitle.setLayoutParams(layoutParams);
        }
        break;
      case Configuration.ORIENTATION_LANDSCAPE:
        mTvSubtitle.setTextSize(20);
        if (layoutParams != null) {
          layoutParams.verticalBias = 0.95f;
          mTvSubtitle.setLayoutParams(layoutParams);
        }
        break;
    }
  }

  private void initExoPlayer() {
    // TrackSelection*
    DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
    AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory();
    DefaultTrackSelector trackSelector = new DefaultTrackSelector(this, trackSelectionFactory);

    // Create the player
    mExoPlayer = new SimpleExoPlayer.Builder(this).setTrackSelector(trackSelector)
        .setBandwidthMeter(bandwidthMeter).build();

    // Add Listener
    mExoPlayer.addListener(new Player.EventListener() {
      @Override
      public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // STATE_READY can be reported more than once, for example after buffering. The running
        // timer is cancelled first so ticks never run on two timers at once.
        if (playbackState == Player.STATE_READY) {
          Log.i(TAG, "onPlayerStateChanged: playbackState=STATE_READY!");
          if (mSubtitleDisplayTimer != null) {
            mSubtitleDisplayTimer.cancel();
          }
          mSubtitleDisplayTimer = new Timer();
          // With no delay and a 500 ms period, a subtitle change shows at most about half a second
          // after its cue boundary.
          mSubtitleDisplayTimer.schedule(new SubtitleTimerTask(), 0, 500);
        }
      }
    });

    // Bind player to view
    mPlayerView.setPlayer(mExoPlayer);

    // Create data source factory
    DataSpec dataSpec = new DataSpec(RawResourceDataSource.buildRawResourceUri(R.raw.login_video));
    // Opened here to resolve the URI and closed before playback; the factory returns it on every
    // call, so all reads share this instance; a failure to open is only printed.
    RawResourceDataSource dataSource = new RawResourceDataSource(this);
    try {
      dataSource.open(dataSpec);
    } catch (RawResourceDataSource.RawResourceDataSourceException e) {
      e.printStackTrace();
    }
    DataSource.Factory factory = new DataSource.Factory() {
      @Override
      public DataSource createDataSource() {
        return dataSource;
      }
    };
    // Create MediaSource
    ProgressiveMediaSource videoSource = new ProgressiveMediaSource.Factory(factory, Mp4Extractor.FACTORY)
        .createMediaSource(MediaItem.fromUri(dataSource.getUri()));
    try {
      dataSource.close();
    } catch (RawResourceDataSource.RawResourceDataSourceException e) {
      e.printStackTrace();
    }

    // Prepare and play-when-ready start playback once media is buffered, and reaching STATE_READY
    // then starts the subtitle timer.
    mExoPlayer.prepare(videoSource);
    mExoPlayer.setPlayWhenReady(true);
  }

  private void initSubtitle() {
    try {
      String appLanguage = LocaleUtils.getLanguage3(this);
      String currentLanguage = Locale.CHINESE.getLanguage();

      final String filePath;
      // Only an exact match with Locale.CHINESE's language code picks the zh file; every other
      // value, including null, picks the en file.
      if (TextUtils.equals(appLanguage, currentLanguage)) { // zh
        filePath = "srt/login_vedio_trailer_zh.json";
      } else { // en
        filePath = "srt/login_vedio_trailer_en.json";
      }

      AssetManager assetManager = getAssets();
      // try-with-resources closes the reader and the stream even when parsing throws.
      try (InputStream is = assetManager.open(filePath);
           JsonReader jsonReader = new JsonReader(new InputStreamReader(is, "UTF-8"))) {
      // The expected shape is an array of objects with from and to in milliseconds plus text, and
      // unknown keys are skipped. For example, {"from":1000,"to":3500,"text":"Hi"} shows "Hi" from
      // 1.0 s to 3.5 s.
      jsonReader.beginArray();
      while (jsonReader.hasNext()) {
        jsonReader.beginObject();

        // A missing from or to stays 0 and a missing text stays null.
        SubtitleCue subtitleCue = new SubtitleCue();
        while (jsonReader.hasNext()) {
          String name = jsonReader.nextName();
          if (name.equals("from")) {
            subtitleCue.startMillis = jsonReader.nextLong();
          } else if (name.equals("to")) {
            subtitleCue.endMillis = jsonReader.nextLong();
          } else if (name.equals("text")) {
            subtitleCue.subtitleText = jsonReader.nextString();
          } else {
            jsonReader.skipValue();
          }
        }
        jsonReader.endObject();

        mSubtitleList.add(subtitleCue);
      }
      jsonReader.endArray();
      }

    } catch (IOException e) {
      // Each cue is added as soon as its object closes, so after a parse error the list keeps the
      // cues read before it and playback goes on with those.
      e.printStackTrace();
    }
  }

  /**
   * Start and end are playback positions in milliseconds, and both ends are inclusive when
   * matching.
   */
  class SubtitleCue {
    long startMillis;
    long endMillis;
    String subtitleText;
  }

  private class SubtitleTimerTask extends TimerTask {

    @Override
    public void run() {
      // The timer runs off the main thread, and the player may only be read on the thread it was
      // built on, so each check is posted to the UI thread.
      runOnUiThread(this::showSubtitle);
    }

    private void showSubtitle() {
      if (mExoPlayer != null) {
        long currentPosition = mExoPlayer.getCurrentPosition();
        // Cleared first so nothing shows between cues; when ranges overlap, the first matching cue
        // in file order wins.
        mTvSubtitle.setText("");

        for (SubtitleCue subtitleCue : mSubtitleList) {
          // Both bounds are inclusive, so at a position of 3500 a cue ending at 3500 still shows.
          if (currentPosition >= subtitleCue.startMillis && currentPosition <= subtitleCue.endMillis) {
            mTvSubtitle.setText(subtitleCue.subtitleText);
            break;
          }
        }
      }
    }
  }
}
