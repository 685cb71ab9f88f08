package quran.tilawatequran.islamsobhimp3;

import android.view.ContextMenu;

/**
 * What a track list row reports to its screen. A screen implements one spelling of the context
 * menu method; the adapter calls onCreateItemContextMenu, which reaches either.
 */
public interface ListItemEvents {

    interface ItemClickListener {
        void onItemClick(int position);
    }

    interface ContextMenuListener {
        default void onCreateItemContextMenu(ContextMenu menu, int position) {
            onCreateContextMenu(menu, position);
        }

        default void onCreateContextMenu(ContextMenu menu, int position) {
        }
    }
}
