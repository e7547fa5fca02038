/*
 * Stack of ViewState snapshots for back navigation, capped at 50 entries; push adds on top and pop
 * reads or removes the newest.
 */
package jp.norrilor.brits.android.filer.util;

import java.util.ArrayList;
import java.util.List;

import jp.norrilor.brits.android.filer.model.ViewState;

/**
 * This class represents an array of the file browser history.
 */
public class FileHistory {
    private List<ViewState> items;

    public FileHistory() {
        items = new ArrayList<>();
    }

    /**
     * Returns the newest state and removes it only when remove is true, so pop(false) just peeks;
     * an empty history returns null.
     */
    public ViewState pop(boolean remove) {
        ViewState state = null;
        int index = items.size() - 1;

        if (index >= 0) {
            state = items.get(index);
            if (remove) {
                items.remove(index);
            }
        }

        return state;
    }

    public void clear() {
        items.clear();
    }

    public void push(ViewState state) {
        items.add(state);

        // Bounds memory: the 51st push drops the oldest entry at index 0.
        if (items.size() > 50) {
            items.remove(0);
        }
    }

    public boolean hasEntries() {
        return items.size() > 0;
    }
}
