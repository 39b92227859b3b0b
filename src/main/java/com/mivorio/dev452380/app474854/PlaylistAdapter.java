/*
 * Binds a Playlist's tracks to rows of a RecyclerView and passes taps and long presses back to the
 * screen. The adapter reads the playlist directly, so the size, current index and player state it
 * shows are whatever the Playlist holds at bind time. After changing them, the owner must call
 * setPlaylist or a notify method for the rows to redraw. Each row holder looks up its views once
 * and reports its position through the two listener interfaces.
 */
package com.mivorio.dev452380.app474854;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in the row layout it is given. Each row needs R.id.row_title and
 * R.id.row_state; the current row shows its play state there.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onTrackSelected(int position);
    }

    public interface ItemContextMenuListener {
        void populateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener menuListener;
    private final int rowLayoutRes;
    private Playlist playlist;

    /**
     * playlist may be null; the list then shows no rows until setPlaylist supplies one.
     */
    public PlaylistAdapter(Context context, ItemClickListener clickListener,
            ItemContextMenuListener menuListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, so a new current index or play state shows on all rows.
        notifyDataSetChanged();
    }

    /**
     * Null when there is no playlist or the position is out of range.
     */
    public AudioItem getItem(int position) {
        // Checking getItemCount first covers a null playlist, which counts as 0 rows.
        return (position >= 0 && position < getItemCount()) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself; parent only supplies
        // the layout params.
        return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText((item != null) ? item.title : null);
        // The current row shows a pause mark while paused and a play mark otherwise.
        holder.state.setImageResource(playlist.playerState == AudioService.PlayerState.Paused ?
                R.drawable.ic_pause : R.drawable.ic_play);
        // Only the row at currentIndex shows the mark. INVISIBLE keeps the mark's space, so titles
        // stay aligned, and with -1 no row shows it.
        holder.state.setVisibility(position == playlist.currentIndex() ? View.VISIBLE : View.INVISIBLE);
    }

    class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final ImageView state;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            state = (ImageView) row.findViewById(R.id.row_state);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while the row's
                    // position waits on an update, so listeners must check for it.
                    clickListener.onTrackSelected(getAdapterPosition());
                }
            });
            // A long press opens the activity's context menu; its items come back through
            // onContextItemSelected with the group ids the listener set.
            row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View v,
                        ContextMenu.ContextMenuInfo menuInfo) {
                    // The same NO_POSITION case can reach populateContextMenu.
                    menuListener.populateContextMenu(menu, getAdapterPosition());
                }
            });
        }
    }
}
