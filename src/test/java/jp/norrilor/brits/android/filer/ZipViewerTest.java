/*
 * Walks a zip through the whole viewer flow. Tapping it in FileListActivity produces a view
 * intent, which the test replays into ZipViewerActivity because Robolectric records started
 * activities instead of launching them. Inside the viewer, entry names are first read with the
 * default decoding, then re-read after a choice in the encoding dialog, then extracted through the
 * name dialog. The viewer's result intent is finally handed back to the list, which must move into
 * the new folder. handles checks through /proc that the zip was closed, and tap and dialog reach
 * into the fragments to drive the screens.
 */
package jp.norrilor.brits.android.filer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.stream.Stream;
import java.util.zip.ZipOutputStream;

import jp.norrilor.brits.android.filer.app.R;
import jp.norrilor.brits.android.filer.model.FileInfo;
import jp.norrilor.brits.android.filer.ui.file.FileAdapter;

@RunWith(RobolectricTestRunner.class)
public class ZipViewerTest {
    /**
     * Stored in Shift_JIS by the zip, so it appears on screen only once the viewer decodes names
     * with that charset.
     */
    private static final String JAPANESE = "\u65e5\u672c";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    // Job 20: open a zip from the list, re-read its names as Shift_JIS, extract all, and browse the result.
    @Test
    public void zipShowsEntriesChangesEncodingAndExtractsBackToList() throws Exception {
        File root = tmp.getRoot();
        File zip = new File(root, "arc.zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip.toPath()),
                Charset.forName("Shift_JIS"))) {
            for (String name : new String[] {"dir/inner.txt", JAPANESE + ".txt"}) {
                out.putNextEntry(new ZipEntry(name));
                // Each entry's content is its own name, in UTF-8.
                out.write(name.getBytes("UTF-8"));
            }
        }
        Activity list = Screens.start(FileListActivity.class, root).get();
        tap(list, "arc.zip");
        Intent opened = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("application/zip", opened.getType());

        Activity viewer = Robolectric.buildActivity(ZipViewerActivity.class,
                new Intent(opened).setClass(list, ZipViewerActivity.class)).setup().get();
        View screen = viewer.getWindow().getDecorView();
        // The dir/inner.txt entry shows up as a folder named dir. The Japanese name must not
        // appear yet, which proves the default decoding differs from Shift_JIS.
        Screens.until(() -> Screens.texts(screen).contains("dir"));
        assertFalse(Screens.texts(screen).contains(JAPANESE));

        shadowOf(viewer).clickMenuItem(R.id.menu_encoding);
        Screens.settle();
        // Position 1 in the encoding list is the choice the test expects to decode Shift_JIS. The
        // settle beforehand lets the dialog fragment exist before it is looked up by tag.
        shadowOf((AlertDialog) dialog(viewer, "encoding").getDialog()).clickOnItem(1);
        Screens.until(() -> Screens.texts(screen).contains(JAPANESE));

        shadowOf(viewer).clickMenuItem(R.id.menu_extract_all);
        Screens.settle();
        ((AlertDialog) dialog(viewer, "ExtractFragmentNameDialogFragment").getDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The viewer finishes once extraction ends, so waiting on isFinishing also waits for the
        // files.
        Screens.until(viewer::isFinishing);
        // The folder is named after the zip without its extension and is created beside it.
        File extracted = new File(root, "arc");
        assertTrue(new File(extracted, "dir/inner.txt").isFile());
        assertTrue(new File(extracted, JAPANESE + ".txt").isFile());
        Intent result = shadowOf(viewer).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
        assertEquals(Intent.ACTION_VIEW, result.getAction());
        assertEquals(Uri.fromFile(extracted), result.getData());
        // No descriptor may remain open on arc.zip once the viewer is done.
        assertEquals(0, handles(zip));

        // Replays the viewer's result into the list as if it had returned, so the list must switch
        // to the extracted folder and show the decoded name there.
        shadowOf(list).receiveResult(opened, Activity.RESULT_OK, result);
        Screens.settle();
        assertEquals(extracted, ((FileListActivity) list).getCurrentDirectory());
        Screens.until(() -> Screens.texts(list.getWindow().getDecorView()).contains(JAPANESE));
    }

    /** How many descriptors this process holds open on the file. */
    private static long handles(File file) throws Exception {
        // toRealPath resolves any symlinks in the temp path, because /proc/self/fd links point to
        // resolved paths and a plain comparison would miss them.
        Path real = file.toPath().toRealPath();
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).equals(real);
                } catch (IOException e) {
                    // A descriptor can close between listing and reading its link; such entries
                    // simply do not count.
                    return false;
                }
            }).count();
        }
    }

    private static DialogFragment dialog(Activity activity, String tag) {
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
    }

    private static void tap(Activity activity, String name) {
        // Lets the list finish posting its rows before the adapter is searched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        RecyclerView recycler = activity.getFragmentManager().findFragmentById(R.id.content)
                .getView().findViewById(android.R.id.list);
        FileAdapter adapter = (FileAdapter) recycler.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            FileInfo info = adapter.getItem(i);
            // Matches the full file name, extension included, and clicks the row's item view as a
            // user tap would.
            if (info != null && info.name.equals(name)) {
                recycler.findViewHolderForAdapterPosition(i).itemView.performClick();
            }
        }
        // Gives delayed main-thread work started by the click time to run before the method
        // returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Screens.settle();
    }
}
