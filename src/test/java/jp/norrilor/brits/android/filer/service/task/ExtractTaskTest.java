/*
 * Runs extraction through the same service driver as CopyMoveTaskTest. extract builds a mode 3
 * TaskParams with the zip as the only source, the output folder as target, and a charset name for
 * the entry names. zip writes arc.zip with names encoded in the given charset and each entry's
 * content set to its own name in UTF-8, so reading a file shows which entry landed there. Each
 * test reads one result per run.
 */
package jp.norrilor.brits.android.filer.service.task;

import static jp.norrilor.brits.android.filer.service.task.CopyMoveTaskTest.params;
import static jp.norrilor.brits.android.filer.service.task.CopyMoveTaskTest.read;
import static jp.norrilor.brits.android.filer.service.task.CopyMoveTaskTest.run;
import static jp.norrilor.brits.android.filer.service.task.CopyMoveTaskTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ExtractTaskTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    // An entry with ".." is refused with 106 and nothing is written outside the folder.
    @Test
    public void parentSegmentIsRefused() throws Exception {
        // The names are plain ASCII, so writing them as Shift_JIS and reading them as UTF8 leaves
        // them unchanged.
        File zip = zip("Shift_JIS", "ok.txt", "../evil.txt");
        File out = new File(tmp.getRoot(), "out");
        TaskResult result = run(extract(zip, out, "UTF8", true)).get(0);
        assertEquals(106, result.getCode());
        // The result points at the refused entry's name as a relative path.
        assertEquals("../evil.txt", result.getFile().getPath());
        // Nothing is written one level above the output folder.
        assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
    }

    // A charset that cannot decode the names, or is unknown, gives 105; the right one extracts them.
    @Test
    public void charsetDecidesNames() throws Exception {
        String name = "\u65e5\u672c.txt";
        File zip = zip("Shift_JIS", name);
        File out = new File(tmp.getRoot(), "out");
        // The same zip and folder are reused; only the charset changes across the three runs.
        assertEquals(105, run(extract(zip, out, "EUC-JP", true)).get(0).getCode());
        assertEquals(105, run(extract(zip, out, "no-such-charset", true)).get(0).getCode());
        assertEquals(0, run(extract(zip, out, "Shift_JIS", true)).get(0).getCode());
        // The entry holds its own name, so the extracted file reads back as that name.
        assertEquals(name, read(new File(out, name)));
    }

    // Skip keeps a file that exists, overwrite replaces it.
    @Test
    public void overwriteAndSkip() throws Exception {
        File zip = zip("UTF-8", "a.txt");
        File out = tmp.newFolder("out");
        File a = write(new File(out, "a.txt"), "old and longer");
        // With overwrite off, the existing a.txt is skipped, yet the run still reports 0.
        List<TaskResult> results = run(extract(zip, out, "", false));
        assertEquals(0, results.get(0).getCode());
        assertEquals("old and longer", read(a));
        run(extract(zip, out, "", true));
        // Overwrite fully replaces the longer old text with the entry's content, which is its own
        // name.
        assertEquals("a.txt", read(a));
    }

    private static TaskParams extract(File zip, File out, String encoding, boolean overwrite) {
        TaskParams p = params(3, out, overwrite, zip);
        p.encoding = encoding;
        return p;
    }

    private File zip(String charset, String... names) throws Exception {
        // Every call writes to the same arc.zip, replacing any earlier archive.
        File zip = new File(tmp.getRoot(), "arc.zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip.toPath()),
                Charset.forName(charset))) {
            for (String name : names) {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.getBytes(StandardCharsets.UTF_8));
            }
        }
        return zip;
    }
}
