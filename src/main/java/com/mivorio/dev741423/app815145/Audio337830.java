/*
 * Runs a playlist screen: a RecyclerView of audio tracks with play, pause, previous and next
 * buttons, a seek bar, and shuffle and repeat indicators. The buttons drive a bound AudioService
 * through start intents, and local broadcasts from the service update the screen. The list is
 * built directly from resource arrays, or goes through Audio337830_PlaylistManager, which loads,
 * expands or saves a JSON file and answers by broadcast; the receivers then swap in the new list
 * and pass it to the service. onStart binds the player and cache services and registers three
 * receivers, and onStop undoes this and saves the list. When the cache service connects, a
 * background CacheSyncTask brings cache entries into line with files on disk and with the player's
 * state, while context menu actions run permission flows whose pending request is kept in two
 * shared fields.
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
 * The activity is the click listener for the control buttons and the item-click and context-menu
 * listener for PlaylistAdapter; updatePlaylistAdapter passes this instance for all three roles
 * when it builds the adapter.
 */
public class Audio337830 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Registered with the LocalBroadcastManager in onStart for five player actions and
     * unregistered in onStop, so it changes the screen only while the activity is started. Each
     * branch handles one action and returns.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // A broadcast is dropped unless the service holds this screen's list; otherwise a
            // track playing from another list would overwrite this screen's title, buttons and
            // seek bar.
            if (!isPlaylistActive()) {
                return;
            }

            if ("com.mivorio.dev741423.app815145.broadcast.STATE_CHANGED".equals(action)) {
                String sState = intent.getStringExtra("com.mivorio.dev741423.app815145.extra.STATE");
                intent.getIntExtra("com.mivorio.dev741423.app815145.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or is not a State name, so
                // the service must always send a valid one.
                AudioService.State state = AudioService.State.valueOf(sState);

                // Preparing resets the time to 0:00 and shows pause, Stopped resets the bar and
                // shows play, Playing reloads position and duration through refreshPlayerUi, and
                // Paused shows play and makes the time label blink.
                switch (state) {
                    case Preparing: {
                        // audioService is null until playerConnection connects; the title is then
                        // left unchanged.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stop blanks the title unless it already holds the no_track
                        // placeholder, which is kept as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                }

                // After any state change every row is rebound so each row can show the new player
                // state; recyclerView is set in onCreate before any receiver is registered.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // The same position value drives the bar and the time label, so the two stay in step
            // while the service reports progress.
            if ("com.mivorio.dev741423.app815145.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev741423.app815145.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }

            if ("com.mivorio.dev741423.app815145.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev741423.app815145.extra.NOW_PLAYING_TEXT");
                // Missing or empty text falls back to no_track. Text that is present is still
                // blanked when the service is stopped and the title is not the placeholder, the
                // same rule the Stopped branch applies.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
                return;
            }

            if ("com.mivorio.dev741423.app815145.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }

            // The error text becomes statusText, and refreshPlayerUi does not replace it, because
            // refreshPlayerUi only sets a title that is null or the no_track placeholder.
            if ("com.mivorio.dev741423.app815145.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev741423.app815145.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
                return;
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Registered in onStart for the two SetRingtoneService results; both are accepted and return
     * without changing the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev741423.app815145.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }

            if ("com.mivorio.dev741423.app815145.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }

    /**
     * Receives the results of the playlist manager's load, expand, save and error actions.
     * onRestart also calls it directly with a built PLAYLIST_EXPANDED intent, to take up a list
     * that finished while the screen was stopped.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev741423.app815145.Audio337830.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced. The service counts as playing
                // this screen's list if it holds no list or one that isSamePlaylist with the old
                // list. Computed after the swap, it would compare against the new list instead.
                boolean playlistIsActive = audioService != null &&
                        (audioService.getPlaylist() == null ||
                         audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes are read from preferences before the swap, so the user's saved shuffle and
                // repeat choice replaces whatever the loaded file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio337830_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist may hand the new list to the service on its own and copy
                    // the service's current track index into it; the active-list check below
                    // repeats the hand-over for the case it decided on.
                    syncServicePlaylist(playlist);
                    updatePlaylistAdapter();
                    updateModeIndicators();
                    // Save playlist shuffle state
                    savePlaylist();
                    // The service is moved to the new list only when this activity's list was the
                    // one it played; otherwise it keeps its own list. resumePosition is reset to 0
                    // each time the service is handed a playlist, as elsewhere in this class.
                    if (playlistIsActive) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    // The new list may or may not be the one the service plays, so the controls
                    // are rebuilt, and a paused service on this list makes the time label blink
                    // again.
                    refreshPlayerUi();

                    if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.State.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            // When the manager cannot load the saved file, the list is rebuilt from the resource
            // arrays; expandPlaylist also starts the refresh spinner, which the EXPANDED or
            // ERROR_EXPANDING result stops.
            if ("com.mivorio.dev741423.app815145.Audio337830.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Takes the list the same way as PLAYLIST_LOADED, but without saving it or rebuilding
            // the controls. The spinner is stopped even when the manager returns no list.
            if ("com.mivorio.dev741423.app815145.Audio337830.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistIsActive = audioService != null &&
                        (audioService.getPlaylist() == null ||
                         audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio337830_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistAdapter();
                    updateModeIndicators();
                    if (playlistIsActive) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            if ("com.mivorio.dev741423.app815145.Audio337830.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }
            if ("com.mivorio.dev741423.app815145.Audio337830.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev741423.app815145.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a STATUS value that is not a
                    // PlaylistStatus name. Only ERROR_EXPANDING acts, stopping the spinner started
                    // by expandPlaylist.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default: {
                            break;
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Runs on a worker thread. It compares every list entry that has a cache record with the file
     * on disk and with the player's current track, and returns true if it changed any record so
     * that onPostExecute can redraw. cacheConnection creates and starts it, and onStop cancels it.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Must be set before execute(), since doInBackground dereferences it without a check.
         */
        Audio337830 activity;

        @Override
        protected Boolean doInBackground(Void... params)
        {
            boolean needUiUpdate = false;

            // With no list or no bound cache service there is nothing to compare; false means no
            // redraw.
            if (activity.playlist == null || activity.audioCacheService == null) {
                return needUiUpdate;
            }

            boolean cachingEnabled = CachePreferences.canCache();
            boolean autoDownload = CachePreferences.isDownloadEnabled();

            // With no player service there is no current track, so this pass only compares
            // download flags with the files on disk.
            if (activity.audioService == null) {
                int count = activity.playlist.size();
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String url = item.uri;
                        if (activity.audioCacheService.hasEntry(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            // Pinned entries are kept only while caching is enabled and the file
                            // exists; otherwise they are unpinned. If caching is switched off, for
                            // example, every pinned entry is unpinned on the next run.
                            if (cacheItem.cached) {
                                if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                    continue;
                                }
                                activity.audioCacheService.setDownloaded(url, false);
                            }
                            else {
                                // Item is not marked as pinned. Check its status and make any updates that are needed.
                                if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                    continue;
                                }
                                if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                    activity.audioCacheService.setDownloaded(url, true);
                                } else {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                }
                            }
                            // Reached only by entries that were changed above, because every
                            // unchanged entry leaves through continue.
                            needUiUpdate = true;
                        }
                    }
                }

                return needUiUpdate;
            }

            // activeItem is the service's current item only when the service plays this list;
            // otherwise it is AudioItem.empty(), which isSameTrack compares against for each
            // entry.
            boolean playlistIsActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

            AudioItem activeItem = playlistIsActive ? activity.audioService.getCurrentItem() : AudioItem.empty();

            int count = activity.playlist.size();
            for (int i = 0; i < count && !isCancelled(); i++) {
                AudioItem item = activity.playlist.getItem(i);
                if (item != null) {
                    String url = item.uri;

                    boolean isValidTrack = item.isSameTrack(activeItem);

                    // Same comparison as the first pass but without continue, so that the queue
                    // and playing-status checks below still run for every entry.
                    if (activity.audioCacheService.hasEntry(url)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(url);
                        if (cacheItem.cached) {
                            if (!(cachingEnabled && activity.isCachedFileAvailable(cacheItem.filePath))) {
                                activity.audioCacheService.setDownloaded(url, false);
                                needUiUpdate = true;
                            }
                        }
                        else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                            // Item is not marked as pinned. Check its status and make any updates that are needed.
                            if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                activity.audioCacheService.setDownloaded(url, true);
                            } else {
                                activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                            }
                            needUiUpdate = true;
                        }
                        // With auto-download on, a queued entry that is cacheable and not a live
                        // stream starts downloading. Otherwise an entry marked PLAYING or
                        // STREAMING that is not the service's current track of this list is set to
                        // STOPPED.
                        CacheItem.CacheStatus status = cacheItem.status;
                        if (autoDownload && status == CacheItem.CacheStatus.QUEUED) {
                            if (item.isCacheable() && !item.type.isLiveStream()) {
                                activity.audioCacheService.startDownload(item.uri);
                            }
                        }
                        else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                && (!playlistIsActive || !isValidTrack)) {
                            activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
                            needUiUpdate = true;
                        }
                    }

                    if (playlistIsActive && isValidTrack) {
                        // Item is the current track. Make sure cache status matches the current audio player state.
                        CacheItem.CacheStatus playerStatus;
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                playerStatus = CacheItem.CacheStatus.STREAMING;
                            }
                            else {
                                playerStatus = CacheItem.CacheStatus.PLAYING;
                            }
                        }
                        else {
                            if (!activity.audioService.isPaused()) {
                                continue;
                            }
                            playerStatus = CacheItem.CacheStatus.PAUSED;
                        }
                        activity.audioCacheService.setStatus(url, playerStatus);
                        needUiUpdate = true;
                    }
                }
            }

            return needUiUpdate;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            if (!isCancelled() && result) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        // RecyclerView.NO_POSITION is -1, so a click on a row that is no longer bound is ignored.
        if (position < 0) {
            return;
        }

        // Start the selected item
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The track position is each entry's item id, and the group id picks the action in
     * onContextItemSelected. Track info needs a non-null item, and the ringtone entry is offered
     * only on devices with a phone radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(ContextMenuGroups.TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneAllowed && hasCellularService()) {
            menu.add(ContextMenuGroups.RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(ContextMenuGroups.NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(ContextMenuGroups.ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(ContextMenuGroups.SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Menu group ids. RINGTONE, NOTIFICATION_SOUND and ALARM_SOUND also serve as
     * runtime-permission request codes in applySoundWithPermission and onRequestPermissionsResult.
     * onContextItemSelected matches the group id against these and against ContextMenuItems, so
     * the two sets must not overlap.
     */
    static final class ContextMenuGroups
    {
        static final int TRACK_INFO = 6;
        static final int RINGTONE = 1;
        static final int NOTIFICATION_SOUND = 2;
        static final int ALARM_SOUND = 3;
        static final int SHARE = 4;
    }

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentReachability parentChecker = new MivorioActivity.ParentReachability();

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
     return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Returns "audio_event"; the input is a fixed string, so the result does not vary.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio337830_activity_title);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Calls the base handler, then asks AdManager to load ads; onCreate makes the same load call,
     * and onRestart makes it for expandable lists.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        findViewById(R.id.contentAdLayout);
        AdManager.loadAds();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Text for the track info dialog. fillTrackInfo sets it, onSaveInstanceState and onCreate
     * carry it across recreation, and onPrepareDialog hides each section whose text is null or
     * empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog, read in onSaveInstanceState and applied by a
     * posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;

    private View trackInfoView;
    /**
     * Track whose info is being fetched. The context menu sets it before showing the progress
     * dialog, onPrepareDialog reads it, and it is cleared when info arrives, the loader is
     * cancelled or the asset cannot be opened. It is saved as a Parcelable across recreation.
     */
    AudioItem pendingTrack;
    /**
     * The running loader, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    InfoLoader currentLoader;
    /**
     * URI of the last live stream whose info request returned null; isNewHtml uses it to skip
     * asking again for the same stream.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;

    /**
     * True for a non-null value that differs from lastBadHtml. After a null result for stream X,
     * lastBadHtml is X, so the next request for X shows the dialog with ShoutcastInfo.empty()
     * instead of starting a loader.
     */
    private boolean isNewHtml(String html)
    {
        if (html != null && !html.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }

    /**
     * Fills the track info dialog fields. Station data is used only when it is not null and not
     * the empty() instance. The title then gets two line breaks and the song title, and a
     * five-line status block is built. Artist, album and year are always cleared.
     */
    private void fillTrackInfo(AudioItem target, ShoutcastInfo shoutcast)
    {
        String shoutcastInfo;
        if (shoutcast != null && shoutcast != ShoutcastInfo.empty()) {
            // Uses the platform line separator; for title "Radio" and song "Tune" the dialog title
            // is "Radio", two separators, then "Tune".
            String separator = System.getProperty("line.separator");
            trackInfoTitle = shoutcast.getSongTitle().length() > 0
                    ? target.title + separator + separator + shoutcast.getSongTitle()
                    : target.title;
            // A non-zero status selects the online status text.
            shoutcastInfo = getString((shoutcast.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                            getString(R.string.metadata_current_listeners, shoutcast.currentListeners, shoutcast.uniqueListeners) + separator +
                            getString(R.string.metadata_peak_listeners, shoutcast.peakListeners) + separator +
                            getString(R.string.metadata_max_listeners, shoutcast.maxListeners) + separator +
                            getString(R.string.metadata_bitrate, shoutcast.bitrate);
        }
        else {
            trackInfoTitle = target.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = target.description;
    }

    /**
     * Can be called from loader callbacks, so the dialog work is posted to the handler.
     * currentLoader and pendingTrack are cleared first, so a late cancel of the progress dialog
     * does nothing and onSaveInstanceState no longer saves the request.
     */
    void showTrackInfoDialog(final AudioItem target, final ShoutcastInfo shoutcast)
    {
        currentLoader = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not dismissed, so that the next
                    // TRACK_INFO_PROGRESS request creates a fresh dialog. showingTrackInfo must be
                    // true before showDialog, because onPrepareDialog fills the views only when it
                    // is set.
                    removeDialog(DialogType.TRACK_INFO_PROGRESS);
                    fillTrackInfo(target, shoutcast);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DialogType.TRACK_INFO);
                    isNewHtml(target.uri);
                }
            });
        }
    }

    /**
     * -1 means not yet resolved; onCreate fills it from ThemeResolver, and the share fallback uses
     * it to get the app name.
     */
    int themeColor = -1;

    /**
     * Colors for active and inactive controls; applyColorScheme replaces both.
     */
    private int tintColor = -536870913;
    private int dimColor = -536870913;

    /**
     * SHUFFLE keeps the current drawable and uses tintColor; SEQUENTIAL and any other value reset
     * the shuffle drawable and use dimColor.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode)
    {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = dimColor;
                    break;
                }
                case SHUFFLE: {
                    color = tintColor;
                    break;
                }
                default: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The activity's list is shuffled first. The service's list is then shuffled only if it is a
     * separate instance, so one shared object is not shuffled twice. SEQUENTIAL only sets the mode
     * field on both lists.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Newly shuffled
                playlist.shuffle();
            }
        }

        Playlist refPlaylist = null;
        if (audioService != null) {
            refPlaylist = audioService.getPlaylist();
        }

        if (refPlaylist != null) {
            refPlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needsNewShuffle = true;

                if (playlist != null) {
                    // The service's playlist already holds our freshly shuffled list.
                    if (refPlaylist.isSameInstance(playlist)) {
                        needsNewShuffle = false;
                    }
                }
                if (needsNewShuffle) {
                    refPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        // Stored under PLAYLIST_MODE with a synchronous commit; getShuffleMode reads this key
        // first, so the stored value, not the list's field, decides the mode seen everywhere else,
        // including the toggle in onClick.
        SharedPreferences prefs = getPlayerPrefs();
        SharedPreferences.Editor editor = null;
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF and unknown values show the repeat icon dimmed, ONE_TRACK shows the repeat-one icon
     * tinted, and ALL_TRACKS shows the repeat icon tinted.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode)
    {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * The service gets the mode first, then the activity's list, the indicator and the REPEAT_MODE
     * preference. The menu handlers pass a null message, which skips the toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, String message)
    {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPlayerPrefs();
        SharedPreferences.Editor editor = null;
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OK and Cancel share one listener that tells them apart by which (BUTTON_POSITIVE or
     * BUTTON_NEGATIVE); dismissing by back or an outside touch goes to cancelListener instead.
     * Callers therefore clear pending state in both places.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuShown = true;

    /**
     * Exactly one of play and pause is visible. Pause shows only when the caller reports playing
     * and the service holds this list, so a service playing another list leaves play showing.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean show = playing && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Request code for the system write-settings screen, matched in onActivityResult; it differs
     * from the group ids 1 to 3 used as runtime-permission codes.
     */
    protected static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Records the action and the track index, so that onActivityResult can resume them after the
     * settings screen closes. OK opens that screen for this app's package; Cancel or dismissal
     * sets both back to -1.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex)
    {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Launch permission manager
                                Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                permissionIntent.setData(Uri.parse("package:com.mivorio.dev741423.app815145"));
                                startActivityForResult(permissionIntent, REQUEST_WRITE_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    /**
     * Called from CacheSyncTask's worker thread as well. It is false when the cache service is
     * unbound or the name is null or empty, and otherwise true only if the path from
     * getCachedFilePath exists.
     */
    private boolean isCachedFileAvailable(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedFilePath(fileName)).exists();
    }

    /**
     * Carries the service's current track into a newly loaded copy of the same list and then gives
     * that copy to the service. It returns without handing over only when the service's list
     * neither equals this.playlist nor isSamePlaylist with newPlaylist. The receivers call it
     * after assigning playlist = newPlaylist, so both arguments usually point to one object.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.prepareSync();
                if (!audioPlaylist.equalsPlaylist(playlist)) {
                    if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Same list: find the track that the service is currently playing.
                    int serviceTrackIndex = audioPlaylist.getCurrentIndex();
                    if (serviceTrackIndex == -1 ||
                            !AudioItem.areSameTrack(audioPlaylist.getItem(serviceTrackIndex), audioService.getCurrentItem())) {
                        AudioItem serviceTrack = audioService.getCurrentItem();
                        if (serviceTrack != null) {
                            serviceTrackIndex = newPlaylist.indexOf(serviceTrack);
                            if (serviceTrackIndex == -1) {
                                serviceTrackIndex = newPlaylist.indexOfUri(serviceTrack.uri);
                            }
                        }
                        else {
                            serviceTrackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(serviceTrackIndex)) {
                        newPlaylist.setCurrentIndex(serviceTrackIndex);
                    }
                }
                // The new list takes over the service's state, which savePlaybackState later
                // stores under PLAYER_STATE.
                newPlaylist.playerState = audioService.getState();
            }
            // Point the service at the updated playlist
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * The sound action (a ContextMenuGroups id) and track index waiting on a permission; -1 means
     * none. They are set before any dialog or request and are cleared by
     * onRequestPermissionsResult, onActivityResult or the dialog listeners.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Second gate after write-settings access: WRITE_EXTERNAL_STORAGE. Without it, the rationale
     * dialog or a direct request runs, using the group id as the request code, and
     * onRequestPermissionsResult finishes the job. With it, setAsSound runs at once and the
     * pending pair is cleared.
     */
    private void applySoundWithPermission(int requestCode, int itemIndex)
    {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // An explanation is needed
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // Uses pendingRequestCode, set when this method was
                                        // entered, since the listener runs later.
                                        ActivityCompat.requestPermissions(Audio337830.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // Call the action directly since we already have permission
            switch (requestCode) {
                case ContextMenuGroups.RINGTONE: {
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case ContextMenuGroups.NOTIFICATION_SOUND: {
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case ContextMenuGroups.ALARM_SOUND: {
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }

            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * One Toast is created and reused, so each new message replaces the text of that instance
     * rather than creating a new Toast.
     */
    private Toast toast = null;

    private void showToast(String message)
    {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A swatch of -1 means the tint comes from the foreground of the toolbar theme. If that theme
     * attribute resolves to 0, tintColor keeps its previous value. dimColor starts equal to
     * tintColor and is replaced by ThemeUtils.getTintColor when the theme exists. onCreate calls
     * this with -1, and onToolbarSwatchReady calls it with the text color.
     */
    private void applyColorScheme(int swatch)
    {
        int themeID;
        if (swatch == -1) {
            themeID = ThemeUtils.getResourceId(getTheme(), R.attr.toolbar_theme);
            if (themeID != 0) {
                swatch = ThemeUtils.getForegroundColor(ThemeUtils.forTheme(this, themeID));
                tintColor = swatch;
            }
        } else {
            tintColor = swatch;
        }
        dimColor = tintColor;

        themeID = ThemeUtils.getResourceId(getTheme(), R.attr.toolbar_theme);
        if (themeID != 0) {
            dimColor = ThemeUtils.getTintColor(ThemeUtils.forTheme(this, themeID), tintColor);
        }

        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(tintColor);
        }
        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        // Both indicators are given dimColor here regardless of mode; updateModeIndicators
        // repaints whichever one is active with tintColor.
        ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            indicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            indicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
    }

    /**
     * Ids matched against a menu item's group id in onContextItemSelected, alongside
     * ContextMenuGroups, so the values 11 to 19 must stay apart from that set.
     */
    static final class ContextMenuItems
    {
        static final int CACHE = 11;
        static final int CACHE_WITH_PROGRESS = 12;
        static final int CANCEL_CACHE = 13;
        static final int GOTO_TRACK_REF = 14;
        static final int PLAY_TRACK_REF = 15;
        static final int PAUSE_TRACK_REF = 16;
        static final int STOP_TRACK_REF = 17;
        static final int RESTART_TRACK_REF = 18;
        static final int CLEAR_CACHE = 19;
    }

    /**
     * Used for the error toasts in setAsSound. Alarm is tested first; ringtone and notification
     * map to their strings, and any other type throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int sound;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE: {
                    sound = R.string.ringtone;
                    break;
                }
                case RingtoneManager.TYPE_NOTIFICATION: {
                    sound = R.string.notification_sound;
                    break;
                }
                default: {
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
                }
            }
        }
        else {
            sound = R.string.alarm_sound;
        }
        return getString(sound);
    }

    /**
     * Requires mounted external storage. The index is checked with isValidIndex, and a bad index
     * gives the could-not-get-item toast. Live streams are refused, and the item, the list's
     * folder and the type go to SetRingtoneService.
     */
    private void setAsSound(int index, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {

            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG)
                                .show();
                        return;
                    }

                    // Ringtones need a phone radio (see hasCellularService); notification and
                    // alarm sounds are sent on any device.
                    if (hasCellularService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.mivorio.dev741423.app815145.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.mivorio.dev741423.app815145.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.mivorio.dev741423.app815145.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(ringtoneIntent);
                    }
                    else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * The list's index is set first, even if the checks below fail. Playback starts only when the
     * adapter has an item at that index and the service is bound. If binding has dropped, the play
     * intent is also used to rebind, and onServiceConnected rebuilds the controls.
     */
    private void playTrack(int index)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setResumeWhenReady(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev741423.app815145.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Cleared so that the next setTrackTitle looks the view up again.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    /**
     * True when the list comes through the playlist manager; it enables the refresh item, saving
     * in onStop and the check in onRestart, and is kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Plays track 0 once on a fresh launch (no saved state, not opened from the notification);
     * onServiceConnected or updatePlaylistAdapter clears it, whichever first has both list and
     * service.
     */
    private boolean shouldAutoPlay;

    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Order matters: broadcastManager must exist before onStart registers receivers, and the
     * controls stub must be inflated before listeners and colors look up the buttons.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio337830_activity_title);

        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated root keep the id given in its own layout rather than
            // receiving a new one.
            controlStub.setInflatedId(View.NO_ID);
            View controls = controlStub.inflate();
            if (controls == null) {
                controlStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            indicator.setOnClickListener(this);
        }
        indicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            indicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = ThemeResolver.resolve(this);
        }

        boolean restoringTrackInfo;
        // restoringTrackInfo turns true if the dialog was showing or a load was pending; it makes
        // the playlist load below use a maxAge of 0.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(ShowingTrackInfo);
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString(LastBad7Html);
            pendingTrack = (AudioItem) savedInstanceState.getParcelable(GettingTrackInfo);
            if (pendingTrack != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TrackInfoTitle);
            trackInfoAlbum = savedInstanceState.getString(TrackInfoAlbum);
            trackInfoArtist = savedInstanceState.getString(TrackInfoArtist);
            trackInfoYear = savedInstanceState.getString(TrackInfoYear);
            trackInfoShoutcast = savedInstanceState.getString(TrackInfoShoutcast);
            trackInfoDescription = savedInstanceState.getString(TrackInfoDescription);
            trackInfoScrollY = savedInstanceState.getInt(TrackInfoScrollY, 0);
            statusText = savedInstanceState.getString(StatusText);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Restored so that onCreateOptionsMenu restarts a spinner whose request came before
            // the menu existed.
            refreshAnimating = savedInstanceState.getBoolean(StartProgressWhenActionReady);
            refreshNeeded = savedInstanceState.getBoolean(NeedRefreshAction);
            playlistExpandable = savedInstanceState.getBoolean(PlaylistIsExpandable);
        }
        else {
            restoringTrackInfo = false;
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track requested. Coming from the notification only turns off the track-0
            // auto-play; an explicit track still plays.
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            fromNotification = intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        shouldAutoPlay = savedInstanceState == null && !fromNotification;

        // If an earlier instance left the manager loading or expanding, this one waits for that
        // broadcast instead of starting another run; it only works out expandability on a fresh
        // start and shows the spinner while an expansion runs.
        if (!Audio337830_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio337830_track_types, R.array.Audio337830_track_files);
            // When isExpandable is true, the list goes through the playlist manager and the
            // refresh item is offered. Otherwise the list is built here from the resource arrays
            // and shown at once.
            if (playlistExpandable) {
                refreshNeeded = true;

                // Load the saved playlist; it is expanded if it cannot be loaded.
                long maxAge = !showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
                // maxAge is one day on a normal start, and 0
                // when the track info dialog is showing or being restored.
                Intent playlistIntent = new Intent("com.mivorio.dev741423.app815145.Audio337830.PlaylistManager.action.LOAD", null, this, Audio337830_PlaylistManager.class);
                // Same file name as savePlaylist, expandPlaylist and the CACHE action, so the load
                // reads what those write.
                playlistIntent.putExtra("com.mivorio.dev741423.app815145.PlaylistManager.extra.FILENAME", "Audio337830_playlist.json");
                playlistIntent.putExtra("com.mivorio.dev741423.app815145.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                // The answer comes back to PlaylistManagerReceiver as PLAYLIST_LOADED or
                // PLAYLIST_NOT_LOADED.
                startService(playlistIntent);
            }
            else {
                // A list that cannot be expanded is built here at once from the four resource
                // arrays, using the saved modes and this class's name as id, the same settings
                // expandPlaylist uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio337830/playlist_815145_741423_337830";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio337830_track_files, R.array.Audio337830_track_titles, R.array.Audio337830_track_descriptions, R.array.Audio337830_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                updatePlaylistAdapter();
            }
        }
        else {
            if (savedInstanceState == null) {
                // Both flags take the same value, so the refresh item appears exactly when the
                // list is expandable.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio337830_track_types, R.array.Audio337830_track_files);
            }
            if (Audio337830_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the media stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.loadAds();

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // First coloring from the theme; onToolbarSwatchReady repeats it once the toolbar color is
        // known.
        applyColorScheme(-1);
    }

    /**
     * Bundle keys written in onSaveInstanceState and read in onCreate; each key must match on both
     * sides.
     */
    private static final String ShowingTrackInfo = "ShowingTrackInfo";
    private static final String LastBad7Html = "LastBad7Html";
    private static final String GettingTrackInfo = "GettingTrackInfo";
    private static final String TrackInfoTitle = "TrackInfoTitle";
    private static final String TrackInfoAlbum = "TrackInfoAlbum";
    private static final String TrackInfoArtist = "TrackInfoArtist";
    private static final String TrackInfoYear = "TrackInfoYear";
    private static final String TrackInfoShoutcast = "TrackInfoShoutcast";
    private static final String TrackInfoDescription = "TrackInfoDescription";
    private static final String TrackInfoScrollY = "TrackInfoScrollY";
    private static final String StatusText = "StatusText";

    private static final String StartProgressWhenActionReady = "StartProgressWhenActionReady";
    private static final String NeedRefreshAction = "NeedRefreshAction";
    private static final String PlaylistIsExpandable = "PlaylistIsExpandable";

    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    /**
     * Consumed once by onServiceConnected or updatePlaylistAdapter, whichever first has both list
     * and service.
     */
    private int autoPlayTrack = -1;

    /**
     * PLAYLIST_MODE and REPEAT_MODE live in the named player preferences; PLAYER_STATE,
     * CURRENT_TRACK and listIndex live in the activity's own getPreferences file.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    private int lastRotation = -1;

    /**
     * serviceBinding is true from the bindService call until onStop unbinds; serviceBound is true
     * once connected. onStart binds only when both are false, and onStop unbinds whenever
     * serviceBinding is set, even if no connection arrived.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder exposes the service through serviceRef; the result may be null, which the
            // checks below allow for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Update our UI and state to match the running service
            refreshPlayerUi();
            if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.State.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // Three cases: the service holds this same list, so its instance is adopted and
                // both share one index and shuffle order; the service holds nothing, so this list
                // is handed over; or the service holds a different list, which it keeps, and this
                // screen stays inactive.
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(audioPlaylist)) {
                        // Already initialized so we can take the reference copy
                        playlist = audioPlaylist;
                        audioService.resumePosition = 0;
                        audioService.setResumeWhenReady(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setResumeWhenReady(false);
                }
                // An explicit track takes priority over track 0; both go through playTrack, which
                // hands this list to the service even if it held a different one.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    shouldAutoPlay = false;
                }
                else if (shouldAutoPlay) {
                    playTrack(0);
                    shouldAutoPlay = false;
                }
            }
            // Update the shuffle and repeat mode indicators to match the settings
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private boolean cacheBound;

    /**
     * The cache service is given a shared cache file name and then this screen's own cache file to
     * merge, before a sync task runs. The task is kept in cacheTask so onStop can cancel it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio337830_cache.dat");

            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio337830.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHandle = null;
        }
    };

    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;

    private AudioCacheService audioCacheService;
    private AudioCacheListener cacheHandle;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager broadcastManager;

    private boolean blinkVisible = false;
    /**
     * Each tick flips the current-time label between visible and invisible; blinkVisible holds the
     * value to apply on the next tick.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Acts only once currentTimeView has been found, and makes the label visible so a stop
     * mid-blink does not leave it hidden.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both modes come from preferences first, so the indicators show the stored choice.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Last text given to setTrackTitle. It is compared with the no_track string in several places
     * and saved across recreation.
     */
    private String statusText;

    /**
     * The view is looked up lazily and cached; playTrack and onStop clear the cache so a later
     * call finds the current view.
     */
    private void setTrackTitle(String status) {
        statusText = status;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Rebuilds the controls from the service and looks up seekBar again each time. For the active
     * list it sets the bar and times, treating -1 as unknown (0:00), starts the progress ticks and
     * installs the scrub listener. Otherwise it disables the bar and shows no_track.
     */
    private void refreshPlayerUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {

            if (audioService != null && isPlaylistActive()) {

                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {

                    seekBar.setMax(audioService.getDuration());

                    // Update track info
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // Start progress monitor (if playing)
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // progressRunnable posts itself again every second while the service
                        // plays, so one post starts the periodic update.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Scrubber
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Programmatic setProgress calls from broadcasts and ticks also reach this
                        // with fromUser false and are ignored, so they do not seek back into the
                        // player. A drag seeks only on the active list, but the time label follows
                        // the drag in either case.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlaylistActive()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {

                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                // Redrawn so that rows drop any playing marks once this list is no longer the
                // service's.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * refreshAnimating records a spinner start requested before the menu item existed,
     * refreshNeeded decides whether the refresh item is shown, and refreshMenuItem is that item
     * once the menu is built.
     */
    private boolean refreshAnimating;
    private boolean refreshNeeded;
    private MenuItem refreshMenuItem;

    /**
     * With the menu item present, its action view is expanded now and the flag cleared. Otherwise
     * the flag stays true; for example, expandPlaylist during onCreate runs before the menu
     * exists, and onCreateOptionsMenu then starts the spinner.
     */
    private void startRefreshAnimation()
    {
        refreshAnimating = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        }
    }

    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Stores the first fully visible row (0 when none is) as listIndex, which
     * updatePlaylistAdapter scrolls back to, together with the list's state and current index. It
     * runs on pause and before a refresh.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void savePlaylist()
    {
        Intent playlistIntent = new Intent("com.mivorio.dev741423.app815145.Audio337830.PlaylistManager.action.SAVE", null, this, Audio337830_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev741423.app815145.PlaylistManager.extra.FILENAME", "Audio337830_playlist.json");
        // The SAVE intent carries only the file name, so the list is placed in the manager's
        // shared slot before the service starts.
        Audio337830_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * Creates the adapter the first time, with this activity as all three listeners, and otherwise
     * swaps the list in. It scrolls to the saved row, then applies any pending auto-play once list
     * and service both exist.
     */
    private void updatePlaylistAdapter()
    {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // Initial setup of view
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio337830));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Restore scroll position
            int previousPos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(previousPos);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistIsActive = playlist.isSamePlaylist(audioService.getPlaylist());
                // A requested track plays only if the service is stopped or paused on another
                // list; if the service is playing, the request is dropped but still cleared.
                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsActive)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                if (!shouldAutoPlay) {
                    return;
                }
                boolean playlistIsActive = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsActive)) {
                    playTrack(0);
                }
            }
            shouldAutoPlay = false;
        }
    }

    /**
     * Places a list built only from the expander settings (path, modes, id) in the manager's slot
     * and sends the resource ids so the manager can fill it and, with SAVE_AFTER_EXPANDING, write
     * the JSON file. The result arrives as PLAYLIST_EXPANDED or an ERROR_EXPANDING status, both of
     * which stop the spinner started here.
     */
    private void expandPlaylist()
    {
        // Built with the application context, unlike the other playlist intents.
        Intent playlistIntent = new Intent("com.mivorio.dev741423.app815145.Audio337830.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio337830_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio337830/playlist_815145_741423_337830";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();

        Audio337830_PlaylistManager.setCurrentPlaylist(expander.build());

        playlistIntent.putExtra("com.mivorio.dev741423.app815145.PlaylistManager.extra.FILES_RES_ID", R.array.Audio337830_track_files);
        playlistIntent.putExtra("com.mivorio.dev741423.app815145.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio337830_track_titles);
        playlistIntent.putExtra("com.mivorio.dev741423.app815145.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio337830_track_descriptions);
        playlistIntent.putExtra("com.mivorio.dev741423.app815145.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio337830_track_types);
        playlistIntent.putExtra("com.mivorio.dev741423.app815145.PlaylistManager.extra.FILENAME", "Audio337830_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev741423.app815145.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(playlistIntent);
        startRefreshAnimation();
    }

    /**
     * True only when the service is set, a list exists, and the service's list isSamePlaylist with
     * this one; many updates are skipped when it is false.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * A named file, separate from the getPreferences file used by savePlaybackState and
     * updatePlaylistAdapter.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences("com.mivorio.dev741423.app815145.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored name defaults to SEQUENTIAL; valueOf throws if the stored text is not a
     * ShuffleMode name. The fallbacks to the list, the service or SEQUENTIAL run only when the
     * preferences object is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same lookup as getShuffleMode, defaulting to OFF, with the same throw on an unknown stored
     * name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Before Android M write access needs no runtime grant, so the result is true; from M on
     * Settings.System.canWrite decides it.
     */
    private boolean canWriteSettings() {
        boolean allowed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        }
        return allowed;
    }

    private Playlist playlist;

    /**
     * False only when the telephony service reports PHONE_TYPE_NONE; if there is no
     * TelephonyManager the result is true.
     */
    private boolean hasCellularService() {
        boolean hasNetwork = true;
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasNetwork = false;
            }
        }
        return hasNetwork;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The result code is not checked; access is read from canWriteSettings directly. Example:
        // ringtone on M without access goes to the settings screen and back to this method, then
        // to applySoundWithPermission, possibly a runtime request, and onRequestPermissionsResult,
        // which finally calls setAsSound.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    applySoundWithPermission(pendingRequestCode, pendingItemIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        // Previous and next go through the service when this list is active; otherwise they only
        // move the list's own index and redraw it, without starting playback.
        switch (v.getId()) {
            case R.id.play: {
                if (audioService != null) {
                    // Play hands over this list and starts at its current index, or at 0 with no
                    // list.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent playTrackIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playTrackIntent.putExtra("com.mivorio.dev741423.app815145.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playTrackIntent.putExtra("com.mivorio.dev741423.app815145.extra.PLAYER_TYPE", 0);
                    startService(playTrackIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }
            case R.id.pause: {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            case R.id.prev: {
                if (isPlaylistActive()) {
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
                break;
            }
            case R.id.next: {
                if (isPlaylistActive()) {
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
                break;
            }
            case R.id.indicator_shuffle: {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }
            case R.id.indicator_repeat: {
                // Each click advances the repeat mode OFF, ONE_TRACK, ALL_TRACKS, then back to
                // OFF.
                Playlist.RepeatMode _repeatMode = getRepeatMode();
                switch (_repeatMode) {
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    default: {
                        break;
                    }
                }

                break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the track position set in onCreateItemContextMenu; -1 goes to the base
        // class.
        int contextItem = item.getItemId();
        if (contextItem == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Track info only records the item and shows the progress dialog; onPrepareDialog starts
        // the actual loading.
        if (groupId == ContextMenuGroups.TRACK_INFO) {
            if (playlist != null) {
                AudioItem targetItem = playlist.getItem(contextItem);
                if (targetItem != null) {
                    targetItem.type.isLiveStream();
                    pendingTrack = targetItem;
                    showDialog(DialogType.TRACK_INFO_PROGRESS);
                }
            }
            return true;
        }

        switch (groupId) {

            case ContextMenuGroups.RINGTONE: {
                // Each sound action first needs write-settings access, then storage permission,
                // both resumed through the pending fields.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(ContextMenuGroups.RINGTONE, contextItem);
                    }
                    else {
                        requestWriteSettingsPermission(ContextMenuGroups.RINGTONE, contextItem);
                    }
                }
                break;
            }
            case ContextMenuGroups.NOTIFICATION_SOUND: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(ContextMenuGroups.NOTIFICATION_SOUND, contextItem);
                    }
                    else {
                        requestWriteSettingsPermission(ContextMenuGroups.NOTIFICATION_SOUND, contextItem);
                    }
                }
                break;
            }
            case ContextMenuGroups.ALARM_SOUND: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(ContextMenuGroups.ALARM_SOUND, contextItem);
                    }
                    else {
                        requestWriteSettingsPermission(ContextMenuGroups.ALARM_SOUND, contextItem);
                    }
                }
                break;
            }

            case ContextMenuGroups.SHARE: {
                if (!shareAllowed) {
                    break;
                }
                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem targetItem = playlist.getItem(contextItem);
                    if (targetItem != null) {
                        // If the description is empty, the share text becomes the listening_to
                        // string with the app name.
                        String trackName = describeTrack(targetItem);
                        if (trackName.length() == 0) {
                            trackName = getString(R.string.listening_to, ThemeResolver.getAppName(this, themeColor));
                        }

                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, trackName);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (shareIntent != null) {
                    startActivity(shareIntent);
                }

                break;
            }

            case ContextMenuItems.CACHE: {
                if (playlist != null) {
                    AudioItem targetItem = playlist.getItem(contextItem);
                    if (targetItem != null && targetItem.isCacheable() && !targetItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator.
                        // PendingIntent matching ignores extras, so with flags 0 a reused code
                        // would return an earlier intent with its old extras.
                        int requestId = IdGenerator.nextId();
                        Playlist plist = playlist;
                        String title = targetItem.title;

                        Intent serviceIntent = new Intent("com.mivorio.dev741423.app815145.audio.action.PLAY", null, this, AudioService.class);
                        serviceIntent.putExtra("com.mivorio.dev741423.app815145.extra.TRACK_INDEX", contextItem);
                        serviceIntent.putExtra("com.mivorio.dev741423.app815145.extra.PLAYER_TYPE", 0);
                        if (plist != null) {
                            serviceIntent.putExtra("com.mivorio.dev741423.app815145.extra.PLAYLIST_ID", plist.id);
                        }
                        serviceIntent.putExtra("com.mivorio.dev741423.app815145.extra.PLAYLIST_MANAGER_PREFIX", Audio337830_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            serviceIntent.putExtra("com.mivorio.dev741423.app815145.extra.TITLE", title);
                        }
                        // The nested load intent lets the play request reload this screen's saved
                        // list file.
                        Intent loadIntent = Audio337830_PlaylistManager.createLoadIntent(this, "Audio337830_playlist.json");
                        serviceIntent.putExtra("com.mivorio.dev741423.app815145.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestId, serviceIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service is called directly; otherwise the DOWNLOAD
                            // action carries the same URI, autoplay flag and play intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(targetItem.uri, false, true, pendingIntent);
                            }
                            else {
                                Intent cacheIntent = new Intent("com.mivorio.dev741423.app815145.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev741423.app815145.extra.FROM_URI", targetItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev741423.app815145.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev741423.app815145.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case ContextMenuItems.CACHE_WITH_PROGRESS: {
                if (playlist != null) {
                    AudioItem targetItem = playlist.getItem(contextItem);
                    // Same cacheable and not-live checks as CACHE, but the download starts without
                    // any play request.
                    if (targetItem != null && targetItem.isCacheable() && !targetItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(targetItem.uri);
                        }
                        else {
                            Intent cacheIntent = new Intent("com.mivorio.dev741423.app815145.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev741423.app815145.extra.FROM_URI", targetItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev741423.app815145.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            case ContextMenuItems.CANCEL_CACHE: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem targetItem = playlist.getItem(contextItem);
                    if (targetItem != null) {
                        audioCacheService.cancelDownload(targetItem.uri);
                    }
                }
                break;
            }
            case ContextMenuItems.GOTO_TRACK_REF:
            // Both ids act like a tap on the row.
            case ContextMenuItems.PLAY_TRACK_REF: {
                playTrack(contextItem);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case ContextMenuItems.PAUSE_TRACK_REF: {
                // Pause and stop act only when the service plays this list and the chosen row is
                // its current track.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(contextItem)) {
                    audioService.resumePosition = 0;
                    audioService.setResumeWhenReady(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }
            case ContextMenuItems.STOP_TRACK_REF: {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(contextItem)) {
                    audioService.resumePosition = 0;
                    audioService.setResumeWhenReady(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            case ContextMenuItems.RESTART_TRACK_REF: {
                boolean updateAdapter = false;
                if (audioService != null && playlist != null) {
                    // On the service's current track the player also seeks to 0; on any other row
                    // only the saved progress is reset, which needs the cache service. The list is
                    // redrawn only when something changed.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(contextItem)) {
                        audioService.resumePosition = 0;
                        audioService.setResumeWhenReady(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getTrack(contextItem), 0);
                        }
                        updateAdapter = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getTrack(contextItem), 0);
                        updateAdapter = true;
                    }
                    if (updateAdapter) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case ContextMenuItems.CLEAR_CACHE: {
                if (playlist != null) {
                    AudioItem targetItem = playlist.getItem(contextItem);
                    if (targetItem != null) {
                        // With the cache service unbound, the DELETE action is sent to it as a
                        // started service instead.
                        if (audioCacheService != null) {
                            audioCacheService.deleteDownload(targetItem.uri);
                        }
                        else {
                            Intent cacheIntent = new Intent("com.mivorio.dev741423.app815145.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev741423.app815145.extra.FROM_URI", targetItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }

            default: {
                // Fall through to the parent class to process this item
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    /**
     * Builds the share text: the title, then any of album, artist and year in brackets separated
     * by commas, then a space and the URL for streams. Example: title Song, album Hits, artist
     * Band gives "Song (Hits, Band)". Without a title only the URL is used, and a null URL gives
     * an empty name. A name that is not empty is wrapped in the listening_to string.
     */
    private String describeTrack(final AudioItem track) {
        String trackName = "";

        if (track != null) {
            trackName = track.title;
            if (trackName != null && trackName.length() > 0) {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    trackName = trackName + " (";
                    if (hasAlbum) {
                        trackName = trackName + album;
                        if (hasArtist) {
                            trackName = trackName + ", " + artist;
                        }
                        if (hasYear) {
                            trackName = trackName + ", " + year;
                        }
                    }
                    else {
                        if (hasArtist) {
                            trackName = trackName + artist;
                            if (hasYear) {
                                trackName = trackName + ", " + year;
                            }
                        }
                        else {
                            if (hasYear) {
                                trackName = trackName + year;
                            }
                        }
                    }
                    trackName = trackName + ")";
                }

                if (track.hasShareableUri()) {
                    if (trackName.length() > 0) {
                        trackName = trackName + " ";
                    }
                    trackName = trackName + track.uri;
                }
            }
            else {
                trackName = track.uri;
                if (trackName == null || !(trackName.length() > 0)) {
                    trackName = "";
                }
            }
        }

        return trackName.length() > 0 ? getString(R.string.listening_to, trackName) : trackName;
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor)
    {
        // -1 means no toolbar color, so the controls background keeps its current color; textColor
        // is still applied and may itself be -1, which gives the theme-derived tint.
        if (swatch != -1) {
            toolbarColor = swatch;

            LinearLayout container = (LinearLayout) findViewById(R.id.music_controls);
            if (container != null) {
                container.setBackgroundColor(toolbarColor);
            }
        }

        applyColorScheme(textColor);
    }
    private int toolbarColor;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced into the action bar with its icon; otherwise it is removed from
        // the menu.
        if (shareMenuShown) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable lists, and a spinner requested earlier
        // starts now that the item exists.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        Dialog customDialog = null;

        final LayoutInflater factory = LayoutInflater.from(this);
        switch (dialogId) {

            // The view is inflated at each creation and kept in trackInfoView for onPrepareDialog
            // and onSaveInstanceState. OK or cancel clears showingTrackInfo, so the dialog is not
            // restored after recreation.
            case DialogType.TRACK_INFO: {
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                customDialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int whichButton) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case DialogType.TRACK_INFO_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Back cancels a running loader and removes the dialog so the next request creates
                // a new one; with no loader running it does nothing.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (currentLoader != null) {
                            currentLoader.cancel(true);
                            currentLoader = null;
                            pendingTrack = null;
                            removeDialog(DialogType.TRACK_INFO_PROGRESS);
                        }
                    }
                });
                customDialog = progressDialog;
                break;
            }

            default: {
                customDialog = super.onCreateDialog(dialogId);
                break;
            }
        }

        return customDialog;
    }

    /**
     * Ids for showDialog, removeDialog and the two dialog callbacks.
     */
    interface DialogType {
        int TRACK_INFO = 2;
        int TRACK_INFO_PROGRESS = 3;
    }

    @Override
    protected void onDestroy()
    {
        // The loader is cancelled and the references dropped; onSaveInstanceState has already
        // stored pendingTrack if recreation follows.
        if (currentLoader != null) {
            currentLoader.cancel(true);
            currentLoader = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId) {

            // Fills the views every time the dialog is shown. The title falls back to
            // track_has_no_title, and each of the five sections (heading, divider, text) is hidden
            // when its text is null or empty.
            case DialogType.TRACK_INFO: {
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleText != null) {
                            String title = trackInfoTitle;
                            if (title == null || !(title.length() > 0)) {
                                title = getString(R.string.track_has_no_title);
                            }
                            titleText.setText(title);
                        }

                        View labelHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View labelLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist == null || !(trackInfoArtist.length() > 0)) {
                            if (labelHeading != null) {
                                labelHeading.setVisibility(View.GONE);
                            }
                            if (labelLine != null) {
                                labelLine.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        else {
                            if (labelHeading != null) {
                                labelHeading.setVisibility(View.VISIBLE);
                            }
                            if (labelLine != null) {
                                labelLine.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }

                        labelHeading = trackInfoView.findViewById(R.id.album_heading);
                        labelLine = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum == null || !(trackInfoAlbum.length() > 0)) {
                            if (labelHeading != null) {
                                labelHeading.setVisibility(View.GONE);
                            }
                            if (labelLine != null) {
                                labelLine.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        else {
                            if (labelHeading != null) {
                                labelHeading.setVisibility(View.VISIBLE);
                            }
                            if (labelLine != null) {
                                labelLine.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }

                        labelHeading = trackInfoView.findViewById(R.id.year_heading);
                        labelLine = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear == null || !(trackInfoYear.length() > 0)) {
                            if (labelHeading != null) {
                                labelHeading.setVisibility(View.GONE);
                            }
                            if (labelLine != null) {
                                labelLine.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        else {
                            if (labelHeading != null) {
                                labelHeading.setVisibility(View.VISIBLE);
                            }
                            if (labelLine != null) {
                                labelLine.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }

                        labelHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        labelLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast == null || !(trackInfoShoutcast.length() > 0)) {
                            if (labelHeading != null) {
                                labelHeading.setVisibility(View.GONE);
                            }
                            if (labelLine != null) {
                                labelLine.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        else {
                            if (labelHeading != null) {
                                labelHeading.setVisibility(View.VISIBLE);
                            }
                            if (labelLine != null) {
                                labelLine.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }

                        labelHeading = trackInfoView.findViewById(R.id.description_heading);
                        labelLine = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription == null || !(trackInfoDescription.length() > 0)) {
                            if (labelHeading != null) {
                                labelHeading.setVisibility(View.GONE);
                            }
                            if (labelLine != null) {
                                labelLine.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        else {
                            if (labelHeading != null) {
                                labelHeading.setVisibility(View.VISIBLE);
                            }
                            if (labelLine != null) {
                                labelLine.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);

                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Posted so the scroll runs after layout; it is applied only
                                    // when the description section is shown.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                    }
                }
                break;
            }

            // Picks the loader: a live stream uses ShoutcastInfoLoader unless its URI failed last
            // time, an asset uses AssetInfoLoader, and anything else uses UrlInfoLoader. Every
            // path ends in showTrackInfoDialog, which removes this progress dialog.
            case DialogType.TRACK_INFO_PROGRESS: {
                final AudioItem targetItem = pendingTrack;
                if (targetItem != null) {
                    // Start loading the track metadata while the progress dialog is shown
                    if (targetItem.type.isLiveStream()) {
                        if (isNewHtml(targetItem.uri)) {
                            pendingTrack = targetItem;
                            InfoLoader.Callback shoutcastCallback = new InfoLoader.Callback() {
                                @Override
                                public void onInfoLoaded(ShoutcastInfo info) {
                                    if (info == null) {
                                        // A null result marks the URI as bad; the dialog still
                                        // opens, and fillTrackInfo treats null as no station data.
                                        lastBadHtml = targetItem.uri;
                                    }
                                    showTrackInfoDialog(targetItem, info);
                                }
                            };
                            ShoutcastInfoLoader shoutcastTask = new ShoutcastInfoLoader(shoutcastCallback);
                            currentLoader = shoutcastTask;
                            shoutcastTask.execute(targetItem.uri);
                            return;
                        }
                        showTrackInfoDialog(targetItem, ShoutcastInfo.empty());
                        return;
                    }

                    pendingTrack = targetItem;
                    InfoLoader.Callback fileInfoCallback = new InfoLoader.Callback() {
                        @Override
                        public void onInfoLoaded(ShoutcastInfo info) {
                            showTrackInfoDialog(targetItem, info);
                        }
                    };
                    if (targetItem.isAsset()) {
                        AssetInfoLoader loader = new AssetInfoLoader(fileInfoCallback);
                        currentLoader = loader;
                        try {
                            String assetName = targetItem.uri;
                            String folder = playlist.folder;
                            // For folder "music" and asset "a.mp3" the path is "music/a.mp3"; with
                            // a null or empty folder it is just "a.mp3".
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + assetName : assetName;
                            loader.execute(getAssets().openFd(assetPath));
                            return;
                        }
                        catch (IOException e) {
                            // If the asset cannot be opened, the dialog still opens with the title
                            // and description only.
                            e.printStackTrace();
                            currentLoader = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfoDialog(targetItem, ShoutcastInfo.empty());
                                    }
                                });
                            }
                            return;
                        }
                    }
                    UrlInfoLoader fileInfoTask = new UrlInfoLoader(fileInfoCallback);
                    currentLoader = fileInfoTask;
                    fileInfoTask.execute(targetItem.uri);
                    return;
                }

                // Not loading anything anymore
                if (handler != null) {
                    // Removed with a toast in a posted runnable, after this preparation has returned.
                    handler.post(new Audio337830$19(this));
                }
                break;
            }
        }
    }

    /**
     * Built when the activity is constructed, so it posts to that thread's looper, where the
     * dialog work runs.
     */
    private final Handler handler = new Handler();

    /**
     * Updates the bar and time once a second and schedules itself again only while the service
     * plays; refreshPlayerUi starts it again. A position of -1 is passed to setProgress, which
     * clamps it to the bar's minimum, and the label shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio337830.this.progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved first so that updatePlaylistAdapter can restore it
                // when the expanded list arrives.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.share: {
                String trackName = "";

                // With a track loaded, the share text is the service's now-playing text wrapped in
                // listening_to (skipped for the placeholder) plus any shareable URI. Without one,
                // the list's current item is described instead.
                if (audioService != null && audioService.hasTrack()) {
                    String track = audioService.getNowPlayingText();
                    if (track != null && track.length() > 0) {
                        if (!track.equals(getString(R.string.no_track))) {
                            trackName = getString(R.string.listening_to, track);
                        }
                    }

                    AudioItem trackData = audioService.getCurrentItem();
                    if (trackData != null && trackData.hasShareableUri()) {
                        if (trackName.length() > 0) {
                            trackName = trackName + " ";
                        }
                        trackName = trackName + trackData.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackName = describeTrack(playlist.getCurrentItem());
                }

                // Empty text falls back to the listening_to string built with
                // ThemeResolver.getAppName.
                if (trackName.length() == 0) {
                    trackName = getString(R.string.listening_to, ThemeResolver.getAppName(this, themeColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackName);
                startActivity(shareIntent);

                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // Shuffle items set the mode without a toast and leave handled false, so the base
                // class also receives them.
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }

            default: {
                handled = false;
                break;
            }
        }

        if (!handled) {
            // Fall through to the parent handler
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saves the scroll position, player state and current index each time the screen loses
        // focus.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes are the ContextMenuGroups ids set in applySoundWithPermission; a grant
        // applies the sound to the stored track index. The pending pair is cleared afterwards for
        // every code, including those passed to the base class.
        switch (requestCode) {
            case ContextMenuGroups.RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case ContextMenuGroups.NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ContextMenuGroups.ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the currently selected shuffle mode
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                // The radio items are checked from the stored modes; repeat defaults to the off
                // item for any value not matched.
                MenuItem selectedItem = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        // Check the currently selected repeat mode
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int selectedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        selectedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        selectedId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                MenuItem selectedItem = repeatMenu.findItem(selectedId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // A list that the manager loaded or expanded while this screen was stopped is taken up
        // here, as its broadcast was missed. One still expanding is reported when it ends.
        if (playlistExpandable && !Audio337830_PlaylistManager.isExpanding(this) && Audio337830_PlaylistManager.getCurrentPlaylist() != playlist) {
            new PlaylistManagerReceiver().onReceive(this, new Intent("com.mivorio.dev741423.app815145.Audio337830.PlaylistManager.broadcast.PLAYLIST_EXPANDED"));
        }

        if (playlistExpandable) {
            AdManager.loadAds();
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null) {
            outState.putParcelable(GettingTrackInfo, pendingTrack);
        }
        outState.putString(LastBad7Html, lastBadHtml);
        outState.putBoolean(ShowingTrackInfo, showingTrackInfo);
        // The scroll offset is written only while the dialog shows and its scroll view is found;
        // otherwise onCreate reads the default 0.
        if (showingTrackInfo) {
            // Current scroll position
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(TrackInfoScrollY, trackInfoScrollY);
                }
            }
        }
        outState.putString(TrackInfoTitle, trackInfoTitle);
        outState.putString(TrackInfoAlbum, trackInfoAlbum);
        outState.putString(TrackInfoArtist, trackInfoArtist);
        outState.putString(TrackInfoYear, trackInfoYear);
        outState.putString(TrackInfoShoutcast, trackInfoShoutcast);
        outState.putString(TrackInfoDescription, trackInfoDescription);

        outState.putBoolean(StartProgressWhenActionReady, refreshAnimating);
        outState.putBoolean(NeedRefreshAction, refreshNeeded);

        outState.putBoolean(PlaylistIsExpandable, playlistExpandable);

        outState.putString(StatusText, statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayMode(this);

        // Binds with the START action; playTrack may also bind if binding dropped.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.mivorio.dev741423.app815145.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev741423.app815145.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Binds whenever cacheBound is false; the flag turns true only in onServiceConnected.
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev741423.app815145.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop unregisters it and
        // clears the field so the next onStart registers it again.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev741423.app815145.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev741423.app815145.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev741423.app815145.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev741423.app815145.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev741423.app815145.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev741423.app815145.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev741423.app815145.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev741423.app815145.Audio337830.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev741423.app815145.Audio337830.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev741423.app815145.Audio337830.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev741423.app815145.Audio337830.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev741423.app815145.Audio337830.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Before the first connection audioService is null, so this shows the inactive state until
        // onServiceConnected rebuilds it.
        refreshPlayerUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Skipped while the manager is saving or expanding, since an expansion started here saves
        // its own result.
        if (playlistExpandable && !Audio337830_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds whenever bindService was called, even if the connection never arrived, and
        // clears both flags so onStart binds again.
        if (serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The player's connection restarts the blinking on the next start.
        stopBlinking();

        // Cleared so that later lookups find the views again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Set in cacheConnection and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Set from PodcastPreferences in onStart.
     */
    private PlayMode playerType = PlayMode.STREAM;
}
