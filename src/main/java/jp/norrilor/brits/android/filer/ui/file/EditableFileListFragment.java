/*
 * Adds editing to the file list: a multi-choice action mode over checked items, with copy, cut,
 * paste, delete, rename, shortcut, compress, extract, share, open-with, open-location and
 * properties. Dialog-driven actions live in view-less task fragments found by tag and targeted
 * back at this fragment, and their listener callbacks wrap the user's choice in TaskParams queued
 * on FileOperationService. The service is started and bound in onResume and unbound in onPause, so
 * fileService is non-null only in between, and requests outside that window are dropped. A
 * finished task reloads the list, and the paste button follows whether a copy task holds sources.
 */
package jp.norrilor.brits.android.filer.ui.file;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.norrilor.brits.android.filer.app.R;
import jp.norrilor.brits.android.filer.model.FileInfo;
import jp.norrilor.brits.android.filer.service.FileOperationService;
import jp.norrilor.brits.android.filer.service.task.TaskParams;
import jp.norrilor.brits.android.filer.service.task.TaskResult;
import jp.norrilor.brits.android.filer.task.CompressTask;
import jp.norrilor.brits.android.filer.task.CopyTask;
import jp.norrilor.brits.android.filer.task.DeleteTask;
import jp.norrilor.brits.android.filer.task.ExtractTask;
import jp.norrilor.brits.android.filer.task.RenameTask;
import jp.norrilor.brits.android.filer.task.ShortcutTask;
import jp.norrilor.brits.android.filer.util.FileUtils;
import jp.norrilor.brits.android.filer.util.ShareUtils;

/**
 * A fragment representing a list of files.
 */
public class EditableFileListFragment extends MenuFileListFragment
        implements AbsListView.MultiChoiceModeListener,
        CompressTask.CompressListener, CopyTask.CopyListener, DeleteTask.DeleteListener,
        ExtractTask.ExtractListener, RenameTask.RenameListener,
        ShortcutTask.ShortcutListener, FileOperationService.ServiceListener {

    /**
     * The open contextual mode, or null. It is set in onCreateActionMode, cleared in
     * onDestroyActionMode and finishActionMode, and tested before every use.
     */
    private ActionMode actionMode;

    /**
     * Contextual items cached by onCreateActionMode for onPrepareActionMode; selectAllItem comes
     * from the options menu in onCreateOptionsMenu instead.
     */
    private MenuItem renameItem = null;
    private MenuItem extractItem = null;
    private MenuItem shortcutItem = null;
    private MenuItem openLocationItem = null;
    private MenuItem openWithItem = null;
    private MenuItem selectAllItem = null;

    /**
     * Non-null only while bound: set on connection, cleared on disconnection and in
     * unbindFileService.
     */
    private FileOperationService fileService;
    /**
     * True only inside selectAll, to hold back the per-item refreshes.
     */
    private boolean selectingAll = false;


    /**
     * バインドで接続したときの処理
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast to the service's local binder assumes the service runs in this process.
            fileService = ((FileOperationService.LocalBinder) service).getService();
            fileService.addListener(EditableFileListFragment.this);
            // While this fragment is bound the service leaves the foreground; onPause puts it back
            // there if it is still busy.
            fileService.stopForegroundNotification();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the reference is dropped here; the listener is not removed, unlike in
            // unbindFileService.
            fileService = null;
        }
    };


    /**
     * Returns null unless exactly one item is checked, its path is non-empty and its file still
     * exists. Callers treat null as "nothing to do".
     */
    private File getSingleSelectedFile() {
        List<FileInfo> items = adapter.getCheckedItems();
        // With two checked items, for example, this returns null and the single-item actions do
        // nothing.
        if (items.size() != 1) {
            return null;
        }

        FileInfo fileInfo = items.get(0);
        // An empty path rejects the item before its file is touched.
        if (TextUtils.isEmpty(fileInfo.path)) {
            return null;
        }

        File file = fileInfo.file;
        if (!file.exists()) {
            return null;
        }

        return file;
    }

    /**
     * Collects every checked file without checking that it exists. The list is empty when nothing
     * is checked.
     */
    private List<File> getSelectedFiles() {
        List<File> files = new ArrayList<File>();

        List<FileInfo> items = adapter.getCheckedItems();
        for (FileInfo fileInfo : items) {
            files.add(fileInfo.file);
        }

        return files;
    }

    /**
     * 貼り付けボタンの状態を更新
     */
    private void updateFabState() {
        // The paste button animates alpha and both scales to the same value, so a hidden button is
        // also shrunk to zero.
        final float showAlpha = 1f;
        final float hideAlpha = 0f;

        final float finalAlpha;
        // The button is shown only while the copy task holds sources and the list is a real
        // directory. Search results have no directory to paste into.
        if (isCopyTaskRunning() && !location.hasInfo()) {
            finalAlpha = showAlpha;
            // Enabled and clickable change at once, before the animation finishes, so a fading
            // button no longer takes clicks.
            fab.setEnabled(true);
            fab.setClickable(true);
        } else {
            finalAlpha = hideAlpha;
            fab.setEnabled(false);
            fab.setClickable(false);
        }

        AnimatorSet set = new AnimatorSet();
        set.setInterpolator(AnimationUtils.loadInterpolator(
                getActivity(), android.R.interpolator.fast_out_slow_in));
        set.setDuration(getResources().getInteger(android.R.integer.config_longAnimTime));
        set.playTogether(
                ObjectAnimator.ofFloat(fab, View.ALPHA, finalAlpha),
                ObjectAnimator.ofFloat(fab, View.SCALE_X, finalAlpha),
                ObjectAnimator.ofFloat(fab, View.SCALE_Y, finalAlpha)
        );
        set.start();
    }

    /**
     * 削除ダイアログ表示
     */
    private void showDeleteDialog() {
        final List<File> files = getSelectedFiles();

        FragmentManager fm = getFragmentManager();
        // The task is a fragment without a view, found by its tag and reused if it already exists,
        // so there is never more than one.
        DeleteTask task = (DeleteTask) fm.findFragmentByTag("DeleteTaskFragment");
        if (task == null) {
            task = new DeleteTask();
            task.setTargetFragment(this, 0);

            fm.beginTransaction().add(task, "DeleteTaskFragment").commit();
            // The fragment must be attached before showConfirm is called on it.
            fm.executePendingTransactions();
        }

        // Deletion itself is queued later, from onDelete.
        task.showConfirm(files, getString(R.string.confirm_delete));
    }

    /**
     * 共有の実行
     */
    private void shareSelected() {
        List<FileInfo> items = adapter.getCheckedItems();
        int count = items.size();

        // With no checked items nothing is shared.
        if (count == 1)
            ShareUtils.shareFile(getActivity(), items.get(0).file);
        else if (count > 1) {
            ShareUtils.shareFiles(getActivity(), items);
        }
    }

    /**
     * コピーされるファイルがあるかチェック
     *
     * @return コピータスクに子ファイルエントリがあればtrue
     */
    private boolean isCopyTaskRunning() {
        FragmentManager fm = getFragmentManager();
        CopyTask task = (CopyTask) fm.findFragmentByTag("CopyTaskFragment");
        // A copy task that is attached but has no sources counts as not running.
        return task != null && task.hasSources();
    }

    /**
     * 貼り付け/コピー処理中止
     */
    private void pasteOrCancel() {
        FragmentManager fm = getFragmentManager();
        CopyTask task = (CopyTask) fm.findFragmentByTag("CopyTaskFragment");

        if (task != null) {
            // コピーファイルがある場合は貼り付けを継続
            if (task.hasSources()) {
                // Sources are copied into the directory currently shown.
                task.startCopy(location.getFile());
            }
            // 既に空の場合はタスクを削除して終了
            else {
                // Removing the empty task makes isCopyTaskRunning false, so the next menu refresh
                // hides the button.
                removeFragmentByTag("CopyTaskFragment");
            }
        }
    }

    /**
     * 名前変更ダイアログの表示
     */
    private void showRenameDialog() {
        // A null selection ends the action silently, as in the shortcut and extract dialogs.
        File file = getSingleSelectedFile();
        if (file == null)
            return;

        FragmentManager fm = getFragmentManager();
        RenameTask task = (RenameTask) fm.findFragmentByTag("RenameTaskFragment");
        if (task == null) {
            task = new RenameTask();
            task.setTargetFragment(this, 0);

            fm.beginTransaction().add(task, "RenameTaskFragment").commit();
            fm.executePendingTransactions();
        }

        task.open(file);
    }

    /**
     * ショートカットダイアログ表示
     */
    private void showShortcutDialog() {
        File file = getSingleSelectedFile();
        if (file == null)
            return;

        FragmentManager fm = getFragmentManager();
        ShortcutTask task = (ShortcutTask) fm.findFragmentByTag("ShortcutTaskFragment");
        if (task == null) {
            task = new ShortcutTask();
            task.setTargetFragment(this, 0);

            fm.beginTransaction().add(task, "ShortcutTaskFragment").commit();
            fm.executePendingTransactions();
        }

        task.open(file);
    }

    /**
     * 圧縮ダイアログ表示
     */
    private void showCompressDialog() {
        FragmentManager fm = getFragmentManager();
        CompressTask task = (CompressTask) fm.findFragmentByTag("CompressTaskFragment");
        if (task == null) {
            task = new CompressTask();
            task.setTargetFragment(this, 0);

            fm.beginTransaction().add(task, "CompressTaskFragment").commit();
            fm.executePendingTransactions();
        }

        // Sources are not checked for existence here, and the list may be empty when nothing is
        // checked.
        task.setSources(location.getFile(), getSelectedFiles());
    }

    /**
     * 解凍ダイアログ表示
     */
    private void showExtractDialog() {
        File file = getSingleSelectedFile();
        if (file == null)
            return;

        FragmentManager fm = getFragmentManager();
        ExtractTask task = (ExtractTask) fm.findFragmentByTag("ExtractFragment");
        if (task == null) {
            task = new ExtractTask();
            task.setTargetFragment(this, 0);

            fm.beginTransaction().add(task, "ExtractFragment").commit();
            fm.executePendingTransactions();
        }

        task.setArchive(file);
    }

    /**
     * 外部アプリで開く
     */
    private void openWithExternal() {
        File file = getSingleSelectedFile();
        // Directories cannot be opened in another app.
        if (file == null || file.isDirectory())
            return;

        // true is the chooseViewer argument of FileListListener.onNavigate.
        listener.onNavigate(file, true);
    }

    /**
     * ファイルの場所を開く
     */
    private void openFileLocation() {
        File file = getSingleSelectedFile();
        // A file directly under the filesystem root still has a parent, so this check only stops a
        // selected root itself.
        if (file == null || file.getParentFile() == null)
            return;

        // Navigation and refresh come before the action mode is closed, which clears the
        // selection.
        navigateTo(file.getParentFile(), true);
        refresh(true);
        finishActionMode();
    }

    /**
     * タイトルを選択状態に更新
     *
     * @param actionMode アクションモード
     */
    private void updateActionModeTitle(ActionMode actionMode) {
        // The title is the msg_selected format filled with the checked count, for example 3 for
        // three checked rows; a null mode is skipped.
        if (actionMode != null)
            actionMode.setTitle(String.format(
                    getString(R.string.msg_selected), adapter.checkedCount()));
    }

    /**
     * 新しいインスタンスの生成
     *
     * @return 新しいインスタンス
     */
    public static EditableFileListFragment newInstance(File dir) {
        EditableFileListFragment fragment = new EditableFileListFragment();

        Bundle args = new Bundle();
        // With no directory, the arguments bundle is still set, just without the "directory"
        // entry.
        if (dir != null) {
            // ARG_DIRECTORY is the key the superclass reads the starting directory from.
            args.putSerializable(ARG_DIRECTORY, dir);
        }
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * 選択ファイルをコピー/切り取りの対象として登録
     *
     * @param copy コピーならtrue、切り取りならfalse
     */
    private void copyOrCut(boolean copy) {
        List<File> files = getSelectedFiles();

        FragmentManager fm = getFragmentManager();
        CopyTask task = (CopyTask) fm.findFragmentByTag("CopyTaskFragment");
        if (task == null) {
            task = new CopyTask();
            task.setTargetFragment(this, 0);

            fm.beginTransaction().add(task, "CopyTaskFragment").commit();
            fm.executePendingTransactions();
        }

        // Replaces any sources registered earlier; the second argument is 1 for copy and 2 for
        // cut.
        task.setSources(files, copy ? 1 : 2);
        Toast.makeText(getActivity(), getText(copy ? R.string.copy : R.string.cut), Toast.LENGTH_SHORT).show();
        // Invalidating the menu runs onPrepareOptionsMenu, which fades in the paste button.
        invalidateMenu();
        finishActionMode();
    }

    @Override
    protected void setupViews() {
        super.setupViews();

        // The choice listener is attached again each time the views are built. An action mode that
        // is still open is restored on the adapter.
        adapter.setChoiceListener(this);
        if (actionMode != null) {
            // Restores an open action mode on the rebuilt adapter, so the checked rows keep their
            // contextual menu.
            adapter.ensureActionMode();
        }

        // 貼り付けボタンのセットアップ
        fab.setVisibility(View.VISIBLE);
        // The button starts in the same hidden state that updateFabState animates to, so showing
        // it grows it from nothing.
        fab.setScaleY(0f);
        fab.setScaleX(0f);
        fab.setAlpha(0f);
        fab.setClickable(false);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Paste copies into the current directory, or removes a copy task that is already
                // empty.
                pasteOrCancel();
            }
        });
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        boolean handled = true;

        int id = item.getItemId();
        switch (id) {
            case R.id.menu_copy:
                copyOrCut(true);
                break;
            case R.id.menu_cut:
                copyOrCut(false);
                break;
            case R.id.menu_delete:
                showDeleteDialog();
                break;
            case R.id.menu_share:
                shareSelected();
                break;
            case R.id.menu_rename:
                showRenameDialog();
                break;
            case R.id.menu_create_shortcut:
                showShortcutDialog();
                break;
            case R.id.menu_compress:
                showCompressDialog();
                break;
            case R.id.menu_extract:
                showExtractDialog();
                break;
            case R.id.menu_open_with:
                openWithExternal();
                break;
            case R.id.menu_open_file_location:
                openFileLocation();
                break;
            case R.id.menu_property:
                showPropertyDialog();
                break;
            default:
                // Unknown ids return false so that the platform can pass them on.
                handled = false;
                break;
        }

        return handled;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Stored so that other methods can update or close the mode.
        actionMode = mode;

        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.fragment_file_list_context, menu);

        // These items are cached here because onPrepareActionMode reads them without null checks.
        // That method relies on this one running first.
        renameItem = menu.findItem(R.id.menu_rename);
        extractItem = menu.findItem(R.id.menu_extract);
        shortcutItem = menu.findItem(R.id.menu_create_shortcut);
        openWithItem = menu.findItem(R.id.menu_open_with);
        openLocationItem = menu.findItem(R.id.menu_open_file_location);

        // The title shows the checked count from the start.
        updateActionModeTitle(mode);
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // onPrepareOptionsMenu relies on this lookup having found the item.
        selectAllItem = menu.findItem(R.id.menu_select_all);
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Clearing the reference makes invalidateMenu and finishActionMode skip the closed mode.
        actionMode = null;
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        // Each check change updates the title and the contextual menu, except while selectAll
        // runs.
        refreshActionModeIfNotSelectingAll();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        int id = item.getItemId();
        switch (id) {
            case R.id.menu_select_all:
                selectAll();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();

        // While the service is busy it stays in the foreground so the work survives. Otherwise it
        // is stopped; a bound service only ends once it is also unbound below.
        if (fileService != null && fileService.isBusy()) {
            // ファイル操作中の場合はサービスを継続する
            fileService.startForegroundNotification();
        } else {
            // それ以外は停止する
            getActivity().stopService(new Intent(getActivity(), FileOperationService.class));
        }

        // Unbinding on every pause pairs with the bind in onResume, and the next resume binds
        // again.
        unbindFileService();
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Read-only mode hides open-with below.
        boolean readonly = settings.isReadOnly();

        int checkedCount = adapter.checkedCount();
        File file = getSingleSelectedFile();
        // The file is null unless exactly one item is checked. The type only matters when exactly
        // one item is checked.
        int type = FileUtils.getFileType(file);

        // 選択数とファイル種別に応じてメニューの表示を切り替え
        renameItem.setVisible(checkedCount == 1);
        extractItem.setVisible(checkedCount == 1 && type == 60);
        shortcutItem.setVisible(checkedCount == 1);
        // Open-with is hidden in read-only mode.
        openWithItem.setVisible(checkedCount == 1 && type != 1 && !readonly);
        // Open-location is offered only when the location has info, the same case in which
        // updateFabState hides paste.
        openLocationItem.setVisible(location.hasInfo() && checkedCount == 1);

        return true;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Select-all is shown whenever the options menu is prepared; selectAllItem must have been
        // found in onCreateOptionsMenu.
        selectAllItem.setVisible(true);

        // updateFabState needs the activity and its resources, so it runs only while the fragment
        // is attached.
        if (isAdded()) {
            updateFabState();
        }
    }

    @Override
    public void onResume() {
        // Starting the service before binding keeps it running after onPause unbinds, until
        // onPause stops it while it is idle.
        super.onResume();

        // サービスをスタートしてから接続する
        getActivity().startService(new Intent(getActivity(), FileOperationService.class));
        bindFileService();
    }

    /**
     * BIND_AUTO_CREATE creates the service if needed. The connection arrives later through
     * serviceConnection, so fileService stays null until then.
     */
    void bindFileService() {
        // バインドでサービスに接続
        getActivity().bindService(
                new Intent(getActivity(), FileOperationService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    void unbindFileService() {
        // リスナ解除してバインド解除
        if (fileService != null) {
            // The listener is removed before the reference is dropped, so the service stops
            // calling back into a paused fragment.
            fileService.removeListener(this);
            fileService = null;
        }
        // unbindService is called whether or not the connection has arrived.
        getActivity().unbindService(serviceConnection);
    }

    @Override
    public void invalidateMenu() {
        super.invalidateMenu();

        // Also re-runs onPrepareActionMode so the contextual items follow the new selection.
        if (actionMode != null) {
            actionMode.invalidate();
        }
    }

    protected void selectAll() {
        // The flag is true only while checkAll runs. Any onItemCheckedStateChanged calls made
        // during it skip the refresh, and one refresh follows instead.
        selectingAll = true;
        adapter.checkAll();
        selectingAll = false;

        refreshActionModeIfNotSelectingAll();
    }

    protected void showPropertyDialog() {
        // 選択されたファイルを取得
        List<File> files = getSelectedFiles();

        // 選択がある場合はプロパティを表示
        if (files.size() > 0) {
            showFileDetails(files);
        }
    }

    private void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
            // Cleared here as well, not only in onDestroyActionMode, so later calls in the same
            // callback see no mode.
            actionMode = null;
        }
    }

    /**
     * Shared by check changes and selectAll: it updates the title and re-prepares both menus.
     */
    private void refreshActionModeIfNotSelectingAll() {
        if (!selectingAll) {
            updateActionModeTitle(actionMode);
            invalidateMenu();
        }
    }

    @Override
    public void onQueueEmpty() {

    }

    @Override
    public void onCopy(int mode, File targetDir, List<File> sources, boolean overwrite) {
        // If the service is not connected, the request is dropped without notice.
        if (fileService != null) {
            // The request is only queued here; the mode and overwrite flag pass through from the
            // copy task unchanged.
            TaskParams params = new TaskParams();
            params.mode = mode;
            params.targetDir = targetDir;
            params.files = sources;
            params.overwrite = overwrite;

            fileService.enqueue(params);
        }
    }

    @Override
    public void onExtract(File source, File targetDir, boolean overwrite) {
        if (fileService != null) {
            // The single archive is wrapped in a list because the task parameters take a file
            // list.
            List<File> archives = new ArrayList<File>();
            archives.add(source);

            TaskParams params = new TaskParams();
            // Modes used in this class: 0 delete, 3 extract, 4 compress, and the copy task's own
            // mode for copy and cut.
            params.mode = 3;
            params.targetDir = targetDir;
            params.files = archives;
            // Extract and compress take the zip encoding from the settings at the time they are
            // queued.
            params.encoding = settings.getZipEncoding();
            params.overwrite = overwrite;

            fileService.enqueue(params);
        }
        // The action mode closes whether or not the request was queued.
        finishActionMode();
    }

    @Override
    public void onCompress(File target, List<File> sources) {
        if (fileService != null) {
            TaskParams params = new TaskParams();
            params.mode = 4;
            // For compress, targetDir holds the target handed over by CompressTask.
            params.targetDir = target;
            params.files = sources;
            params.encoding = settings.getZipEncoding();

            fileService.enqueue(params);
        }
        finishActionMode();
    }

    @Override
    public void onDelete(List<File> files) {
        if (fileService != null) {
            TaskParams params = new TaskParams();
            // Delete needs no target directory or overwrite flag.
            params.mode = 0;
            params.files = files;

            fileService.enqueue(params);
        }
        finishActionMode();
    }

    @Override
    public void onTaskStarted(TaskParams params) {

    }

    @Override
    public void onTaskProgress(TaskParams params, int progress) {

    }

    @Override
    public void onTaskResult(TaskParams params, TaskResult result) {
        // The list is reloaded after every finished task, whatever its result.
        resetList();
        reload(true, false);
    }

    @Override
    public void onRenamed() {
        resetList();
        // A rename reloads through refresh(false) rather than reload, then closes the action mode.
        refresh(false);
        finishActionMode();
    }

    @Override
    public void onShortcutCreated(Intent intent) {
        Activity activity = getActivity();

        // The shortcut is created by sending the broadcast intent built by the task.
        activity.sendBroadcast(intent);
        // sendBroadcast does not wait for the broadcast to be handled, so the toast follows at
        // once.
        Toast.makeText(activity, getString(R.string.shortcut_created), Toast.LENGTH_SHORT).show();
        finishActionMode();
    }


}
