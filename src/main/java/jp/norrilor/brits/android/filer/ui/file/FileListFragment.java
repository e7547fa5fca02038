/*
 * Shows one directory's entries in a RecyclerView and handles moving between directories, with a
 * back history, pull-to-refresh and a footer snack bar for background tasks. setLocation switches
 * the current FileNode, loads that node's view option and clears the list. loadFileList then
 * starts a FileListTask, and its onListed callback fills and sorts the adapter and restores the
 * scroll position from the Sorting carried as the task tag. The views found in onViewCreated must
 * exist before any navigation or load. Location changes, file opens and long clicks go to the
 * activity's FileListListener, or to an empty implementation when the activity lacks one.
 */
package jp.norrilor.brits.android.filer.ui.file;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Comparator;
import java.util.List;

import jp.norrilor.brits.android.filer.app.R;
import jp.norrilor.brits.android.filer.model.FileInfo;
import jp.norrilor.brits.android.filer.model.FileNode;
import jp.norrilor.brits.android.filer.model.Sorting;
import jp.norrilor.brits.android.filer.model.ViewOption;
import jp.norrilor.brits.android.filer.model.ViewState;
import jp.norrilor.brits.android.filer.service.AppSettings;
import jp.norrilor.brits.android.filer.service.ViewOptionStore;
import jp.norrilor.brits.android.filer.service.sort.SortFactory;
import jp.norrilor.brits.android.filer.task.FileListTask;
import jp.norrilor.brits.android.filer.ui.view.MultiSwipeRefreshLayout;
import jp.norrilor.brits.android.filer.ui.view.list.GridLayoutManagerEx;
import jp.norrilor.brits.android.filer.ui.view.list.ItemClickListener;
import jp.norrilor.brits.android.filer.util.FileHistory;
import jp.norrilor.brits.android.filer.util.PermissionUtils;

public class FileListFragment extends Fragment implements
        SwipeRefreshLayout.OnRefreshListener, FileListTask.FileListListener, FileOperationFragment.TaskListener, ItemClickListener {
    protected AppSettings settings;
    protected FileAdapter adapter;
    protected ViewOption viewOption;
    /**
     * The running list task, or null; onListed and onPause clear it, and setupViews checks it to
     * turn the refresh spinner back on.
     */
    protected FileListTask loadTask;

    protected View contentView = null;
    protected MultiSwipeRefreshLayout refreshLayout = null;
    protected RecyclerView recyclerView = null;
    protected TextView emptyView = null;
    protected View footerView = null;
    protected View fab = null;
    protected View fabUp = null;

    /**
     * Start directory from the arguments or saved state; restoreDirectory opens it and
     * onSaveInstanceState stores it.
     */
    protected File directory = null;
    /**
     * Current node; null until the first setLocation and again after clearState.
     */
    protected FileNode location = null;
    /**
     * Stack of earlier nodes with their scroll positions; createHistoryEntry fills it and
     * popHistory consumes it.
     */
    protected FileHistory history = new FileHistory();
    /**
     * Last clicked entry, set in onItemClick and cleared by clearState.
     */
    protected FileInfo selectedEntry = null;

    protected FileListListener listener = null;
    protected FileListHost navigator = null;

    /**
     * 起動時に表示するディレクトリを表す引数名。
     */
    public static final String ARG_DIRECTORY = "directory";

    /**
     * Gives per-row column spans to the grid managers built by createLayoutManager.
     */
    private GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
        @Override
        public int getSpanSize(int position) {
            // Returns a single span if called before the views or adapter exist, or after
            // onDestroyView has dropped the list.
            if (recyclerView == null || adapter == null) {
                return 1;
            }
            RecyclerView.LayoutManager layout = recyclerView.getLayoutManager();
            if (!(layout instanceof GridLayoutManager)) {
                return 1;
            }
            // 種別 1 の項目は一行全体を占める
            int type = adapter.getItemViewType(position);
            // With a span count of 4, a type 1 row returns 4 and every other row returns 1.
            if (type == 1) {
                return ((GridLayoutManager) layout).getSpanCount();
            }
            return 1;
        }
    };

    /**
     * スクロール位置を復元する。
     *
     * @param sorting スクロール位置の情報
     */
    private void restoreScrollPosition(Sorting sorting) {
        // A null Sorting means scroll to the top; refresh(true) and any reload with scrollTop pass
        // null.
        if (sorting == null) {
            recyclerView.scrollToPosition(0);
        } else {
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            // The Sorting's mode is used as the adapter position and its direction as the pixel
            // offset from the top; the grid managers from createLayoutManager are
            // LinearLayoutManagers too, so they take this branch as well.
            if (layoutManager instanceof LinearLayoutManager) {
                ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(
                        sorting.getMode(), sorting.getDirection());
            }
        }
    }

    /**
     * リストアイテムの配置を作成する。
     *
     * @param columnWidthRes 項目の大きさを表すリソースID
     * @return 新しいレイアウトマネージャ
     */
    private LinearLayoutManager createLayoutManager(int columnWidthRes) {
        // Built with span count 1 and a column width taken from the given dimension; the span
        // lookup then stretches type 1 rows across all columns.
        final GridLayoutManagerEx lm = new GridLayoutManagerEx(getActivity(), 1);
        lm.setColumnWidth(getResources().getDimensionPixelSize(columnWidthRes));
        lm.setSpanSizeLookup(spanSizeLookup);
        return lm;
    }

    /**
     * 現在のスクロール位置を取得する。
     *
     * @return スクロール位置の情報
     */
    private Sorting getScrollPosition() {
        // Only the first visible position is stored, in the mode field that restoreScrollPosition
        // reads back; direction is not set here.
        Sorting after = new Sorting();
        // The cast relies on every branch of setViewMode installing a LinearLayoutManager or a
        // subclass of it.
        LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
        after.setMode(lm.findFirstVisibleItemPosition());
        return after;
    }

    /**
     * 空メッセージを更新する。
     */
    private void updateEmptyView() {
        // A location with info gets a blank message and any other location gets the empty-folder
        // text; either way the message shows only when the adapter has no rows.
        if (location.hasInfo()) {
            emptyView.setText("");
        } else {
            emptyView.setText(R.string.empty_folder);
        }
        emptyView.setVisibility(adapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * ファイル情報を取得するタスクを作成する。
     *
     * @param after 取得後に復元するスクロール位置
     * @return 新しいタスク
     */
    protected FileListTask createLoadTask(Sorting after, int duration) {
        // The hidden-file setting and the delay from loadFileList go to the task; the Sorting
        // rides along as its tag so onListed can restore the position.
        FileListTask task = new FileListTask(this, settings.isShowHidden(), duration);
        task.setTag(after);
        return task;
    }

    /**
     * ファイル一覧に項目を選択した時の操作を定義する。
     *
     * @param position 選択された項目の位置
     */
    @Override
    public void onItemClick(int position) {
        // Positions without an entry yield null and the click is ignored.
        FileInfo file = adapter.getItem(position);
        if (file == null) {
            return;
        }
        selectedEntry = file;
        // Directories are opened in place; any other file is handed to the listener.
        if (file.directory) {
            navigateToFolder(file);
        } else {
            openFile(file);
        }
    }

    /**
     * 検索結果を表示する。
     */
    @Override
    public void onCountChanged(int count, boolean fromStoredResults, boolean limited) {
        // Counts replayed from stored results, and counts that arrive after the fragment is
        // detached, show no toast; getString needs an attached fragment.
        if (fromStoredResults || !isAdded()) {
            return;
        }
        String msg = null;
        // A stopped search takes precedence, so it never shows the found count even when count is
        // above zero.
        if (limited) {
            // 検索が中断された場合
            msg = getString(R.string.msg_search_stopped_many);
        } else if (count > 0) {
            // ファイルが見つかった場合
            msg = getResources().getQuantityString(R.plurals.search_found, count, count);
        } else {
            // ファイルが見つからなかった場合
            msg = getString(R.string.msg_search_not_found);
        }
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * 起動時のディレクトリを設定する。
     *
     * @param directory ディレクトリ
     */
    public void setDirectory(File directory) {
        // Only stores the value; the directory is shown once restoreDirectory runs.
        this.directory = directory;
    }

    /**
     * 選択したファイルをリスナーに渡す。
     *
     * @param file 選択したファイル
     */
    protected void openFile(FileInfo file) {
        // listener is assigned in onAttach, with an empty implementation as fallback, so it is not
        // null here.
        listener.onFileOpened(file);
    }

    /**
     * ファイル情報を取得した時の操作を定義する。
     */
    @Override
    public void onListed(FileListTask task, List<FileInfo> files) {
        // Cleared first so the task is forgotten even when the fragment is no longer attached.
        loadTask = null;
        if (!isAdded()) {
            return;
        }
        // ファイル一覧を更新する
        if (location.hasInfo() || location.isZipFile()) {
            // Only these node kinds cache their children, which lets loadFileList skip the spinner
            // when they already have them.
            location.setChildren(files);
        }
        // 一覧を表示する
        adapter.clearItems();
        Sorting after = (Sorting) task.getTag();
        // The key, which navigateUp sets to the folder just left, picks the entry to scroll to.
        String focusKey = after == null ? null : after.getKey();
        FileInfo newFocus = null;
        if (files != null) {
            for (FileInfo file : files) {
                adapter.add(file);
                // Only the first entry whose name matches is taken.
                if (newFocus == null && focusKey != null
                        && focusKey.equals(file.name)) {
                    newFocus = file;
                }
            }
            Comparator<FileInfo> cmp = SortFactory.create(viewOption.getSortItem(), viewOption.getSortDirection());
            // Sorting happens after all entries are added, so the focus index below is read from
            // the sorted order.
            adapter.sort(cmp);
            adapter.notifyDataSetChanged();
            if (newFocus != null && after != null) {
                // E.g. when coming up from folder b and b sorts to index 7, the scroll target
                // becomes row 7 with the offset left unchanged.
                after.setMode(adapter.indexOfItem(newFocus));
            }
            restoreScrollPosition(after);
        } else {
            // A null list means the directory could not be read; the rows stay cleared and the
            // empty message takes over.
            Toast.makeText(getActivity(), R.string.can_not_access, Toast.LENGTH_SHORT).show();
        }
        // 空メッセージを更新する
        updateEmptyView();
        // The spinner started by loadFileList is stopped and the content fades in on both success
        // and failure.
        refreshLayout.setRefreshing(false);
        animateContentIn();
    }

    /**
     * もう一度再描画する。
     */
    public void refresh(boolean scrollTop) {
        // Passes andContent false, so loadFileList discards cached children and reads the
        // directory again.
        reload(false, scrollTop);
    }

    /**
     * もう一度ファイル一覧を取得して再描画する。
     */
    public void reload(boolean andContent, boolean scrollTop) {
        // Without scrollTop, the current first visible row becomes the scroll target after
        // loading.
        Sorting after = scrollTop ? null : getScrollPosition();
        loadFileList(andContent, after);
    }

    /**
     * 指定したディレクトリに移動する。
     *
     * @param newDir ディレクトリ
     */
    public boolean navigateTo(File newDir, boolean addHistory) {
        // Builds a fresh node; returns false when already at that directory, in which case nothing
        // is cleared.
        return setLocation(new FileNode(newDir, null), addHistory);
    }

    /**
     * 違う位置かどうかを返す。
     *
     * @return 違う位置の場合true
     */
    protected boolean isDifferentLocation(FileNode newLocation) {
        // Only the File is compared, so two nodes for the same path count as the same location.
        if (location == null || !location.getFile().equals(newLocation.getFile())) {
            return true;
        }
        return false;
    }

    /**
     * 位置を切り替える。
     *
     * @param newLocation 位置
     * @return 位置が変わった場合true
     */
    public boolean setLocation(FileNode newLocation, boolean addHistory) {
        // 位置が変わっていない場合false
        if (!isDifferentLocation(newLocation)) {
            return false;
        }
        // The node being left is saved with its current scroll position, so goBack can restore
        // both.
        if (location != null && addHistory) {
            // 現在のフォルダをログに保存する
            createHistoryEntry(location);
        }
        // 位置を設定する
        location = newLocation;
        // Each directory may have its own view option. The list is cleared and the view mode
        // applied before listeners hear of the change. Nothing is loaded here; callers follow with
        // refresh or loadFileList.
        viewOption = ViewOptionStore.getInstance().getViewOption(getActivity(), location.getFile());
        resetList();
        setViewMode(viewOption.getViewMode());
        notifyLocationChanged();
        return true;
    }

    /**
     * 指定した項目をログに保存する。
     *
     * @param node 項目
     * @return 新しく保存した項目
     */
    protected ViewState createHistoryEntry(FileNode node) {
        ViewState state = new ViewState();
        state.setNode(node);
        // 現在のスクロール位置を保存する
        state.setOption(getScrollPosition());
        // ログに追加する
        history.push(state);
        return state;
    }

    /**
     * スナックバーを表示する。
     */
    @Override
    public void onTaskBegin() {
        setSnackBarVisible(true);
    }

    /**
     * スナックバーの表示状態を設定する。
     *
     * @param visible 表示状態にする場合true
     */
    protected void setSnackBarVisible(boolean visible) {
        // Shown means a translation of 0; hidden means shifted down by the bar height.
        int height = getResources().getDimensionPixelSize(R.dimen.snack_bar_height);
        int duration = getResources().getInteger(android.R.integer.config_shortAnimTime);
        // 表示設定を確認する
        float currentPos = footerView.getTranslationY();
        // Returns without animating when the bar is already in the wanted state.
        if ((currentPos == 0) == visible) {
            return;
        }
        // アニメーションを開始する
        AnimatorSet animSet = new AnimatorSet();
        animSet.setInterpolator(AnimationUtils.loadInterpolator(getActivity(), android.R.interpolator.fast_out_slow_in));
        animSet.setDuration(duration);
        animSet.playTogether(
                ObjectAnimator.ofFloat(footerView, View.TRANSLATION_Y, visible ? 0 : height));
        animSet.start();
    }


    /**
     * ファイル一覧の項目を長押しした時の操作を定義する。
     *
     * @param position 選択された項目の位置
     * @return イベントを処理した場合true, それ以外の場合false
     */
    @Override
    public boolean onItemLongClick(int position) {
        FileInfo file = adapter.getItem(position);
        // A position without an entry reports the event as unhandled.
        return file != null && handleLongClick(file);
    }

    /**
     * ファイルを長押しした時の操作を実行する。
     *
     * @param file 選択されたファイル
     * @return イベントを処理した場合true, それ以外の場合false
     */
    protected boolean handleLongClick(FileInfo file) {
        return listener.onFileLongClicked(file);
    }

    /**
     * スナックバーを隠す。
     */
    @Override
    public void onTaskEnd() {
        setSnackBarVisible(false);
    }

    /**
     * 表示形式を切り替える。
     *
     * @param viewMode 表示形式を表す値
     */
    protected void setViewMode(int viewMode) {
        // The mode is stored as a tag on the RecyclerView, so an unchanged mode does nothing; a
        // rebuilt view has no tag and always gets the mode applied.
        Integer currentMode = (Integer) recyclerView.getTag(R.id.view_mode);
        if (currentMode != null && currentMode == viewMode) {
            return;
        }
        recyclerView.setTag(R.id.view_mode, viewMode);

        adapter.setViewMode(viewMode);
        // Read before the manager is replaced so the first visible row survives the switch.
        final LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
        // 現在のスクロール位置を取得する。
        int scrollPosition = 0;
        if (lm != null) {
            scrollPosition = lm.findFirstVisibleItemPosition();
        }
        // 余白とレイアウトを設定する
        int paddingLeft = 0;
        LinearLayoutManager layoutManager;
        // Grid mode gets the themed background, a start padding and grid-sized columns; list mode
        // uses the same grid manager with list-sized columns; any other mode gets a plain vertical
        // list.
        if (viewMode == FileAdapter.MODE_GRID) {
            TypedValue color = new TypedValue();
            getActivity().getTheme().resolveAttribute(R.attr.gridBackgroundColor, color, true);
            paddingLeft = getResources().getDimensionPixelSize(R.dimen.grid_item_space);
            layoutManager = createLayoutManager(R.dimen.grid_item_size);
            recyclerView.setBackgroundColor(color.data);
        } else if (viewMode == FileAdapter.MODE_LIST) {
            layoutManager = createLayoutManager(R.dimen.list_item_size);
            recyclerView.setBackgroundColor(Color.TRANSPARENT);
        } else {
            layoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setBackgroundColor(Color.TRANSPARENT);
        }
        // Start padding is non-zero only in grid mode, and the existing bottom padding is kept.
        recyclerView.setPaddingRelative(paddingLeft, 0, 0, recyclerView.getPaddingBottom());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // スクロール位置を復元する
        if (scrollPosition >= 0) {
            // Skipped when the earlier lookup found no visible row, since that returns -1, and
            // also when there was no manager before.
            layoutManager.scrollToPosition(scrollPosition);
        }
    }

    /**
     * サブフォルダに移動する。
     *
     * @param file ディレクトリ
     */
    protected void navigateToFolder(FileInfo file) {
        // Records the current folder in history, then reloads the new one from the top.
        navigateTo(file.file, true);
        refresh(true);
    }

    /**
     * リストを引き下げてリフレッシュしたときの操作を定義する。
     */
    @Override
    public void onRefresh() {
        // Pull-to-refresh reads the directory again and scrolls to the top.
        refresh(true);
    }

    /**
     * タスクの状態を表す UI を表示する。
     */
    protected void showProgressFragment() {
        // The progress fragment is added only once, so rebuilt views reuse the one already in the
        // container.
        if (getFragmentManager().findFragmentById(R.id.progress) == null) {
            FileOperationFragment fragment = new FileOperationFragment();
            fragment.setTargetFragment(this, 0 /* request code = none */);
            getFragmentManager().beginTransaction().replace(R.id.progress, fragment).commit();
        }
    }

    /**
     * UI を初期化する。
     */
    protected void setupViews() {
        TypedValue accentValue = new TypedValue();
        getActivity().getTheme().resolveAttribute(android.R.attr.colorAccent, accentValue, true);
        int accentColor = accentValue.data;

        // 引き下げリフレッシュを設定する。
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeColors(accentColor, accentColor, accentColor);
        // 対象を設定する
        refreshLayout.setSwipeChildren(
                android.R.id.list,
                android.R.id.empty);
        // A load that is still in progress keeps the spinner showing.
        if (loadTask != null) {
            refreshLayout.setRefreshing(true);
        }
        // リストを設定する
        if (adapter == null) {
            adapter = createAdapter();
            adapter.setSettings(settings);
            adapter.setItemClickHandler(this);
        } else {
            adapter.initResources(getActivity());
        }
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(null);
        // 表示形式を設定する
        setViewMode(viewOption.getViewMode());


        // With no location yet, the start directory is opened only if storage permission is
        // granted; otherwise the list stays empty until restoreDirectory is called. An existing
        // location is announced again and its empty message redrawn.
        if (location == null) {
            if (hasStoragePermission()) {
                restoreDirectory();
            }
        } else {
            notifyLocationChanged();
            updateEmptyView();
        }
        fab.setVisibility(View.GONE);

        fabUp.setVisibility(settings.isShowUpButton() ? View.VISIBLE : View.GONE);
        fabUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigateUp();
            }
        });
    }

    /**
     * アダプタを作成する。
     *
     * @return 新しいアダプタ
     */
    protected FileAdapter createAdapter() {
        // Subclasses can override this to supply a different adapter.
        return new ThumbnailFileAdapter(getActivity());
    }

    /**
     * 起動時のディレクトリにもどる。
     */

    public void restoreDirectory() {
        // Opens the start directory without adding history and reloads it from the top; does
        // nothing if none was given.
        if (directory != null) {
            navigateTo(directory, false);
            refresh(true);
        }
    }

    /**
     * 前に表示したディレクトリにもどる。
     *
     * @return ログにまたディレクトリが存在する場合true
     */
    public boolean goBack() {
        // Returns false on an empty history so the caller can handle the back action itself.
        if (history.hasEntries()) {
            popHistory();
            return true;
        }
        return false;
    }

    /**
     * 位置の変更をリスナーに知らせる。
     */
    protected void notifyLocationChanged() {
        if (listener == null || location == null) {
            return;
        }
        listener.onLocationChanged(location);
    }

    /**
     * 画面にファイル一覧を表示する。
     */
    protected void animateContentIn() {
        // Fades the content from fully transparent to opaque, so the list blanks briefly on every
        // load.
        AnimatorSet animSet = new AnimatorSet();
        animSet.setInterpolator(AnimationUtils.loadInterpolator(getActivity(), android.R.interpolator.fast_out_slow_in));
        animSet.setDuration(getResources().getInteger(android.R.integer.config_longAnimTime));
        animSet.playTogether(
                ObjectAnimator.ofFloat(contentView, View.ALPHA, 0f, 1f));
        animSet.start();
    }

    /**
     * アプリの設定から設定を取得する。
     */
    public void refreshSettings() {
        // Captured before the settings are reloaded so that a change of the hidden-file option can
        // be detected.
        boolean oldShowHidden = settings.isShowHidden();
        settings = AppSettings.create(getActivity());
        adapter.setSettings(settings);
        if (location != null) {
            // 項目の並びを更新する
            viewOption = ViewOptionStore.getInstance().getViewOption(getActivity(), location.getFile());
            setViewMode(viewOption.getViewMode());
            // A changed hidden-file setting reads the directory again, except for locations with
            // info; any other change only resorts the rows already loaded.
            if (oldShowHidden != settings.isShowHidden() && !location.hasInfo()) {
                refresh(false);
            } else {
                Comparator<FileInfo> cmp = SortFactory.create(viewOption.getSortItem(), viewOption.getSortDirection());
                adapter.sort(cmp);
                adapter.notifyDataSetChanged();
            }
        }
        // 「アップ」ボタンを更新する
        fabUp.setVisibility(settings.isShowUpButton() ? View.VISIBLE : View.GONE);
    }

    /**
     * ファイル一覧の状態を初期化する。
     */
    protected void clearState() {
        // With location null, the next navigateTo always counts as a new location and starts with
        // an empty history.
        location = null;
        history.clear();
        selectedEntry = null;
        resetList();
    }

    /**
     * 一覧表示をリセットする。
     */
    protected void resetList() {
        adapter.clearItems();
        adapter.notifyDataSetChanged();
        emptyView.setVisibility(View.GONE);
    }

    /**
     * 前に表示したディレクトリに戻る。
     */
    protected void popHistory() {
        // Entries whose directory no longer exists are skipped by recursing to the next one; when
        // none remain, the location stays unchanged.
        ViewState entry = history.pop(true);
        FileNode node = entry.getNode();
        if (node.getFile().exists()) {
            // Restores without adding history, then loads with the scroll position saved in the
            // entry while keeping cached children.
            setLocation(node, false);
            loadFileList(true, entry.getOption());
        } else if (history.hasEntries()) {
            popHistory();
        }
    }

    //region override

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        settings = AppSettings.create(activity);
        // When the activity lacks these interfaces, empty implementations are used so later calls
        // need no null checks.
        if (activity instanceof FileListListener) {
            listener = (FileListListener) activity;
        } else {
            listener = new FileListListener() {
                @Override
                public void onNavigate(File directory, boolean chooseViewer) {
                }

                @Override
                public void onLocationChanged(FileNode node) {
                }

                @Override
                public void onFileOpened(FileInfo file) {
                }

                @Override
                public boolean onFileLongClicked(FileInfo file) {
                    return false;
                }

                @Override
                public void onRefreshRequested() {

                }
            };
        }
        if (activity instanceof FileListHost) {
            navigator = (FileListHost) activity;
        } else {
            navigator = new FileListHost() {
                @Override
                public void onEntryChosen(FileNode node) {

                }

                @Override
                public File getCurrentDirectory() {
                    return null;
                }

                @Override
                public void refresh() {

                }
            };
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained across configuration changes, so the adapter, location, history and loadTask
        // outlive each set of views.
        setRetainInstance(true);
        // 引数からディレクトリを特定する
        Bundle args = getArguments();
        // Arguments take precedence over saved state.
        if (args != null && args.containsKey(ARG_DIRECTORY)) {
            directory = (File) args.getSerializable(ARG_DIRECTORY);
        } else if (savedInstanceState != null && savedInstanceState.containsKey(ARG_DIRECTORY)) {
            directory = (File) savedInstanceState.getSerializable(ARG_DIRECTORY);
        }
        // リスト表示の設定を取得する
        viewOption = ViewOptionStore.getInstance().getViewOption(getActivity(), null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_file_list, parent, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The retained adapter is detached so it keeps no link to the destroyed list.
        if (recyclerView != null) {
            recyclerView.setAdapter(null);
            recyclerView = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // A pending load is cancelled and forgotten and its spinner stopped; nothing restarts it
        // on resume.
        if (loadTask != null) {
            refreshLayout.setRefreshing(false);
            loadTask.cancelScan();
            loadTask = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // スナックバーを隠す
        int height = getResources().getDimensionPixelSize(R.dimen.snack_bar_height);
        // The snack bar always starts hidden, shifted down by its height.
        footerView.setTranslationY(height);
    }

    @Override
    public void onSaveInstanceState(Bundle outstate) {
        super.onSaveInstanceState(outstate);
        // ディレクトリを保存する
        if (directory != null) {
            outstate.putSerializable(ARG_DIRECTORY, directory);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // All views are looked up before showProgressFragment and setupViews, both of which depend
        // on them.
        contentView = view.findViewById(android.R.id.content);
        recyclerView = (RecyclerView) view.findViewById(android.R.id.list);
        emptyView = (TextView) view.findViewById(android.R.id.empty);
        refreshLayout = (MultiSwipeRefreshLayout) view.findViewById(R.id.refresh);
        footerView = view.findViewById(R.id.footer);
        fab = view.findViewById(R.id.fab);
        fabUp = view.findViewById(R.id.fab_up);
        showProgressFragment();
        setupViews();
    }

    public void navigateUp() {
        // Nothing happens at the root or when no location is set.
        if (location != null && !isAtRoot()) {
            File parent = location.getFile().getParentFile();
            if (parent != null) {
                Sorting after = new Sorting();
                // The folder being left becomes the focus key, so onListed scrolls the parent list
                // to it.
                after.setKey(location.getFile().getName());
                navigateTo(parent, true);
                // Loads while keeping cached children, with the focus key deciding the scroll
                // target.
                loadFileList(true, after);
            }
        }
    }

    protected boolean isAtRoot() {
        if (location != null && location.getFile() != null) {
            File currentDirectory = location.getFile();
            // A directory with no parent or with an empty path counts as the root.
            if (currentDirectory.getParentFile() == null || TextUtils.isEmpty(currentDirectory.getPath())) {
                return true;
            }
        }
        return false;
    }

    //endregion

    //region implements

    protected boolean hasStoragePermission() {
        return PermissionUtils.hasStoragePermission(getActivity());
    }

    /**
     * ファイル一覧を取得する。
     *
     * @param andContent <code>false</code> の場合、読み込み済みのファイル一覧を破棄する。
     * @param after      取得後に復元するスクロール位置
     */
    public void loadFileList(boolean andContent, Sorting after) {
        // Does nothing until a location is set.
        if (location == null) {
            return;
        }
        // 現在のファイル一覧を破棄する
        if (!andContent) {
            location.clearChildren();
        }
        // 一覧を更新する
        int duration = 0;
        // Reading children for these node kinds turns the spinner on and adds 400; a visible
        // spinner adds 600. A pull-to-refresh already has the spinner on and gives 600, a fresh
        // zip listing gives 400 + 600 = 1000, and a plain directory with no spinner gives 0.
        if ((location.hasInfo() || location.isZipFile()) && !location.hasChildren() && !refreshLayout.isRefreshing()) {
            // ファイル一覧を読み取る場合
            refreshLayout.setRefreshing(true);
            duration += 400;
        }
        // 引き下げリフレッシュのアニメーション時間を考慮する
        if (refreshLayout.isRefreshing()) {
            duration += 600;
        }
        // 新しくファイル取得タスクを作成して、非同期処理を始める
        if (loadTask != null) {
            // Any earlier task is cancelled so loadTask only tracks the newest one.
            loadTask.cancelScan();
        }
        loadTask = createLoadTask(after, duration);
        //noinspection unchecked
        loadTask.execute(location);
    }

    /**
     * Callbacks to the host activity; onNavigate and onRefreshRequested are never called from this
     * class.
     */
    public interface FileListListener {
        void onNavigate(File file, boolean chooseViewer);

        /**
         * 位置が変わった場合の処理を定義する。
         *
         * @param node 位置
         */
        void onLocationChanged(FileNode node);

        /**
         * ファイルを選択した場合の処理を定義する。
         *
         * @param file 選択したファイル
         */
        void onFileOpened(FileInfo file);

        /**
         * ユーザーがファイルを長押しした場合の処理を定義する。
         *
         * @param file 選択したファイル
         * @return イベントを処理した場合true、それ以外の場合false
         */
        boolean onFileLongClicked(FileInfo file);

        /**
         * 表示の更新が求められた場合の処理を定義する。
         */
        void onRefreshRequested();
    }

    //endregion
}
