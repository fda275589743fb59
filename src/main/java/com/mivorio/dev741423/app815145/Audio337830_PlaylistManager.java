/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread. The
 * job is chosen by the intent's action suffix after ACTION_PREFIX. Each job records its progress
 * in status, which is mirrored into a private SharedPreferences file so the static helpers can
 * read it from any context, and reports its outcome through local broadcasts. A loaded or expanded
 * playlist is kept in the static currentPlaylist, which later EXPAND and SAVE requests read, so a
 * LOAD or a setCurrentPlaylist call must come first. CANCEL is handled in onStartCommand on the
 * main thread, where it sets flags that the worker checks.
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

/**
 * An {@link IntentService} that handles asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio337830_PlaylistManager extends IntentService {
    /**
     * Serves as the stem for action names and broadcast names, and as the name of the
     * SharedPreferences file that holds the status.
     */
    static final String ACTION_PREFIX = "com.mivorio.dev741423.app815145.Audio337830.PlaylistManager";

    private static final String STATUS_PREF = "STATUS";

    /**
     * Static, so it is shared with the static getter and setter and outlives a single service
     * instance; the worker thread writes it after a successful load or expand.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
     * on the worker thread.
     */
    private volatile boolean cancelled;
    /**
     * Volatile so that onStartCommand and onDestroy, on the main thread, see the loader or
     * expander the worker has just created.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * In-memory copy of the last status; broadcastError reads this field, while getStatus reads
     * the persisted copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    public Audio337830_PlaylistManager() {
        super("Audio337830_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, which only applies when maxAgeMillis
     * > 0; without this extra, onHandleIntent falls back to its 24-hour default.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_PREFIX + ".action.LOAD", null, context, Audio337830_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev741423.app815145.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev741423.app815145.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns a playlist only on the FRESH path; on the STALE, NOT_FOUND and ERROR_LOADING paths
     * it returns null and leaves that status for the caller to report.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before open, so the age is measured from the start of the
                // request.
                long now = System.currentTimeMillis();

                playlistLoader.open(this, filename);
                // A loader that is cancelled or has failed without throwing leaves ERROR_LOADING;
                // the caller turns a cancel into CANCELLED_LOADING.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // Example: with maxAgeMillis 86,400,000 and a file modified 90,000,000 ms
                    // before now, the age exceeds the limit, so the file is marked STALE and not
                    // read. A negative age, from a modification time after now, also counts as
                    // stale.
                    long ageMillis = now - playlistLoader.lastModified;
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.read(this);
                        updateStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // stores it in currentPlaylist and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                // This catch must stay before the IOException one because FileNotFoundException is
                // a subclass of it; in the other order it would be reported as ERROR_LOADING.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Includes the trailing dot, so callers can build or match full action names by appending a
     * suffix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A successful save returns early. A null playlist, a null or empty filename, or an
     * IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);

            // The loader that does the save is stored in the shared field, so onStartCommand can
            // signal a cancel to it.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                updateStatus(PlaylistStatus.SAVED);

                // Broadcast intent to indicate success
                Intent intent = new Intent();
                intent.setAction(ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.dev741423.app815145.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(intent);

                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        // broadcastError sends the ERROR_SAVING status because updateStatus sets the field first.
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Reads the persisted status, so it works from any context without a bound service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns true for LOADING or EXPANDING in the stored status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;

    }

    /**
     * Returns true for SAVING or EXPANDING in the stored status.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;

    }

    /**
     * The field is set before the preference, so a broadcastError that follows reports the new
     * status. commit() writes synchronously on the worker thread, so the persisted value is
     * current before the job moves on.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_PREF, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the status field, so callers update the status first; a null
     * filename or id leaves that extra out.
     */
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + ".broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev741423.app815145.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev741423.app815145.PlaylistManager.extra.FILENAME", filename);
        }
        if (id != null) {
            intent.putExtra("com.mivorio.dev741423.app815145.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns UNKNOWN until any status has been written. valueOf throws IllegalArgumentException
     * if the stored text is not a PlaylistStatus name; only updateStatus writes it here, and it
     * uses name().
     */
    private static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_PREF)) {
            status = PlaylistStatus.valueOf(
                    prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The framework calls onCreate before any onHandleIntent, so every broadcast sent from the
        // worker has a manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If it might be busy, attempt to cancel
        if (status != PlaylistStatus.SAVING && playlistLoader != null
                && (playlistLoader.isReading() || playlistLoader.isWriting())) {
            // This is skipped while SAVING, so a save in progress is left to finish. Otherwise the
            // loader is only asked to stop through its action field.
            playlistLoader.action = Playlist.PlaylistLoader.LoaderAction.CANCEL;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isExpanding())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((ACTION_PREFIX + ".action.LOAD").equals(action)) {

                updateStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.mivorio.dev741423.app815145.PlaylistManager.extra.FILENAME");
                // The default of 24 * 60 * 60 * 1000 = 86,400,000 ms applies only when the extra
                // is absent; createLoadIntent always sets 0.
                long maxAgeMillis = intent.getLongExtra("com.mivorio.dev741423.app815145.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000); // default 24 hours
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // A cancel takes precedence over the load result. loadPlaylist may already
                    // have set FRESH and notified AudioService, but the status still ends as
                    // CANCELLED_LOADING.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // Broadcast intent to indicate failure
                        Intent rsltIntent = new Intent();
                        rsltIntent.setAction(ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED");
                        rsltIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status sent here is the one loadPlaylist left behind: STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        rsltIntent.putExtra("com.mivorio.dev741423.app815145.PlaylistManager.extra.STATUS", status.name());
                        rsltIntent.putExtra("com.mivorio.dev741423.app815145.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(rsltIntent);
                    } else {
                        if (playlist != null) {
                            Intent rsltIntent = new Intent();
                            rsltIntent.setAction(ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED");
                            rsltIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static is assigned before the broadcast, so receivers calling
                            // getCurrentPlaylist see the new list.
                            currentPlaylist = playlist;
                            rsltIntent.putExtra("com.mivorio.dev741423.app815145.PlaylistManager.extra.FILENAME", filename);
                            rsltIntent.putExtra("com.mivorio.dev741423.app815145.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(rsltIntent);
                        }
                    }
                }
            } else if ((ACTION_PREFIX + ".action.EXPAND").equals(action)) {

                updateStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // Reads the static once, so a setCurrentPlaylist during the job does not change
                // which list is expanded.
                Playlist existingList = currentPlaylist;

                if (existingList == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {

                    String playlistId = existingList.id;

                    // The caller must supply all four resource ids, because each one is passed to
                    // getStringArray below; a missing extra yields 0.
                    int filesResourceId = intent.getIntExtra("com.mivorio.dev741423.app815145.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResourceId = intent.getIntExtra("com.mivorio.dev741423.app815145.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResourceId = intent.getIntExtra("com.mivorio.dev741423.app815145.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResourceId = intent.getIntExtra("com.mivorio.dev741423.app815145.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    String filename = intent.getStringExtra("com.mivorio.dev741423.app815145.PlaylistManager.extra.FILENAME");
                    // A null filename gives true for the first test, so with the flag set a save
                    // is still attempted, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev741423.app815145.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, existingList.id);
                    } else if (existingList != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // The expander starts from the existing id and title; the rest of the
                            // metadata is copied onto it before expand.
                            playlistExpander = new Playlist.PlaylistExpander(existingList.id, existingList.title);
                            if (playlistExpander != null) {
                                // Get string arrays from resources
                                String[] files = resources.getStringArray(filesResourceId);
                                String[] titles = resources.getStringArray(titlesResourceId);
                                String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                String[] trackTypes = resources.getStringArray(trackTypesResourceId);

                                Playlist.PlaylistExpander expander = playlistExpander;
                                expander.description = existingList.description;
                                expander.imageUrl = existingList.imageUrl;
                                expander.author = existingList.author;
                                expander.copyright = existingList.copyright;

                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel of the expander wins even if build() returned a playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);

                        // AudioService hears of the expanded list before the broadcast and before
                        // any save.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            // Broadcast intent to indicate expansion has completed
                            Intent rsltIntent = new Intent();
                            rsltIntent.setAction(ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED");
                            rsltIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            rsltIntent.putExtra("com.mivorio.dev741423.app815145.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(rsltIntent);
                        }

                        if (saveAfterExpanding) {
                            // The status moves from EXPANDED through SAVING to SAVED or
                            // ERROR_SAVING, and PLAYLIST_EXPANDED has already gone out even if the
                            // save fails.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if ((ACTION_PREFIX + ".action.SAVE").equals(action)) {

                // savePlaylist sets SAVING again; a null currentPlaylist ends this request as
                // ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra("com.mivorio.dev741423.app815145.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ((ACTION_PREFIX + ".action.CANCEL").equals(action)) {
                // Dealt with in onStartCommand
            }

        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread as the intent arrives, so it can reach a job the worker
            // is running now instead of waiting in the queue behind it.
            if ((ACTION_PREFIX + ".action.CANCEL").equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.action = Playlist.PlaylistLoader.LoaderAction.CANCEL;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The superclass still queues every intent, including CANCEL, for onHandleIntent, which
        // does nothing with CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
