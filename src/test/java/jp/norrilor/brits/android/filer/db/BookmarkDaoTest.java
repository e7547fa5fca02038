/*
 * Checks that bookmarks added through ItemStore are written as separate rows even when they share
 * a path. Their ids follow list order: removing the first renumbers the rest from 1, and setting
 * the list to itself leaves the rows unchanged. rows reads the table back through BookmarkDao as
 * "id name" strings.
 */
package jp.norrilor.brits.android.filer.db;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import jp.norrilor.brits.android.filer.model.Bookmark;
import jp.norrilor.brits.android.filer.service.ItemStore;

@RunWith(RobolectricTestRunner.class)
public class BookmarkDaoTest {
    @Test
    public void duplicatesKeepTheirOwnRowsInListOrder() {
        ItemStore store = ItemStore.getInstance();
        // ItemStore is shared through getInstance, so its list is emptied first so that the ids
        // start counting from 1.
        store.getItems().clear();
        Bookmark first = bookmark("Music", "/sdcard/Music");
        store.addItem(first);
        store.addItem(bookmark("Music again", "/sdcard/Music"));
        store.addItem(bookmark("DCIM", "/sdcard/DCIM"));
        assertEquals(List.of("1 Music", "2 Music again", "3 DCIM"), rows());
        store.removeItems(List.of(first));
        assertEquals(List.of("1 Music again", "2 DCIM"), rows());
        store.setItems(store.getItems());
        assertEquals(List.of("1 Music again", "2 DCIM"), rows());
    }

    private static Bookmark bookmark(String name, String path) {
        Bookmark bookmark = new Bookmark();
        bookmark.setName(name);
        bookmark.setPath(path);
        return bookmark;
    }

    private static List<String> rows() {
        List<String> out = new ArrayList<>();
        for (Bookmark b : BookmarkDao.getInstance().loadAll(DatabaseHelper.getInstance().getReadableDatabase())) {
            out.add(b.getId() + " " + b.getName());
        }
        return out;
    }
}
