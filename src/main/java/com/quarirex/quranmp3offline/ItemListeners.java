/*
 * Two callback interfaces that a track list's rows report through: a tap gives the row's position,
 * and a long press hands over the menu to fill along with that same position.
 */
package com.quarirex.quranmp3offline;

import android.view.ContextMenu;

/** What a track list tells its screen about its rows: a tap, and a long press that opens a context menu. */
public final class ItemListeners {

    private ItemListeners() {}

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /** Fills the context menu of the row at position; the chosen item goes to the screen's onContextItemSelected. */
    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }
}
