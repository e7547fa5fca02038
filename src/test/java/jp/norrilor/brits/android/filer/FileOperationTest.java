/*
 * Runs the long file operations end to end: copy, move, delete, compress and extract through
 * FileListActivity's action mode and dialogs, then FileOperationService and ScanService on their
 * own. UI steps go through the helpers below. Rows are found by adapter position, actions are sent
 * to the list fragment, and dialogs are found by fragment tag and answered with a button. The work
 * itself runs in FileOperationService, so finish() binds to the service and waits until it is idle
 * before files on disk are checked. The last test swaps in MediaRows as the "media" provider to
 * see which rows ScanService deletes and which paths it scans.
 */
package jp.norrilor.brits.android.filer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import jp.norrilor.brits.android.filer.app.R;
import jp.norrilor.brits.android.filer.model.FileInfo;
import jp.norrilor.brits.android.filer.service.FileOperationService;
import jp.norrilor.brits.android.filer.service.media.ScanService;
import jp.norrilor.brits.android.filer.service.task.TaskParams;
import jp.norrilor.brits.android.filer.ui.file.EditableFileListFragment;
import jp.norrilor.brits.android.filer.ui.file.FileAdapter;

@RunWith(RobolectricTestRunner.class)
public class FileOperationTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    // Job 11: copy two files, paste into a folder, skip the one that exists there.
    @Test
    public void copyPastesAndSkipsExisting() throws Exception {
        File root = tmp.getRoot();
        write(new File(root, "a.txt"), "new");
        write(new File(root, "b.txt"), "bee");
        File dst = tmp.newFolder("dst");
        write(new File(dst, "a.txt"), "old");
        Activity activity = Screens.start(FileListActivity.class, root).get();
        // Both files are long-pressed into the selection before copy is chosen. Tapping dst then
        // moves the list into it, and the fab pastes there.
        select(activity, "a.txt", "b.txt");
        action(activity, R.id.menu_copy);
        tap(activity, "dst");
        list(activity).getView().findViewById(R.id.fab).performClick();
        Screens.settle();
        button(activity, "CopyDialogFragment", DialogInterface.BUTTON_POSITIVE);
        // The negative answer skips the one name that clashes, a.txt, while b.txt is still copied.
        button(activity, "copy_confirm", DialogInterface.BUTTON_NEGATIVE);
        finish();
        Screens.until(() -> names(activity).contains("b.txt"));
        assertEquals("old", read(new File(dst, "a.txt")));
        assertEquals("bee", read(new File(dst, "b.txt")));
        assertTrue(new File(root, "a.txt").exists() && new File(root, "b.txt").exists());
        // Backing out of the overwrite question ends the paste, and nothing is copied.
        select(activity, "a.txt");
        action(activity, R.id.menu_copy);
        list(activity).getView().findViewById(R.id.fab_up).performClick();
        Screens.until(() -> names(activity).contains("dst"));
        list(activity).getView().findViewById(R.id.fab).performClick();
        Screens.settle();
        button(activity, "CopyDialogFragment", DialogInterface.BUTTON_POSITIVE);
        // Cancelling the overwrite question, rather than answering it, must remove the copy task
        // altogether.
        dialog(activity, "copy_confirm").getDialog().cancel();
        Screens.settle();
        assertNull(activity.getFragmentManager().findFragmentByTag("CopyTaskFragment"));
        assertEquals("new", read(new File(root, "a.txt")));
    }

    // Job 11: a folder moved into itself fails with 101, shown in the result dialog.
    @Test
    public void moveIntoItselfShowsResultDialog() throws Exception {
        File sub = tmp.newFolder("sub");
        Activity activity = Screens.start(FileListActivity.class, tmp.getRoot()).get();
        select(activity, "sub");
        action(activity, R.id.menu_cut);
        // Moving into sub itself is the case being tested, so the paste target is the folder being
        // cut.
        tap(activity, "sub");
        list(activity).getView().findViewById(R.id.fab).performClick();
        Screens.settle();
        button(activity, "CopyDialogFragment", DialogInterface.BUTTON_POSITIVE);
        Screens.until(() -> dialog(activity, "operation_error") != null);
        TextView message = dialog(activity, "operation_error").getDialog().findViewById(R.id.message_text);
        assertEquals(activity.getString(R.string.msg_fail_sub_folder), message.getText().toString());
        assertTrue(sub.isDirectory());
        assertFalse(new File(sub, "sub").exists());
    }

    // Job 12: a folder with content and a file are deleted from disk and list.
    @Test
    public void deleteRemovesFilesAndFolders() throws Exception {
        File root = tmp.getRoot();
        File d = tmp.newFolder("d");
        write(new File(d, "x.txt"), "x");
        write(new File(root, "f.txt"), "f");
        write(new File(root, "keep.txt"), "k");
        Activity activity = Screens.start(FileListActivity.class, root).get();
        select(activity, "d", "f.txt");
        action(activity, R.id.menu_delete);
        // The task fragment is already gone right after confirming, while the deletion itself is
        // awaited by finish().
        button(activity, "delete_confirm", DialogInterface.BUTTON_POSITIVE);
        assertNull(activity.getFragmentManager().findFragmentByTag("DeleteTaskFragment"));
        finish();
        Screens.until(() -> names(activity).equals(Collections.singletonList("keep.txt")));
        assertFalse(d.exists());
        assertFalse(new File(root, "f.txt").exists());
    }

    // Job 14: compress over a longer existing zip after confirming; the zip keeps the folder structure.
    @Test
    public void compressWritesSelectionWithFolders() throws Exception {
        File root = tmp.getRoot();
        File d = tmp.newFolder("d");
        new File(d, "e").mkdir();
        write(new File(d, "x.txt"), "ex");
        write(new File(root, "f.txt"), "ef");
        File zip = new File(root, "out.zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip.toPath()))) {
            // 4096 random bytes from a fixed seed make the old archive larger than the new one.
            // The exact entry list below therefore fails if old.bin or leftover bytes survive the
            // overwrite.
            byte[] noise = new byte[4096];
            new Random(1).nextBytes(noise);
            out.putNextEntry(new ZipEntry("old.bin"));
            out.write(noise);
        }
        Activity activity = Screens.start(FileListActivity.class, root).get();
        select(activity, "d", "f.txt");
        action(activity, R.id.menu_compress);
        // Entering "out" makes out.zip, which already exists, so the confirm dialog must be
        // accepted to overwrite it.
        name(activity, "CompressTaskFragmentNameDialogFragment", "out");
        button(activity, "CONFIRM_DIALOG", DialogInterface.BUTTON_POSITIVE);
        finish();
        try (ZipFile z = new ZipFile(zip)) {
            List<String> entries = new ArrayList<>();
            z.stream().forEach(e -> entries.add(e.getName()));
            Collections.sort(entries);
            // Folders appear as entries ending in "/", including the empty d/e, and paths are
            // relative to the current folder.
            assertEquals(Arrays.asList("d/", "d/e/", "d/x.txt", "f.txt"), entries);
            assertEquals("ex", new String(z.getInputStream(z.getEntry("d/x.txt")).readAllBytes()));
        }
    }

    // Job 15: extract into the suggested folder that exists, skipping the file already there.
    @Test
    public void extractWritesEntriesAndSkipsExisting() throws Exception {
        File root = tmp.getRoot();
        File zip = new File(root, "arc.zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip.toPath()))) {
            for (String name : new String[] {"top/a.txt", "b.txt"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write(("zip " + name).getBytes());
            }
        }
        // The folder is expected to be the suggested target for arc.zip, so it is created
        // beforehand with a b.txt that clashes.
        File dest = tmp.newFolder("arc");
        write(new File(dest, "b.txt"), "old");
        Activity activity = Screens.start(FileListActivity.class, root).get();
        select(activity, "arc.zip");
        action(activity, R.id.menu_extract);
        name(activity, "ExtractFragmentNameDialogFragment", null);
        // The negative answer keeps the existing b.txt and still extracts top/a.txt.
        button(activity, "CONFIRM_DIALOG", DialogInterface.BUTTON_NEGATIVE);
        finish();
        assertEquals("zip top/a.txt", read(new File(dest, "top/a.txt")));
        assertEquals("old", read(new File(dest, "b.txt")));
    }

    // Job 19: work goes on with a notification while the screen is away; failure notifies; changes are rescanned.
    @Test
    public void backgroundWorkNotifiesAndRescans() throws Exception {
        File root = tmp.getRoot();
        File f = new File(root, "f.txt");
        write(f, "f");
        File sub = tmp.newFolder("sub");
        ActivityController<FileListActivity> controller = Screens.start(FileListActivity.class, root);
        FileOperationService service = service();
        // The jobs are queued on the service directly. The test expects the first to remove f and
        // the second, which targets sub with sub itself, to fail.
        service.enqueue(params(0, null, f));
        service.enqueue(params(2, sub, sub));
        TextView action = controller.get().findViewById(R.id.action_text);
        // Text in the action bar shows that work has started before the screen is paused.
        Screens.until(() -> action.getText().length() > 0);
        controller.pause();
        NotificationManager manager = (NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // While the activity is paused, the running work shows as notification 1.
        assertNotNull(shadowOf(manager).getNotification(1));
        finish();
        // Once the work is done, notification 1 is removed, and the failure is reported in
        // notification 2.
        assertNull(shadowOf(manager).getNotification(1));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.fail),
                shadowOf(manager).getNotification(2).extras.getCharSequence("android.text").toString());
        assertFalse(f.exists());
        List<String> scanned = new ArrayList<>();
        Application app = RuntimeEnvironment.getApplication();
        // Started services are drained in order. Only ScanService intents are kept, so f's path
        // must be the only one scanned.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (new ComponentName(app, ScanService.class).equals(i.getComponent())) {
                scanned.add(i.getStringExtra("file"));
            }
        }
        assertEquals(Collections.singletonList(f.getPath()), scanned);
    }

    // Job 19: ScanService drops rows of files that are gone and scans new files and changed ones (dates in seconds).
    @Test
    public void scanServiceScansOnlyNewOrChangedFiles() throws Exception {
        // External storage is pointed at the temporary folder so the scanned folder lies inside
        // it.
        ShadowEnvironment.setExternalStorageDirectory(tmp.getRoot().toPath());
        File dir = tmp.newFolder("pics");
        File same = new File(dir, "same.jpg");
        File changed = new File(dir, "changed.jpg");
        File fresh = new File(dir, "fresh.jpg");
        for (File f : new File[] {same, changed, fresh, new File(dir, ".hidden.jpg")}) {
            write(f, "jpg");
        }
        MediaRows media = Robolectric.setupContentProvider(MediaRows.class, "media");
        // Each row is an id, a path and a date in seconds. same.jpg matches its file's time,
        // changed.jpg is 60 s older, and gone.jpg has no file on disk.
        media.rows.add(new Object[] {1L, same.getPath(), same.lastModified() / 1000});
        media.rows.add(new Object[] {2L, changed.getPath(), changed.lastModified() / 1000 - 60});
        media.rows.add(new Object[] {3L, new File(dir, "gone.jpg").getPath(), 0L});
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildIntentService(ScanService.class, new Intent(app, ScanService.class)
                .setAction("jp.norrilor.brits.android.filer.ACTION_SCAN")
                .putExtra("file", dir.getPath())).create().handleIntent();
        // The expected scans are changed.jpg, because its date differs, and fresh.jpg, because it
        // has no row; same.jpg and .hidden.jpg are not scanned.
        assertEquals(new HashSet<>(Arrays.asList(changed.getPath(), fresh.getPath())),
                ShadowMediaScannerConnection.getSavedPaths());
        // Only the row whose file is gone is deleted, by its id "3".
        assertEquals(Collections.singletonList("3"), media.deleted);
    }

    public static class MediaRows extends ContentProvider {
        final List<Object[]> rows = new ArrayList<>();
        final List<String> deleted = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(columns);
            rows.forEach(cursor::addRow);
            return cursor;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Only the first selection argument is recorded, and each delete reports one row
            // removed.
            deleted.add(args[0]);
            return 1;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Fills the task fields the tests use. mode is passed through exactly as given.
     */
    private static TaskParams params(int mode, File target, File... files) {
        TaskParams p = new TaskParams();
        p.mode = mode;
        p.targetDir = target;
        p.files = Arrays.asList(files);
        return p;
    }

    private static FileOperationService service() {
        // A one-element array lets the connection callback hand the service back out of the
        // anonymous class.
        FileOperationService[] out = new FileOperationService[1];
        Application app = RuntimeEnvironment.getApplication();
        app.bindService(new Intent(app, FileOperationService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                out[0] = ((FileOperationService.LocalBinder) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // BIND_AUTO_CREATE starts the service if needed, and the binder arrives through the main
        // looper, so the test waits for it.
        Screens.until(() -> out[0] != null);
        return out[0];
    }

    /**
     * The tests call this after every operation so that files and notifications are checked only
     * once the service has no work left.
     */
    private static void finish() {
        FileOperationService service = service();
        Screens.until(() -> !service.isBusy());
        Screens.settle();
    }

    private static EditableFileListFragment list(Activity activity) {
        return (EditableFileListFragment) activity.getFragmentManager().findFragmentById(R.id.content);
    }

    private static RecyclerView recycler(Activity activity) {
        return list(activity).getView().findViewById(android.R.id.list);
    }

    /**
     * Positions whose item is null are left out, so only file entries are listed.
     */
    private static List<String> names(Activity activity) {
        FileAdapter adapter = (FileAdapter) recycler(activity).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            FileInfo info = adapter.getItem(i);
            if (info != null) {
                names.add(info.name);
            }
        }
        return names;
    }

    private static View row(Activity activity, String name) {
        // The clock is advanced first so that a pending reload or layout has run before the
        // adapter is searched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        RecyclerView recycler = recycler(activity);
        FileAdapter adapter = (FileAdapter) recycler.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            FileInfo info = adapter.getItem(i);
            if (info != null && info.name.equals(name)) {
                return recycler.findViewHolderForAdapterPosition(i).itemView;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    private static void select(Activity activity, String... names) {
        for (String name : names) {
            // Each long press must report it was handled, or the selection would be incomplete
            // without any failure.
            assertTrue(row(activity, name).performLongClick());
        }
    }

    static void tap(Activity activity, String name) {
        row(activity, name).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Screens.settle();
    }

    private static void action(Activity activity, int id) {
        // A null mode and a RoboMenuItem carrying only the id are sent, which is enough for the
        // actions these tests use.
        list(activity).onActionItemClicked(null, new RoboMenuItem(id));
        Screens.settle();
    }

    private static DialogFragment dialog(Activity activity, String tag) {
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
    }

    private static void button(Activity activity, String tag, int which) {
        ((AlertDialog) dialog(activity, tag).getDialog()).getButton(which).performClick();
        Screens.settle();
    }

    /**
     * A null name leaves the dialog's suggested name before the positive button is pressed.
     */
    private static void name(Activity activity, String tag, String name) {
        if (name != null) {
            ((EditText) dialog(activity, tag).getDialog().findViewById(R.id.name_text)).setText(name);
        }
        button(activity, tag, DialogInterface.BUTTON_POSITIVE);
    }

    private static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes());
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }
}
