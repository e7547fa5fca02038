/*
 * Checks the names FileUtils.getAvailableName proposes for files and folders that may already
 * exist; it returns only the name, not a path.
 */
package jp.norrilor.brits.android.filer.util;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void availableNameCountsUpBeforeTheExtension() throws Exception {
        File photo = tmp.newFile("photo.jpg");
        // A name not yet on disk comes back unchanged, while an existing one gets a counter
        // starting at 1 before its extension.
        assertEquals("new.jpg", FileUtils.getAvailableName(new File(tmp.getRoot(), "new.jpg")));
        assertEquals("photo (1).jpg", FileUtils.getAvailableName(photo));
        tmp.newFile("photo (1).jpg");
        tmp.newFile("photo (3).jpg");
        // With (1) and (3) taken, the lowest free number, 2, is chosen.
        assertEquals("photo (2).jpg", FileUtils.getAvailableName(photo));
        // For the folder v1.2 and the dot-leading .nomedia, the counter goes at the very end of
        // the name.
        assertEquals("v1.2 (1)", FileUtils.getAvailableName(tmp.newFolder("v1.2")));
        assertEquals(".nomedia (1)", FileUtils.getAvailableName(tmp.newFile(".nomedia")));
    }
}
