/*
 * Covers small I/O helpers: StringBuilderWriter collecting PrintWriter output,
 * IoUtils.LINE_SEPARATOR, IoUtils.closeQuietly on a failing stream and on null, and
 * FileUtils.isSymlink on a link, a file and a directory.
 */
package app.util.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import app.util.io.buffer.StringBuilderWriter;

public class IoUtilsTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void writesTextAndClosesQuietly() {
        StringBuilderWriter writer = new StringBuilderWriter();
        PrintWriter out = new PrintWriter(writer);
        out.print("ab");
        out.println();
        // append takes chars 1 to 2 of xcdx, giving cd. write takes one char starting at index 1
        // of {e, f}, giving f. So the text ends in cdf.
        out.append("xcdx", 1, 3).write(new char[]{'e', 'f'}, 1, 1);
        out.close();
        assertEquals("ab" + System.lineSeparator() + "cdf", writer.toString());
        assertEquals(System.lineSeparator(), IoUtils.LINE_SEPARATOR);
        boolean[] closed = {false};
        // close sets the flag before throwing. The flag proves close ran, and reaching the
        // assertion proves the IOException was swallowed.
        InputStream failing = new ByteArrayInputStream(new byte[0]) {
            @Override
            public void close() throws IOException {
                closed[0] = true;
                throw new IOException("fails");
            }
        };
        IoUtils.closeQuietly(failing);
        // The cast fixes the null argument's static type for overload resolution.
        IoUtils.closeQuietly((InputStream) null);
        assertTrue(closed[0]);
    }

    @Test
    public void isSymlinkTellsALinkFromAFile() throws IOException {
        File file = temp.newFile("real.txt");
        File link = new File(temp.getRoot(), "link.txt");
        Files.createSymbolicLink(link.toPath(), file.toPath());
        assertTrue(FileUtils.isSymlink(link));
        assertFalse(FileUtils.isSymlink(file));
        // A plain directory is not reported as a link either.
        assertFalse(FileUtils.isSymlink(temp.getRoot()));
    }
}
