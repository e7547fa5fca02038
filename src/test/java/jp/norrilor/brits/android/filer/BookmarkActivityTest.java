/*
 * Drives BookmarkActivity under Robolectric over three folder bookmarks, alpha, beta and gamma,
 * which are seeded into ItemStore before the activity is built. The tests rename a bookmark by
 * tapping its row, delete rows checked in selection mode, and reorder by dragging at the right
 * edge of a row. A final test checks that auto-scroll at the list's edge starts again in a later
 * drag. Each change is checked twice: in the database through stored() and in the labels on
 * screen.
 */
package jp.norrilor.brits.android.filer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jp.norrilor.brits.android.filer.app.R;
import jp.norrilor.brits.android.filer.db.BookmarkDao;
import jp.norrilor.brits.android.filer.db.DatabaseHelper;
import jp.norrilor.brits.android.filer.model.Bookmark;
import jp.norrilor.brits.android.filer.model.FileNode;
import jp.norrilor.brits.android.filer.service.ItemStore;

@RunWith(RobolectricTestRunner.class)
public class BookmarkActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private BookmarkActivity activity;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        // ItemStore is a shared instance, so it is emptied before seeding to keep items from
        // earlier tests out.
        ItemStore.getInstance().getItems().clear();
        for (String name : new String[]{"alpha", "beta", "gamma"}) {
            ItemStore.getInstance().addItem(Bookmark.fromFileNode(new FileNode(tmp.newFolder(name), null)));
        }
        activity = Robolectric.buildActivity(BookmarkActivity.class).setup().get();
        list = activity.findViewById(android.R.id.list);
        Screens.settle();
    }

    @Test
    public void tapRenamesTheBookmark() {
        list.getChildAt(1).performClick();
        // Lets delayed main-looper work run, so the name dialog exists before it is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getFragmentManager()
                .findFragmentByTag("BookmarkTaskFragmentNameDialogFragment")).getDialog();
        ((EditText) dialog.findViewById(R.id.name_text)).setText("Home");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.settle();
        assertEquals(List.of("alpha", "Home", "gamma"), stored());
        assertEquals(List.of("alpha", "Home", "gamma"), FileMenuTest.labels(list));
    }

    @Test
    public void deleteRemovesTheCheckedBookmarks() {
        // The long click checks alpha, and the later tap checks gamma, so delete leaves only beta.
        list.getChildAt(0).performLongClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        list.getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // The action is invoked directly with a null mode instead of tapping an action bar item.
        activity.onActionItemClicked(null, new RoboMenuItem(R.id.menu_delete));
        Screens.settle();
        assertEquals(List.of("beta"), stored());
        assertEquals(List.of("beta"), FileMenuTest.labels(list));
    }

    @Test
    public void draggingTheGrabberReordersTheBookmarks() {
        // The rightmost pixel column, where the drag grabber sits.
        int x = list.getWidth() - 1;
        long down = SystemClock.uptimeMillis();
        // All four events share one down time, so they form a single gesture. Alpha is carried
        // past beta and gamma and ends last.
        touch(down, MotionEvent.ACTION_DOWN, x, centre(0));
        touch(down, MotionEvent.ACTION_MOVE, x, centre(1));
        touch(down, MotionEvent.ACTION_MOVE, x, centre(2));
        touch(down, MotionEvent.ACTION_UP, x, centre(2));
        assertEquals(List.of("beta", "gamma", "alpha"), stored());
        assertEquals(List.of("beta", "gamma", "alpha"), FileMenuTest.labels(list));
    }

    @Test
    public void autoScrollStartsAgainInTheNextDragHeldAtTheEdge() throws Exception {
        // Thirty extra rows make the list taller than the screen, so it can scroll.
        for (int i = 0; i < 30; i++) {
            ItemStore.getInstance().addItem(Bookmark.fromFileNode(new FileNode(tmp.newFolder("more" + i), null)));
        }
        // The activity from setUp holds only three rows, so a new one is built over the larger
        // store.
        activity = Robolectric.buildActivity(BookmarkActivity.class).setup().get();
        list = activity.findViewById(android.R.id.list);
        Screens.settle();
        int x = list.getWidth() - 1;
        int edge = list.getHeight() - 1;
        int step = activity.getResources().getDimensionPixelSize(R.dimen.scroll_speed);
        // Two drags in a row: the second proves auto-scroll starts again after the first drag
        // ended at the edge.
        for (int drag = 0; drag < 2; drag++) {
            // Lets scrolling left over from the previous drag stop before the offset is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            int before = list.computeVerticalScrollOffset();
            long down = SystemClock.uptimeMillis() - 1000;
            touch(down, MotionEvent.ACTION_DOWN, x, centre(0));
            touch(down, MotionEvent.ACTION_MOVE, x, edge);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            // More than two scroll_speed steps in 200 ms shows scrolling went on while the finger
            // rested at the edge.
            assertTrue(list.computeVerticalScrollOffset() - before > 2 * step);
            touch(down, MotionEvent.ACTION_UP, x, edge);
        }
    }

    /**
     * Vertical middle of the child view at that index. Indices count the children currently laid
     * out, not adapter positions.
     */
    private int centre(int position) {
        View row = list.getChildAt(position);
        return (row.getTop() + row.getBottom()) / 2;
    }

    private void touch(long down, int action, int x, int y) {
        // Each event is dispatched to the list, and the UI is settled before the next one.
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0));
        Screens.settle();
    }

    /**
     * Reads the names from the database rather than ItemStore, so the assertions prove the change
     * was saved. The order is the order loadAll returns.
     */
    private static List<String> stored() {
        List<String> names = new ArrayList<>();
        for (Bookmark bookmark : BookmarkDao.getInstance().loadAll(DatabaseHelper.getInstance().getReadableDatabase())) {
            names.add(bookmark.getName());
        }
        return names;
    }
}
