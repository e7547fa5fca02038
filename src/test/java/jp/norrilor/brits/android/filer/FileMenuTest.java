/*
 * Exercises FileListActivity's menus and its selection action mode against files written into a
 * temporary root: search, new folder, bookmark, rename, share, shortcut and properties. Each test
 * creates files with make(), opens the screen with open(), and then works only through rows, menu
 * items and dialogs looked up by fragment tag. Selection actions go to
 * EditableFileListFragment.onActionItemClicked together with the real ActionMode, which is read
 * from a private field. The root and activity fields are shared by the helpers, and ItemStore is
 * cleared before each test, so no picked items carry over from an earlier test.
 */
package jp.norrilor.brits.android.filer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.ActionMode;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jp.norrilor.brits.android.filer.app.R;
import jp.norrilor.brits.android.filer.db.BookmarkDao;
import jp.norrilor.brits.android.filer.db.DatabaseHelper;
import jp.norrilor.brits.android.filer.model.Bookmark;
import jp.norrilor.brits.android.filer.service.ItemStore;
import jp.norrilor.brits.android.filer.ui.file.EditableFileListFragment;

@RunWith(RobolectricTestRunner.class)
public class FileMenuTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Temporary root that every helper resolves paths against; it is set before each test.
     */
    private File root;
    /**
     * Screen under test, assigned by open() or directly in shortcutActivityReturnsTheChosenFile;
     * the lookup helpers all read it.
     */
    private Activity activity;

    @Before
    public void setUp() {
        root = tmp.getRoot();
        // ItemStore is a process-wide singleton, so items added in one test would otherwise still
        // be held in the next.
        ItemStore.getInstance().getItems().clear();
    }

    @Test
    public void searchListsMatchesBelowTheFolderAndOpensTheirLocation() throws Exception {
        // Four files are searched: photo1.jpg and notes.md under trip, and photo22.jpg and
        // photo3.txt at the root.
        make("trip/photo1.jpg", "trip/notes.md", "photo22.jpg", "photo3.txt");
        open(FileListActivity.class);
        shadowOf(activity).clickMenuItem(R.id.menu_search);
        Screens.settle();
        AlertDialog search = dialog("SearchDialogFragment");
        ((EditText) search.findViewById(R.id.keyword_text)).setText("PHOTO?.*");
        ((Spinner) search.findViewById(R.id.type_spinner)).setSelection(1);
        search.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The single hit shows three things. The uppercase keyword matches lowercase names, "?"
        // stands for exactly one character so photo22.jpg is left out, and spinner position 1
        // leaves out photo3.txt even though its name fits the pattern.
        Screens.until(() -> "1 file found".equals(ShadowToast.getTextOfLatestToast()));
        // The first row is the result-count header, followed by the name without its extension.
        assertEquals(List.of("1 file", "photo1"), shown());
        row("photo1").performLongClick();
        action(R.id.menu_open_file_location);
        // Opening the hit's location moves the list into trip, where its sibling notes.md then
        // appears.
        Screens.until(() -> ((TextView) activity.findViewById(R.id.folder_name)).getText().toString().equals("trip"));
        Screens.until(() -> shown().contains("notes"));
    }

    @Test
    public void newFolderIsMadeAndAnExistingNameRefused() throws Exception {
        open(FileListActivity.class);
        // The same name is entered twice: the first time creates the folder, and the second must
        // be refused.
        for (int i = 0; i < 2; i++) {
            shadowOf(activity).clickMenuItem(R.id.menu_new);
            Screens.settle();
            enter("NewFolderTaskFragmentNameDialogFragment", "docs");
        }
        assertTrue(new File(root, "docs").isDirectory());
        // On refusal the name dialog stays open so the name can be corrected.
        assertEquals("A file with this name already exists", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog("NewFolderTaskFragmentNameDialogFragment").isShowing());
        Screens.until(() -> shown().contains("docs"));
    }

    @Test
    public void addedBookmarkIsStoredAndShownInTheDrawer() throws Exception {
        open(FileListActivity.class);
        shadowOf(activity).clickMenuItem(R.id.menu_add_bookmark);
        Screens.settle();
        enter("BookmarkTaskFragmentNameDialogFragment", "Trips");
        // The bookmark is read straight from the database to check both the name entered and the
        // folder it points to.
        List<Bookmark> rows = BookmarkDao.getInstance().loadAll(DatabaseHelper.getInstance().getReadableDatabase());
        assertEquals(1, rows.size());
        assertEquals("Trips", rows.get(0).getName());
        assertEquals(root.getPath(), rows.get(0).getPath());
        RecyclerView drawer = (RecyclerView) activity.getFragmentManager().findFragmentById(R.id.bookmark_fragment).getView();
        assertTrue(labels(drawer).contains("Trips"));
    }

    @Test
    public void selectionShowsCountAndItemsByCountAndType() throws Exception {
        // The files cover three cases: a plain file, a zip, and a folder c that holds a file.
        make("a.txt", "b.zip", "c/x.txt");
        open(FileListActivity.class);
        row("a").performLongClick();
        // A single plain file allows rename and shortcut but not extract.
        assertMode("1 selected", true, false);
        tap("b");
        assertMode("2 selected", false, false);
        // Tapping a selected row deselects it, which leaves only b.zip, so extract becomes
        // visible.
        tap("a");
        assertMode("1 selected", true, true);
        shadowOf(activity).clickMenuItem(R.id.menu_select_all);
        // Select all counts a.txt, b.zip and folder c, and with more than one item the single-item
        // actions are hidden.
        assertMode("3 selected", false, false);
    }

    @Test
    public void renameKeepsOrChangesTheExtensionAndRefusesATakenName() throws Exception {
        make("notes.txt", "taken.txt");
        open(FileListActivity.class);
        row("notes").performLongClick();
        action(R.id.menu_rename);
        // With the extension kept, "taken" becomes taken.txt, which already exists, so notes.txt
        // must stay as it is.
        enter("RenameTaskFragmentNameDialogFragment", "taken");
        assertEquals("A file with this name already exists", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(root, "notes.txt").exists());
        AlertDialog rename = dialog("RenameTaskFragmentNameDialogFragment");
        // Ticking the change-extension box and typing "md" turns the next name, memo, into
        // memo.md.
        rename.findViewById(R.id.change_extension_check).performClick();
        ((EditText) rename.findViewById(R.id.extension_text)).setText("md");
        enter("RenameTaskFragmentNameDialogFragment", "memo");
        assertFalse(new File(root, "notes.txt").exists());
        assertTrue(new File(root, "memo.md").exists());
        Screens.until(() -> shown().contains("memo"));
    }

    @Test
    public void shareSendsOneOrSeveralFilesThroughAChooser() throws Exception {
        File[] files = make("a.txt", "b.jpg");
        open(FileListActivity.class);
        row("a").performLongClick();
        action(R.id.menu_share);
        // Even one file goes through a chooser; the real ACTION_SEND is nested in its
        // EXTRA_INTENT, typed from the .txt extension.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(Uri.fromFile(files[0]), send.getParcelableExtra(Intent.EXTRA_STREAM));
        // In selection mode a tap adds b to the selection, so the second share has two files.
        tap("b");
        action(R.id.menu_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent multiple = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, multiple.getAction());
        // The streams follow selection order: a.txt, then b.jpg.
        assertEquals(List.of(Uri.fromFile(files[0]), Uri.fromFile(files[1])),
                multiple.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void createShortcutBroadcastsAnInstallIntent() throws Exception {
        File[] files = make("report.pdf");
        open(FileListActivity.class);
        row("report").performLongClick();
        action(R.id.menu_create_shortcut);
        // A null name leaves the suggested name as it is, which assertShortcut expects to be
        // "report".
        enter("ShortcutTaskFragmentNameDialogFragment", null);
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The newest broadcast is used, since earlier broadcasts in the same run may also be
        // recorded.
        Intent install = sent.get(sent.size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
        assertShortcut(install, files[0]);
    }

    @Test
    public void shortcutActivityReturnsTheChosenFile() throws Exception {
        File[] files = make("report.pdf");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("home_path", root.getPath()).commit();
        Screens.prepareHost();
        // The shortcut picker opens at the home folder set above, and tapping a file goes straight
        // to the name dialog.
        activity = Robolectric.buildActivity(ShortcutActivity.class, new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
        Screens.settle();
        tap("report");
        enter("ShortcutTaskFragmentNameDialogFragment", null);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        assertShortcut(shadowOf(activity).getResultIntent(), files[0]);
    }

    @Test
    public void propertiesShowAFileAFolderAndASelection() throws Exception {
        File[] files = make("a.txt", "d/x.bin", "d/y.bin");
        // The sizes overwrite the five bytes of "hello" that make() wrote, giving 5, 300 and 900
        // bytes.
        Files.write(files[0].toPath(), new byte[5]);
        Files.write(files[1].toPath(), new byte[300]);
        Files.write(files[2].toPath(), new byte[900]);
        open(FileListActivity.class);
        row("a").performLongClick();
        AlertDialog props = properties();
        assertEquals("a.txt", text(props, R.id.name_text));
        assertEquals(root.getPath(), text(props, R.id.location_text));
        assertEquals("5 Bytes", text(props, R.id.size_text));
        assertFalse(text(props, R.id.modified_text).isEmpty());
        assertTrue(((CheckBox) props.findViewById(R.id.read_check)).isChecked());
        assertTrue(((CheckBox) props.findViewById(R.id.write_check)).isChecked());
        tap("d");
        AlertDialog both = properties();
        // a.txt plus folder d counts a.txt, x.bin and y.bin as files and d as the folder. The
        // totals are computed after the dialog opens, so the test waits for them.
        Screens.until(() -> text(both, R.id.name_text).equals("3 files\n1 folder"));
        // 5 + 300 + 900 = 1,205 bytes, and 1205 / 1024 ≈ 1.177, shown rounded as 1.18 KB.
        assertEquals("1.18 KB\n(1,205 Bytes)", text(both, R.id.size_text));
        // Deselecting a.txt leaves only folder d, which gets the folder view with a contains line.
        tap("a");
        AlertDialog folder = properties();
        Screens.until(() -> text(folder, R.id.contains_text).equals("2 files\n0 folders"));
        // 300 + 900 = 1,200 bytes, and 1200 / 1024 = 1.171875, shown as 1.17 KB.
        assertEquals("1.17 KB\n(1,200 Bytes)", text(folder, R.id.size_text));
    }

    /**
     * Parent folders are created as needed, and every file gets the 5 bytes of "hello". The
     * returned array keeps the order of the arguments.
     */
    private File[] make(String... paths) throws Exception {
        File[] files = new File[paths.length];
        for (int i = 0; i < paths.length; i++) {
            files[i] = new File(root, paths[i]);
            files[i].getParentFile().mkdirs();
            Files.write(files[i].toPath(), "hello".getBytes());
        }
        return files;
    }

    private void open(Class<? extends Activity> type) {
        activity = Screens.start(type, root).get();
    }

    private EditableFileListFragment fragment() {
        return (EditableFileListFragment) activity.getFragmentManager().findFragmentById(R.id.content);
    }

    /**
     * Returns the texts of the list's attached rows, header rows included, as collected by
     * Screens.texts.
     */
    private List<String> shown() {
        return Screens.texts(fragment().getView().findViewById(android.R.id.list));
    }

    private View row(String name) {
        RecyclerView list = fragment().getView().findViewById(android.R.id.list);
        // Waits for the name first, because the list fills in after navigation or file changes.
        Screens.until(() -> shown().contains(name));
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Screens.texts(list.getChildAt(i)).contains(name)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(name + " not listed");
    }

    private void tap(String name) {
        row(name).performClick();
        // The clock is advanced before settling so that any tap handling posted with a delay runs
        // before the next assertion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Screens.settle();
    }

    /**
     * actionMode is private in EditableFileListFragment, so it is read by reflection. It is
     * whatever mode is active at the moment of the call.
     */
    private ActionMode mode() throws Exception {
        Field field = EditableFileListFragment.class.getDeclaredField("actionMode");
        field.setAccessible(true);
        return (ActionMode) field.get(fragment());
    }

    private void action(int id) throws Exception {
        // The real ActionMode and its menu item are passed, so handlers that read or change the
        // mode behave as they would on device.
        fragment().onActionItemClicked(mode(), mode().getMenu().findItem(id));
        Screens.settle();
    }

    /**
     * single is expected for rename and shortcut alike, and zip for extract.
     */
    private void assertMode(String title, boolean single, boolean zip) throws Exception {
        assertEquals(title, mode().getTitle().toString());
        assertEquals(single, mode().getMenu().findItem(R.id.menu_rename).isVisible());
        assertEquals(single, mode().getMenu().findItem(R.id.menu_create_shortcut).isVisible());
        assertEquals(zip, mode().getMenu().findItem(R.id.menu_extract).isVisible());
    }

    private AlertDialog dialog(String tag) {
        return (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /**
     * A null name keeps the dialog's prefilled text before the positive button is pressed.
     */
    private void enter(String tag, String name) {
        AlertDialog dialog = dialog(tag);
        if (name != null) {
            ((EditText) dialog.findViewById(R.id.name_text)).setText(name);
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.settle();
    }

    private AlertDialog properties() throws Exception {
        // Any earlier properties dialog is dismissed first, so the tag lookup below finds the
        // newly shown one.
        DialogFragment old = (DialogFragment) activity.getFragmentManager().findFragmentByTag("FileDetailDialogFragment");
        if (old != null) {
            old.dismiss();
        }
        action(R.id.menu_property);
        return dialog("FileDetailDialogFragment");
    }

    /**
     * Rows without a label view give null rather than being skipped, so each entry stays at its
     * row's position.
     */
    static List<String> labels(RecyclerView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = list.getChildAt(i).findViewById(R.id.text);
            out.add(label == null ? null : label.getText().toString());
        }
        return out;
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * report.pdf is expected to give the name without its extension, a pdf icon resource, and a
     * VIEW intent typed application/pdf.
     */
    private static void assertShortcut(Intent result, File file) {
        assertEquals("report", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent.ShortcutIconResource icon = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
        assertTrue(icon.resourceName, icon.resourceName.endsWith("file_pdf"));
        Intent view = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(file), view.getData());
        assertEquals("application/pdf", view.getType());
    }
}
