/*
 * Checks how FileAdapter lays out entries in sections, with a header row before the folders and
 * another before the files. Headers have view type 1, return null from getItem and cannot be
 * checked, while entries have type 0. It also checks that positions count the headers, that
 * sorting keeps folders ahead of files, that lookup matches an equal FileInfo and that clearing
 * empties the sections.
 */
package jp.norrilor.brits.android.filer.ui.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import jp.norrilor.brits.android.filer.model.FileInfo;

@RunWith(RobolectricTestRunner.class)
public class FileAdapterTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Creates a real file or folder in the temporary directory so the FileInfo sees the actual
     * directory state.
     */
    private FileInfo info(String name, boolean folder) throws Exception {
        File f = folder ? tmp.newFolder(name) : tmp.newFile(name);
        return new FileInfo(f);
    }

    @Test
    public void sectionsPutAHeaderBeforeFoldersAndBeforeFiles() throws Exception {
        FileAdapter adapter = new FileAdapter(RuntimeEnvironment.getApplication());
        assertEquals(0, adapter.getItemCount());
        FileInfo f1 = info("f1", false);
        FileInfo f2 = info("f2", false);
        adapter.add(f2);
        adapter.add(f1);
        // Two files plus their one header give 3 positions, and before sorting the files keep
        // insertion order.
        assertEquals(3, adapter.getItemCount());
        assertEquals(1, adapter.getItemViewType(0));
        assertSame(f2, adapter.getItem(1));
        assertEquals(2, adapter.indexOfItem(f1));
        FileInfo d1 = info("d1", true);
        FileInfo d2 = info("d2", true);
        FileInfo d3 = info("d3", true);
        adapter.add(d3);
        adapter.add(d2);
        adapter.add(d1);
        // Folders sort within their own section even when the order would put files first.
        adapter.sort((a, b) -> Boolean.compare(a.directory, b.directory) * 10 + a.name.compareTo(b.name));
        // Three folders, two files and two headers give the order header, d1, d2, d3, header, f1,
        // f2, so the headers sit at 0 and 4.
        assertEquals(7, adapter.getItemCount());
        for (int i = 0; i < 7; i++) {
            assertEquals("type at " + i, i == 0 || i == 4 ? 1 : 0, adapter.getItemViewType(i));
            assertEquals("check at " + i, i != 0 && i != 4, adapter.canCheck(i));
        }
        assertNull(adapter.getItem(0));
        assertSame(d1, adapter.getItem(1));
        assertSame(d3, adapter.getItem(3));
        assertNull(adapter.getItem(4));
        assertSame(f1, adapter.getItem(5));
        assertSame(f2, adapter.getItem(6));
        // Position 7 equals the item count, so it is past the end.
        assertNull(adapter.getItem(7));
        assertEquals(3, adapter.indexOfItem(d3));
        // A new FileInfo for the same file is found, so lookup goes by equality rather than
        // identity.
        assertEquals(6, adapter.indexOfItem(new FileInfo(f2.file)));
        assertEquals(-1, adapter.indexOfItem(info("other", false)));
        adapter.clearItems();
        adapter.add(d1);
        // With no files left, only the folder header remains, giving 2 positions.
        assertEquals(2, adapter.getItemCount());
        assertEquals(0, adapter.getItemViewType(1));
        assertSame(d1, adapter.getItem(1));
        assertNull(adapter.getItem(2));
        assertFalse(adapter.canCheck(0));
        assertTrue(adapter.canCheck(1));
    }
}
