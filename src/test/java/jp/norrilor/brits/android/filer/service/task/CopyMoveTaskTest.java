/*
 * Runs copy and move tasks through FileOperationService and checks their outcome on disk and in
 * the reported TaskResults. run is the common driver, also imported by ExtractTaskTest. It starts
 * a service, collects every onTaskResult into a list, and waits until each enqueued TaskParams has
 * a result and the queue is idle. params fills a TaskParams with mode, target folder, overwrite
 * flag and sources; in these tests mode 1 copies and mode 2 moves. write and read both use the
 * platform charset, so text round-trips.
 */
package jp.norrilor.brits.android.filer.service.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.norrilor.brits.android.filer.Screens;
import jp.norrilor.brits.android.filer.app.R;
import jp.norrilor.brits.android.filer.service.FileOperationService;

@RunWith(RobolectricTestRunner.class)
public class CopyMoveTaskTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    // Into itself 101, onto itself 102, an unwritable target 104: nothing changes and each has its message.
    @Test
    public void errorCodesLeaveFilesAsTheyWere() throws Exception {
        File d = tmp.newFolder("d");
        File a = tmp.newFile("a.txt");
        File missing = new File(tmp.getRoot(), "missing");
        // Copies d into itself, moves a into the folder it already sits in, and copies a to a
        // folder that does not exist.
        List<TaskResult> results = run(params(1, d, true, d), params(2, tmp.getRoot(), true, a),
                params(1, missing, true, a));
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(101, results.get(0).getCode());
        assertEquals(context.getString(R.string.msg_fail_sub_folder), results.get(0).getMessage(context));
        assertEquals(102, results.get(1).getCode());
        assertEquals(context.getString(R.string.msg_fail_same_file), results.get(1).getMessage(context));
        assertEquals(104, results.get(2).getCode());
        assertEquals(context.getString(R.string.msg_fail_access_denied), results.get(2).getMessage(context));
        // getFile reports the source for the first two failures and the missing target for the
        // third.
        assertEquals(Arrays.asList(d, a, missing),
                Arrays.asList(results.get(0).getFile(), results.get(1).getFile(), results.get(2).getFile()));
        assertEquals(0, d.list().length);
        assertTrue(a.isFile());
        assertFalse(missing.exists());
    }

    // Skip keeps the existing file (copy and move), overwrite replaces it, a copy onto itself gets a free name.
    @Test
    public void overwriteSkipAndFreeName() throws Exception {
        File src = tmp.newFolder("src");
        File dst = tmp.newFolder("dst");
        File a = write(new File(src, "a.txt"), "new");
        File b = write(new File(src, "b.txt"), "bee");
        // The old text is longer than the new one, so a replacement that did not truncate would
        // leave a tail and fail the equality checks.
        write(new File(dst, "a.txt"), "old and longer");
        // With overwrite false, a.txt already exists and is skipped, while b.txt is new and is
        // copied.
        run(params(1, dst, false, a, b));
        assertEquals("old and longer", read(new File(dst, "a.txt")));
        assertEquals("bee", read(new File(dst, "b.txt")));
        // In order: a move of b that is skipped because dst already has b.txt, a copy of a that
        // overwrites, and a copy of a into its own folder, which gets the free name "a (1).txt".
        run(params(2, dst, false, b), params(1, dst, true, a), params(1, src, true, a));
        assertTrue(b.exists());
        assertEquals("new", read(new File(dst, "a.txt")));
        assertEquals("new", read(new File(src, "a (1).txt")));
    }

    // A folder moved onto an existing one of the same name is merged, and the emptied source removed.
    @Test
    public void moveMergesIntoExistingFolder() throws Exception {
        File d = tmp.newFolder("d");
        write(new File(d, "x.txt"), "x");
        File dst = tmp.newFolder("dst");
        File merged = new File(dst, "d");
        merged.mkdir();
        write(new File(merged, "y.txt"), "y");
        // The move reports code 0, and the two folders' contents end up merged under dst/d.
        assertEquals(0, run(params(2, dst, true, d)).get(0).getCode());
        assertFalse(d.exists());
        assertEquals("x", read(new File(merged, "x.txt")));
        assertEquals("y", read(new File(merged, "y.txt")));
    }

    // The notification's stop action cancels the running task before it copies and drops the queued ones.
    @Test
    public void stopActionCancelsRunningAndQueuedWork() throws Exception {
        File a = write(tmp.newFile("a.txt"), "a");
        File dst = tmp.newFolder("dst");
        File other = tmp.newFolder("other");
        FileOperationService service = Robolectric.setupService(FileOperationService.class);
        List<TaskResult> results = new ArrayList<>();
        // A one-element array lets the anonymous listener set a flag that the test reads.
        boolean[] started = new boolean[1];
        FileOperationService.ServiceListener listener = listener(results, started);
        service.addListener(listener);
        service.enqueue(params(1, dst, true, a));
        service.enqueue(params(1, other, true, a));
        // Waits for the first task to report its start, so the stop action lands while that task
        // is running.
        Screens.until(() -> started[0]);
        // The stop action arrives as an ordinary start command carrying the action string.
        service.onStartCommand(new Intent("jp.norrilor.brits.android.filer.ACTION_STOP"), 0, 1);
        Screens.until(() -> !service.isBusy());
        Screens.settle();
        service.removeListener(listener);
        // Only the cancelled running task reports a result. The queued one is dropped without one,
        // and neither target receives the file.
        assertEquals(1, results.size());
        assertEquals(0, dst.list().length);
        assertEquals(0, other.list().length);
    }

    /**
     * Each call sets up its own service instance. The listener is removed afterwards so that later
     * runs do not collect into this list.
     */
    static List<TaskResult> run(TaskParams... params) {
        FileOperationService service = Robolectric.setupService(FileOperationService.class);
        List<TaskResult> results = new ArrayList<>();
        FileOperationService.ServiceListener listener = listener(results, new boolean[1]);
        service.addListener(listener);
        for (TaskParams p : params) {
            service.enqueue(p);
        }
        // Both conditions must hold, so the list is complete and the service has finished its
        // queue before the results are returned.
        Screens.until(() -> results.size() == params.length && !service.isBusy());
        service.removeListener(listener);
        return results;
    }

    private static FileOperationService.ServiceListener listener(List<TaskResult> results, boolean[] started) {
        // onTaskStarted sets started[0] and onTaskResult appends in reporting order; progress and
        // queue-empty events are ignored.
        return new FileOperationService.ServiceListener() {
            @Override
            public void onTaskStarted(TaskParams p) {
                started[0] = true;
            }

            @Override
            public void onTaskProgress(TaskParams p, int progress) {
            }

            @Override
            public void onTaskResult(TaskParams p, TaskResult result) {
                results.add(result);
            }

            @Override
            public void onQueueEmpty() {
            }
        };
    }

    static TaskParams params(int mode, File target, boolean overwrite, File... files) {
        TaskParams p = new TaskParams();
        p.mode = mode;
        p.targetDir = target;
        p.overwrite = overwrite;
        p.files = Arrays.asList(files);
        return p;
    }

    static File write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes());
        return file;
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }
}
