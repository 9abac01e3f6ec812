/*
 * Binds a Playlist to RecyclerView rows. onCreateViewHolder inflates the row layout given at
 * construction. onBindViewHolder fills the title and description from the AudioItem at that
 * position, and activates the row when the playlist reports that index as current. Each RowHolder
 * passes taps and context-menu requests to the two callbacks, using getAdapterPosition read when
 * the event happens rather than a position stored at bind time. setPlaylist swaps the data and
 * redraws every row; while the playlist is null the adapter reports no rows.
 */
package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in the screen's row layout (views row_title and row_description) and
 * marks the current track as activated. A tap reaches the ItemClickListener; a long press opens
 * the row's context menu, filled by the ContextMenuCreator.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ContextMenuCreator {
		void onCreateContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ContextMenuCreator menuCreator;
	private final int rowLayout;
	private Playlist playlist;

	PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuCreator menuCreator,
			Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuCreator = menuCreator;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Every row is redrawn, since any track or the current index may differ in the new
		// playlist.
		notifyDataSetChanged();
	}

	AudioItem getItem(int position) {
		// Null when no playlist is set; getItemCount then reports 0, so the RecyclerView has no
		// positions to bind in that state.
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because the RecyclerView adds the row itself; the parent is passed
		// so the layout's params are resolved against it.
		return new RowHolder(inflater.inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		// The flag is set for every position, true or false, so a recycled row that was current
		// loses its mark.
		holder.itemView.setActivated(playlist.isCurrentIndex(position));
	}

	final class RowHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;

		RowHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			clickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
			menuCreator.onCreateContextMenu(menu, getAdapterPosition());
		}
	}
}
