/*
 * Checks that zip compression of a folder writes entry names in the charset set on the task
 * parameters and leaves symbolic links out of the archive. The parameter and run helpers come from
 * CopyMoveTaskTest. The test compresses a folder holding a non-ASCII-named file and a link, then
 * inspects both the archive's raw bytes and its parsed entries.
 */
package jp.norrilor.brits.android.filer.service.task;

import static jp.norrilor.brits.android.filer.service.task.CopyMoveTaskTest.params;
import static jp.norrilor.brits.android.filer.service.task.CopyMoveTaskTest.run;
import static jp.norrilor.brits.android.filer.service.task.CopyMoveTaskTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class ZipCompressTaskTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    // Names are written in the chosen charset, and symbolic links are left out.
    @Test
    public void namesInChosenCharsetWithoutLinks() throws Exception {
        File d = tmp.newFolder("d");
        String name = "\u65e5\u672c.txt";
        write(new File(d, name), "jp");
        // The link points at a file outside d, so it could only reach the archive as the link
        // entry itself.
        Files.createSymbolicLink(new File(d, "link").toPath(), tmp.newFile("outside.txt").toPath());
        File zip = new File(tmp.getRoot(), "out.zip");
        TaskParams p = params(4, zip, true, d);
        p.encoding = "Shift_JIS";
        assertEquals(0, run(p).get(0).getCode());
        // ISO-8859-1 maps every byte to exactly one char, so the substring search below is a
        // byte-sequence search.
        String raw = new String(Files.readAllBytes(zip.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(raw.contains(new String(name.getBytes("Shift_JIS"), StandardCharsets.ISO_8859_1)));
        // Reading back with the same charset must decode the name, and sorting makes the check
        // independent of entry order; the folder is its own entry with a trailing slash.
        try (ZipFile z = new ZipFile(zip, Charset.forName("Shift_JIS"))) {
            List<String> entries = new ArrayList<>();
            z.stream().forEach(e -> entries.add(e.getName()));
            Collections.sort(entries);
            assertEquals(Arrays.asList("d/", "d/" + name), entries);
        }
    }
}
