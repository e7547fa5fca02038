/*
 * Robolectric tests of the settings screens: the general page's home folder, zip encoding and
 * storage access; the display options' effect on the file list and theme; and the about page's
 * licenses, store link and fifth-tap screen. Settings are reached either from FileListActivity's
 * drawer, so the app builds the intent itself, or from SettingActivity.createIntent. show() then
 * picks which preference fragment appears. click() finds a preference's row in the fragment's list
 * and clicks it. Results are read back from the default SharedPreferences, preference summaries,
 * dialogs and started intents.
 */
package jp.norrilor.brits.android.filer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.net.Uri;
import android.os.Process;
import android.os.storage.StorageManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.UriPermission;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jp.norrilor.brits.android.filer.app.R;
import jp.norrilor.brits.android.filer.service.StorageHolder;
import jp.norrilor.brits.android.filer.ui.preference.AboutFragment;
import jp.norrilor.brits.android.filer.ui.preference.DisplayFragment;
import jp.norrilor.brits.android.filer.ui.preference.GeneralFragment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Advances the main looper clock by 100 ms and runs what became due, enough for click handlers
     * and posted dialog work.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Taps the drawer's settings row and returns the intent it started. */
    private static Intent openSettings(Activity list) {
        // The settings row is taken to be the drawer's last child. The 300 ms idle lets the click
        // start the next screen, whose intent is returned, or null if nothing started.
        RecyclerView drawer = list.findViewById(R.id.bookmark_fragment);
        drawer.getChildAt(drawer.getChildCount() - 1).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return shadowOf(list).getNextStartedActivity();
    }

    private static ActivityController<SettingActivity> show(Intent intent, Class<?> fragment) {
        // Makes PreferenceActivity show the named fragment directly instead of its header list.
        intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, fragment.getName());
        ActivityController<SettingActivity> c = Robolectric.buildActivity(SettingActivity.class, intent).setup();
        idle();
        return c;
    }

    private static PreferenceFragment shown(Activity activity) {
        // The framework's PreferenceActivity holds its fragment in a container whose id belongs to
        // the android package, so the id is looked up by name in the system resources.
        int id = Resources.getSystem().getIdentifier("prefs", "id", "android");
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(id);
    }

    private static void click(PreferenceFragment fragment, String key) {
        ListView list = fragment.getListView();
        // Matches rows by identity against the Preference object and clicks each match. A key with
        // no preference matches no row, so nothing is clicked.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == fragment.findPreference(key)) {
                list.performItemClick(null, i, i);
            }
        }
        idle();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void generalSetsHomeToCurrentFolderAndZipEncoding() throws Exception {
        File dir = temp.getRoot();
        // Starting from the file list on dir makes the settings intent carry that folder. The home
        // dialog's positive button then stores it as home_path, and the summary shows the same
        // path.
        Intent intent = openSettings(Screens.start(FileListActivity.class, dir).get());
        SettingActivity settings = show(intent, GeneralFragment.class).get();
        PreferenceFragment general = shown(settings);
        click(general, "home_path");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(dir.getPath(), prefs().getString("home_path", null));
        assertEquals(dir.getPath(), general.findPreference("home_path").getSummary());

        // Picks the second entry of the encoding list. The stored value is Shift_JIS, while the
        // summary shows the readable label.
        click(general, "zip_encoding");
        AlertDialog choose = (AlertDialog) ShadowDialog.getLatestDialog();
        choose.getListView().performItemClick(null, 1, 1);
        idle();
        assertEquals("Shift_JIS", prefs().getString("zip_encoding", null));
        assertEquals("Japanese (Shift_JIS)", general.findPreference("zip_encoding").getSummary());
    }

    @Test
    public void displayOptionsChangeTheListAndThemeRecreates() throws Exception {
        File sub = temp.newFolder("sub");
        // A hidden file and a plain one sit in sub; the list leaves out .secret until show_hidden
        // is on.
        new File(sub, ".secret").createNewFile();
        new File(sub, "plain.txt").createNewFile();
        ActivityController<FileListActivity> shown = Screens.start(FileListActivity.class, temp.getRoot());
        FileListActivity list = shown.get();
        FileOperationTest.tap(list, "sub");
        assertFalse(Screens.texts(list.findViewById(android.R.id.list)).contains(".secret"));
        Intent intent = openSettings(list);
        ActivityController<SettingActivity> c = show(intent, DisplayFragment.class);
        // A checkbox preference toggles on one click and writes straight to the default
        // preferences.
        click(shown(c.get()), "show_hidden");
        assertTrue(prefs().getBoolean("show_hidden", false));
        SettingActivity before = c.get();
        // Choosing theme entry 1 stores "1" and makes SettingActivity recreate itself, so the
        // controller now holds a new instance.
        click(shown(before), "theme");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        idle();
        assertEquals("1", prefs().getString("theme", null));
        assertNotSame(before, c.get());
        // Finishing settings and delivering its result to the list, as returning from it would,
        // makes the list recreate itself. The new list has the dark theme, keeps sub open, and now
        // shows .secret.
        c.get().finish();
        shadowOf(list).receiveResult(intent, Activity.RESULT_CANCELED, null);
        Screens.settle();
        assertNotSame(list, shown.get());
        assertEquals(R.style.AppTheme_Dark, (int) shadowOf(shown.get()).callGetThemeResId());
        Screens.until(() -> Screens.texts(shown.get().findViewById(android.R.id.list)).contains(".secret"));
        assertEquals("sub", ((TextView) shown.get().findViewById(R.id.folder_name)).getText().toString());
    }

    @Test
    public void aboutShowsVersionLicensesAndFiveTapsOpenEaster() throws Exception {
        // Opens settings without a starting folder.
        Intent intent = SettingActivity.createIntent(RuntimeEnvironment.getApplication(), null);
        SettingActivity settings = show(intent, AboutFragment.class).get();
        PreferenceFragment about = shown(settings);
        assertEquals("3.2.2", about.findPreference("version").getSummary());
        assertNull(about.findPreference("get_full_version"));

        click(about, "licenses");
        // The licenses dialog is a DialogFragment found by tag, and its custom view holds a
        // WebView. The last path segment of the URL it loaded must open as an app asset; otherwise
        // open() throws and the test fails.
        DialogFragment licenses = (DialogFragment) settings.getFragmentManager().findFragmentByTag("OpenSourceLicensesDialogFragment");
        assertTrue(licenses.getDialog().isShowing());
        ViewGroup custom = licenses.getDialog().findViewById(android.R.id.custom);
        String url = shadowOf((WebView) custom.getChildAt(0)).getLastLoadedUrl();
        settings.getAssets().open(url.substring(url.lastIndexOf('/') + 1)).close();
        // The rate entry starts a VIEW intent on a market: URI.
        click(about, "rate_application");
        Intent market = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market", market.getData().getScheme());

        // Version taps are counted across clicks: four start nothing, and the fifth starts
        // EasterActivity. Setting that activity up shows the easter_license text as a toast.
        for (int i = 0; i < 4; i++) {
            click(about, "version");
        }
        assertNull(shadowOf(settings).getNextStartedActivity());
        click(about, "version");
        Intent easter = shadowOf(settings).getNextStartedActivity();
        assertEquals(EasterActivity.class.getName(), easter.getComponent().getClassName());
        Robolectric.buildActivity(EasterActivity.class, easter).setup();
        assertEquals(settings.getString(R.string.easter_license), ShadowToast.getTextOfLatestToast());
    }

    /** Hands out a fresh list per call, as the platform's binder call does (Robolectric's is live). */
    @Implements(ContentResolver.class)
    public static class CopyingContentResolver extends ShadowContentResolver {
        @Implementation
        @Override
        protected List<UriPermission> getPersistedUriPermissions() {
            // Returning a copy means a list the app already holds does not change when it later
            // takes or releases a permission.
            return new ArrayList<>(super.getPersistedUriPermissions());
        }
    }

    @Test
    @Config(shadows = CopyingContentResolver.class)
    public void storageAccessIsTakenAndReleased() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StorageManager storage = app.getSystemService(StorageManager.class);
        // Adds a mounted, removable volume whose filesystem UUID the tree URI below names.
        // StorageHolder is a shared singleton and must refresh to see the volume.
        shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("sd", temp.newFolder("sd"), "SD",
                Process.myUserHandle(), "mounted").setIsRemovable(true).setFsUuid("1A2B-3C4D").build());
        StorageHolder.getInstance(app).refresh();
        try {
            SettingActivity settings = show(SettingActivity.createIntent(app, null), GeneralFragment.class).get();
            // Taking permission first asks for confirmation, then starts
            // ACTION_OPEN_DOCUMENT_TREE. The chosen tree is delivered as the picker's result would
            // be.
            click(shown(settings), "take_permission");
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            Intent request = shadowOf(settings).getNextStartedActivity();
            assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.getAction());
            // The tree's document id is the volume UUID followed by an encoded colon.
            Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/1A2B-3C4D%3A");
            shadowOf(settings).receiveResult(request, Activity.RESULT_OK, new Intent().setData(tree));
            // The returned tree is persisted as a permission, and release_permission removes it
            // again.
            assertEquals(tree, app.getContentResolver().getPersistedUriPermissions().get(0).getUri());
            click(shown(settings), "release_permission");
            assertTrue(app.getContentResolver().getPersistedUriPermissions().isEmpty());
        } finally {
            // Restores the volume list and refreshes the shared StorageHolder, so later tests do
            // not see the sd volume.
            shadowOf(storage).resetStorageVolumeList();
            StorageHolder.getInstance(app).refresh();
        }
    }
}
