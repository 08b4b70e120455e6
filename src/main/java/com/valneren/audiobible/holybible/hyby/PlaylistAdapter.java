/*
 * Binds each track of a Playlist to an inflated row and passes taps and context-menu requests, by
 * position, to two listeners. The adapter reads the Playlist each time a row is bound rather than
 * keeping its own copy. So the row count, text and bold row follow whatever the list holds at that
 * moment. setPlaylist swaps in another list and rebinds every row.
 */
package com.valneren.audiobible.holybible.hyby;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a section's track list: each shows its track's title and description, the current
 * track in bold. A tap picks the track; a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutId;
    /**
     * May be null, in which case the adapter shows no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
            Playlist playlist, int rowLayoutId) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Null when there is no list or the position is outside it, since Playlist.getItem checks the
     * index.
     */
    public Object getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(LayoutInflater.from(context).inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(final TrackHolder holder, final int position) {
        // Binding is only asked for positions below getItemCount, which is 0 without a list, so
        // playlist and item are not null here.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        // Bold is set at bind time, so after the current index moves, the old and new rows change
        // only once they are rebound.
        holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        // A null or empty description is hidden, so the row shrinks to its title alone.
        holder.description.setVisibility((item.description != null) && (item.description.length() > 0) ? View.VISIBLE : View.GONE);
        // Each bind sets fresh listeners that report the position of this bind.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onItemClick(position);
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menuListener.onCreateItemContextMenu(menu, position);
            }
        });
    }

    static class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        /**
         * Looks up both text views once per inflated row, so rebinding a recycled row skips
         * findViewById.
         */
        TrackHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
        }
    }
}
