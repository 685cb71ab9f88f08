/*
 * Keeps the three text views of one row, found once in the constructor so binding code reads
 * fields instead of searching the row on every bind. The two nested interfaces let a screen
 * implement openEpisode or populateContextMenu: their default methods forward the ListItemEvents
 * calls the adapter makes to those methods.
 */
package quran.tilawatequran.islamsobhimp3;

import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

/**
 * The views of one track list row. Its listener interfaces are the list events under the names
 * some screens implement.
 */
public class AudioViewHolder extends RecyclerView.ViewHolder {

    public interface ItemClickListener extends ListItemEvents.ItemClickListener {
        void openEpisode(int position);

        @Override
        default void onItemClick(int position) {
            openEpisode(position);
        }
    }

    public interface ContextMenuListener extends ListItemEvents.ContextMenuListener {
        void populateContextMenu(ContextMenu menu, int position);

        /**
         * Overrides the ListItemEvents default, so onCreateContextMenu is bypassed for screens
         * that use this interface.
         */
        @Override
        default void onCreateItemContextMenu(ContextMenu menu, int position) {
            populateContextMenu(menu, position);
        }
    }

    final TextView title;
    final TextView description;
    final TextView status;

    AudioViewHolder(View row) {
        super(row);
        title = (TextView) row.findViewById(R.id.row_title);
        description = (TextView) row.findViewById(R.id.row_description);
        status = (TextView) row.findViewById(R.id.row_status);
    }
}
