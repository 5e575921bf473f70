/*
 * A RecyclerView adapter that reads the Playlist it is given, not a copy. Row count and contents
 * come from that list each time they are asked for, so after its items or current index change,
 * the caller must call setPlaylist or a notify method for the rows to follow. A null playlist
 * shows no rows.
 */
package com.evretec.churchbells.sounds;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's sounds, one row each, with the current one selected. A tap hands the row's
 * position to the item listener; a long press opens the row's context menu, which the context
 * menu listener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ContextMenuListener {
		void onCreateContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	/**
	 * Both listeners are required, since rows call them without a null check.
	 */
	private final ItemClickListener itemClickListener;
	private final ContextMenuListener contextMenuListener;
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
						   ContextMenuListener contextMenuListener, Playlist playlist) {
		this.inflater = LayoutInflater.from(context);
		this.itemClickListener = itemClickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Redraws every row, because the old and new lists are not compared.
		notifyDataSetChanged();
	}

	/**
	 * Returns the AudioItem, or null for a missing playlist or an out-of-range position.
	 */
	public Object getItem(int position) {
		return playlist == null ? null : playlist.getItem(position);
	}

	@Override
	public int getItemCount() {
		return playlist == null ? 0 : playlist.size();
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(inflater.inflate(R.layout.audio_list_item, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		// Only called for positions below getItemCount, so playlist is never null here.
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item == null ? "" : item.title);
		// Selection moves only when a row is rebound, so a change of current index needs a notify.
		holder.itemView.setSelected(playlist.isCurrentIndex(position));
	}

	final class RowHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener {

		final TextView title;

		RowHolder(View view) {
			super(view);
			title = (TextView) view.findViewById(R.id.item_title);
			view.setOnClickListener(this);
			view.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// getAdapterPosition can be RecyclerView.NO_POSITION (-1) during a layout change, and
			// the listener receives it unchanged.
			itemClickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view,
										ContextMenu.ContextMenuInfo menuInfo) {
			contextMenuListener.onCreateContextMenu(menu, getAdapterPosition());
		}
	}
}
