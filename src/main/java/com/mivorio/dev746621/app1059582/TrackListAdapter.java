/*
 * Binds a Playlist to RecyclerView rows inflated from the given layout. Each bind reads the row's
 * track, the playlist's current index and its player state. The screen supplies the playlist and
 * may swap it with setPlaylist. Taps and context-menu requests come back to the screen through the
 * two listener interfaces, keyed by the row's adapter position. A null playlist shows as an empty
 * list.
 */
package com.mivorio.dev746621.app1059582;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of an audio screen's playlist: each track's title (or its uri) and description. The
 * list's current track is highlighted and shows whether it plays or is paused. A tap selects the
 * track; a long press opens the track's context menu, built by the screen.
 */
class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {

    interface TrackAdapterSelectListener {
        void onTrackSelected(int position);
    }

    interface TrackAdapterClickListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final TrackAdapterSelectListener selectListener;
    private final TrackAdapterClickListener clickListener;
    private final int rowLayout;
    /**
     * Not final: setPlaylist replaces it. Null is allowed and gives zero rows, so onBindViewHolder
     * is never reached with a null playlist.
     */
    private Playlist playlist;

    TrackListAdapter(Context context, TrackAdapterSelectListener selectListener,
                     TrackAdapterClickListener clickListener, Playlist playlist, int rowLayout) {
        this.context = context;
        this.selectListener = selectListener;
        this.clickListener = clickListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * notifyDataSetChanged redraws every row, because the new list may differ in size, order and
     * current track.
     */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The track at a position, null when there is none. */
    AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The listeners are set once per holder and read getAdapterPosition when the event fires.
        // A recycled holder therefore reports the track it now shows, not the one it was created
        // for. While a row is being removed that position is RecyclerView.NO_POSITION (-1).
        final TrackViewHolder holder =
                new TrackViewHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectListener.onTrackSelected(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                clickListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // A null or empty title falls back to the uri, and to "" when the item or its uri is
        // missing. For example, a track with title "" shows its uri instead.
        String title = item == null ? "" : item.title;
        if (title == null || title.length() == 0) {
            title = item == null || item.uri == null ? "" : item.uri;
        }
        holder.title.setText(title);
        String description = item == null ? null : item.description;
        holder.description.setText(description);
        // GONE rather than INVISIBLE, so a row without a description collapses to the title alone.
        holder.description.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);

        // Holders are reused, so every bind sets both the bold and the plain style and background.
        // Otherwise a row that was once current would stay highlighted.
        boolean current = playlist.getCurrentIndex() == position;
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.itemView.setBackgroundColor(current ?
                ContextCompat.getColor(context, R.color.track_current_background) : Color.TRANSPARENT);
        // Rows that are not current get null here and fall to the hidden branch. Preparing shows
        // the same play icon as Playing.
        AudioService.PlaybackState state = current ? playlist.playerState : null;
        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
            holder.state.setImageResource(R.drawable.ic_play_arrow);
            holder.state.setContentDescription(context.getString(R.string.track_playing));
            holder.state.setVisibility(View.VISIBLE);
        }
        else if (state == AudioService.PlaybackState.Paused) {
            holder.state.setImageResource(R.drawable.ic_pause);
            holder.state.setContentDescription(context.getString(R.string.track_paused));
            holder.state.setVisibility(View.VISIBLE);
        }
        else {
            holder.state.setContentDescription(null);
            // INVISIBLE keeps the icon's space in the layout, unlike the GONE used for the
            // description.
            holder.state.setVisibility(View.INVISIBLE);
        }
    }

    static final class TrackViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final ImageView state;

        /**
         * Looks up the three views once per inflated row, so binding does not search the row's
         * views again.
         */
        TrackViewHolder(View row) {
            super(row);
            title = (TextView)row.findViewById(R.id.track_row_title);
            description = (TextView)row.findViewById(R.id.track_row_description);
            state = (ImageView)row.findViewById(R.id.track_row_state);
        }
    }
}
