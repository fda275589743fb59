/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast that carries the file name or playlist id.
 * Progress is kept twice: in the volatile status field, which the broadcasts read, and in a
 * private SharedPreferences entry, which the static isLoading, isExpanding and isSaving checks
 * read from any context. The loaded or expanded playlist is held in a static field shared through
 * getCurrentPlaylist and setCurrentPlaylist, and expand works on whatever that field holds, so a
 * load or a set must come first. Cancel intents are caught in onStartCommand on the main thread,
 * so they can flag the loader and expander that onHandleIntent is using.
 */
package com.mivorio.dev741423.app815145;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio337474_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.mivorio.dev741423.app815145."; //$NON-NLS-1$
	
	public static final String ACTION_LOAD = ACTION_PREFIX + "Audio337474.PlaylistManager.action.LOAD"; //$NON-NLS-1$
	
	public static final String ACTION_EXPAND = ACTION_PREFIX + "Audio337474.PlaylistManager.action.EXPAND"; //$NON-NLS-1$

	public static final String ACTION_SAVE = ACTION_PREFIX + "Audio337474.PlaylistManager.action.SAVE"; //$NON-NLS-1$

	public static final String ACTION_CANCEL = ACTION_PREFIX + "Audio337474.PlaylistManager.action.CANCEL"; //$NON-NLS-1$
	
	/**
	 * Every ACTION_ constant starts with this value; for example, ACTION_LOAD is this value
	 * followed by "action.LOAD".
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX + "Audio337474.PlaylistManager."; //$NON-NLS-1$
	}
	
	/**
	 * Max age 0 turns off the staleness check in loadPlaylist, which runs only when the age is
	 * above 0, so these intents load the file whatever its age. An ACTION_LOAD intent without this
	 * extra uses one day instead.
	 */
	static final Intent createLoadIntent(Context ctx, String playlistFileName) {
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio337474_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static final String BROADCAST = ACTION_PREFIX + "Audio337474.PlaylistManager.broadcast"; //$NON-NLS-1$
	
	private static final String BROADCAST_PREFIX = BROADCAST + "."; //$NON-NLS-1$
	
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED"; //$NON-NLS-1$
	
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED"; //$NON-NLS-1$
	
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED"; //$NON-NLS-1$
	
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED"; //$NON-NLS-1$
	
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR"; //$NON-NLS-1$
	
	static final String EXTRA_PREFIX = ACTION_PREFIX + "PlaylistManager.extra."; //$NON-NLS-1$
	
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME"; //$NON-NLS-1$
	
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID"; //$NON-NLS-1$
	
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID"; //$NON-NLS-1$
	
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID"; //$NON-NLS-1$
	
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID"; //$NON-NLS-1$
	
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING"; //$NON-NLS-1$
	
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID"; //$NON-NLS-1$
	
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS"; //$NON-NLS-1$
	
	/**
	 * Extra included with error and not-loaded broadcasts
	 * @see PlaylistStatus
	 */
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS"; //$NON-NLS-1$
	
	private static final String SHARED_PREFS = "com.mivorio.dev741423.app815145.Audio337474.PlaylistManager"; //$NON-NLS-1$
	
	private static final String PREF_STATUS = "STATUS"; //$NON-NLS-1$
	
	/**
	 * Static, so the playlist outlives this service instance, which IntentService stops once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist;
	
	private static final long ONE_DAY_IN_MILLISECS = 24 * 60 * 60 * 1000;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Also true while expanding, because an expand replaces the current playlist.
	 */
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Also true while expanding, because an expand may end with a save.
	 */
	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Gives UNKNOWN when no status was ever written. A stored name that matches no PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	private static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
	
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Set by onStartCommand on the main thread and read by the worker. It is never cleared, so
	 * every later load or expand in the same instance reports a cancel.
	 */
	private volatile boolean cancelled;

	public Audio337474_PlaylistManager() {
		super("Audio337474_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager. onCreate runs before any intent is handled,
		// so the manager is set by then.
		broadcastManager = LocalBroadcastManager.getInstance(Audio337474_PlaylistManager.this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, a file last modified more than a day ago counts as stale.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_IN_MILLISECS);
				
				if (fileName != null && !"".equals(fileName)) {
					Playlist playlist = loadPlaylist(fileName, maxAge);
					
					// A cancel can show up three ways: the service flag, the loader's own flag, or
					// an expander left over from an earlier expand.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static field is set before the broadcast, so receivers that
								// call getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
						else {
							// Carries the status left by loadPlaylist: STALE, NOT_FOUND or
							// ERROR_LOADING.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Audio337474_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(Audio337474_PlaylistManager.EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(Audio337474_PlaylistManager.EXTRA_FILENAME, fileName);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						// Even a playlist that was read is dropped here, and the status changes to
						// CANCELLED_LOADING.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Works on a snapshot of the static field, so a setCurrentPlaylist call during the
				// expand does not affect it.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					Playlist result = null;
					String sourcePlaylistId = playlist.id;
					// Missing extras give resource id 0, and all four arrays are read by id, so
					// the caller must set all four.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this test, but savePlaylist rejects it and reports
					// ERROR_SAVING.
					boolean save = (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					else {
						Resources res = getResources();
						if (res != null) {
							// Stored in the field so that onStartCommand and onDestroy can cancel
							// it while expand runs.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypeStrings = res.getStringArray(trackTypesResId);
								expander.author = playlist.author;
								expander.description = playlist.description;
								expander.genre = playlist.genre;
								expander.artworkUrl = playlist.artworkUrl;
								result = expander.expand(files, titles, descriptions, trackTypeStrings).build();
							}
						}
					}
					// Checked after expand returns, because a cancel may arrive while it runs.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
					else {
						if (result != null) {
							setStatus(PlaylistStatus.EXPANDED);

							// AudioService gets the new playlist before any broadcast receiver
							// does.
							AudioService.onPlaylistExpanded(result);

							if (result != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = result;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							// The save runs after the expanded broadcast, and moves the status on
							// to SAVING, then SAVED or ERROR_SAVING.
							if (save) {
								savePlaylist(result, fileName);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, sourcePlaylistId);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Saves the current playlist. If there is none, savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				Playlist playlist = currentPlaylist;
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, fileName);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches work already in
	 * progress. super still queues the CANCEL intent, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.action = Playlist.PlaylistLoader.LoaderAction.CANCEL;
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A save that is running is left to finish. Any other reading or writing by the loader is
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isReading() || loader.isWriting()) {
					loader.action = Playlist.PlaylistLoader.LoaderAction.CANCEL;
				}
			}
		}
		if (expander != null) {
			if (expander.isExpanding() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Returns null unless the file is fresh, and leaves NOT_FOUND, ERROR_LOADING or STALE in
	 * status for the caller's broadcast. For example, with a one-day limit, a file changed 25
	 * hours ago has age 90,000,000 ms, which is above 86,400,000, so it is STALE. A modification
	 * time in the future gives a negative age, which is also STALE.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMsecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.open(this, fileName);
				// open can report failure or cancellation through these flags instead of throwing.
				if (loader.isCancelled() || loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else {
					long fileAge = now - loader.lastModified;
					if (maxAgeMsecs > 0 && (fileAge < 0 || fileAge > maxAgeMsecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
	        	e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Each path ends in one broadcast: PLAYLIST_SAVED on success, or an error carrying
	 * ERROR_SAVING. A null playlist or a null or empty file name goes straight to the error.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field with this writer, so onStartCommand can reach it with a
			// cancel.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
				broadcastManager.sendBroadcast(broadcastIntent);
				
				// Returns here so the error tail below runs only on failure.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * Sets the field first, then commits the preference synchronously, so the static checks see
	 * the new status as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads status from the field, so setStatus must be called before this.
	 */
	private void broadcastError(String fileName, String sourcePlaylistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		if (sourcePlaylistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, sourcePlaylistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

}
