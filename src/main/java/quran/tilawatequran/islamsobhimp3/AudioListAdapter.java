package quran.tilawatequran.islamsobhimp3;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * One row per playlist item: title, description and state. The current item's row is marked and
 * shows the play state; with a cache controller the row shows the item's cache status and the
 * position playback resumes from. A tap and a long press go to the screen's listeners with the
 * row's position.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioViewHolder> {

    /** Marks a screen that owns a track list. */
    public interface AdapterDataListener {
    }

    /** Marks a screen that takes a track list's events. */
    public interface AdapterEventListener {
    }

    private final Context context;
    private final ListItemEvents.ItemClickListener clickListener;
    private final ListItemEvents.ContextMenuListener menuListener;
    private final int rowLayout;
    private Playlist playlist;
    private CacheController cacheController;

    public AudioListAdapter(Context context, ListItemEvents.ItemClickListener clickListener,
            ListItemEvents.ContextMenuListener menuListener, Playlist playlist,
            CacheController cacheController, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.cacheController = cacheController;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public void setCacheController(CacheController cacheController) {
        this.cacheController = cacheController;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public AudioViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final AudioViewHolder holder = new AudioViewHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                menuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(AudioViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        boolean current = position == playlist.getCurrentIndex();
        holder.itemView.setActivated(current);
        String status = current && playlist.playbackState != AudioService.PlaybackState.Stopped ? playlist.playbackState.name() : "";
        if (cacheController != null) {
            // Like the episode screens, NONE, READY and STOPPED show no label.
            CacheItem.CacheStatus cacheStatus = cacheController.getStatus(item.url);
            if (cacheStatus != CacheItem.CacheStatus.NONE && cacheStatus != CacheItem.CacheStatus.READY
                    && cacheStatus != CacheItem.CacheStatus.STOPPED) {
                status = cacheStatus.getLabel(context);
            }
            int progress = cacheController.getProgress(item.url);
            if (progress > 0) {
                status += (status.length() > 0 ? " " : "") + TimeFormatter.formatTime(progress);
            }
        }
        holder.status.setText(status);
    }
}
