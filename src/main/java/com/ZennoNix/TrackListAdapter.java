/*
 * Rows are drawn from a Playlist that setPlaylist can replace at any time. A null playlist shows
 * no rows, and getItem returns null for it. Click and context-menu listeners are attached once per
 * holder and look up the row's position only when the event fires. The play-state marker and the
 * context-menu actions both come from the playlist's playerState, and only on the row that
 * isCurrentIndex accepts.
 */
package com.ZennoNix;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a screen's playlist: each shows the track's title and, on the current track, a marker of
 * the play state. A tap and the row's context menu go to the screen; the menu also gets the playback
 * and download actions that the screens handle by group id (the item id is the row's position).
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.RowHolder> {

    /**
     * Called with the position of the tapped row.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Called before the playback and download actions are added, so the screen's own entries come
     * first in the menu.
     */
    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView marker;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            marker = (TextView) row.findViewById(R.id.row_marker);
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * Not final because setPlaylist swaps it.
     */
    private Playlist playlist;

    public TrackListAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                            Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list is redrawn, since nothing compares the old playlist with the new one.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        // Returns null rather than throwing for a null playlist or an index the playlist rejects.
        // Both binding and the menu rely on this.
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at tap time, so a recycled or moved holder reports its
                // current row. While a removal is pending, RecyclerView returns NO_POSITION (-1),
                // and the listener receives that value.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                int position = holder.getAdapterPosition();
                menuListener.onCreateContextMenu(menu, position);
                // For an invalid position, addActions adds nothing, so the menu holds only the
                // screen's entries.
                addActions(menu, position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : "");
        // A marker of 0 means the row shows no marker. The current row starts as "stopped" and
        // changes for Playing or Preparing (playing) and for Paused (paused). Any other state
        // keeps "stopped".
        int marker = 0;
        if (playlist != null && playlist.isCurrentIndex(position)) {
            marker = R.string.row_marker_stopped;
            if (playlist.playerState == AudioService.PlaybackState.Playing
                    || playlist.playerState == AudioService.PlaybackState.Preparing) {
                marker = R.string.row_marker_playing;
            } else if (playlist.playerState == AudioService.PlaybackState.Paused) {
                marker = R.string.row_marker_paused;
            }
        }
        holder.marker.setText(marker != 0 ? holder.marker.getContext().getString(marker) : "");
    }

    /** Group ids as the screens' onContextItemSelected reads them. */
    private void addActions(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        // Rows other than the current one get a null state, so they always offer Play and Play
        // from start.
        AudioService.PlaybackState state = playlist.isCurrentIndex(position) ? playlist.playerState : null;
        // The current row's state picks the actions. Paused gives Resume (15), Stop (17) and Play
        // from start (18). Preparing gives Pause (16) and Play from start but no Stop, because
        // Stop is added only for Playing and Paused.
        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
            menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
        } else if (state == AudioService.PlaybackState.Paused) {
            menu.add(15, position, Menu.NONE, R.string.audio_context_menu_resume);
        } else {
            menu.add(14, position, Menu.NONE, R.string.audio_context_menu_play);
        }
        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Paused) {
            menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
        }
        menu.add(18, position, Menu.NONE, R.string.audio_context_menu_play_from_start);
        // The four download actions (11, 12, 13, 19) appear only for cacheable items that are not
        // live streams. They are added whatever the item's download state is.
        if (item.isCacheable() && !item.type.isLiveStream()) {
            menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
            menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
            menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_download);
        }
    }
}
