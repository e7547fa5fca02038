/*
 * Main file browser screen: it builds the toolbar, the drawer and a slide-down hierarchy panel
 * above the file list, picks a start directory, and turns opened files into viewer intents.
 * Opening a file goes through openFile, which uses a MIME type from FileUtils or, if none is
 * found, shows a file-type dialog; the answer comes back through onDialogButton and re-enters
 * openFile with the chosen type. Viewers are started with request code 3, and onActivityResult
 * handles that code to move to a returned directory or reload the list. Navigation callbacks keep
 * the drawer's storage view, the hierarchy fragment and the bookmark list in step with the current
 * location.
 */
package jp.norrilor.brits.android.filer;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.ActionBar;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Toast;
import android.widget.Toolbar;

import java.io.File;

import jp.norrilor.brits.android.filer.app.R;
import jp.norrilor.brits.android.filer.model.FileInfo;
import jp.norrilor.brits.android.filer.model.FileNode;
import jp.norrilor.brits.android.filer.ui.bookmark.BookmarkFragment;
import jp.norrilor.brits.android.filer.ui.dialog.AlertDialogs;
import jp.norrilor.brits.android.filer.ui.file.BaseFileListFragment;
import jp.norrilor.brits.android.filer.ui.file.BreadcrumbFragment;
import jp.norrilor.brits.android.filer.ui.file.EditableFileListFragment;
import jp.norrilor.brits.android.filer.ui.file.FileHierarchyFragment;
import jp.norrilor.brits.android.filer.ui.file.MenuFileListFragment;
import jp.norrilor.brits.android.filer.ui.storage.StorageFragment;
import jp.norrilor.brits.android.filer.util.FileUtils;

public class FileListActivity extends BaseFileListActivity {
    /**
     * Created only when a drawer layout exists; onPostCreate and onConfigurationChanged skip it
     * while it is null.
     */
    private ActionBarDrawerToggle drawerToggle;

    /**
     * 階層表示をセットする
     */
    private void showHierarchy(File file) {
        // The hierarchy container's tag in the layout chooses a breadcrumb bar ("bread") or a
        // tree. The list fragment is only created when the content slot is empty, so a fragment
        // the framework restored keeps its state. file is null when permission is missing, and
        // onPermissionGranted sets the directory later.
        FragmentManager fragmentManager = getFragmentManager();
        if (findViewById(R.id.file_hierarchy).getTag().equals("bread")) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.file_hierarchy, new BreadcrumbFragment()).commit();
        } else {
            getFragmentManager().beginTransaction()
                    .replace(R.id.file_hierarchy, new FileHierarchyFragment()).commit();
        }

        if (fragmentManager.findFragmentById(R.id.content) == null) {
            EditableFileListFragment fragment = EditableFileListFragment.newInstance(file);
            fragmentManager.beginTransaction().replace(R.id.content, fragment).commit();
        }
        // FragmentをすぐにFragmentManagerに入れる
        fragmentManager.executePendingTransactions();
    }

    private void openFile(File file, String mimeType, boolean chooseViewer) {
        // A null or empty type, as onNavigate and onFileOpened pass, means guess from the file; if
        // the guess is also empty, the user picks a type in a dialog instead of a viewer being
        // launched.
        if (TextUtils.isEmpty(mimeType)) {
            mimeType = FileUtils.getMimeType(file);
        }

        if (TextUtils.isEmpty(mimeType)) {
            showFileTypeDialog(file, chooseViewer);
        } else {
            launchViewer(file, mimeType, chooseViewer);
        }
    }

    private void setHierarchyVisible(boolean visible) {
        View view = findViewById(R.id.file_hierarchy);
        View content = findViewById(R.id.content);
        View cover = findViewById(R.id.container_cover);
        View spinnerTriangle = findViewById(R.id.spinner_triangle);
        // The panel only exists in layouts with a cover view; elsewhere this does nothing. The
        // panel counts as shown when its translation is 0, so a call that matches the current
        // state starts no animation.
        if (cover != null) {
            int contentY;
            int hierarchyY;
            int height = getResources().getDimensionPixelSize(R.dimen.hierarchy_height);
            int shortTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
            boolean shown = view.getTranslationY() == 0;

            // アニメーションをかける
            if (shown != visible) {
                // Example with a hierarchy height of 200px: showing moves the panel from -200 to
                // 0, moves the list down to 200 and turns the spinner triangle to -180 degrees;
                // hiding reverses all three.
                contentY = visible ? height : 0;
                hierarchyY = visible ? 0 : -height;
                // The cover is visible only while the panel is open, so a tap outside the panel
                // closes it (see setupHierarchyPanel).
                cover.setVisibility(visible ? View.VISIBLE : View.GONE);
                AnimatorSet set = new AnimatorSet();
                set.setInterpolator(AnimationUtils.loadInterpolator(this, android.R.interpolator.fast_out_slow_in));
                set.setDuration(shortTime);
                set.playTogether(
                        ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, hierarchyY),
                        ObjectAnimator.ofFloat(content, View.TRANSLATION_Y, contentY),
                        ObjectAnimator.ofFloat(spinnerTriangle, View.ROTATION, visible ? -180 : 0)
                );
                set.start();
            }
        }
    }

    private void launchViewer(File file, String mimeType, boolean chooseViewer) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), mimeType);
        try {
            if (chooseViewer || mimeType.equals("*/*")) {
                startActivityForResult(Intent.createChooser(intent, null), 3);
            } else {
                startActivityForResult(intent, 3);
            }
        } catch (ActivityNotFoundException e) {
            // No installed activity handles the intent, so the user gets a short message instead.
            Toast.makeText(this, R.string.app_not_found, Toast.LENGTH_SHORT).show();
        }
    }

    private void showFileTypeDialog(File file, boolean chooseViewer) {
        // The file path and the chooser flag travel in the dialog's arguments and come back under
        // the same keys in onDialogButton. The items must stay index-aligned with
        // R.array.file_type_mime_types.
        AlertDialogs.Builder builder = new AlertDialogs.Builder();
        Bundle args = new Bundle();
        args.putString("file", file.getPath());
        args.putBoolean("app_choose", chooseViewer);
        builder.setArguments(args);
        builder.setTitle(getString(R.string.file_type));
        builder.setItems(getResources().getTextArray(R.array.file_types));
        builder.build().show(getFragmentManager(), "file_select");
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The home button shows the menu icon, and in onOptionsItemSelected it opens or closes the
        // drawer rather than navigating up.
        setActionBar(toolbar);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setTitle(null);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_menu);
        }
    }

    private void onTitleLongPress() {
        MenuFileListFragment listFragment = getFileListFragment();
        if (listFragment != null) {
            listFragment.scrollToTop();
        }
    }

    private void toggleHierarchy() {
        View hierarchyView = findViewById(R.id.file_hierarchy);
        // A negative translation means the panel is off screen, so this call shows it; otherwise
        // it hides it.
        boolean visible = (hierarchyView.getTranslationY() < 0);
        setHierarchyVisible(visible);
    }

    private void refreshBookmarks() {
        BookmarkFragment fragment = getBookmarkFragment();
        if (fragment != null) {
            fragment.reload();
        }
    }

    private File resolveStartDirectory() {
        File dir = null;
        Intent intent = getIntent();
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(Intent.ACTION_VIEW)) {
                dir = getFileFromIntent(intent);
            }
        }

        // Fallback order: the directory from a VIEW intent, then the saved home directory, then
        // the default home path, which is returned without being checked.
        if (!FileUtils.isReadableDirectory(dir)) {
            dir = settings.getHomeDirectory();
            if (!FileUtils.isReadableDirectory(dir)) {
                dir = new File(settings.getDefaultHomePath());
            }
        }
        return dir;
    }

    @Override
    public void onNavigate(File file, boolean chooseViewer) {
        openFile(file, null, chooseViewer);
    }

    @Override
    public void onDialogButton(String tag, Bundle args, int which, boolean checked) {
        super.onDialogButton(tag, args, which, checked);

        if (tag.equals("file_select")) {
            // which is negative when no list item was chosen, so nothing opens.
            if (which >= 0) {
                String path = args.getString("file");
                boolean chooseViewer = args.getBoolean("app_choose");
                // The chosen index selects the parallel MIME entry; for example, picking item 2
                // reopens the file with the third MIME type. When that entry is non-empty,
                // openFile goes straight to launchViewer instead of showing the dialog again.
                String[] mime_types = getResources().getStringArray(R.array.file_type_mime_types);
                if (path != null) {
                    openFile(new File(path), mime_types[which], chooseViewer);
                }
            }
        }
    }

    @Override
    public void onLocationChanged(FileNode node) {
        super.onLocationChanged(node);

        // Drawerのステータス表示を更新
        StorageFragment storageFragment = getStorageFragment();
        // The storage view and the hierarchy fragment may be absent from the layout, hence the
        // null checks. The panel is then hidden, so choosing an entry inside it also closes it.
        if (storageFragment != null) {
            storageFragment.setVolume(node);
        }

        // Hierarchyを更新
        BaseFileListFragment fragment = getFileHierarchyFragment();
        if (fragment != null) {
            fragment.setDirectory(node.getFile());
        }

        // hierarchyをしまう
        setHierarchyVisible(false);
    }

    @Override
    public void onFileOpened(FileInfo fileInfo) {
        // Here the app-chooser choice comes from settings, while onNavigate lets its caller
        // decide.
        openFile(fileInfo.file, null, settings.isShowAppChooser());
    }

    @Override
    public void onEntryChosen(FileNode node) {
        super.onEntryChosen(node);
        // After the base class navigates, the start drawer is closed if it is open.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        }
    }

    @Override
    protected void onPermissionGranted() {
        super.onPermissionGranted();
        MenuFileListFragment listFragment = getFileListFragment();
        if (listFragment != null) {
            // Before permission was granted the list was created without a directory (see
            // onCreate), so the start directory is applied now.
            listFragment.setDirectory(resolveStartDirectory());
            listFragment.restoreDirectory();
        }
    }

    @Override
    public void finish() {
        // 確認ダイアログを出す
        if (settings.isConfirmExit()) {
            showConfirmExitDialog();
        } else {
            exitActivity();
        }
    }

    @Override
    protected void onStorageChanged() {
        super.onStorageChanged();
        // A storage change and a user refresh both reload the bookmark list as well.
        refreshBookmarks();
    }

    @Override
    public void onRefreshRequested() {
        super.onRefreshRequested();
        refreshBookmarks();
    }

    @Override
    protected void setupDrawer() {
        super.setupDrawer();
        if (drawerLayout != null) {
            // The drawer indicator is disabled so the toolbar keeps the ic_menu icon from
            // setupToolbar, and home clicks reach onOptionsItemSelected.
            drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.open_bookmark, R.string.close_bookmark);
            drawerToggle.setDrawerIndicatorEnabled(false);
            drawerLayout.addDrawerListener(drawerToggle);
        }
    }

    protected void setupHierarchyPanel() {
        View titleContainer = findViewById(R.id.title_container);
        View cover = findViewById(R.id.container_cover);
        // Only layouts with both a title container and a cover get the panel. A tap on the title
        // toggles it, a long press scrolls the list to the top, and a tap on the cover closes it.
        // The panel starts hidden, one panel height above its place.
        if (titleContainer != null && cover != null) {
            titleContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleHierarchy();
                }
            });
            titleContainer.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    onTitleLongPress();
                    return true;
                }
            });
            cover.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setHierarchyVisible(false);
                }
            });
            int height = getResources().getDimensionPixelSize(R.dimen.hierarchy_height);
            View view = findViewById(R.id.file_hierarchy);
            view.setTranslationY(-height);
        }
    }

    protected BaseFileListFragment getFileHierarchyFragment() {
        return (BaseFileListFragment) getFragmentManager().findFragmentById(R.id.file_hierarchy);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 3 is the viewer started in launchViewer. A VIEW result naming a readable
        // directory navigates there, and the app's refresh action reloads the list. Whatever the
        // result, refresh() runs afterwards, even when the viewer was cancelled.
        if (!isFinishing()) {
            if (requestCode == 3) {
                if (resultCode == RESULT_OK && data != null) {
                    String action = data.getAction();
                    if (action != null && action.equals(Intent.ACTION_VIEW)) {
                        File file = getFileFromIntent(data);
                        MenuFileListFragment listFragment = getFileListFragment();
                        if (FileUtils.isReadableDirectory(file) && listFragment != null) {
                            onEntryChosen(new FileNode(file, null));
                        }
                    } else if (action != null && action.equals("jp.norrilor.brits.android.filer.ACTION_REFRESH")) {
                        MenuFileListFragment listFragment = getFileListFragment();
                        if (listFragment != null) {
                            listFragment.reload(true, false);
                        }
                    }
                }
                refresh();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        setupToolbar();
        setupHierarchyPanel();
        // Without permission the fragments are still created, and onPermissionGranted fills in the
        // directory once permission is granted.
        if (ensurePermission()) {
            showHierarchy(resolveStartDirectory());
        } else {
            showHierarchy(null);
        }
    }

    /**
     * ホームボタンの処理
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        // The home button toggles the drawer only when a drawer exists; otherwise the base class
        // handles it.
        if (item.getItemId() == android.R.id.home && drawerLayout != null) {
            toggleDrawer(Gravity.START);
            ret = true;
        } else {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    /**
     * ドロワーの状態を同期する
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (drawerToggle != null) {
            // Matches the toggle to the drawer's restored open or closed state.
            drawerToggle.syncState();
        }
    }

    protected BookmarkFragment getBookmarkFragment() {
        return (BookmarkFragment) getFragmentManager().findFragmentById(R.id.bookmark_fragment);
    }

    protected StorageFragment getStorageFragment() {
        return (StorageFragment) getFragmentManager().findFragmentById(R.id.storage_fragment);
    }
}
