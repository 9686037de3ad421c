package com.melnovan.mynt.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.melnovan.mynt.R;
import com.melnovan.mynt.model.Song;
import com.melnovan.mynt.service.MusicService;
import com.melnovan.mynt.ui.fragment.PlaybackFragment;
import com.melnovan.mynt.ui.fragment.PlayerFragment;
import com.melnovan.mynt.ui.fragment.TrackListFragment;

public class MusicActivity extends BaseServiceActivity {

    /**
     * Tab ids; FragmentSwitcher starts with currentTab at -1, meaning no tab is shown yet.
     */
    public static final int TAB_PLAYER = 1;
    public static final int TAB_LIST = 2;

    private Song currentTrack;
    private FragmentSwitcher fragmentSwitcher;

    public FragmentSwitcher getFragmentSwitcher() {
        return fragmentSwitcher;
    }

    //service
    MusicService musicService;

    /**
     * A single listener: each call to setServiceListener replaces the previous one.
     */
    ServiceListener serviceListener;

    public MusicService getMusicService() {
        return musicService;
    }

    /**
     * The connection object is given this activity when it is built.
     */
    private ServiceConnection serviceConnection = new MusicConnection( this );

    /**
     * Guards every service call here; bindMusicService skips binding while it is true and
     * unbindMusicService resets it.
     */
    boolean bound = false;

    @Override
    protected void onResume() {
        // Reads the intent on every resume. For "/sdcard/Music/song.mp3" the name runs from just
        // after the last '/' to the last '.', giving "song". For "/music.d/track" the last '.'
        // comes before the last '/', so the title runs to the end: "track".
        Intent startingIntent = getIntent();
        Uri uri = startingIntent.getData();
        if( uri != null && uri.toString().length() > 0 ) {
            if( ContentResolver.SCHEME_FILE.equals( uri.getScheme() ) ) {
                String filePath = uri.getPath();
                currentTrack = new Song();
                currentTrack.path = filePath;
                int nameStart = filePath.lastIndexOf( '/' ) + 1;
                int nameEnd = filePath.lastIndexOf( '.' );
                currentTrack.title = filePath.substring( nameStart,
                        nameEnd < nameStart ? filePath.length() : nameEnd );
            }
        }
        super.onResume();
    }

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_frag_container );

        // init fragment switcher
        fragmentSwitcher = new FragmentSwitcher( savedInstanceState );

        // Started first and then bound: starting keeps the service alive apart from this activity,
        // and binding gets the handle the methods below use.
        startMusicService();
        bindMusicService();

    }

    private void startMusicService() {
        Intent serviceIntent = new Intent( this, MusicService.class );
        startService( serviceIntent );
    }

    private void bindMusicService() {
        if( !bound ) {
            Intent serviceIntent = new Intent( this, MusicService.class );
            bindService( serviceIntent, serviceConnection,
                    Context.BIND_AUTO_CREATE );
        }
    }

    private void unbindMusicService() {
        // Only unbinds when bound, since unbindService throws IllegalArgumentException for a
        // connection that is not registered.
        if( bound ) {
            unbindService( serviceConnection );
            bound = false;
        }
    }

    public void setServiceListener( ServiceListener listener ) {
        this.serviceListener = listener;
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition( R.anim.activity_close_enter,
                R.anim.activity_close_exit );
    }

    @Override
    protected void onDestroy() {
        // Unbinding leaves the started service running.
        unbindMusicService();
        super.onDestroy();
    }

    public boolean isPlaying() {
        // Short-circuits, so musicService is never touched unless bound.
        boolean identical = bound && musicService.isPlaying();
        return identical;
    }

    /**
     * Returns 0 when not bound, otherwise the service's getPlayMode value.
     */
    public int getPlaybackPosition() {
        if ( !bound ) {
            return 0;
        }
        int position = musicService.getPlayMode();
        return position;
    }

    public void setPlaybackPosition( int playbackPosition ) {
        if ( bound ) {
            musicService.setPlayMode( playbackPosition );
        }
    }

    /**
     * Plays the file-URI track if the intent supplied one, otherwise calls the service's own play.
     */
    public void play() {
        if( bound ) {
            if( currentTrack != null ) {
                musicService.playSong( currentTrack );
            } else {
                musicService.play();
            }
        }
    }

    public void pause() {
        if( bound ) {
            musicService.resume();
        }
    }

    /**
     * Does nothing while a file-URI track is set; the same holds for playNext.
     */
    public void playPrevious() {
        if( bound ) {
            if( currentTrack == null ) {
                musicService.playPrevious();
            }
        }
    }

    public void playNext() {
        if( bound ) {
            if( currentTrack == null ) {
                musicService.playNext();
            }
        }
    }

    public void restartSong() {
        if( bound ) {
            musicService.restartSong();
        }
    }

    public void releasePlayer() {
        if( bound ) {
            musicService.stopPlayback();
        }
    }

    /**
     * The file-URI track takes precedence over the service's current song; null when not bound.
     */
    public Song getCurrentTrack() {
        Song t = null;
        if( bound ) {
            t = currentTrack != null ? currentTrack : musicService.getCurrentSong();
        }
        return t;
    }

    public int getDuration() {
        if( bound ) {
            return musicService.getSongCount();
        }
        return 0;
    }

    public int getProgress() {
        if( bound ) {
            return musicService.getSongPosition();
        }
        return 0;
    }

    public void setPlayMode( int playMode ) {
        if( bound ) {
            musicService.setPlayMode( playMode );
        }
    }

    /**
     * Returns false when not bound, otherwise whatever the service reports.
     */
    public boolean selectSongById( long id ) {
        boolean r = false;
        if( bound ) {
            r = musicService.selectSongById( id );
        }
        return r;
    }

    public interface ServiceListener {

        void onServiceDisconnected();

        void onServiceConnected( MusicService s );
    }

    /**
     * Switches frag_container between the player and list fragments, looked up by the tags
     * "flag_player" and "flag_list". A fragment already added is shown again instead of being
     * recreated. Each show method does nothing when its tab is already current.
     */
    public class FragmentSwitcher {

        private int currentTab = -1;
        private Fragment currentFragment;

        /**
         * When savedInstanceState is set, a restored list fragment is taken as current so it is
         * hidden. The player tab is shown without animation, and the
         * switcher is built after setContentView, so frag_container exists.
         */
        public FragmentSwitcher( Bundle savedInstanceState ) {
            if( savedInstanceState != null ) {
                currentFragment = MusicActivity.this.getFragmentManager()
                        .findFragmentByTag( "flag_list" );
                if( currentFragment != null ) {
                    currentTab = TAB_LIST;
                }
            }
            showPlayerTab( false );
        }

        public Fragment getCurrentFragment() {
            return currentFragment;
        }

        @SuppressWarnings( "unused" )
        public int getCurrentTab() {
            return currentTab;
        }

        /**
         * Only the newly current fragment is touched: a PlaybackFragment is set active.
         */
        private void setCurrentFragment( Fragment fragment, int tab ) {
            currentFragment = fragment;
            currentTab = tab;

            if( currentFragment instanceof PlaybackFragment ) {
                PlaybackFragment playbackFragment = (PlaybackFragment) currentFragment;
                playbackFragment.setActive( true );
            }
        }

        /**
         * Hides the current fragment only when switching to another tab. With currentTab still -1,
         * no case matches and nothing is hidden.
         */
        private void hideFragment( FragmentTransaction transaction, int tab ) {
            if( currentFragment != null && currentTab != tab ) {
                switch( currentTab ) {
                case TAB_PLAYER:
                case TAB_LIST:
                    transaction.hide( currentFragment );
                    break;
                }
            }
        }

        @SuppressWarnings( "unused" )
        public void showPlayer() {
            showPlayerTab( true );
        }

        /**
         * Custom animations apply only to operations added after setCustomAnimations, which is why
         * that call comes before hide, add and show.
         */
        public void showPlayerTab( boolean withAnimation ) {
            if( currentTab != TAB_PLAYER ) {
                FragmentManager fm = MusicActivity.this.getFragmentManager();

                FragmentTransaction transaction = fm.beginTransaction();
                Fragment fragment = fm
                        .findFragmentByTag( "flag_player" );
                if( withAnimation ) {
                    transaction = transaction
                            .setCustomAnimations(
                                    R.anim.flip_left_in,
                                    R.anim.flip_left_out );
                }
                hideFragment( transaction, TAB_PLAYER );

                // On the first visit a new PlayerFragment is added under its tag; later visits
                // show the one that was hidden.
                if( fragment == null ) {
                    fragment = new PlayerFragment();
                    transaction.add( R.id.frag_container, fragment,
                            "flag_player" );
                } else {
                    // Restores full opacity and removes any rotation or scale on the view before
                    // it is shown.
                    resetFragmentView( fragment );
                    transaction.show( fragment );
                }

                transaction.commit();

                // commit runs asynchronously, but currentTab changes at once, so a second call
                // before the transaction runs is ignored.
                setCurrentFragment( fragment, TAB_PLAYER );
            }
        }

        public void showList() {
            showListTab( true );
        }

        /**
         * Mirrors showPlayerTab with the flip_right animations and the "flag_list" tag.
         */
        public void showListTab( boolean withAnimation ) {
            if( currentTab != TAB_LIST ) {
                FragmentManager fm = MusicActivity.this.getFragmentManager();

                FragmentTransaction transaction = fm.beginTransaction();
                Fragment fragment = fm
                        .findFragmentByTag( "flag_list" );
                if( withAnimation ) {
                    transaction = transaction
                            .setCustomAnimations(
                                    R.anim.flip_right_in,
                                    R.anim.flip_right_out );
                }
                hideFragment( transaction, TAB_LIST );

                if( fragment == null ) {
                    fragment = new TrackListFragment();
                    transaction.add( R.id.frag_container, fragment,
                            "flag_list" );
                } else {
                    resetFragmentView( fragment );
                    transaction.show( fragment );
                }

                transaction.commit();

                setCurrentFragment( fragment, TAB_LIST );
            }
        }

        /**
         * Does nothing when the fragment has no view yet.
         */
        private void resetFragmentView( Fragment fragment ) {
            View view = fragment.getView();
            if( view != null ) {
                view.setAlpha( 1.0f );
                view.setRotationX( 0.0f );
                view.setRotationY( 0.0f );
                view.setScaleX( 1.0f );
                view.setScaleY( 1.0f );
            }
        }

    }
}
