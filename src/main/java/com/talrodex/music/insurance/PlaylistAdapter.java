/*
 * Fills RecyclerView rows from a Playlist. onCreateViewHolder inflates the given row layout, and
 * onBindViewHolder reads the item along with the playlist's current index and player state. Each
 * RowHolder hands taps and context-menu creation back to the two listeners, passing the row's
 * adapter position. setPlaylist swaps the data and redraws every row, and while the playlist is
 * null the list has no rows.
 */
package com.talrodex.music.insurance;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each, with the current track's playing, paused or selected mark. A tap plays
 * the row's track; a long press opens the row's context menu, whose items carry the row's index as their id.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	public interface OnItemClickListener {
		void onItemClick(int position);
	}

	public interface OnItemContextListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	private final OnItemClickListener clickListener;
	private final OnItemContextListener contextListener;
	private final LayoutInflater inflater;
	private final int rowLayout;
	/**
	 * Replaced by setPlaylist; null means no rows, which is why getItem and getItemCount test it.
	 */
	private Playlist playlist;

	public PlaylistAdapter(OnItemClickListener clickListener, OnItemContextListener contextListener, Context context,
			Playlist playlist, int rowLayout) {
		this.clickListener = clickListener;
		this.contextListener = contextListener;
		this.inflater = LayoutInflater.from(context);
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(inflater.inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = getItem(position);
		// A null or empty title falls back on the address, so no row shows blank.
		holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
		holder.description.setText(item.description);
		// GONE, not INVISIBLE, so a row without a description takes no room for it.
		holder.description.setVisibility(item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);
		// 0 leaves the row without an icon; the icon is set on every bind because holders are
		// reused and would otherwise keep an earlier row's mark.
		int mark = 0;
		if (playlist.isCurrentIndex(position)) {
			switch (playlist.playerState) {
				case Playing:
				// Preparing falls through to Playing, so a track that is still getting ready
				// already shows the playing mark.
				case Preparing:
					mark = R.drawable.ic_row_playing;
					break;
				case Paused:
					mark = R.drawable.ic_row_paused;
					break;
				default:
					mark = R.drawable.ic_row_current;
					break;
			}
		}
		holder.state.setImageResource(mark);
	}

	class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;
		final ImageView state;

		RowHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.title);
			description = (TextView) row.findViewById(R.id.description);
			state = (ImageView) row.findViewById(R.id.state);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// The position is read at tap time, not kept from the bind, so it stays right after
			// rows move.
			clickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			contextListener.onCreateItemContextMenu(menu, getAdapterPosition());
		}
	}
}
