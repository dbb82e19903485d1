/*
 * Shows a Playlist as RecyclerView rows inflated from the given layout; a null playlist gives no
 * rows, and setPlaylist swaps the playlist and redraws every row. Each holder gets its click and
 * context-menu listeners once, at creation, and they read the holder's adapter position when
 * fired, so they follow a row that has moved. Binding fills the title and description and marks
 * the row activated when it is the playlist's current index.
 */
package com.ixlevan.usaeasylistening;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist: a tap plays the track, a long press opens the track's context menu, which
 * the screen fills. The current track's row is shown activated.
 */
public class AudioListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Activity activity;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutResId;
    /**
     * The only mutable field, replaced through setPlaylist.
     */
    private Playlist playlist;

    public AudioListAdapter(Activity activity, ItemClickListener clickListener, ContextMenuListener menuListener,
                            Playlist playlist, int rowLayoutResId) {
        this.activity = activity;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** @return the item at position, or null */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(
                LayoutInflater.from(activity).inflate(rowLayoutResId, parent, false)) {
        };
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position can be RecyclerView.NO_POSITION (-1) while a row is being removed;
                // it is passed on as is.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                // The screen adds the menu entries; the adapter only supplies the position.
                menuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // A null item shows as empty text.
        AudioItem item = getItem(position);
        ((TextView) holder.itemView.findViewById(R.id.title)).setText(item != null ? item.title : "");
        ((TextView) holder.itemView.findViewById(R.id.description)).setText(item != null ? item.description : "");
        // Binding happens only for positions below getItemCount, which is zero without a playlist,
        // so playlist is set here.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }
}
