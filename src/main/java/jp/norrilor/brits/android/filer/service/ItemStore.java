/*
 * Process-wide bookmark list, kept in memory and mirrored to the database through BookmarkDao.
 * getItems loads the list on first use. Every later change edits the list and then rewrites the
 * whole table. All access goes through one lock, so changes and saves happen one at a time.
 */
package jp.norrilor.brits.android.filer.service;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.norrilor.brits.android.filer.db.BookmarkDao;
import jp.norrilor.brits.android.filer.db.DatabaseHelper;
import jp.norrilor.brits.android.filer.model.Bookmark;

public class ItemStore {
    // Singleton
    private static ItemStore INSTANCE = new ItemStore();

    private BookmarkDao dao = BookmarkDao.getInstance();

    /**
     * Null until getItems loads it. setItems, addItem, removeItems and updateItem use it directly,
     * so getItems must have run first.
     */
    private List<Bookmark> items = null;
    private final Object lock = new Object();

    private ItemStore() {}

    public static ItemStore getInstance() {
        return INSTANCE;
    }

    private int indexOf(Bookmark bookmark) {
        for (int i = 0; i < items.size(); i++) {
            // Compares with Bookmark.equals and returns the index of the first match, or -1 when
            // there is none.
            if (items.get(i).equals(bookmark)) {
                return i;
            }
        }
        return -1;
    }

    private List<Bookmark> loadItems() {
        List<Bookmark> bookmarks = new ArrayList<>();
        SQLiteDatabase db = null;
        try {
            db = DatabaseHelper.getInstance().getReadableDatabase();

            // Any failure is logged and leaves the empty list, so getItems returns no bookmarks
            // instead of throwing.
            bookmarks = dao.loadAll(db);
        } catch (Exception ex) {
            Log.e("tetra", ex.getMessage(), ex);
        }
        return bookmarks;
    }

    private void saveItems() {
        SQLiteDatabase db = null;
        try {
            db = DatabaseHelper.getInstance().getWritableDatabase();
            db.beginTransaction();

            // The table is cleared and refilled inside one transaction. If either step throws,
            // setTransactionSuccessful is skipped and endTransaction rolls back, so the stored
            // rows stay unchanged while the in-memory list keeps the change.
            dao.deleteAll(db);
            dao.insertAll(db, items);

            db.setTransactionSuccessful();
        } catch (Exception ex) {
            Log.e("tetra", ex.getMessage(), ex);
        } finally {
            if (db != null) {
                db.endTransaction();
            }
        }
    }

    public void setItems(List<Bookmark> items) {
        synchronized(lock) {
            // Copied first, so the live list from getItems can be passed back.
            List<Bookmark> copy = new ArrayList<>(items);
            this.items.clear();
            this.items.addAll(copy);
            saveItems();
        }
    }

    public void addItem(Bookmark bookmark) {
        synchronized(lock) {
            items.add(bookmark);
            saveItems();
        }
    }

    public List<Bookmark> getItems() {
        synchronized(lock) {
            if (items == null) {
                items = loadItems();
            }

            // Returns the live list, not a copy, so callers see later changes.
            return items;
        }
    }

    public void removeItems(List<Bookmark> list) {
        synchronized(lock) {
            boolean modified = false;

            Iterator<Bookmark> it = list.iterator();
            while (it.hasNext()) {
                Bookmark bookmark = it.next();
                // Each entry in list removes at most one match, so a bookmark stored twice must
                // appear twice in list for both copies to be removed.
                int index = indexOf(bookmark);
                if (index >= 0) {
                    items.remove(index);
                    modified = true;
                }
            }

            // The table is rewritten only when something was removed.
            if (modified) {
                saveItems();
            }
        }
    }

    public void updateItem(Bookmark bookmark) {
        synchronized(lock) {
            int index = indexOf(bookmark);
            // A bookmark with no equal entry is ignored, and nothing is saved.
            if (index >= 0) {
                items.set(index, bookmark);
                saveItems();
            }
        }
    }
}
