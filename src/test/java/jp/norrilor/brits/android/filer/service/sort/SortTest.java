/*
 * Sorts FileInfo lists built from a temporary folder with comparators from SortFactory, and
 * asserts the resulting name order for each sort type and direction. Folders always come first.
 * Within a type, ties fall back to ascending name, which keeps the order fixed even though
 * listFiles returns entries in no set order. As the data below shows, type 10 sorts by name, 20 by
 * modification time and 30 by size.
 */
package jp.norrilor.brits.android.filer.service.sort;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import jp.norrilor.brits.android.filer.model.FileInfo;

@RunWith(RobolectricTestRunner.class)
public class SortTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes size zero bytes and sets the modification time in whole seconds, multiplied up to the
     * milliseconds that setLastModified takes.
     */
    private File make(String name, int size, long seconds) throws Exception {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), new byte[size]);
        f.setLastModified(seconds * 1000);
        return f;
    }

    private File folder(String name, long seconds) {
        File f = new File(tmp.getRoot(), name);
        f.mkdir();
        f.setLastModified(seconds * 1000);
        return f;
    }

    private List<String> sorted(int type, int direction) {
        List<FileInfo> infos = new ArrayList<>();
        for (File f : tmp.getRoot().listFiles()) {
            infos.add(new FileInfo(f));
        }
        infos.sort(SortFactory.create(type, direction));
        List<String> names = new ArrayList<>();
        for (FileInfo info : infos) {
            names.add(info.name);
        }
        return names;
    }

    @Test
    public void nameIsNaturalAndCaseFoldedWithFoldersFirstEachWay() throws Exception {
        folder("dir10", 1);
        folder("Dir2", 1);
        make("file10.txt", 1, 1);
        make("File9.txt", 1, 1);
        make("a.txt", 1, 1);
        make("a.jpg", 1, 1);
        // Dir2 precedes dir10 because digit runs compare by value and case is folded. Descending
        // reverses files and folders separately, keeping folders first.
        assertEquals(List.of("Dir2", "dir10", "a.jpg", "a.txt", "File9.txt", "file10.txt"), sorted(10, 1));
        assertEquals(List.of("dir10", "Dir2", "file10.txt", "File9.txt", "a.txt", "a.jpg"), sorted(10, -1));
    }

    @Test
    public void dateAndSizeTurnWithDirectionButTiesStayByName() throws Exception {
        folder("folder", 5000);
        make("old.txt", 300, 1000);
        make("tieB.txt", 100, 2000);
        make("tieA.txt", 100, 2000);
        make("new.txt", 200, 3000);
        // tieA and tieB share size and time and stay in name order in both directions; the folder
        // leads despite its later time.
        assertEquals(List.of("folder", "new.txt", "tieA.txt", "tieB.txt", "old.txt"), sorted(20, -1));
        assertEquals(List.of("folder", "old.txt", "tieA.txt", "tieB.txt", "new.txt"), sorted(20, 1));
        assertEquals(List.of("folder", "old.txt", "new.txt", "tieA.txt", "tieB.txt"), sorted(30, -1));
        assertEquals(List.of("folder", "tieA.txt", "tieB.txt", "new.txt", "old.txt"), sorted(30, 1));
    }

    @Test
    public void typeSortsByExtensionThenNameAndTurnsOnlyTheExtension() throws Exception {
        folder("x", 1);
        make("b.txt", 1, 1);
        make("a.txt", 1, 1);
        make("c.jpg", 1, 1);
        make("noext", 1, 1);
        // Ascending puts the name with no extension first, then jpg before txt. Descending
        // reverses only the extensions, so a.txt still precedes b.txt.
        assertEquals(List.of("x", "noext", "c.jpg", "a.txt", "b.txt"), sorted(40, 1));
        assertEquals(List.of("x", "a.txt", "b.txt", "c.jpg", "noext"), sorted(40, -1));
    }

    @Test
    public void factoryStartsDateAndSizeDescendingAndKnowsNoOtherType() {
        // directionOf gives the starting direction for each type: 1 for name and extension, -1 for
        // date and size.
        assertEquals(1, SortFactory.directionOf(10));
        assertEquals(-1, SortFactory.directionOf(20));
        assertEquals(-1, SortFactory.directionOf(30));
        assertEquals(1, SortFactory.directionOf(40));
        // An unknown type yields null rather than a comparator.
        assertNull(SortFactory.create(99, 1));
    }
}
