/*
 * Covers the database named tetra from two sides. The first test upgrades a version-one file that
 * holds only the bookmark table. The second checks the view option table, which keeps a row for a
 * folder only while its options differ from the current defaults. row reads a folder's stored row
 * directly through ViewOptionDao, so the tests can tell a saved row apart from a default returned
 * by ViewOptionStore.
 */
package jp.norrilor.brits.android.filer.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

import jp.norrilor.brits.android.filer.model.Bookmark;
import jp.norrilor.brits.android.filer.model.ViewOption;
import jp.norrilor.brits.android.filer.service.ViewOptionStore;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ViewOptionStore store = ViewOptionStore.getInstance();

    private static ViewOption option(int viewMode, int sortItem, int direction) {
        ViewOption option = new ViewOption();
        option.setViewMode(viewMode);
        option.setSortItem(sortItem);
        option.setSortDirection(direction);
        return option;
    }

    private static ViewOption row(File folder) {
        return ViewOptionDao.getInstance().load(
                DatabaseHelper.getInstance().getReadableDatabase(), folder.getAbsolutePath());
    }

    @Test
    public void versionOneDatabaseKeepsItsBookmarksAndGainsViewOptions() {
        // The shared helper is closed before the file is deleted and rebuilt by hand, so the next
        // init opens the hand-made file.
        DatabaseHelper.getInstance().close();
        app.deleteDatabase("tetra");
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("tetra"), null);
        v1.execSQL("CREATE TABLE tbl_bookmark (_id INTEGER PRIMARY KEY NOT NULL, name TEXT NOT NULL, "
                + "path TEXT NOT NULL, type INTEGER NOT NULL, extra1 TEXT NULL, extra2 TEXT NULL)");
        // One bookmark row, whose path must survive the upgrade.
        v1.execSQL("INSERT INTO tbl_bookmark VALUES (?, ?, ?, ?, ?, ?)",
                new Object[]{1, "Music", "/sdcard/Music", 20, "", ""});
        v1.setVersion(1);
        v1.close();
        // Reopening through the helper runs the upgrade from version 1 to 2. The successful save
        // afterwards shows that the view option table was added.
        DatabaseHelper.init(app);
        assertEquals(2, DatabaseHelper.getInstance().getReadableDatabase().getVersion());
        List<Bookmark> kept = BookmarkDao.getInstance().loadAll(DatabaseHelper.getInstance().getReadableDatabase());
        assertEquals(1, kept.size());
        assertEquals("/sdcard/Music", kept.get(0).getPath());
        File folder = new File("/sdcard/Music");
        assertTrue(store.saveViewOption(app, folder, option(2, 30, 1)));
        assertEquals(option(2, 30, 1), store.getViewOption(app, folder));
    }

    @Test
    public void viewOptionRowsOnlyForFoldersOffTheDefaultsAndResetClearsThem() {
        File a = new File("/data/a");
        File b = new File("/data/b");
        // A folder with no row gets the defaults 0, 10, 1.
        assertEquals(option(0, 10, 1), store.getViewOption(app, a));
        assertTrue(store.saveViewOption(app, a, option(1, 20, -1)));
        assertEquals(option(1, 20, -1), store.getViewOption(app, a));
        // Saving for folder a creates a row for a only.
        assertNull(row(b));
        assertTrue(store.saveViewOption(app, a, option(0, 10, 1)));
        // Saving values equal to the defaults deletes the row instead of storing them.
        assertNull(row(a));
        store.saveViewOption(app, b, option(2, 40, 1));
        assertNotNull(row(b));
        // Resetting with new defaults drops every stored row, so b now reads the new defaults.
        store.resetViewOption(app, option(1, 30, -1));
        assertNull(row(b));
        assertEquals(option(1, 30, -1), store.getViewOption(app, b));
    }
}
