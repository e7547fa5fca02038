/*
 * Drives FileSearcher directly for name matching, and FileListTask for the cap on search results.
 * The tree is built under a temporary folder. search runs a keyword with a type index and returns
 * the sorted names passed to its callback. listed runs a *.txt search and records the count and
 * limited flag that onCountChanged reports.
 */
package jp.norrilor.brits.android.filer.service;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import jp.norrilor.brits.android.filer.Screens;
import jp.norrilor.brits.android.filer.model.FileInfo;
import jp.norrilor.brits.android.filer.model.FileNode;
import jp.norrilor.brits.android.filer.model.Location;
import jp.norrilor.brits.android.filer.task.FileListTask;

@RunWith(RobolectricTestRunner.class)
public class FileSearcherTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private FileListTask.FileListListener listener;

    @Test
    public void wildcardsTypesAndLiteralCharacters() throws Exception {
        for (String name : new String[]{"Report-2020.txt", "report_final.pdf", "a+b(1).txt", "photo1.jpg",
                "photo22.jpg", "sub/photo3.JPG", "sub/deep/photo4.png", "photo7.txt", ".hidden/photo5.jpg", ".photo6.jpg"}) {
            File file = new File(tmp.getRoot(), name);
            file.getParentFile().mkdirs();
            file.createNewFile();
        }
        // The ? matches exactly one character, so photo22.jpg misses, and case is ignored, so
        // photo3.JPG in a subfolder is found. With the final flag false, neither
        // .hidden/photo5.jpg nor .photo6.jpg is reported.
        assertEquals(List.of("photo1.jpg", "photo3.JPG"), search("photo?.jpg", 0));
        // Type 30 keeps the jpg and png matches and drops photo7.txt; the keyword's upper case
        // does not matter.
        assertEquals(List.of("photo1.jpg", "photo22.jpg", "photo3.JPG", "photo4.png"), search("PHO*", 30));
        // A keyword without wildcards still matches longer names, as both reports show.
        assertEquals(List.of("Report-2020.txt", "report_final.pdf"), search("report", 0));
        // The +, ( and ) characters are taken literally, not as pattern syntax.
        assertEquals(List.of("a+b(1).txt"), search("a+b(1)*", 0));
        // Type 1 with * returns only folders, here the two visible ones at any depth.
        assertEquals(List.of("deep", "sub"), search("*", 1));
    }

    @Test
    public void searchStopsAfter500Matches() throws Exception {
        for (int i = 0; i < 500; i++) {
            new File(tmp.getRoot(), "f" + i + ".txt").createNewFile();
        }
        // 500 matches are all counted without the limited flag. One more file keeps the count at
        // 500 and sets the flag.
        assertEquals(List.of(500, 0), listed());
        new File(tmp.getRoot(), "extra.txt").createNewFile();
        assertEquals(List.of(500, 1), listed());
    }

    private List<String> search(String keyword, int type) {
        Location location = new Location();
        location.setName(keyword);
        location.setIndex(type);
        List<String> found = new ArrayList<>();
        new FileSearcher().search(tmp.getRoot(), location, file -> found.add(file.getName()), false);
        found.sort(null);
        return found;
    }

    private List<Integer> listed() {
        Location location = new Location();
        location.setName("*.txt");
        AtomicReference<List<Integer>> result = new AtomicReference<>();
        listener = new FileListTask.FileListListener() {
            public void onListed(FileListTask task, List<FileInfo> items) {
            }

            public void onCountChanged(int count, boolean stored, boolean limited) {
                result.set(List.of(count, limited ? 1 : 0));
            }
        };
        // execute starts the task; listed returns once onCountChanged has stored a value.
        new FileListTask(listener, false, 0).execute(new FileNode(tmp.getRoot(), location));
        Screens.until(() -> result.get() != null);
        return result.get();
    }
}
