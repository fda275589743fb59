/*
 * Shows a Playlist in a RecyclerView, reading each row's track from the playlist at bind time, so
 * rows are only as fresh as the last setPlaylist or notify call. Each row holder sends taps and
 * context-menu requests to the two listeners, using the row's adapter position. The context menu
 * gets the listener's own items first. For a cacheable track, when caching is allowed, it then
 * gets download actions chosen from the cache map and player actions chosen from the playlist's
 * player state.
 */
package com.mivorio.dev741423.app815145;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a playlist: title, description and, for the current track, whether it plays or is
 * paused. A tap and a long press on a row go to the listeners with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener itemClickListener;
	private final ContextMenuListener contextMenuListener;
	private final int rowLayoutResId;
	/**
	 * May be null. getItemCount then gives 0, so no row is bound.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener,
			Playlist playlist, int rowLayoutResId) {
		this.inflater = LayoutInflater.from(context);
		this.itemClickListener = itemClickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayoutResId = rowLayoutResId;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Redraws every row; nothing tells the list which rows changed.
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position) {
		// Gives null when there is no playlist; the context menu checks for that before adding the
		// cache items.
		return playlist == null ? null : playlist.getItem(position);
	}

	@Override
	public int getItemCount() {
		return playlist == null ? 0 : playlist.size();
	}

	@Override
	public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new TrackHolder(inflater.inflate(rowLayoutResId, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackHolder holder, int position) {
		// The playlist is not null here, because with no playlist the count is 0 and nothing is
		// bound.
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		// Only the current track shows the player's state; every other row counts as Stopped. For
		// example, with track 0 current and paused, row 0 shows ic_pause and row 2 hides its icon.
		AudioService.State state = playlist.isCurrentIndex(position) ? playlist.playerState : AudioService.State.Stopped;
		holder.state.setVisibility(state == AudioService.State.Stopped ? View.GONE : View.VISIBLE);
		holder.state.setImageResource(state == AudioService.State.Paused ? R.drawable.ic_pause : R.drawable.ic_play);
	}

	class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;
		final ImageView state;

		TrackHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
			state = (ImageView) row.findViewById(R.id.row_state);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// Passes getAdapterPosition() as it stands; RecyclerView gives NO_POSITION (-1) for a
			// row whose position it does not know.
			itemClickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			int position = getAdapterPosition();
			// The listener's items are added before the cache and player items, so they come first
			// in the menu.
			contextMenuListener.onCreateItemContextMenu(menu, position);
			AudioItem item = getItem(position);
			if (item != null && item.isCacheable() && CachePreferences.canCache())
				addCacheItems(menu, position, item);
		}
	}

	/**
	 * Adds the download actions that fit the track's state in the download cache, and the player
	 * actions that fit the player's state for it. The group ids are those the screens handle.
	 */
	private void addCacheItems(ContextMenu menu, int position, AudioItem item) {
		AudioCacheMap cache = AudioCacheService.getCache(AudioCacheMap.CACHE_FILE);
		// A missing cache map counts as an empty entry: neither queued, downloading nor cached, so
		// both download actions are offered.
		CacheItem cached = cache == null ? CacheItem.empty() : cache.getItem(item.uri);
		// While a download is queued or running, the only download action is cancel.
		if (cached.status == CacheItem.CacheStatus.QUEUED || cached.status == CacheItem.CacheStatus.DOWNLOADING) {
			menu.add(Audio337830.ContextMenuItems.CANCEL_CACHE, position, 0, R.string.cache_menu_cancel_download);
		} else if (!cached.cached) {
			menu.add(Audio337830.ContextMenuItems.CACHE, position, 0, R.string.cache_menu_download_and_play);
			menu.add(Audio337830.ContextMenuItems.CACHE_WITH_PROGRESS, position, 0, R.string.cache_menu_download);
		} else {
			menu.add(Audio337830.ContextMenuItems.CLEAR_CACHE, position, 0, R.string.cache_menu_delete_download);
		}
		// Derived the same way as the row icon in onBindViewHolder.
		AudioService.State state = playlist.isCurrentIndex(position) ? playlist.playerState : AudioService.State.Stopped;
		// Playing offers pause. Paused offers resume under PLAY_TRACK_REF. Stopped, which includes
		// any track that is not current, offers play under GOTO_TRACK_REF.
		if (state == AudioService.State.Playing)
			menu.add(Audio337830.ContextMenuItems.PAUSE_TRACK_REF, position, 0, R.string.pause);
		else
			menu.add(state == AudioService.State.Paused ? Audio337830.ContextMenuItems.PLAY_TRACK_REF : Audio337830.ContextMenuItems.GOTO_TRACK_REF, position, 0, state == AudioService.State.Paused ? R.string.resume : R.string.play);
		// Stop and restart are added only for the current track while it plays or is paused.
		if (state != AudioService.State.Stopped) {
			menu.add(Audio337830.ContextMenuItems.STOP_TRACK_REF, position, 0, R.string.stop);
			menu.add(Audio337830.ContextMenuItems.RESTART_TRACK_REF, position, 0, R.string.restart);
		}
	}
}
