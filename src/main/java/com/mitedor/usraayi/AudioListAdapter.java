/*
 * Shows one row per playlist track with its title and description. The row at the playlist's
 * current index also gets an icon for the player state. Row clicks and context menus go to the two
 * listeners with the row's position at the time of the event. setPlaylist swaps the data and
 * redraws every row, and a null playlist shows no rows.
 */
package com.mitedor.usraayi;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

// A row a track of the playlist: its title and description, the current one marked with the player state
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.TrackViewHolder>
{
    public interface OnTrackClickListener
    {
        void onTrackClick(int position);
    }

    public interface OnTrackContextMenuListener
    {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    static class TrackViewHolder extends RecyclerView.ViewHolder
    {
        final TextView title;
        final TextView description;
        final ImageView state;

        TrackViewHolder(View view)
        {
            super(view);
            title = (TextView) view.findViewById(R.id.title);
            description = (TextView) view.findViewById(R.id.description);
            state = (ImageView) view.findViewById(R.id.state);
        }
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;
    /**
     * May be null; getItemCount then returns 0, so RecyclerView never calls onBindViewHolder and
     * that method reads it without a check.
     */
    Playlist playlist;

    public AudioListAdapter(Context context, OnTrackClickListener clickListener,
            OnTrackContextMenuListener contextMenuListener, Playlist playlist)
    {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // All rows are redrawn, since the new playlist can differ in length, order and current
        // index.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount()
    {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Inflated with attachToRoot false, because RecyclerView adds the row to the parent
        // itself.
        final TrackViewHolder holder = new TrackViewHolder(inflater.inflate(R.layout.audio_list_item, parent, false));
        // The position is read when the row is used, as rows are bound again to other tracks
        holder.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // getAdapterPosition is RecyclerView.NO_POSITION (-1) while a row is being
                // removed, and that value is passed to the listener unchanged.
                clickListener.onTrackClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
        {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
            {
                // Same position rule as the click: the menu is built for the track the row shows
                // now.
                contextMenuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position)
    {
        final AudioItem item = playlist.getItem(position);
        // A missing item leaves both texts empty instead of showing the previous track's text in a
        // reused row.
        holder.title.setText(item != null ? item.title : "");
        holder.description.setText(item != null ? item.description : "");

        // Only the current row takes the player's state; every other row counts as Stopped. For
        // example, with current index 2 and the player Paused, row 2 shows the pause icon and rows
        // 0, 1 and 3 show none.
        final AudioService.State state = playlist.isCurrentIndex(position) ? playlist.playerState : AudioService.State.Stopped;
        // Preparing shows the same play icon as Playing. Stopped and any other state hide the icon
        // with INVISIBLE, which keeps its space so titles line up across rows.
        if (state == AudioService.State.Playing || state == AudioService.State.Preparing)
        {
            holder.state.setImageResource(android.R.drawable.ic_media_play);
            holder.state.setVisibility(View.VISIBLE);
        }
        else if (state == AudioService.State.Paused)
        {
            holder.state.setImageResource(android.R.drawable.ic_media_pause);
            holder.state.setVisibility(View.VISIBLE);
        }
        else
            holder.state.setVisibility(View.INVISIBLE);
    }
}
