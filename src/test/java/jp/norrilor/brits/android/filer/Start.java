/*
 * Prints what FileListActivity shows for a folder, one text per line between marker lines, using
 * Screens to start and read the screen. Without a folder property it first builds a small sample
 * folder.
 */
package jp.norrilor.brits.android.filer;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/**
 * Starts the app in its host, Robolectric, the way Android would: FileListActivity with a VIEW
 * intent for the folder given as -Dfolder=... (default: a small folder made here), the storage
 * permission granted as the user would, and prints what the screen shows. Run it with
 * mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false [-Dfolder=/some/folder]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        // An empty or absent property selects the sample folder: two subfolders, a five-byte text
        // file, and photo.jpg holding 16 zero bytes, an image by name only.
        String given = System.getProperty("folder", "");
        File folder;
        if (given.isEmpty()) {
            folder = Files.createTempDirectory("filer").toFile();
            new File(folder, "Documents").mkdir();
            new File(folder, "Pictures").mkdir();
            Files.write(new File(folder, "notes.txt").toPath(), "hello".getBytes());
            Files.write(new File(folder, "photo.jpg").toPath(), new byte[16]);
        } else {
            // A relative path is resolved against the working directory.
            folder = new File(given).getAbsoluteFile();
        }
        Activity activity = Screens.start(FileListActivity.class, folder).get();
        // Reads from the decor view, so toolbar texts are printed along with the list.
        View screen = activity.getWindow().getDecorView();
        System.out.println("---- " + activity.getClass().getSimpleName() + " on " + folder);
        for (String text : Screens.texts(screen)) {
            System.out.println(text);
        }
        System.out.println("----");
    }
}
