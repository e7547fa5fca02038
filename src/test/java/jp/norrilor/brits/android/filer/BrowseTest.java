/*
 * Runs FileListActivity under Robolectric on folders built in a temporary directory and checks
 * what the user sees. The tests cover section headers and sorting, hidden files, the permission
 * prompt, moving by tap, up, back and pull-to-refresh, and opening files. They also cover the
 * folder tree and breadcrumbs, the drawer, view options and exit confirmation. The helpers build
 * trees, find views by their text, tap the nearest clickable ancestor and advance the main looper
 * until the screen settles. open() refreshes storage, starts the activity on a folder and waits
 * for the first listing, so each test works on a loaded screen.
 */
package jp.norrilor.brits.android.filer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.norrilor.brits.android.filer.app.R;
import jp.norrilor.brits.android.filer.db.DatabaseHelper;
import jp.norrilor.brits.android.filer.db.ViewOptionDao;
import jp.norrilor.brits.android.filer.model.Bookmark;
import jp.norrilor.brits.android.filer.model.FileNode;
import jp.norrilor.brits.android.filer.model.ViewOption;
import jp.norrilor.brits.android.filer.service.ItemStore;
import jp.norrilor.brits.android.filer.service.StorageHolder;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Creates each name as a child of the one before and returns the deepest. For example,
     * dir(top, "top", "a", "b") makes top/top, top/top/a and top/top/a/b. Existing folders are
     * reused, so calling it on an existing path just returns that path.
     */
    private static File dir(File parent, String... names) {
        File f = parent;
        for (String n : names) {
            f = new File(f, n);
            f.mkdirs();
        }
        return f;
    }

    /**
     * The file's content is its own name, so a.txt holds 5 bytes.
     */
    private static File file(File parent, String name) throws Exception {
        File f = new File(parent, name);
        Files.write(f.toPath(), name.getBytes());
        return f;
    }

    /**
     * commit writes synchronously, so the next read of the preferences sees the value.
     */
    private static void pref(String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean(key, value).commit();
    }

    /**
     * All texts in the list, including section headers such as "2 folders".
     */
    private static List<String> list(Activity a) {
        return Screens.texts(a.findViewById(android.R.id.list));
    }

    /**
     * containsAll checks presence only, so order and extra rows don't matter.
     */
    private static void waitList(Activity a, String... shown) {
        Screens.until(() -> list(a).containsAll(Arrays.asList(shown)));
    }

    /**
     * Depth-first search in child order that returns the first TextView whose text equals the
     * given string.
     */
    private static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /**
     * The click listener may sit on a container rather than on the label, so the search climbs
     * from the label to the nearest ancestor that has one. Some ancestor must have a listener.
     */
    private static void tap(View root, String text) {
        View v = find(root, text);
        assertNotNull(text, v);
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
        pass();
    }

    /**
     * Gives 500 ms of main-looper time to delayed work, then settles fully.
     */
    private static void pass() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Screens.settle();
    }

    /**
     * Runs 40 frames of 16 ms, about 640 ms, calling computeScroll each frame so the drawer's
     * slide animation advances under Robolectric.
     */
    private static void frames(View v) {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            v.computeScroll();
        }
    }

    private static FileListActivity open(File folder) {
        // Refreshes the storage list first, so it is current when the activity starts.
        StorageHolder.getInstance(RuntimeEnvironment.getApplication()).refresh();
        FileListActivity a = Screens.start(FileListActivity.class, folder).get();
        // The first load counts as done when either the empty text shows or the list has rows.
        Screens.until(() -> a.findViewById(android.R.id.empty).getVisibility() == View.VISIBLE
                || !list(a).isEmpty());
        return a;
    }

    private static Intent started(Activity a) {
        // getNextStartedActivity removes the intent it returns, so two calls give two successive
        // launches.
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    @Test
    public void browseShowsSectionsSortedHiddenOnlyWhenAskedAndEmptyText() throws Exception {
        File top = tmp.getRoot();
        dir(top, "b");
        dir(top, "A");
        dir(top, ".cache");
        file(top, "c.txt");
        file(top, "a.txt");
        FileListActivity a = open(top);
        // Folders come before files, each under a count header. .cache stays hidden, and files
        // show without their extension.
        assertEquals(Arrays.asList("2 folders", "A", "b", "2 files", "a", "c"), list(a));
        pref("show_hidden", true);
        a.refresh();
        waitList(a, ".cache");
        // With show_hidden on, .cache joins the folders and the header count rises to 3.
        assertEquals(Arrays.asList("3 folders", ".cache", "A", "b"), list(a).subList(0, 4));
        tap(a.findViewById(android.R.id.list), ".cache");
        TextView empty = a.findViewById(android.R.id.empty);
        Screens.until(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals("This folder is empty", empty.getText().toString());
    }

    @Test
    public void startFolderShowsOnceThePermissionIsGranted() throws Exception {
        file(tmp.getRoot(), "a.txt");
        Screens.prepareHost();
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Both storage permissions are denied before the activity is created, so it starts with an
        // empty list and a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(storage);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(tmp.getRoot()));
        FileListActivity a = Robolectric.buildActivity(FileListActivity.class, intent).setup().get();
        Screens.settle();
        assertTrue(list(a).isEmpty());
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
        // The result is delivered by hand with the request's own code and permissions, as if the
        // user had granted them.
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        waitList(a, "1 file", "a");
    }

    @Test
    public void moveByTapUpBackAndPullToRefresh() throws Exception {
        File top = tmp.getRoot();
        for (int i = 0; i < 40; i++) {
            // Forty folders, d00 to d39, make a long list; dir(top, "d39") below just returns the
            // existing folder.
            dir(top, String.format("d%02d", i));
        }
        File last = dir(top, "d39");
        file(last, "x.txt");
        file(dir(top, "d38"), "y.txt");
        FileListActivity a = open(last);
        assertEquals(Arrays.asList("1 file", "x"), list(a));
        // Trace: d39, up to top, tap d38, back to top, back to d39. Each waitList checks a name
        // only that listing shows.
        a.findViewById(R.id.fab_up).performClick();
        waitList(a, "d39");
        tap(a.findViewById(android.R.id.list), "d38");
        waitList(a, "y");
        a.onBackPressed();
        waitList(a, "d38");
        a.onBackPressed();
        waitList(a, "x");
        file(last, "z.txt");
        Screens.settle();
        // A file added while the folder is shown stays out of the list until a refresh.
        assertFalse(list(a).contains("z"));
        SwipeRefreshLayout layout = a.findViewById(R.id.refresh);
        // The pull gesture is replaced by calling the layout's private mListener through
        // reflection, which starts the refresh a swipe would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        waitList(a, "x", "z");
        // Back when every folder in the history is gone stays in the current folder.
        a.findViewById(R.id.fab_up).performClick();
        waitList(a, "d39");
        // d39 is deleted while top is shown, so the back entry points to a folder that no longer
        // exists.
        for (File f : last.listFiles()) {
            f.delete();
        }
        last.delete();
        a.onBackPressed();
        Screens.settle();
        assertFalse(a.isFinishing());
        assertEquals(top, a.getCurrentDirectory());
    }

    @Test
    public void openFileByTypeOrAskTheType() throws Exception {
        File top = tmp.getRoot();
        File notes = file(top, "notes.txt");
        File blob = file(top, "blob.qqq");
        FileListActivity a = open(top);
        tap(a.findViewById(android.R.id.list), "notes");
        Intent view = started(a);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(notes), view.getData());
        // A .txt file opens with ACTION_VIEW on its file URI and the type text/plain.
        assertEquals("text/plain", view.getType());
        tap(a.findViewById(android.R.id.list), "blob");
        DialogFragment ask = (DialogFragment) a.getFragmentManager().findFragmentByTag("file_select");
        shadowOf((AlertDialog) ask.getDialog()).clickOnItem(1);
        Screens.settle();
        view = started(a);
        assertEquals(Uri.fromFile(blob), view.getData());
        assertEquals("image/*", view.getType());
    }

    @Test
    public void folderTreeGoesToTappedParentAndNamesTheVolume() throws Exception {
        // Built under the external storage directory, so the tree's root is named Internal
        // storage.
        File ext = Environment.getExternalStorageDirectory();
        File b = dir(ext, "top", "a", "b");
        FileListActivity a = open(b);
        // Tapping the title opens the tree with container_cover over the list. Choosing top moves
        // there and hides the cover again.
        a.findViewById(R.id.title_container).performClick();
        pass();
        assertEquals(View.VISIBLE, a.findViewById(R.id.container_cover).getVisibility());
        View tree = a.findViewById(R.id.file_hierarchy);
        assertTrue(Screens.texts(tree).containsAll(Arrays.asList("a", "top", "Internal storage")));
        tap(tree, "top");
        waitList(a, "a");
        assertEquals("top", ((TextView) a.findViewById(R.id.folder_name)).getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.container_cover).getVisibility());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void breadcrumbsGoToTappedFolder() throws Exception {
        File b = dir(tmp.getRoot(), "top", "a", "b");
        FileListActivity a = open(b);
        View bread = a.findViewById(R.id.file_hierarchy);
        assertEquals("bread", bread.getTag());
        tap(bread, "a");
        waitList(a, "b");
        assertEquals("a", ((TextView) a.findViewById(R.id.folder_name)).getText().toString());
    }

    @Test
    public void drawerListsStorageAndBookmarksAndShowsSpace() throws Exception {
        File top = tmp.getRoot();
        File marked = dir(top, "marked");
        file(marked, "inside.txt");
        Bookmark bookmark = Bookmark.fromFileNode(new FileNode(marked, null));
        ItemStore.getInstance().getItems();
        ItemStore.getInstance().setItems(new ArrayList<>(Arrays.asList(bookmark)));
        FileListActivity a = open(dir(top, "start"));
        // Selecting home opens the drawer; frames() then runs its slide, so isDrawerOpen holds.
        shadowOf(a).clickMenuItem(android.R.id.home);
        DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
        frames(drawer);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        View marks = a.findViewById(R.id.bookmark_fragment);
        assertTrue(Screens.texts(marks).containsAll(
                Arrays.asList("Internal storage", "marked", "Bookmark manager", "Settings")));
        // The used share is a whole number of one to three digits, such as 42.
        assertTrue(((TextView) a.findViewById(R.id.text_storage_used_percent)).getText().toString()
                .matches("\\d{1,3}"));
        assertFalse(((TextView) a.findViewById(R.id.text_storage_available)).getText().toString().isEmpty());
        // Tapping a bookmark opens that folder and closes the drawer.
        tap(marks, "marked");
        waitList(a, "inside");
        frames(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
    }

    @Test
    public void viewOptionsChangeListSortKeepPerFolderAndApplyToAll() throws Exception {
        File top = tmp.newFolder("top");
        File other = tmp.newFolder("other");
        for (File d : new File[] {top, other}) {
            // Sizes are a 100, b 300 and c 200 bytes, so a size sort gives b, c, a one way and a,
            // c, b the other.
            Files.write(new File(d, "a.txt").toPath(), new byte[100]);
            Files.write(new File(d, "b.txt").toPath(), new byte[300]);
            Files.write(new File(d, "c.txt").toPath(), new byte[200]);
        }
        FileListActivity a = open(top);
        RecyclerView recycler = a.findViewById(android.R.id.list);
        View panel = a.findViewById(R.id.view_option_fragment);
        // After the tap the list uses a GridLayoutManager, and the RecyclerView's view_mode tag
        // holds 2.
        panel.findViewById(R.id.grid_button).performClick();
        Screens.settle();
        assertTrue(recycler.getLayoutManager() instanceof GridLayoutManager);
        assertEquals(2, recycler.getTag(R.id.view_mode));
        panel.findViewById(R.id.sort_size_button).performClick();
        Screens.settle();
        // subList(1, 4) skips the "3 files" header. The first size tap puts the largest first; a
        // second tap reverses the order.
        assertEquals(Arrays.asList("b", "c", "a"), list(a).subList(1, 4));
        panel.findViewById(R.id.sort_size_button).performClick();
        Screens.settle();
        assertEquals(Arrays.asList("a", "c", "b"), list(a).subList(1, 4));
        // The per-folder record for top now holds the view mode and sort values the taps chose.
        ViewOption kept = ViewOptionDao.getInstance().load(
                DatabaseHelper.getInstance().getReadableDatabase(), top.getAbsolutePath());
        assertEquals(2, kept.getViewMode());
        assertEquals(30, kept.getSortItem());
        assertEquals(1, kept.getSortDirection());
        Toolbar toolbar = panel.findViewById(R.id.view_option_toolbar);
        // Apply to folders drops top's own record and writes the sort to the default preferences,
        // so another folder without a record opens in the same order.
        toolbar.getMenu().performIdentifierAction(R.id.menu_apply_to_folders, 0);
        assertNull(ViewOptionDao.getInstance().load(
                DatabaseHelper.getInstance().getReadableDatabase(), top.getAbsolutePath()));
        assertEquals(30, PreferenceManager.getDefaultSharedPreferences(a).getInt("sort_item", 0));
        assertEquals(Arrays.asList("a", "c", "b"), list(open(other)).subList(1, 4));
    }

    @Test
    public void leaveAsksFirstWhenConfirmExitIsOnElseClosesAtOnce() throws Exception {
        FileListActivity a = open(tmp.getRoot());
        // With confirm_exit at its default, back shows the confirm_exit dialog instead of
        // finishing; its positive button then finishes.
        a.onBackPressed();
        Screens.settle();
        assertFalse(a.isFinishing());
        DialogFragment confirm = (DialogFragment) a.getFragmentManager().findFragmentByTag("confirm_exit");
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.settle();
        assertTrue(a.isFinishing());
        // With confirm_exit off, back finishes at once and no dialog fragment is added.
        pref("confirm_exit", false);
        FileListActivity b = open(tmp.getRoot());
        b.onBackPressed();
        assertTrue(b.isFinishing());
        assertNull(b.getFragmentManager().findFragmentByTag("confirm_exit"));
    }
}
