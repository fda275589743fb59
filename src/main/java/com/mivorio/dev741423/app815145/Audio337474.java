/*
 * Shows a bundled audio playlist in a list and drives playback through a bound AudioService and
 * downloads through a bound AudioCacheService, keeping the on-screen controls in step with local
 * broadcasts from those services. onCreate either builds the playlist at once from resource arrays
 * or asks Audio337474_PlaylistManager to load a saved copy; the manager's answer arrives in
 * PlaylistManagerReceiver, which adopts the manager's current playlist, syncs it with the service
 * and refreshes the list. onStart binds both services and registers three receivers, and onStop
 * saves, cancels the cache task, unbinds and unregisters, so the two must stay paired.
 * Context-menu actions set ringtone, notification or alarm sounds after a write-settings step and
 * a storage-permission step, share text, fetch track details into a dialog, or manage the download
 * cache. Shuffle and repeat modes persist in a named preferences file, while the list position and
 * current track go to the activity's own preferences.
 */
package com.mivorio.dev741423.app815145;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The class is its own click listener for the transport buttons and receives row clicks and
 * context-menu creation from PlaylistAdapter, so every user action on the screen enters through
 * onClick, onItemClick, onContextItemSelected or onOptionsItemSelected.
 */
public class Audio337474 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /////////////////////////////////////////////////////////////
    // Constants
    //
	private static final String LIST_INDEX_KEY = "listIndex";
	/**
	 * Written together with LIST_INDEX_KEY by savePlaylistState into getPreferences, not into the
	 * getPrefs file that holds the shuffle and repeat modes.
	 */
	private static final String PLAYER_STATE_KEY = "playerState";
	private static final String CURRENT_TRACK_KEY = "currentTrack";
	/**
	 * Names the saved playlist; it goes to the manager with the LOAD, SAVE and EXPAND actions and
	 * into the load intent attached to cache-and-play requests, so all of them refer to the same
	 * file.
	 */
	private static final String PLAYLIST_FILE = "Audio337474_playlist.json";
	/** The asset folder of the playlist's bundled tracks. */
	private static final String PLAYLIST_FOLDER = "Audio337474/playlist_815145_741423_337474";
    /**
     * Dialog ids for showDialog; onCreateDialog builds and onPrepareDialog fills the matching
     * dialog. DLG_GETTING_INFO is the progress dialog shown while details load, DLG_TRACK_INFO the
     * result.
     */
    static final int DLG_GETTING_INFO = 3;
    static final int DLG_TRACK_INFO = 2;
	/**
	 * The keys from here to the end of this group name entries in the instance-state bundle;
	 * onSaveInstanceState writes them and onCreate reads them back, so a key added on one side
	 * must be added on the other.
	 */
	private static final String STATUS_KEY = "StatusText";
	/**
	 * These two keys live in the getPrefs file; SHUFFLE_MODE_KEY stores the string "PLAYLIST_MODE"
	 * as the entry name, which existing saved settings depend on.
	 */
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
	private static final String SHUFFLE_MODE_KEY = "PLAYLIST_MODE";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String LAST_BAD7_HTML_KEY = "LastBad7Html";
    private static final String START_PROGRESS_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";

    /**
     * Extra carrying PLAYLIST_FILE to the playlist manager with every load, save and expand
     * request.
     */
    private static final String PLAYLIST_FILE_NAME_KEY = "com.mivorio.dev741423.app815145.PlaylistManager.extra.FILENAME";

    /**
     * Actions the audio service broadcasts locally; onStart's filter for AudioServiceReceiver
     * lists all five, and a new action needs both a filter entry and a branch in the receiver.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev741423.app815145.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev741423.app815145.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev741423.app815145.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev741423.app815145.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev741423.app815145.broadcast.ERROR";

    /**
     * Results from SetRingtoneService, received by SetRingtoneReceiver.
     */
    private static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev741423.app815145.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_RINGTONE_ERROR = "com.mivorio.dev741423.app815145.SetRingtoneService.ERROR";

    /**
     * Results from the playlist manager; PlaylistManagerReceiver branches on each of these five
     * actions.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev741423.app815145.Audio337474.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev741423.app815145.Audio337474.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev741423.app815145.Audio337474.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev741423.app815145.Audio337474.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev741423.app815145.Audio337474.PlaylistManager.broadcast.ERROR";

    /////////////////////////////////////////////////////////////
    // Ad parent checking
    //
    private static boolean enabled = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it about the "material"
     * parent.
     */
    private static MivorioActivity.ParentReachability parentChecker = new MivorioActivity.ParentReachability();

    /////////////////////////////////////////////////////////////
    // Theme
    //
	int themeIndex = -1;
	
    /////////////////////////////////////////////////////////////
    // Permissions
    //
    private final int REQUEST_WRITE_SETTINGS_RINGTONE = 1;
    /**
     * Request codes that double as the pending sound type: requestRingtonePermission and
     * onRequestPermissionsResult map ringtone, notification and alarm codes to the matching
     * RingtoneManager type.
     */
    private final int REQUEST_WRITE_SETTINGS_NOTIFICATION = 2;
    private final int REQUEST_WRITE_SETTINGS_ALARM = 3;
    /**
     * Code for the system write-settings screen; onActivityResult recognises its return by this
     * value.
     */
    private final int REQUEST_SETTINGS = 50;

    /**
     * The sound action waiting for a permission answer, as request code and playlist index; -1 in
     * either means nothing is pending. Both are set before a dialog or request is shown and reset
     * to -1 on decline, cancel or completion.
     */
    private int permissionRequestCode = -1;
    private int permissionItemIndex = -1;

    /////////////////////////////////////////////////////////////
    // Services
    //
    private PlayMode playerType = PlayMode.STREAM;
    /**
     * Taken from the binder in playerConnection; null until the first connection and after
     * onDestroy, so nearly every use is guarded by a null check.
     */
    private AudioService audioService;
    /**
     * Taken from the binder in cacheConnection; when null, cache actions fall back to starting
     * AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    private AudioHelper audioHelper;

    /////////////////////////////////////////////////////////////
    // Playlist
    //
    private Playlist playlist;
    /**
     * Index from the launching intent's AutoPlayTrack extra, or -1. Whichever of
     * onServiceConnected and refreshList first sees a bound service and a playlist consumes it and
     * resets it to -1.
     */
    private int autoPlayTrack = -1;

    /////////////////////////////////////////////////////////////
    // Misc
    //
	private Toast toast = null;
	/**
	 * True when refresh progress was requested before the options menu existed;
	 * onCreateOptionsMenu replays it through showRefreshItem.
	 */
	private boolean startProgressWhenReady = false;
	/**
	 * Decides whether the options menu keeps the refresh item; set only on the expandable-playlist
	 * paths.
	 */
	private boolean needRefreshAction = false;

    /**
     * Colour applied to the play, pause, previous and next icons, the time texts and the title;
     * applyTheme replaces it once the toolbar theme or swatch is known.
     */
    private int iconColor = -536870913;
    /**
     * Colour for the shuffle and repeat indicators in their inactive state; derived from iconColor
     * in applyTheme.
     */
    private int tintColor = -536870913;
    private int toolbarColor;

    /**
     * Switches consulted before adding the matching context-menu entries and again before acting
     * on them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareOptionEnabled = true;

    /**
     * True only on a fresh launch that did not come from the notification; cleared after the first
     * attempt to start track 0.
     */
    private boolean autoPlayOnStart;
    /**
     * True when the track arrays need the playlist manager to build the list; then loading, saving
     * and refreshing go through the manager instead of building the list in place.
     */
    private boolean playlistExpandable;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Each receiver field is non-null exactly while registered: onStart creates and registers it
     * only when null, and onStop unregisters it and sets it back to null.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * serviceBound follows the connection callbacks; bindRequested is set as soon as bindService
     * is called, so a second onStart before the connection arrives does not bind again, and onStop
     * knows an unbindService is owed.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean bindRequested = false;

    /**
     * The refresh item of the current options menu, or null when the menu has not been built or
     * the item was removed.
     */
    private MenuItem refreshItem;

    /**
     * The text views are looked up lazily by setTrackTitle, setCurrentTime and setTotalTime;
     * statusText always holds the last title set, even when no view was found, and is saved across
     * restarts.
     */
    private TextView trackTitleView;
    private String statusText;
    private TextView currentTimeView;
    /**
     * Flipped on every blink tick; false hides the time on the next tick and true shows it.
     */
    private boolean textBlinkState = false;
    private TextView totalTimeView;
    
    /**
     * Looked up again by updateProgressControls on each call and cleared in onStop, which stops
     * progressUpdater from posting further ticks.
     */
    private SeekBar seekBar;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retaining;
    private int displayRotation = -1;

    /**
     * Created when the cache service connects and cancelled in onStop.
     */
    private CacheUpdateTask cacheTask;

    /////////////////////////////////////////////////////////////
    // Activity customization
    //
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio337474_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability goes through the shared static checker, so all instances of this screen get
        // the same answer for the "material" parent.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent activities come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    /////////////////////////////////////////////////////////////
    // Track info posting
    //
    private final Handler handler = new Handler();
    
    /////////////////////////////////////////////////////////////
    // Seek progress updating
    //
    private Runnable progressUpdater = new Runnable() {
        // Copies the service's position into the seek bar and time text, then reposts itself one
        // second later only while the service is playing, so a pause or stop ends the chain; a
        // position of -1 means none and shows "0:00".
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPos = audioService.getCurrentPosition();
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTime(TimeFormatter.format(currentPos));
                    } else {
                        seekBar.setProgress(currentPos);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /////////////////////////////////////////////////////////////
    // Blinking current time while paused
    //
    private BlinkTimer blinker = new BlinkTimer(
        new Runnable() {
            // Each tick swaps the current-time text between visible and invisible, making the time
            // blink while paused; stopBlinking makes it visible again.
            public final void run() {

                if (currentTimeView != null) {
                    int visibility = View.INVISIBLE;
                    if (textBlinkState) {
                        visibility = View.VISIBLE;
                    }

                    currentTimeView.setVisibility(visibility);

                    textBlinkState = !textBlinkState;
                }
            }
        }
    );

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every service and manager result reaches this screen through this local broadcast
        // manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio337474_activity_title);

        // The controls layout is inflated into the stub at creation; if inflation yields no view
        // the stub is hidden instead.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
        	viewStub.setLayoutResource(R.layout.music_controls);

            // With NO_ID the inflated root keeps the id given in music_controls, which
            // onToolbarSwatchReady later looks up.
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();

            if (view == null) {
            	viewStub.setVisibility(View.GONE);
            }
        }
        
        // The buttons may already have been cached by updatePlayPauseButtons, so they are only
        // looked up when still null.
        if (playButton == null) {
        	playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
        	playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
        	pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
        	pauseButton.setOnClickListener(this);
        }

        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null) {
        	prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null) {
        	next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's size does not depend on its content, which lets RecyclerView skip relayout of
        // the whole view on item changes.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The theme index is resolved once and later used for the app name in fallback share text.
        if (themeIndex == -1) {
        	themeIndex = ThemeResolver.resolve(this);
        }

        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            // Dialog state saved by onSaveInstanceState; a non-null pendingItem means a track-info
            // fetch was under way, and onPrepareDialog starts it again when the restored progress
            // dialog is prepared.
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML_KEY);
            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingItem != null)
                gettingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

            // Restoring the title here keeps an error or "no track" message visible across a
            // restart until the service reports otherwise.
            statusText = savedInstanceState.getString(STATUS_KEY);
            if (statusText != null)
            	setTrackTitle(statusText);

            // These flags decide the refresh item's presence and progress state when the menu is
            // rebuilt after a restart.
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }

        /////////////////////////////////////////////////////////////
        // Check for autoplay request
        //
        boolean fromNotification = false;
        // A notification launch or an explicit AutoPlayTrack extra changes what autoplay does once
        // the service connects.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK_KEY, -1);
            fromNotification = intent.getBooleanExtra(FROM_NOTIFICATION_KEY, false);
        }

        // Autoplay of track 0 happens only on a fresh launch; a restart or a notification launch
        // leaves current playback alone.
        autoPlayOnStart = (savedInstanceState == null && !fromNotification);

        /////////////////////////////////////////////////////////////
        // Create the expander
        //
        if (!Audio337474_PlaylistManager.isLoading(this)) {
            // With no load already running, the track types and files arrays decide whether the
            // list needs the manager or can be built here.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio337474_track_types, R.array.Audio337474_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Max age is 0 when the track-info dialog was showing or being fetched before a
                // restart, otherwise one day. It is only passed to the manager as its MAX_AGE
                // extra.
                long maxAge = (showingTrackInfo || gettingTrackInfo) ? 0 : DateUtils.DAY_IN_MILLIS;

                // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which
                // makes the receiver call expandPlaylist to build the list from resources.
                Intent i = new Intent("com.mivorio.dev741423.app815145.Audio337474.PlaylistManager.action.LOAD", null, this, Audio337474_PlaylistManager.class);
                i.putExtra(PLAYLIST_FILE_NAME_KEY, PLAYLIST_FILE);
                i.putExtra("com.mivorio.dev741423.app815145.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

                startService(i);
            } else {
                // Non-expandable lists are built synchronously from the resource arrays with the
                // saved shuffle and repeat modes; the class name serves as the playlist id that
                // isSamePlaylist comparisons can rely on.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = PLAYLIST_FOLDER;
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio337474_track_files, R.array.Audio337474_track_titles, R.array.Audio337474_track_descriptions, R.array.Audio337474_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getSavedShuffleMode();
                resourceExpander.repeatMode = getSavedRepeatMode();
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();

                // The service is usually not bound yet, so refreshList only fills the adapter here
                // and autoplay waits for onServiceConnected.
                refreshList();
            }
        } else {
            // A load already running means this instance was recreated; expandability is
            // recomputed only when there is no saved state to restore it from.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio337474_track_types, R.array.Audio337474_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion still running shows refresh progress again; PLAYLIST_EXPANDED or an
            // ERROR_EXPANDING broadcast hides it.
            if (Audio337474_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        /////////////////////////////////////////////////////////////
        // Make sure the volume controls use music level
        //
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.loadAds();

        /////////////////////////////////////////////////////////////
        // Handle default rotation
        //
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyTheme derive the icon colour from the toolbar theme attribute.
        applyTheme(-1);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The scroll position, player state and current index are saved on every pause, so
        // refreshList can restore the scroll position on the next build.
        savePlaylistState();
        retaining = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The play mode is read from preferences on every start.
        playerType = PodcastPreferences.getPlayMode(this);

        if (!serviceBound && !bindRequested) {
            // Setting the flag before binding keeps a second onStart from binding twice before
            // onServiceConnected runs.
            bindRequested = true;

            /////////////////////////////////////////////////////////////
            // Force the service to start
            //
            Intent i = new Intent("com.mivorio.dev741423.app815145.audio.action.START", null, this, AudioService.class);
            // The START intent doubles as the bind intent; BIND_AUTO_CREATE creates the service if
            // it is not running.
            i.putExtra(PLAYER_TYPE_KEY, 0);
            bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service binding has its own connection and flag; onStop unbinds it only once
        // cacheBound is true.
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev741423.app815145.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // The DEFAULT category is added to each filter; a broadcast still matches these
            // filters if it carries no categories.
            IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
            filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(BROADCAST_POSITION_CHANGED);
            filter.addAction(BROADCAST_TRACK_CHANGED);
            filter.addAction(BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
    
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_RINGTONE_SET);
            filter.addAction(BROADCAST_RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_SAVED);
            filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
            filter.addAction(BROADCAST_PLAYLIST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Before the service connects this shows the disabled, "no track" state;
        // onServiceConnected calls it again with the real state.
        updateProgressControls();
    }
    
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is written back on every stop unless the manager is already
        // saving.
        if (playlistExpandable) {
            if (!Audio337474_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // Cancelling with true interrupts doInBackground if it is running and keeps onPostExecute
        // from touching the list.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // unbindService throws IllegalArgumentException for a connection that is not bound, so it
        // is called only when a bind was requested.
        if (bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;

        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The player's connection restarts the blinking on the next start.
        stopBlinking();

        // The views are dropped so that the next start looks them up afresh; a null seekBar also
        // stops progressUpdater and the receivers' seek updates.
        trackTitleView = null;

        seekBar = null;

        // Any refresh progress is collapsed; onCreate or onRestart shows it again if the manager
        // is still expanding.
        hideRefreshItem();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // A list that the manager loaded or expanded while this screen was stopped is taken up
        // here, as its broadcast was missed. One still expanding is reported when it ends.
        if (playlistExpandable && !Audio337474_PlaylistManager.isExpanding(this) && Audio337474_PlaylistManager.getCurrentPlaylist() != playlist) {
            // Calling the receiver directly runs the same swap, sync, list refresh and indicator
            // update as a real PLAYLIST_EXPANDED broadcast, and also hides the refresh progress.
            new PlaylistManagerReceiver().onReceive(this, new Intent(BROADCAST_PLAYLIST_EXPANDED));
        }

        if (playlistExpandable) {
            AdManager.loadAds();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops any track-info fetch still running and drops the pending item and the service
        // reference before the activity is destroyed.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    private static String getEventName() {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Publishes a playlist carrying only the folder, saved modes and id as the manager's current
     * one, and passes the resource ids of the four track arrays so the manager fills it in the
     * background and saves it afterwards; the result comes back as PLAYLIST_EXPANDED, or as ERROR
     * with ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent i = new Intent("com.mivorio.dev741423.app815145.Audio337474.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio337474_PlaylistManager.class);

	    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
	    expander.path = PLAYLIST_FOLDER;
	    expander.loadMode = Playlist.LoadMode.AUTOMATIC;
	    expander.shuffleMode = getSavedShuffleMode();
	    expander.repeatMode = getSavedRepeatMode();
	    expander.id = getClass().getName();

	    Audio337474_PlaylistManager.setCurrentPlaylist(expander.build());

	    i.putExtra("com.mivorio.dev741423.app815145.PlaylistManager.extra.FILES_RES_ID", R.array.Audio337474_track_files);
	    i.putExtra("com.mivorio.dev741423.app815145.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio337474_track_titles);
	    i.putExtra("com.mivorio.dev741423.app815145.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio337474_track_descriptions);
	    i.putExtra("com.mivorio.dev741423.app815145.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio337474_track_types);
	    i.putExtra(PLAYLIST_FILE_NAME_KEY, PLAYLIST_FILE);
	    i.putExtra("com.mivorio.dev741423.app815145.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

	    startService(i);

        // Refresh progress stays shown until PLAYLIST_EXPANDED or an expansion error hides it.
        showRefreshItem();
    }

    /**
     * Creates the adapter on the first call and swaps in the current playlist afterwards, restores
     * the scroll position saved by savePlaylistState, then runs any pending autoplay when the
     * service is bound.
     */
    private void refreshList() {
        int firstVisible = 0;

        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
        	recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio337474));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            firstVisible = prefs.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(firstVisible);
        }

        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // && binds tighter than ||, so playback starts when the service is stopped, or
                    // when it is paused on a different playlist. A service that is playing, or
                    // paused on this same playlist, is left alone.
                    if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                        playTrack(autoPlayTrack);
                    }

                    // The autoplay request is consumed even when playback was left alone, so it
                    // never fires later.
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                        playTrack(0);
                    }

                    autoPlayOnStart = false;
                }
            }
        }
    }

    /**
     * Reads the mode by name from the getPrefs file with OFF as default; valueOf throws
     * IllegalArgumentException if the stored name matches no constant. The fallback chain below is
     * reached only when there are no preferences.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null)
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }

        return repeatMode;
    }

    /**
     * Same as getSavedRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode playlistMode = null;
        if (prefs != null) {
            playlistMode = Playlist.ShuffleMode.valueOf(prefs.getString(SHUFFLE_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (playlistMode == null)
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }

        return playlistMode;
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully visible, for
     * example on an empty list, and that is stored as 0. commit writes synchronously before
     * returning.
     */
    private void savePlaylistState() {
        int firstVisible = 0;
        if (layoutManager != null) {
            firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION)
                firstVisible = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, firstVisible);

                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        // Keeps the service from the binder, brings the controls up to date, restarts the paused
        // blink, then reconciles playlists with the service and runs any pending autoplay.
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updateProgressControls();

            // A service paused on this playlist gets the blinking time back, since onStop stopped
            // it.
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.State.Paused) {
                    if (blinker != null) blinker.start();
                }
            }

            // If the service holds the same playlist, this screen adopts the service's instance so
            // both share one current index and state. If the service holds no tracks, it is given
            // this playlist. A different non-empty playlist in the service is left in place.
            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist != null && svcPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(svcPlaylist)) {
                        playlist = svcPlaylist;
                        audioService.resumePosition = 0;
                        audioService.setResumeWhenReady(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setResumeWhenReady(false);
                }

                // Autoplay runs after the reconciliation, and playTrack hands this screen's
                // playlist to the service, replacing whatever it held.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    playTrack(0);
                    autoPlayOnStart = false;
                }
            }

	        // The indicators follow the saved modes rather than the service, so they match the
	        // options menu.
	        updateShuffleIndicator(getSavedShuffleMode());
	        updateRepeatIndicator(getSavedRepeatMode());
        }

        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps the old reference.
            serviceBound = false;
        }
    };

    /**
     * Looks the seek bar up again and enables it only when the service is playing this screen's
     * playlist; otherwise every control is reset to the idle state and the list is redrawn so no
     * row stays marked.
     */
    private void updateProgressControls() {
        if ((seekBar = (SeekBar) findViewById(R.id.seekbar)) != null) {
        	if (audioService != null && isPlayingPlaylist()) {
	        	seekBar.setEnabled(true);

	        	if (audioService.hasTrack()) {
		            seekBar.setMax(audioService.getDuration());
		            // The title is replaced only when no view is cached yet, nothing was shown, or
		            // "no track" was shown, so an error message set by a broadcast stays visible.
		            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
		                setTrackTitle(audioService.getNowPlayingText());
		            }

		            int position = audioService.getCurrentPosition();
		            if (position != -1) {
			            seekBar.setProgress(position);
	                    setCurrentTime(TimeFormatter.format(position));
		            } else {
			            seekBar.setProgress(0);
	                    setCurrentTime("0:00");
		            }

		            // The position variable is reused for the duration; -1 leaves the total as
		            // "0:00".
		            position = audioService.getDuration();
		            String totalText = "0:00";
		            if (position != -1) {
		            	totalText = TimeFormatter.format(position);
		            }
                    setTotalTime(totalText);

                    // Starts the once-a-second progress chain; progressUpdater stops reposting
                    // when playback stops.
                    if (audioService.isPlaying())
	            		seekBar.postDelayed(progressUpdater, 1000);
	        	} else {
	        		seekBar.setProgress(0);
	        	}

	            // The listener is replaced on every call. Only drags by the user seek, and only
	            // while the service plays this playlist; the time text follows the thumb either
	            // way.
	            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	    	        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	    		        if (fromUser && audioService != null) {
	                        if (isPlayingPlaylist()) {
	                            audioService.seekTo(progress);
	                        }
	                        setCurrentTime(TimeFormatter.format(progress));
	    		        }
	                }
	    	        public void onStartTrackingTouch(SeekBar seekBar) { }
	    	        public void onStopTrackingTouch(SeekBar seekBar) { }
	            });

                updatePlayPauseButtons(audioService.isPlaying());
        	} else {
	        	seekBar.setEnabled(false);
        		seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
	            setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
        	}
        }
    }

	/**
	 * The parameter means the service is playing. Exactly one of play and pause is visible: pause
	 * only when playing and the playlist is this screen's, so a service playing another list still
	 * shows play here.
	 */
	private void updatePlayPauseButtons(boolean enabled) {
        boolean isVisible = enabled && isPlayingPlaylist();

		View v;
        if ((v = playButton) == null) {
            v = playButton = (ImageButton)findViewById(R.id.play);
        }

        if (v != null) {
            if (isVisible) {
                v.setVisibility(View.GONE);
            } else {
                v.setVisibility(View.VISIBLE);
            }
        }

        if ((v = pauseButton) == null) {
            v = pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (v != null) {
            if (isVisible) {
                v.setVisibility(View.VISIBLE);
            } else {
                v.setVisibility(View.GONE);
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so the text survives in the saved
        // state.
        statusText = title;

        if (trackTitleView == null)
        	trackTitleView = (TextView)findViewById(R.id.track_title);

        if (trackTitleView != null)
        	trackTitleView.setText(title);
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null)
        	currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
        	currentTimeView.setText(time);    	
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null)
        	totalTimeView = (TextView)findViewById(R.id.time_total);

        if (totalTimeView != null)
        	totalTimeView.setText(time);    	
    }

    /**
     * A colour of -1 means derive it from the toolbar theme; if the theme has no toolbar_theme
     * attribute the previous iconColor stays. tintColor starts as the icon colour and is replaced
     * by the theme's tint when the attribute exists.
     */
    private void applyTheme(int iconColor) {
        if (iconColor == -1) {
            int toolbarTheme = ThemeUtils.getResourceId(getTheme(), R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                iconColor = ThemeUtils.getForegroundColor(ThemeUtils.forTheme(this, toolbarTheme));
                this.iconColor = iconColor;
            }
        } else {
            this.iconColor = iconColor;
        }

        tintColor = this.iconColor;
        int toolbarTheme = ThemeUtils.getResourceId(getTheme(), R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintColor = ThemeUtils.getTintColor(ThemeUtils.forTheme(this, toolbarTheme), this.iconColor);
        }

        ImageView view;
        if ((view = (ImageView) findViewById(R.id.play)) != null)
            view.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        if ((view = (ImageView) findViewById(R.id.pause)) != null)
            view.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);

        TextView textView;
        if ((textView = (TextView) findViewById(R.id.track_title)) != null)
            textView.setTextColor(this.iconColor);
        if ((textView = (TextView) findViewById(R.id.time_current)) != null)
            textView.setTextColor(this.iconColor);

        if ((view = (ImageView) findViewById(R.id.prev)) != null)
            view.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        if ((view = (ImageView) findViewById(R.id.next)) != null)
            view.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);

        // The indicators take tintColor here; updateShuffleIndicator and updateRepeatIndicator
        // switch them to iconColor when a mode is on.
        if ((view = (ImageView) findViewById(R.id.indicator_shuffle)) != null)
            view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        if ((view = (ImageView) findViewById(R.id.indicator_repeat)) != null)
            view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        if ((textView = (TextView) findViewById(R.id.time_total)) != null)
            textView.setTextColor(this.iconColor);
    }

    /**
     * The playlist goes to the manager through its static current-playlist slot, and the SAVE
     * intent names only the file to write.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.mivorio.dev741423.app815145.Audio337474.PlaylistManager.action.SAVE", null, this, Audio337474_PlaylistManager.class);
        i.putExtra(PLAYLIST_FILE_NAME_KEY, PLAYLIST_FILE);

        Audio337474_PlaylistManager.setCurrentPlaylist(playlist);

        startService(i);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
            return;

        playTrack(position);

        getEventName();

        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The group id encodes the action and the item id is the track position;
        // onContextItemSelected dispatches on the group.
        if (playlist != null && playlist.isValidIndex(position)) {
            // The track-info entry appears only for a row whose item can be read; the sound and
            // share entries depend only on the feature switches and telephony.
            AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(Audio337830.ContextMenuGroups.TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // hasTelephony also returns true when no TelephonyManager is available, so the
            // ringtone entry is then offered.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(Audio337830.ContextMenuGroups.RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(Audio337830.ContextMenuGroups.NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(Audio337830.ContextMenuGroups.ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(Audio337830.ContextMenuGroups.SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem selectedItem = null;

        // The item id is the track position set in onCreateItemContextMenu; -1 means the item did
        // not come from that menu.
        int itemId = item.getItemId();
        if (itemId == -1)
            return super.onContextItemSelected(item);

        boolean handled = true;
        int groupId = item.getGroupId();
        switch (groupId) {
            // With write-settings access granted, the flow goes straight to the storage-permission
            // step; otherwise the system settings screen comes first, and onActivityResult
            // continues to the storage step using the stored code and index.
            case Audio337830.ContextMenuGroups.RINGTONE:
                if (ringtoneEnabled) {
	                if (canWriteSettings()) {
	                    requestRingtonePermission(REQUEST_WRITE_SETTINGS_RINGTONE, itemId);
	                } else {
	                    requestWriteSettingsPermission(REQUEST_WRITE_SETTINGS_RINGTONE, itemId);
	                }
                }
                break;
            case Audio337830.ContextMenuGroups.NOTIFICATION_SOUND:
                if (notificationEnabled) {
	                if (canWriteSettings()) {
	                    requestRingtonePermission(REQUEST_WRITE_SETTINGS_NOTIFICATION, itemId);
	                } else {
	                    requestWriteSettingsPermission(REQUEST_WRITE_SETTINGS_NOTIFICATION, itemId);
	                }
                }
                break;
            case Audio337830.ContextMenuGroups.ALARM_SOUND:
                if (alarmEnabled) {
	                if (canWriteSettings()) {
	                    requestRingtonePermission(REQUEST_WRITE_SETTINGS_ALARM, itemId);
	                } else {
	                    requestWriteSettingsPermission(REQUEST_WRITE_SETTINGS_ALARM, itemId);
	                }
                }
                break;
            // Share text is built from the selected item; when that gives nothing, a "listening
            // to" line with the app name is sent instead.
            case Audio337830.ContextMenuGroups.SHARE:
                if (shareEnabled) {
	                Intent sendIntent = null;
	                if (playlist != null) {
	                    selectedItem = playlist.getItem(itemId);
	                    if (selectedItem != null) {
	                        String nowPlaying = buildNowPlayingText(selectedItem);
	                        if (nowPlaying.length() == 0) {
	                            nowPlaying = getString(R.string.listening_to, ThemeResolver.getAppName(this, themeIndex));
	                        }
	    
	                        sendIntent = new Intent(Intent.ACTION_SEND);
	                        sendIntent.setType("text/plain");
	                        sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
	                    } else {
	                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	                    }
	                } else {
	                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	                }
	    
	                if (sendIntent != null) {
	                    startActivity(sendIntent);
	                }
                }
                break;
            case Audio337830.ContextMenuGroups.TRACK_INFO:
                if (playlist != null) {
                    selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        selectedItem.type.isLiveStream();
                        // onPrepareDialog reads pendingItem to know which track to fetch, so it
                        // must be set before showDialog.
                        pendingItem = selectedItem;
                        showDialog(DLG_GETTING_INFO);
                    }
                }
                break;
            case Audio337830.ContextMenuItems.CACHE:
                if (playlist != null) {
                    selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        if (selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                        	// A fresh request code keeps this PendingIntent from being merged with
                        	// one made for another track.
                        	int requestCode = IdGenerator.nextId();
	    	            	
	                        Playlist currentPlaylist = playlist;
	    	                String selectedItemTitle = selectedItem.title;

	    	                // The PLAY intent is wrapped in a PendingIntent and handed to the
	    	                // cache service, which can fire it when the download ends; it carries
	    	                // the track index, playlist id, manager prefix, title and a load
	    	                // intent for the saved playlist file.
	    	                Intent playIntent = new Intent("com.mivorio.dev741423.app815145.audio.action.PLAY", null, this, AudioService.class);
	    	                playIntent.putExtra(TRACK_INDEX_KEY, itemId);
	                        playIntent.putExtra(PLAYER_TYPE_KEY, 0);
	
	    	                if (currentPlaylist != null) {
	    	                    playIntent.putExtra("com.mivorio.dev741423.app815145.extra.PLAYLIST_ID", currentPlaylist.id);
	    	                }
	    
	    	                playIntent.putExtra("com.mivorio.dev741423.app815145.extra.PLAYLIST_MANAGER_PREFIX", Audio337474_PlaylistManager.getActionPrefix());
	    	    
	    	                if (selectedItemTitle != null && !selectedItemTitle.isEmpty()) {
	    	                    playIntent.putExtra("com.mivorio.dev741423.app815145.extra.TITLE", selectedItemTitle);
	    	                }
	    	    
	    	    	        Intent loadIntent = Audio337474_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);             
	    	    	        playIntent.putExtra("com.mivorio.dev741423.app815145.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
	    	    	        
	                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
	
	                        if (pendingIntent == null) {
	                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
	                        } else {
	                            // A bound cache service is called directly; otherwise a DOWNLOAD
	                            // intent with AUTOPLAY true carries the same PendingIntent.
	                            if (cacheService != null) {
	                                cacheService.download(selectedItem.uri, false, true, pendingIntent);
	                            } else {
	                                Intent cacheIntent = new Intent("com.mivorio.dev741423.app815145.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
	                                cacheIntent.putExtra("com.mivorio.dev741423.app815145.extra.FROM_URI", selectedItem.uri);
	                                cacheIntent.putExtra("com.mivorio.dev741423.app815145.extra.AUTOPLAY", true);
	                                cacheIntent.putExtra("com.mivorio.dev741423.app815145.extra.AUTOPLAY_INTENT", pendingIntent);
	                                startService(cacheIntent);
	                            }

	                            getEventName();
	
	                            getActivityTitleForAnalytics();
	                        }
                    	}
                    }
                }
                break;
            case Audio337830.ContextMenuItems.CACHE_WITH_PROGRESS:
                if (playlist != null) {
                    selectedItem = playlist.getItem(itemId);
                    // Downloads without autoplay; live streams and items that cannot be cached are
                    // skipped silently.
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.startDownload(selectedItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev741423.app815145.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev741423.app815145.extra.FROM_URI", selectedItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev741423.app815145.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            case Audio337830.ContextMenuItems.CANCEL_CACHE:
                // Cancelling needs the bound service; without it nothing happens.
                if (playlist != null && cacheService != null) {
                    selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                    	cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            case Audio337830.ContextMenuItems.GOTO_TRACK_REF:
            case Audio337830.ContextMenuItems.PLAY_TRACK_REF:
            	playTrack(itemId);

                getEventName();

                getActivityTitleForAnalytics();
                break;
            case Audio337830.ContextMenuItems.PAUSE_TRACK_REF:
                // Pause and stop act only when this row is the current track of the playlist the
                // service is playing.
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.resumePosition = 0;
                        audioService.setResumeWhenReady(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case Audio337830.ContextMenuItems.STOP_TRACK_REF:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.resumePosition = 0;
                        audioService.setResumeWhenReady(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            case Audio337830.ContextMenuItems.RESTART_TRACK_REF:
                if (audioService != null && playlist != null) {
                    boolean processed = false;
                    // For the playing track the service seeks to 0; in both branches the cache's
                    // stored progress is reset to 0 when the cache service is bound, and the list
                    // is redrawn only if something changed.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.resumePosition = 0;
                        audioService.setResumeWhenReady(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getTrack(itemId), 0);
                        }
                        processed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getTrack(itemId), 0);
                        processed = true;
                    }

                    if (processed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case Audio337830.ContextMenuItems.CLEAR_CACHE:
                // Deletes through the bound service, or through a DELETE intent when not bound.
                if (playlist != null) {
                    selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteDownload(selectedItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev741423.app815145.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev741423.app815145.extra.FROM_URI", selectedItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            default:
                handled = false;
                break;
        }

        if (!handled) {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * The check behind most control updates: true only when the service is bound and its playlist
     * is the same playlist as this screen's.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Moves the current index, hands the playlist to the service and starts it with a PLAY intent
     * for that index. The item is taken from the adapter, so a position the adapter cannot resolve
     * plays nothing although the index was still set.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter == null ? null : adapter.getItem(position);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                audioService.setResumeWhenReady(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra(TRACK_INDEX_KEY, position);
                
                startService(intent);
                
                // Dropping the cached title view makes the next setTrackTitle look it up again.
                trackTitleView = null;
                
                // When not yet bound, the same PLAY intent is used to bind; the connection
                // callback then brings the controls up to date.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    updateProgressControls();
                }
            }
        }
    }

	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

	    if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
	    }

        outState.putString(LAST_BAD7_HTML_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        View v;
        // The scroll offset is saved only while the info dialog is showing and its view exists;
        // otherwise the value restored in onCreate is kept and written out.
        if (showingTrackInfo && trackInfoView != null && (v = trackInfoView.findViewById(R.id.scrollview)) != null) {
	        trackInfoScrollY = v.getScrollY();
	        outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
        }

        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_KEY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_KEY, statusText);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    private static final String TRACK_INDEX_KEY = "com.mivorio.dev741423.app815145.extra.TRACK_INDEX";
    private static final String PLAYER_TYPE_KEY = "com.mivorio.dev741423.app815145.extra.PLAYER_TYPE";

    private static final String AUTO_PLAY_TRACK_KEY = "AutoPlayTrack";
    private static final String FROM_NOTIFICATION_KEY = "fromNotification";

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Ignores every broadcast unless the service is playing this screen's playlist, so another
         * playlist's playback never changes these controls.
         */
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist())
                return;

            if (BROADCAST_STATE_CHANGED.equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev741423.app815145.extra.STATE");
                intent.getIntExtra(PLAYER_TYPE_KEY, 0);
                // valueOf throws for a missing or unknown state name.
                AudioService.State newState = AudioService.State.valueOf(state);
                switch (newState) {
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Stopping clears the title unless it already shows "no track".
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updateProgressControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) blinker.start();
                        break;
                    default:
                        break;
                }

                // Every state change redraws the list so the row marking follows the player state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (BROADCAST_POSITION_CHANGED.equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev741423.app815145.extra.SEEK_POSITION", 0);
	            	seekBar.setProgress(position);
                    String timeText = TimeFormatter.format(position);
                    setCurrentTime(timeText);
                }
            } else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev741423.app815145.extra.NOW_PLAYING_TEXT");

                // An empty text shows "no track". A real text arriving while the service is
                // stopped becomes blank, unless "no track" is already shown, in which case the new
                // text replaces it.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                    		audioService.getState() == AudioService.State.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
	                }
                }

                setTrackTitle(nowPlaying);
            } else if (BROADCAST_TRACK_CHANGED.equals(action)) {
                // Nothing to do
            } else if (BROADCAST_ERROR.equals(action)) {
                // The error message replaces the title until the next now-playing text arrives.
                String errorMessage = intent.getStringExtra("com.mivorio.dev741423.app815145.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public final void onReceive(Context context, Intent intent) {
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BROADCAST_RINGTONE_SET.equals(action)) {
                // Nothing to do
            }
            else if (BROADCAST_RINGTONE_ERROR.equals(action)) {
                // Nothing to do
            }
        }
    }
    
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public final void onReceive(Context context, Intent intent) {
            Playlist p;

            String action = intent.getAction();
            if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service with
                // the old playlist: true when the service has no playlist or plays the same one.
                boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                // The manager's current playlist is adopted with the saved modes, lined up with
                // the service's position by syncPlaylist, shown, and saved back.
                if ((p = Audio337474_PlaylistManager.getCurrentPlaylist()) != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);

                    refreshList();
    
		            updateShuffleIndicator(getSavedShuffleMode());
		            updateRepeatIndicator(getSavedRepeatMode());
    
                    savePlaylist();

                    // If the service was idle or on this list, it is handed the new instance so
                    // both share it.
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

	                updateProgressControls();
	                
                    // A service paused on this list gets the blinking time back.
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.State.Paused) {
	                    if (blinker != null) blinker.start();
                    }
                }
            }
            else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action))
            {
                // No saved copy could be loaded, so the list is built from the resource arrays.
                expandPlaylist();
            }
            else if (BROADCAST_PLAYLIST_EXPANDED.equals(action))
            {
                // Same adoption as for a loaded list, but without saving here, since
                // expandPlaylist asked the manager to save after expanding.
                boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                if ((p = Audio337474_PlaylistManager.getCurrentPlaylist()) != null)
                {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);

                    refreshList();

		            updateShuffleIndicator(getSavedShuffleMode());
		            updateRepeatIndicator(getSavedRepeatMode());

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                // Progress is hidden whether or not a playlist was produced.
                hideRefreshItem();
            }
            else if (BROADCAST_PLAYLIST_SAVED.equals(action))
            {
                // Nothing to do
            }
            else if (BROADCAST_PLAYLIST_ERROR.equals(action))
            {
                String message = intent.getStringExtra("com.mivorio.dev741423.app815145.PlaylistManager.extra.STATUS");
                if (message != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(message);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                        {
                            hideRefreshItem();
                            break;
                        }
                        case ERROR_LOADING:
                        {
                            // Nothing to show
                            break;
                        }
                        case ERROR_SAVING:
                        {
                            // Nothing to show
                            break;
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Records the pending action, then asks for storage write access: with a rationale dialog when
     * shouldShowRequestPermissionRationale says the user declined before, directly otherwise. With
     * access already granted, the sound is set at once and the pending action cleared.
     */
    private void requestRingtonePermission(int requestCode, int itemIndex) {
        permissionRequestCode = requestCode;
        permissionItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            	String message = getString(R.string.file_save_permission_request);
            	showPermissionDialog(message, new DialogInterface.OnClickListener() {
		                    public final void onClick(DialogInterface dialog, int which) {
		                        switch (which) {
		                            case DialogInterface.BUTTON_POSITIVE:
		                                // The stored request code goes with the request, so
		                                // onRequestPermissionsResult knows which sound type to
		                                // set.
		                                ActivityCompat.requestPermissions(Audio337474.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
		                                break;
		                            case DialogInterface.BUTTON_NEGATIVE:
		                            default:
		                    	        permissionRequestCode = -1;
		                    	        permissionItemIndex = -1;
		                                break;
		                        }
		                    }
		                }, new DialogInterface.OnCancelListener() {
		                    public final void onCancel(DialogInterface dialog) {
		                    	permissionRequestCode = -1;
		                    	permissionItemIndex = -1;
		                    }
		                }
            	);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case REQUEST_WRITE_SETTINGS_RINGTONE: {
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_WRITE_SETTINGS_NOTIFICATION: {
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_WRITE_SETTINGS_ALARM: {
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

	        permissionRequestCode = -1;
	        permissionItemIndex = -1;
        }
    }

    /**
     * Checks in order that external storage is mounted, the index is valid, the item is not a live
     * stream, and a ringtone target has telephony; only then does SetRingtoneService receive the
     * item, the playlist folder and the type. Each failure shows a toast and ends the action.
     */
    private void setRingtone(int itemIndex, int type) {
        String storageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
            Toast
                .makeText(this,
                        getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                        Toast.LENGTH_LONG)
                .show();
        } else {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast
                        .makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG)
                        .show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast
                        .makeText(this,
                        		R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                        .show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev741423.app815145.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev741423.app815145.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev741423.app815145.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast
                    .makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                    .show();
                }
            } else {
                Toast
                .makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                .show();
            }
        }
    }

    /**
     * Only the alarm, notification and ringtone types have names; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int id = 0;
        switch (type) {
            case RingtoneManager.TYPE_ALARM: {
                id = R.string.alarm_sound;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                id = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                id = R.string.ringtone;
                break;
            }
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(id);
    }

    /**
     * Builds "title (artist, album, year)" from the parts present, then appends the URI if it can
     * be shared. Example: title "Song", artist "A", year "1999" gives "Song (A, 1999)". With no
     * title only the URI is used. A text that is not empty goes through the listening_to format.
     */
    private String buildNowPlayingText(AudioItem playing) {
        String result = "";
        if (playing != null) {
            String artist = playing.artist;
            String album = playing.album;
            String year = playing.year;

            result = playing.title;
            if (result != null && result.length() > 0) {
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Without an artist, album and year fill the brackets: title "Song", album "B",
                // year "2001" gives "Song (B, 2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    result += " (";
                    if (hasArtist) {
                        result += artist;
                        if (hasAlbum) {
                            result += ", " + album;
                        }
                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else if (hasAlbum) {
                        result += album;
                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else if (hasYear) {
                        result += year;
                    }

                    result += ")";
                }

                if (playing.hasShareableUri()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += playing.uri;
                }
            } else {
                result = "";
                String uri = playing.uri;
                if (uri != null && uri.length() > 0) {
                    result = playing.uri;
                }
            }
        }

        return result.length() > 0 ? getString(R.string.listening_to, result) : result;
    }

    /**
     * Clears the pending fetch at once, then on the handler's thread closes the progress dialog,
     * fills the info fields from the item and stream details and shows the info dialog scrolled to
     * the top.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DLG_GETTING_INFO);
                    setShoutcastTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DLG_TRACK_INFO);
                    shouldFetchShoutcastInfo(item.uri);
                }
            });
        }
    }

    /**
     * Details count only when info is not the shared empty instance, compared by identity. The
     * stream's song title goes two lines below the item title; the status text reads online when
     * status is nonzero. Artist, album and year are cleared so the dialog hides those rows.
     */
    private void setShoutcastTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcast;
        if (info != null && info != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, info.peakListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, info.maxListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, info.bitrate))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // A stream whose status page failed last time is not queried again
    private boolean shouldFetchShoutcastInfo(String url) {
        // A null URL is never queried.
        return url != null && !url.equals(lastBadHtml);
    }

    private boolean hasCachedFile(String path) {
        // Needs the bound cache service to map the path; with no service, or an empty path, the
        // file counts as not cached.
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getCachedFilePath(path)).exists();
    }

    @Override
	protected void onToolbarSwatchReady(int toolbarColor, int foregroundColor) {
		// -1 means no toolbar colour, which leaves the controls' background unchanged; the
		// foreground colour is applied either way.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
		        musicControls.setBackgroundColor(this.toolbarColor);
			}
		}

		applyTheme(foregroundColor);
	}

    private boolean canWriteSettings() {
        boolean retVal = true;
        // Before API 23 there is no runtime write-settings check, so access counts as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            retVal = Settings.System.canWrite(this);
        }

        return retVal;
    }

    /**
     * Asks the user to open the system write-settings screen for this package; onActivityResult
     * with REQUEST_SETTINGS picks up the pending action afterwards.
     */
    private void requestWriteSettingsPermission(int requestCode, final int itemIndex) {
        permissionRequestCode = requestCode;
        permissionItemIndex = itemIndex;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
		                    public final void onClick(DialogInterface dialog, int which) {
		                        switch (which) {
		                            case DialogInterface.BUTTON_POSITIVE:
		                                Intent getPermissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
		                                // The package URI has to match the application id, or the
		                                // settings screen opens for another app.
		                                getPermissionIntent.setData(Uri.parse("package:com.mivorio.dev741423.app815145"));
		                                startActivityForResult(getPermissionIntent, REQUEST_SETTINGS);
		                                break;
		                            case DialogInterface.BUTTON_NEGATIVE:
		                            default:
		                    	        permissionRequestCode = -1;
		                    	        permissionItemIndex = -1;
		                                break;
		                        }
		                    }
		                }, new DialogInterface.OnCancelListener() {
		                    public final void onCancel(DialogInterface dialog) {
		                    	permissionRequestCode = -1;
		                    	permissionItemIndex = -1;
		                    }
		                }
        	);
    }

    /**
     * The grant result carries only the request code, so the stored item index supplies the track.
     * The pending action is cleared in every case, including denial and unknown codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
	        case REQUEST_WRITE_SETTINGS_RINGTONE: {
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	                setRingtone(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
	            }
	            break;
	        }
	    	case REQUEST_WRITE_SETTINGS_NOTIFICATION: {
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	                setRingtone(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
	            }
	            break;
	        }
	    	case REQUEST_WRITE_SETTINGS_ALARM: {
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	                setRingtone(permissionItemIndex, RingtoneManager.TYPE_ALARM);
	            }
	            break;
	        }
	        default: {
	            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	            break;
            }
        }

        permissionRequestCode = -1;
        permissionItemIndex = -1;
    }
    
    /**
     * One listener serves both buttons and tells them apart by the which argument; a cancel by
     * back or outside touch goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
		        .setNegativeButton(android.R.string.cancel, listener)
		        .setOnCancelListener(cancelListener)
                .create();

        builder.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SETTINGS)
        {
            // The settings screen reports no useful result code, so access is checked again. When
            // granted, the flow continues to the storage-permission step; when not, the pending
            // action is dropped.
            if(canWriteSettings())
            {
                // WRITE_SETTINGS permission is granted. Set ringtone if there is one pending
		        if (permissionRequestCode != -1 && permissionItemIndex != -1) {
		            requestRingtonePermission(permissionRequestCode, permissionItemIndex);
		        }
            }
            else
            {
       	        permissionRequestCode = -1;
       	        permissionItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries matching the saved modes each time the menu opens; SEQUENTIAL
        // checks "off" and any other shuffle mode checks "on".
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                int id = R.id.shuffle_mode_on;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                }

                item = sub.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                
                int id = 0;
                switch (mode) {
                    case OFF: {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    default: {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                }

                item = sub.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * DLG_GETTING_INFO starts a fetch for pendingItem each time it is prepared, including after a
     * restart. DLG_TRACK_INFO copies the stored fields into the dialog view.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        
        switch (id) {
            case DLG_GETTING_INFO: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams are queried for stream details unless the same URL failed
                    // before; a null result marks the URL as failed, and the dialog still opens
                    // with the title only.
                    if (item.type.isLiveStream()) {
                        if (shouldFetchShoutcastInfo(item.uri)) {
                            pendingItem = item;
                            ShoutcastInfoLoader shoutcastLoader = new ShoutcastInfoLoader(new InfoLoader.Callback() {
                                @Override
                                public void onInfoLoaded(ShoutcastInfo info) {
                                    if (info == null) {
                                        lastBadHtml = item.uri;
                                    }
                                    showTrackInfo(item, info);
                                }
                            });
                            pendingTask = shoutcastLoader;
                            shoutcastLoader.execute(item.uri);
                            break;
                        }

                        // A previously failed stream skips the query and shows its info with the
                        // empty details.
                        showTrackInfo(item, ShoutcastInfo.empty());
                        break;
                    }

                    // Other items go through a loader that reports title, artist, album and year;
                    // the dialog is switched on the handler's thread, and an empty title falls
                    // back to the item's own title.
                    pendingItem = item;
                    InfoLoader.Listener listener = new InfoLoader.Listener() {
                        @Override
                        public void onInfoLoaded(final String title, final String artist, final String album, final String year) {
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DLG_GETTING_INFO);
                                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                        trackInfoArtist = artist;
                                        trackInfoAlbum = album;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DLG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };

                    // Bundled tracks are read through an asset file descriptor; other items are
                    // read from their URI by the URL loader.
                    if (item.isAsset()) {
                        AssetInfoLoader assetLoader = new AssetInfoLoader(listener);
                        pendingTask = assetLoader;
                        try {
                            String fileName = item.uri;
                            // A dialog restored while the playlist is still loading uses the
                            // folder that the playlist is built with.
                            String folder = playlist != null ? playlist.folder : PLAYLIST_FOLDER;
                            // The asset path is folder plus "/" plus file name, for example folder
                            // "music" and file "a.mp3" give "music/a.mp3"; with a null or empty
                            // folder the file name alone is used.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetLoader.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                        break;
                    }

                    UrlInfoLoader urlLoader = new UrlInfoLoader(listener);
                    pendingTask = urlLoader;
                    urlLoader.execute(item.uri);
                } else if (handler != null) {
                    handler.post(new Audio337474$19(this));
                }
                break;
            }
            case DLG_TRACK_INFO: {
                // onCreateDialog sets trackInfoView before the first prepare, so the view exists
                // whenever the info dialog is showing. Each of the artist, album, year, stream and
                // description sections is hidden with its heading and divider when its text is
                // null or empty.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv;
                    if ((tv = (TextView) trackInfoView.findViewById(R.id.title_text)) != null) {
                        String title = trackInfoTitle;
                        if (title == null || title.length() <= 0)
                            title = getString(R.string.track_has_no_title);

                        tv.setText(title);
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollview != null) {
                                // The scroll is posted so it runs after the text is laid out; it
                                // restores the offset saved across a restart, or 0 for new
                                // details.
                                scrollview.post(new Runnable() { 
                                    @Override
                                    public void run() { 
                                        scrollview.scrollTo(0, trackInfoScrollY);
                                    } 
                                });
                            }
                        }
                    }
                }
                break;
            }
            default :
                break;
        }
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dlg = null;
        switch (id) {
            case DLG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dlg = new AlertDialog.Builder(this)
                	.setView(trackInfoView)
			        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			                @Override
			                public void onClick(DialogInterface dialog, int which) {
		                        // OK and cancel both clear showingTrackInfo, so a later restart
		                        // does not reopen the dialog.
		                        showingTrackInfo = false;
			                }
	                    })
		            .setOnCancelListener(new DialogInterface.OnCancelListener() {
		                public void onCancel(DialogInterface dialog) {
	                        showingTrackInfo = false;
		            }
		            })
		            .create();
                break;
            }
            case DLG_GETTING_INFO: {
	            ProgressDialog progressDialog = new ProgressDialog(this);
	            progressDialog.setMessage(getString(R.string.getting_track_info));
	            progressDialog.setIndeterminate(true);
	            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
		            	// Cancelling the progress dialog stops the fetch only while one is
		            	// pending; the dialog is then removed so its next use is built fresh.
		            	if (pendingTask != null) {
		            		pendingTask.cancel(true);
	                        pendingTask = null;
	                        pendingItem = null;
	                        removeDialog(DLG_GETTING_INFO);
		            	}
		            }
	            });

                dlg = progressDialog;
                break;
            }
            default:
            	dlg = super.onCreateDialog(id);
            	break;
        }

        return dlg;
    }

    /////////////////////////////////////////////////////////////
    // Service ServiceConnection
    //
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // The shared cache file is set first and this screen's own cache file is merged into
            // it; only then does CacheUpdateTask reconcile the entries with the playlist.
            cacheService.setFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio337474_cache.dat");

            cacheTask = new CacheUpdateTask();
            cacheTask.activity = Audio337474.this;
            cacheTask.execute();
        }

        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Only the flags change; cacheService keeps the old reference.
            audioHelper = null;
        }
    };

    /////////////////////////////////////////////////////////////
    // Ad banner
    //
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        findViewById(R.id.contentAdLayout);
        AdManager.loadAds();
    }

    /////////////////////////////////////////////////////////////
    // Shuffle and repeat indicators
    //
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            // SEQUENTIAL, and any other value, shows the plain shuffle icon in tintColor; SHUFFLE
            // keeps the current drawable and switches it to iconColor.
            switch (shuffleMode) {
                case SEQUENTIAL : {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE : {
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default : {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    /**
     * Applies the mode to this screen's playlist and to the service's. When both hold the same
     * instance, it is shuffled once, not twice. The mode is then shown, saved to getPrefs, and
     * announced in a toast when a message is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
    	if (playlist != null) {
	        playlist.shuffleMode = shuffleMode;
	        if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
	            playlist.shuffle();
	        }
    	}

        Playlist p = null;
        if (audioService != null) {
        	p = audioService.getPlaylist();
        }

        if (p != null) {
	        p.shuffleMode = shuffleMode;
	        if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
	        	if (playlist != null) {
	        		if (!p.isSameInstance(playlist))
	        			p.shuffle();
	        	} else {
	        		p.shuffle();
	        	}
	        }
        }
        
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SHUFFLE_MODE_KEY, shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length( ) > 0) {
            showToast(toastMessage);
        }
    }

    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            // OFF shows the plain repeat icon in tintColor, ALL_TRACKS the same icon in iconColor,
            // ONE_TRACK the repeat-one icon in iconColor.
            switch (repeatMode) {
                case OFF : {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS : {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK : {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default : {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    /**
     * The service, the playlist, the indicator and the getPrefs file all receive the mode, so the
     * next getSavedRepeatMode returns it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
    	if (audioService != null)
			audioService.setRepeatMode(repeatMode);
    	if (playlist != null)
    		playlist.repeatMode = repeatMode;

    	updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length( ) > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Shuffle and repeat modes live in this named file. The scroll position and current track go
     * to getPreferences, a separate store.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev741423.app815145.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Lines the new playlist up with what the service is playing, then hands it to the service. If
     * the service's list differs in content but is the same playlist, the playing item is looked
     * up in the new list by item and then by URI; for example, if it sat at index 3 and a track
     * was inserted before it, index 4 becomes current. An unrelated service playlist ends the
     * method without handing anything over.
     */
    private void syncPlaylist(Playlist fromPlaylist) {
        if (audioService != null && fromPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.prepareSync();

                // Callers have already stored fromPlaylist in the playlist field, so this compares
                // the service's list with the new one.
                if (!svcPlaylist.equalsPlaylist(playlist)) {
                    if (!svcPlaylist.isSamePlaylist(fromPlaylist)) {
                        return;
                    }

                    int index = svcPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTrack(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            index = fromPlaylist.indexOf(playingItem);
                            if (index == -1) {
                                index = fromPlaylist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (fromPlaylist.isValidIndex(index)) {
                        fromPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes the service's current player state whenever the service has a
                // playlist.
                fromPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(fromPlaylist);
            audioService.resumePosition = 0;
        }
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE reports its
        // absence.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so quick repeated taps replace the message instead of queueing
            // several toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /////////////////////////////////////////////////////////////
    // Blinking current time while paused
    //
    private void stopBlinking() {
        // Blinking may have left the time invisible, so it is forced visible; nothing happens
        // until the time view has been looked up.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void hideRefreshItem() {
        if (refreshItem != null) {
            // Collapsing the action view ends the refresh progress display.
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    private void showRefreshItem() {
        // Without a menu yet, the request is remembered and onCreateOptionsMenu replays it.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Checks the cache entry of each playlist track against the files on disk and the player state
     * off the main thread, then redraws the list if any entry changed. The activity field has to
     * be set before execute.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audio337474 activity;

        final protected void onCancelled() {
        }

        final protected void onPostExecute(Object result) {
            Boolean playlistChanged = (Boolean) result;
            if (isCancelled())
                return;

            if (playlistChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
        final protected Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // canCache decides whether an existing file counts as cached at all;
                // isDownloadEnabled decides whether queued downloads are started.
                boolean deleteEnabled = CachePreferences.canCache();
                boolean downloadEnabled = CachePreferences.isDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, the empty item makes every isSameTrack
                    // check fail, so no row is treated as playing.
                    AudioItem playingItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    for (int i = 0, n = activity.playlist.size(); i < n ; i++) {
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String fromUri = item.uri;
                        boolean isPlayingTrack = item.isSameTrack(playingItem);

                        if (activity.cacheService.hasEntry(fromUri)) {
                            CacheItem cacheState = activity.cacheService.getItem(fromUri);
                            // A cached entry whose file is gone loses its cached flag; a
                            // DOWNLOADED entry becomes cached if its file exists and drops to NONE
                            // if not.
                            if (cacheState.cached) {
                                boolean cached = deleteEnabled && activity.hasCachedFile(cacheState.filePath);
                                if (!cached) {
                                    activity.cacheService.setDownloaded(fromUri, false);
                                    changed = true;
                                }
                            } else if (cacheState.status == CacheItem.CacheStatus.DOWNLOADED) {
                                boolean cached = deleteEnabled && activity.hasCachedFile(cacheState.filePath);
                                if (cached) {
                                    activity.cacheService.setDownloaded(fromUri, true);
                                } else {
                                    activity.cacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
                                }

                                changed = true;
                            }

                            CacheItem.CacheStatus status = cacheState.status;
                            // Queued downloads are started here when downloads are allowed,
                            // skipping live streams and items that cannot be cached.
                            if (downloadEnabled && (status == CacheItem.CacheStatus.QUEUED)) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.cacheService.startDownload(item.uri);
                                }
                            } else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
                                boolean stopped = !isPlaying || !isPlayingTrack;
                                if (stopped) {
                                    activity.cacheService.setStatus(fromUri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        if (!isPlaying || !isPlayingTrack)
                            continue;

                        // The playing track's entry becomes STREAMING or PLAYING while playing and
                        // PAUSED while paused; in any other state it is left as is. For example, a
                        // streamed track gets STREAMING.
                        CacheItem.CacheStatus newState = CacheItem.CacheStatus.NONE;
                        if (activity.audioService.isPlaying()) {
                            newState = activity.audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
                        } else if (activity.audioService.isPaused()) {
                            newState = CacheItem.CacheStatus.PAUSED;
                        } else {
                            continue;
                        }

                        activity.cacheService.setStatus(fromUri, newState);
                        changed = true;
                    }
                } else {
                    // Without the audio service only the file checks run; playback states are left
                    // untouched.
                    for (int i = 0, n = activity.playlist.size(); i < n ; i++) {
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String fromUri = item.uri;
                        if (activity.cacheService.hasEntry(fromUri)) {
                            CacheItem cacheState = activity.cacheService.getItem(fromUri);
                            if (cacheState.cached) {
                                boolean cached = deleteEnabled && activity.hasCachedFile(cacheState.filePath);
                                if (!cached) {
                                    activity.cacheService.setDownloaded(fromUri, false);
                                    changed = true;
                                }
                            } else if (cacheState.status == CacheItem.CacheStatus.DOWNLOADED) {
                                boolean cached = deleteEnabled && activity.hasCachedFile(cacheState.filePath);
                                if (cached) {
                                    activity.cacheService.setDownloaded(fromUri, true);
                                } else {
                                    activity.cacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        CacheUpdateTask() {
        }
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
	    // Share is always shown as an action with its icon when enabled, and removed otherwise.
	    if (shareOptionEnabled) {
	    	MenuItem shareItem = menu.findItem(R.id.share);
	        if (shareItem != null) {
	            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	            if (shareItem != null) {
	                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	                shareItem.setIcon(R.drawable.ic_share_black_24dp);
	            }
	        }
	    } else {
	        menu.removeItem(R.id.share);
	    }

        // The refresh item is kept only for expandable lists; progress requested before the menu
        // existed is shown now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

	    return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = true;

	    switch (item.getItemId()) {
	    	// Shuffle entries leave processed false, so the base class also sees the selection.
	    	case R.id.shuffle_mode_off: {
	    		setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
	    		processed = false;
	    		break;
	    	}
	        case R.id.shuffle_mode_on: {
	    		setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
	    		processed = false;
	    		break;
	    	}
	        case R.id.repeat_mode_off: {
	        	// Repeat entries need a playlist; without one the selection goes to the base
	        	// class.
	        	if (playlist != null)
	        		setRepeatMode(Playlist.RepeatMode.OFF, null);
	        	else
	        		processed = false;
	        	break;
	        }
	        case R.id.repeat_mode_all: {
	        	if (playlist != null)
	        		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
	        	else
	        		processed = false;
	        	break;
	        }
	        case R.id.repeat_mode_single: {
	        	if (playlist != null)
	        		setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
	        	else
	        		processed = false;
	        	break;
	        }
	        case R.id.stop: {
			    if (audioService != null) {
			    	Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
			    }

	    		break;
	    	}
	        case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
	        }
	    	case R.id.share: {
	    		String text = "";
	    		
	    		// With a track in the service, the text is "listening to" the now-playing text,
	    		// with the item's URI appended when it can be shared; without one, it comes from
	    		// this playlist's current item. An empty result falls back to the app name.
	    		if (audioService != null && audioService.hasTrack()) {
		            String nowPlaying = audioService.getNowPlayingText();
		            
		            if (nowPlaying != null && nowPlaying.length() > 0 &&
		            		!nowPlaying.equals(getString(R.string.no_track))) {
			            text = getString(R.string.listening_to, nowPlaying); 
		            }
			        
		            AudioItem playingItem = audioService.getCurrentItem();
			        if (playingItem != null && playingItem.hasShareableUri()) {
				        if (text.length() > 0) {
				        	text += " ";
				        }

				        text += playingItem.uri;
			        }
	    		} else if (playlist != null) {
		            if (playlist.getCurrentIndex() != -1) {
		                text = buildNowPlayingText(playlist.getCurrentItem());
		            }
	    		}

		        if (text.length() == 0) {
	    		    text = getString(R.string.listening_to, ThemeResolver.getAppName(this, themeIndex));
		        }
	    		    
	            Intent sendIntent = new Intent(Intent.ACTION_SEND);
	            sendIntent.setType("text/plain");
	            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
	            startActivity(sendIntent);
	    		
	    		break;
	    	}
	        case R.id.refresh: {
	        	// The scroll position is saved before the list is rebuilt, so refreshList can
	        	// restore it when the expansion arrives.
	        	savePlaylistState();

	            expandPlaylist();

	            getEventName();

	            getActivityTitleForAnalytics();
	            break;
	        }
	        default:
	        	processed = false;
	    }

	    if (!processed) {
	        if (!super.onOptionsItemSelected(item))
	            return false;
	    }

        return true;
	}

	/**
	 * URL whose stream-details lookup last returned null; saved across restarts, and volatile so a
	 * write from a loader callback is seen by other threads.
	 */
	volatile String lastBadHtml;
    /**
     * Track-info dialog state: whether it is showing, which item is being fetched, the running
     * loader, and the texts it displays. All except the view and the loader are saved across
     * restarts.
     */
    boolean showingTrackInfo;
    AudioItem pendingItem;
    InfoLoader pendingTask;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    @Override
	public void onClick(View v) {
    	if (v == null)
    		return;
    	
    	int id = v.getId();
    	
    	// Play hands this playlist to the service and starts at its current index, or 0 without a
    	// playlist.
    	if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;

                int currentTrack = 0;
                if (playlist != null) {
                	currentTrack = playlist.getCurrentIndex();
                }

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra(Audio337474.TRACK_INDEX_KEY, currentTrack);
                playIntent.putExtra(Audio337474.PLAYER_TYPE_KEY, 0);

                startService(playIntent);

                getEventName();

                getActivityTitleForAnalytics();
            }
    	} else if (id == R.id.pause) {
            if (audioService != null) {
            	Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
            }
    	} else if (id == R.id.stop) {
            if (audioService != null) {
            	Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
            }
    	} else if (id == R.id.prev) {
    		// When the service plays this list, previous and next go to the service; otherwise
    		// only this list's index moves and the list is redrawn, without starting playback.
    		if (isPlayingPlaylist()) {
    			Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
    			startService(prevIntent);
    		} else {
    			if (playlist != null) {
    				playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
    			} else {
    				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    			}
    		}
    	} else if (id == R.id.next) {
    		if (isPlayingPlaylist()) {
    			Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
    			startService(nextIntent);
    		} else {
	    		if (playlist != null) {
					playlist.next(Playlist.AdvanceMode.MANUAL);

	                RecyclerView.Adapter adapter = recyclerView.getAdapter();
	                if (adapter != null) {
	                    adapter.notifyDataSetChanged();
	                }
	    		} else {
	    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    		}
    		}
    	} else if (id == R.id.indicator_shuffle) {
	        Playlist.ShuffleMode mode = getSavedShuffleMode();
    		// The shuffle button toggles between SEQUENTIAL and SHUFFLE and confirms the new mode
    		// in a toast.
    		if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
	    		setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
    		} else {
	    		setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    		}
    	} else if (id == R.id.indicator_repeat) {
    		Playlist.RepeatMode mode = getSavedRepeatMode();
    		// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
    		switch (mode) {
    			case OFF : {
    				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
    				break;
    			}
    			case ONE_TRACK : {
    				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
    				break;
    			}
    			case ALL_TRACKS : {
    				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
    				break;
    			}
    		}
    	}
	}

    private void resetProgress() {
        // The seek bar may have been cleared in onStop, so it is looked up again before being
        // reset.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
        	seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
	}
}
