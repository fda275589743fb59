/*
 * Keeps one MediaPlayer for the current track of the playlist it holds. A start action picks a
 * track; startTrack builds a new player from the asset, from a downloaded file of the main
 * download cache or from the web address, then prepares it asynchronously. onPrepared starts
 * playback, onCompletion moves the playlist on, and onError stops with an error broadcast. Every
 * state change goes through setState, which copies it onto the playlist, broadcasts it and updates
 * the notification. A play request for a playlist the service does not hold yet waits for the
 * manager's loaded broadcast and the static loadedPlaylist.
 */
package com.mivorio.dev741423.app815145;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer, bound by the audio screens and started with the
 * play, pause, stop, next and previous actions. It reports its state, the position and the
 * now-playing text as local broadcasts, and keeps a notification that reopens the playlist's
 * screen while a track plays or is paused.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener {

	public enum State {Stopped, Preparing, Playing, Paused}

	private static final String PACKAGE = "com.mivorio.dev741423.app815145";
	static final String ACTION_START = PACKAGE + ".audio.action.START";
	static final String ACTION_PLAY = PACKAGE + ".audio.action.PLAY";
	static final String ACTION_PAUSE = PACKAGE + ".audio.action.PAUSE";
	static final String ACTION_STOP = PACKAGE + ".audio.action.STOP";
	static final String ACTION_NEXT = PACKAGE + ".audio.action.NEXT";
	static final String ACTION_PREVIOUS = PACKAGE + ".audio.action.PREVIOUS";
	static final String EXTRA_TRACK_INDEX = PACKAGE + ".extra.TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = PACKAGE + ".extra.PLAYER_TYPE";
	static final String EXTRA_PLAYLIST_ID = PACKAGE + ".extra.PLAYLIST_ID";
	static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PACKAGE + ".extra.PLAYLIST_MANAGER_PREFIX";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = PACKAGE + ".extra.PLAYLIST_LOAD_INTENT";
	static final String BROADCAST_STATE_CHANGED = PACKAGE + ".broadcast.STATE_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = PACKAGE + ".broadcast.POSITION_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PACKAGE + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = PACKAGE + ".broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = PACKAGE + ".broadcast.ERROR";
	private static final String CHANNEL_ID = "audio_playback";

	/** The latest playlist that a playlist manager loaded from its file. */
	private static volatile Playlist loadedPlaylist;

	/** Where the next prepared track starts, when resuming is asked for. */
	public int resumePosition;
	private boolean resumeWhenReady;

	private Playlist playlist;
	/** The repeat mode while no playlist is set. */
	private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	private MediaPlayer player;
	private AudioItem currentItem;
	/**
	 * Set in startTrack, and used by isStreaming to tell a downloaded file from a stream.
	 */
	private boolean playingCachedFile;
	private State state = State.Stopped;
	private String nowPlayingText = "";
	private LocalBroadcastManager broadcastManager;

	/** A play request waiting for its playlist to be loaded. */
	private String waitingPlaylistId;
	private int waitingTrackIndex;
	private BroadcastReceiver playlistLoadedReceiver;

	/**
	 * Called by a playlist manager, on its worker thread, with each playlist it loads.
	 */
	static void onPlaylistLoaded(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Called by a playlist manager, on its worker thread, with the playlist it has just expanded:
	 * a copy of it loaded earlier is out of date.
	 */
	static void onPlaylistExpanded(Playlist expanded) {
		Playlist loaded = loadedPlaylist;
		// Clearing it means a waiting request accepts only a load that finishes after this
		// expansion.
		if (loaded != null && loaded.isSamePlaylist(expanded))
			loadedPlaylist = null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// From API 26 a notification needs a channel, so the channel is made before any
		// notification is posted. Making it again with the same id does not duplicate it.
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_player_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent matches no branch and only returns START_NOT_STICKY.
		String action = intent == null ? null : intent.getAction();
		if (ACTION_PLAY.equals(action)) {
			// -1 means the current track, as play handles it.
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			// The playlist is loaded only when the request names one with a load intent and it
			// differs from the one held. For example, id "A" while "B" is held loads A; id "A"
			// while A is held just plays.
			if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id)))
				loadPlaylistAndPlay(playlistId, intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX), loadIntent, index);
			else
				play(index);
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_NEXT.equals(action)) {
			if (playlist != null) {
				playlist.next(Playlist.AdvanceMode.MANUAL);
				startTrack(playlist.getCurrentIndex());
			}
		} else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null) {
				playlist.previous();
				startTrack(playlist.getCurrentIndex());
			}
		}
		// After the process is killed, the system does not recreate the service on its own.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// The receiver exists only after the first loadPlaylistAndPlay, so it is unregistered only
		// when it was made.
		if (playlistLoadedReceiver != null)
			broadcastManager.unregisterReceiver(playlistLoadedReceiver);
		releasePlayer();
		super.onDestroy();
	}

	/**
	 * Asks the playlist's manager to load it, then plays the track once the manager reports it
	 * loaded.
	 */
	private void loadPlaylistAndPlay(String playlistId, String managerPrefix, PendingIntent loadIntent, int index) {
		// A newer request replaces any earlier one that is still waiting.
		waitingPlaylistId = playlistId;
		waitingTrackIndex = index;
		// The receiver and its filter are made once, with the first request's manager prefix, and
		// later requests reuse them.
		if (playlistLoadedReceiver == null) {
			playlistLoadedReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					Playlist loaded = loadedPlaylist;
					// Both the broadcast's id and the static loadedPlaylist must match the waiting
					// id, so a broadcast for another playlist, or a stale copy, is ignored.
					if (waitingPlaylistId != null && waitingPlaylistId.equals(intent.getStringExtra(PACKAGE + ".PlaylistManager.extra.PLAYLIST_ID"))
							&& loaded != null && waitingPlaylistId.equals(loaded.id)) {
						// Cleared before playing, so a second loaded broadcast does not start the
						// track again.
						waitingPlaylistId = null;
						setPlaylist(loaded);
						play(waitingTrackIndex);
					}
				}
			};
			IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastManager.registerReceiver(playlistLoadedReceiver, filter);
		}
		try {
			// The load request is sent, and its answer comes back later through
			// playlistLoadedReceiver.
			loadIntent.send();
		} catch (PendingIntent.CanceledException e) {
			// A cancelled load intent drops the request, so a later broadcast cannot start it.
			waitingPlaylistId = null;
		}
	}

	/**
	 * Plays the track at the index, or the current one for -1. The current track resumes when
	 * it is paused.
	 */
	private void play(int index) {
		if (playlist == null)
			return;
		// With no current track (index -1), the first track is chosen, because the current index
		// is clamped to 0.
		if (index < 0)
			index = Math.max(playlist.getCurrentIndex(), 0);
		// The player resumes only when paused on the same index holding the same track. Anything
		// else starts the track over.
		if (state == State.Paused && index == playlist.getCurrentIndex() && AudioItem.areSameTrack(currentItem, playlist.getItem(index))) {
			player.start();
			setState(State.Playing);
			return;
		}
		startTrack(index);
	}

	private void startTrack(int index) {
		AudioItem item = playlist.getItem(index);
		// An index outside the playlist stops playback and the service.
		if (item == null) {
			stop();
			return;
		}
		// The old player is released first, so only one player ever exists.
		releasePlayer();
		playlist.setCurrentIndex(index);
		currentItem = item;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			String cachedPath = getCachedPath(item);
			// A downloaded file is used whenever the cache has one that exists, and the web
			// address is used otherwise.
			playingCachedFile = cachedPath != null;
			if (item.isAsset()) {
				AssetFileDescriptor fd = getAssets().openFd(Playlist.assetPath(playlist.folder, item.uri));
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
			} else {
				player.setDataSource(playingCachedFile ? cachedPath : item.uri);
			}
			setNowPlayingText(item.title);
			broadcast(new Intent(BROADCAST_TRACK_CHANGED));
			setState(State.Preparing);
			// Preparing goes on in the background; onPrepared or onError follows.
			player.prepareAsync();
		} catch (IOException e) {
			// An asset that cannot be opened or a data source that is rejected ends in the Stopped
			// state with an error broadcast.
			fail(e.getMessage());
		}
	}

	/**
	 * The downloaded file of a track, when the download cache has one.
	 */
	private static String getCachedPath(AudioItem item) {
		// Only the map registered under the main cache file is checked. When that map is not
		// registered, the track plays from its address.
		AudioCacheMap cache = AudioCacheService.getCache(AudioCacheMap.CACHE_FILE);
		if (cache == null || !item.isCacheable() || !cache.isDownloaded(item.uri))
			return null;
		String path = cache.getPath(item.uri);
		// A path recorded for a file that has since been deleted is ignored, so the track streams
		// instead.
		return path != null && new File(path).isFile() ? path : null;
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		// resumeWhenReady is not cleared here, so the saved position applies to every prepared
		// track until the flag is set to false.
		if (resumeWhenReady && resumePosition > 0)
			mediaPlayer.seekTo(resumePosition);
		mediaPlayer.start();
		setState(State.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		// After an automatic advance, a negative index means there is no next track, and the
		// service stops.
		playlist.next(Playlist.AdvanceMode.AUTOMATIC);
		if (playlist.getCurrentIndex() >= 0)
			startTrack(playlist.getCurrentIndex());
		else
			stop();
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		fail(getString(R.string.error_unable_to_play, currentItem != null ? currentItem.title : ""));
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	private void fail(String message) {
		// Unlike stop, fail leaves the service running, so a client can ask to play again.
		releasePlayer();
		setState(State.Stopped);
		Intent intent = new Intent(BROADCAST_ERROR);
		intent.putExtra(PACKAGE + ".extra.ERROR_MESSAGE", message);
		broadcast(intent);
	}

	private void pause() {
		// A pause during Preparing or Stopped does nothing.
		if (state == State.Playing) {
			player.pause();
			setState(State.Paused);
		}
	}

	private void stop() {
		releasePlayer();
		setState(State.Stopped);
		// stopSelf ends only the started state; a bound screen keeps the service alive.
		stopSelf();
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(State newState) {
		state = newState;
		// The state is copied onto the playlist so anything holding the playlist sees it too.
		if (playlist != null)
			playlist.playerState = newState;
		Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.putExtra(PACKAGE + ".extra.STATE", newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, 0);
		broadcast(intent);
		updateNotification();
	}

	private void setNowPlayingText(String text) {
		// Null becomes "", so the notification title and the broadcast extra are never null.
		nowPlayingText = text == null ? "" : text;
		Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		intent.putExtra(PACKAGE + ".extra.NOW_PLAYING_TEXT", nowPlayingText);
		broadcast(intent);
	}

	private void broadcast(Intent intent) {
		// Every broadcast gets CATEGORY_DEFAULT, so receivers register filters with that category.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Playing or paused, the notification shows the track and reopens its playlist's screen;
	 * otherwise there is none.
	 */
	private void updateNotification() {
		if (state == State.Stopped) {
			// true also removes the notification.
			stopForeground(true);
			return;
		}
		NotificationCompat.Builder notification = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(state == State.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
				.setContentTitle(nowPlayingText)
				.setOngoing(state != State.Paused);
		if (playlist != null) {
			// A playlist's id names its screen.
			Intent screen = new Intent();
			screen.setClassName(this, playlist.id);
			screen.putExtra("fromNotification", true);
			// NEW_TASK is needed to start an activity from a service, and SINGLE_TOP reuses the
			// screen when it is already on top.
			screen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			notification.setContentText(playlist.title)
					.setContentIntent(PendingIntent.getActivity(this, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT));
		}
		// Posting through startForeground keeps one notification id. When paused,
		// stopForeground(false) then leaves the foreground state but keeps the notification.
		startForeground(R.id.audio_player_notification, notification.build());
		if (state == State.Paused)
			stopForeground(false);
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		// The playlist's own repeat mode is kept; the service's field is not copied onto it.
		this.playlist = playlist;
	}

	/**
	 * Whether a prepared track starts at {@link #resumePosition}.
	 */
	public void setResumeWhenReady(boolean resumeWhenReady) {
		this.resumeWhenReady = resumeWhenReady;
	}

	public State getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == State.Playing;
	}

	public boolean isPaused() {
		return state == State.Paused;
	}

	public boolean isStopped() {
		return state == State.Stopped;
	}

	/**
	 * Playing from the network rather than from a bundled or downloaded file.
	 */
	public boolean isStreaming() {
		return currentItem != null && !currentItem.isAsset() && !playingCachedFile;
	}

	public boolean hasTrack() {
		return player != null && currentItem != null;
	}

	private boolean isPrepared() {
		// Only after onPrepared has the player got a duration and a position.
		return player != null && (state == State.Playing || state == State.Paused);
	}

	/** In milliseconds; -1 when unknown. */
	public int getDuration() {
		return isPrepared() ? player.getDuration() : -1;
	}

	/** In milliseconds; -1 when unknown. */
	public int getCurrentPosition() {
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	public void seekTo(int millis) {
		if (isPrepared()) {
			// The position is broadcast as asked for, not as the player reports it.
			player.seekTo(millis);
			Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
			intent.putExtra(PACKAGE + ".extra.SEEK_POSITION", millis);
			broadcast(intent);
		}
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public Playlist.RepeatMode getRepeatMode() {
		// With no playlist, the mode saved by setRepeatMode is used.
		return playlist != null ? playlist.repeatMode : repeatMode;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		// It is stored in both places, so the mode still applies when no playlist is held.
		this.repeatMode = repeatMode;
		if (playlist != null)
			playlist.repeatMode = repeatMode;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}
}
