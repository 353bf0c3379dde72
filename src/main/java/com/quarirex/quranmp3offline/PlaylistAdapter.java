/*
 * Binds a Playlist's tracks to recycled rows inflated from rowLayout. onCreateViewHolder wires
 * each row's tap and long press once, and reads the row's position only when the gesture happens.
 * onBindViewHolder fills the title, highlight and status from the playlist and, when one is set,
 * the CacheManager. setPlaylist and setCacheManager swap these sources and rebind every row, so a
 * screen calls them when it gets a new playlist or binds or unbinds the cache.
 */
package com.quarirex.quranmp3offline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist screen: each track's title and status. The current track's row is
 * activated (highlighted), and while it plays or is paused its status is the playback state; any other track shows
 * its status in the audio cache. A tap and a long press go to the screen's ItemListeners.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    /** Implemented by the screens that show the list; they are told nothing more than ItemListeners tell them. */
    public interface AdapterDataListener {}

    /** Implemented by the screens that show the list; they are told nothing more than ItemListeners tell them. */
    public interface AdapterSelectionListener {}

    /**
     * Holds the row's two text views, looked up once so that binding does not search the row each
     * time.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView status;

        ViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            status = (TextView) row.findViewById(R.id.row_status);
        }
    }

    private final Context context;
    private final ItemListeners.ItemClickListener clickListener;
    private final ItemListeners.ContextMenuListener menuListener;
    private final int rowLayout;
    private Playlist playlist;
    private CacheManager cacheManager;

    public PlaylistAdapter(Context context, ItemListeners.ItemClickListener clickListener,
            ItemListeners.ContextMenuListener menuListener, Playlist playlist, CacheManager cacheManager, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.cacheManager = cacheManager;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    // null while the screen is not bound to the audio cache
    public void setCacheManager(CacheManager cacheManager) {
        this.cacheManager = cacheManager;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        // Null only when no playlist is set.
        return playlist != null ? playlist.get(position) : null;
    }

    @Override
    public int getItemCount() {
        // Zero rows with no playlist, so onBindViewHolder never reads a null playlist.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(v -> {
            // Read at tap time, not bind time, because the holder is reused for other positions;
            // NO_POSITION, given while the list has changes not yet laid out, is ignored.
            int position = holder.getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) clickListener.onItemClick(position);
        });
        holder.itemView.setOnCreateContextMenuListener((menu, v, menuInfo) ->
                menuListener.onCreateContextMenu(menu, holder.getAdapterPosition()));
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.get(position);
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(item.title);
        // Set on every bind, true or false, since a recycled row may still carry the highlight of
        // the track it showed before.
        holder.itemView.setActivated(current);
        // Starts with no status for the same reason: a row that is not given one would keep the
        // previous track's status.
        String status = "";
        // Example: the current track while Paused shows status_paused, and a Stopped current track
        // falls through to its cache status like any other row. Any state other than Playing,
        // Paused and Stopped shows status_preparing.
        if (current && playlist.playbackState != AudioService.PlaybackState.Stopped) {
            switch (playlist.playbackState) {
                case Playing:
                    status = context.getString(R.string.status_playing);
                    break;
                case Paused:
                    status = context.getString(R.string.status_paused);
                    break;
                default:
                    status = context.getString(R.string.status_preparing);
                    break;
            }
        } else if (cacheManager != null) {
            status = cacheManager.getStatus(item.uri).getLabel(context);
        }
        holder.status.setText(status);
    }
}
