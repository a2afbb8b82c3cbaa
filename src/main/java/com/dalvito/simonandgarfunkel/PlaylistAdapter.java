package com.dalvito.simonandgarfunkel;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of the screen's track list: each shows its track's title and marks the current track.
 * A tap plays the track (ItemClickListener); a long press opens the track's context menu, whose
 * items the ContextMenuListener adds and the activity's onContextItemSelected receives.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ContextMenuListener {
		void onCreateContextMenu(ContextMenu menu, int position);
	}

	/**
	 * May be null; the list then shows no rows, since getItemCount reports 0.
	 */
	public Playlist playlist;

	private final LayoutInflater inflater;
	private final ItemClickListener itemClickListener;
	private final ContextMenuListener contextMenuListener;

	public PlaylistAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener, Playlist playlist) {
		this.inflater = LayoutInflater.from(context);
		this.itemClickListener = itemClickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
	}

	/**
	 * Redraws every row, because any track and the current index may differ in the new playlist.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(inflater.inflate(R.layout.audio_list_row, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, final int position) {
		AudioItem item = playlist.getItem(position);
		String title = item.title;
		// A track with a null or empty title shows the file name taken from its uri.
		if (title == null || title.length() == 0) {
			title = AudioItem.getFileName(item.uri);
		}
		holder.title.setText(title);
		boolean current = playlist.isCurrentIndex(position);
		// INVISIBLE rather than GONE keeps the marker's space, so titles line up whether or not
		// their row is current.
		holder.marker.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
		holder.itemView.setActivated(current);
		// Both listeners are set anew on each bind, so a recycled row reports the position it now
		// shows.
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				itemClickListener.onItemClick(position);
			}
		});
		// Also makes the row long-clickable: a long press shows the menu through the window
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
				contextMenuListener.onCreateContextMenu(menu, position);
			}
		});
	}

	@Override
	public int getItemCount() {
		return playlist == null ? 0 : playlist.size();
	}

	public static class RowHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final ImageView marker;

		RowHolder(View itemView) {
			super(itemView);
			title = (TextView) itemView.findViewById(R.id.row_title);
			marker = (ImageView) itemView.findViewById(R.id.row_current_marker);
		}
	}
}
