/*
 * Frame of the file browser screen. It builds the layout and drawers, follows storage mounts
 * through a broadcast receiver, and relays between the list fragment in R.id.content and the
 * panels around it. The list reports location changes here, which update the folder title and the
 * view option panel, and the panel's view and sort changes go back to the list. Back and key
 * presses reach the list first. Listener hooks left empty here are for subclasses.
 */
package jp.norrilor.brits.android.filer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.TextView;

import java.io.File;

import jp.norrilor.brits.android.filer.app.R;
import jp.norrilor.brits.android.filer.model.FileInfo;
import jp.norrilor.brits.android.filer.model.FileNode;
import jp.norrilor.brits.android.filer.service.AppSettings;
import jp.norrilor.brits.android.filer.service.StorageHolder;
import jp.norrilor.brits.android.filer.ui.dialog.AlertDialogs;
import jp.norrilor.brits.android.filer.ui.file.FileListFragment;
import jp.norrilor.brits.android.filer.ui.file.FileListHost;
import jp.norrilor.brits.android.filer.ui.file.MenuFileListFragment;
import jp.norrilor.brits.android.filer.ui.file.ViewOptionFragment;
import jp.norrilor.brits.android.filer.util.FileUtils;

/**
 * Screen frame of the browser: toolbar title, drawers, and the link between the file list and the
 * panels around it. FileListActivity fills the hooks.
 */
public class BaseFileListActivity extends BaseFileActivity implements FileListFragment.FileListListener,
        FileListHost, AlertDialogs.Callback, ViewOptionFragment.ViewOptionListener {
    protected DrawerLayout drawerLayout;
    /**
     * Last directory reported by onLocationChanged; null until the list first reports one.
     */
    private File currentDirectory;

    /**
     * Every mount, removal or unmount broadcast refreshes the storage holder, whichever volume it
     * names.
     */
    private final BroadcastReceiver storageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onStorageChanged();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_file_list);
        setupDrawer();

        // The file data scheme is added because these media broadcasts carry the volume path as a
        // file: URI; without it the filter would match none of them.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addDataScheme("file");
        registerReceiver(storageReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate, so the receiver lives exactly as long as the
        // screen.
        unregisterReceiver(storageReceiver);
        super.onDestroy();
    }

    protected void setupDrawer() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
    }

    protected void toggleDrawer(int gravity) {
        if (drawerLayout.isDrawerOpen(gravity)) {
            drawerLayout.closeDrawer(gravity);
        } else {
            drawerLayout.openDrawer(gravity);
        }
    }

    protected MenuFileListFragment getFileListFragment() {
        // Null before the fragment is added, so every caller checks it; the cast assumes the
        // content slot holds a MenuFileListFragment.
        return (MenuFileListFragment) getFragmentManager().findFragmentById(R.id.content);
    }

    protected void showConfirmExitDialog() {
        AlertDialogs.Builder builder = new AlertDialogs.Builder();
        builder.setMessage(getString(R.string.msg_confirm_exit));
        builder.setPositiveButton(getString(R.string.yes));
        builder.setNegativeButton(getString(R.string.no));
        // The tag confirm_exit is what onDialogButton matches to run exitActivity.
        builder.build().show(getFragmentManager(), "confirm_exit");
    }

    /**
     * Closes the screen without the exit confirmation.
     */
    protected void exitActivity() {
        // super.finish reaches the inherited finish directly, skipping any finish override a
        // subclass adds.
        super.finish();
    }

    protected void onStorageChanged() {
        StorageHolder.getInstance(this).refresh();
    }

    //region FileListListener

    @Override
    public void onNavigate(File file, boolean chooseViewer) {
    }

    @Override
    public void onLocationChanged(FileNode node) {
        // The view option panel lookup has no null check, so the layout must contain
        // view_option_fragment.
        currentDirectory = node.getFile();
        ((TextView) findViewById(R.id.folder_name)).setText(FileUtils.getDisplayName(this, currentDirectory));
        ((ViewOptionFragment) getFragmentManager().findFragmentById(R.id.view_option_fragment)).setDirectory(currentDirectory);
    }

    @Override
    public void onFileOpened(FileInfo fileInfo) {
    }

    @Override
    public boolean onFileLongClicked(FileInfo fileInfo) {
        // false lets the list start its selection.
        return false;
    }

    @Override
    public void onRefreshRequested() {
    }

    //endregion

    //region FileListHost

    @Override
    public void onEntryChosen(FileNode node) {
        // Does nothing while the list fragment is absent.
        MenuFileListFragment listFragment = getFileListFragment();
        if (listFragment != null) {
            listFragment.setLocation(node, true);
            listFragment.refresh(true);
        }
    }

    @Override
    public void refresh() {
        // The old theme is read before the settings are reloaded so that a theme change can be
        // detected.
        int theme = settings.getTheme();
        settings = AppSettings.create(this);
        final MenuFileListFragment listFragment = getFileListFragment();
        if (listFragment != null) {
            listFragment.refreshSettings();
        }
        // Only a theme change recreates the screen, because the theme is applied in onCreate;
        // other setting changes need just refreshSettings.
        if (settings.getTheme() != theme) {
            recreate();
            if (listFragment != null) {
                // Pausing this screen cancels a reload that the settings started, so the retained
                // list loads again once the recreated screen holds it.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        listFragment.refresh(false);
                    }
                });
            }
        }
    }

    @Override
    public File getCurrentDirectory() {
        return currentDirectory;
    }

    //endregion

    //region AlertDialogs.Callback

    @Override
    public void onDialogButton(String tag, Bundle args, int which, boolean checked) {
        // Only the positive button of the exit dialog exits; other tags and buttons are ignored
        // here.
        if (tag.equals("confirm_exit") && which == DialogInterface.BUTTON_POSITIVE) {
            exitActivity();
        }
    }

    @Override
    public void onDialogCancel(String tag, Bundle args) {
    }

    //endregion

    //region ViewOptionListener

    @Override
    public void onViewModeChanged(int viewMode) {
        // View option changes are forwarded to the list and dropped while it is absent.
        MenuFileListFragment listFragment = getFileListFragment();
        if (listFragment != null) {
            listFragment.changeViewMode(viewMode);
        }
    }

    @Override
    public void onSortChanged(int sortItem, int direction) {
        MenuFileListFragment listFragment = getFileListFragment();
        if (listFragment != null) {
            listFragment.onSortChanged(sortItem, direction);
        }
    }

    //endregion

    @Override
    public void onBackPressed() {
        // The list's history comes first; the screen closes only when it is empty, through finish()
        // and so through the exit confirmation.
        MenuFileListFragment listFragment = getFileListFragment();
        if (listFragment == null || !listFragment.goBack()) {
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        MenuFileListFragment listFragment = getFileListFragment();
        // A key the list handles is consumed; any other key reaches the default handling.
        if (listFragment != null && listFragment.handleKeyDown(keyCode)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
