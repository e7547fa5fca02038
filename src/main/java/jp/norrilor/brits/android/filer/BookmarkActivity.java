/*
 * Shows the stored bookmarks in a list and lets the user open one or delete several at once. Each
 * change goes to the ItemStore singleton first. reloadBookmarks then rebuilds the adapter from the
 * store and shows the empty view when the store holds nothing. A click hands the bookmark to a
 * BookmarkTask fragment, which calls back through onBookmarkChanged and onTaskFinished.
 * Multi-select and deletion run in the action mode started through the adapter's choice listener.
 */
package jp.norrilor.brits.android.filer;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Toolbar;

import java.util.List;

import jp.norrilor.brits.android.filer.app.R;
import jp.norrilor.brits.android.filer.model.Bookmark;
import jp.norrilor.brits.android.filer.service.ItemStore;
import jp.norrilor.brits.android.filer.task.BookmarkTask;
import jp.norrilor.brits.android.filer.task.RetainFragment;
import jp.norrilor.brits.android.filer.ui.bookmark.BookmarkAdapter;
import jp.norrilor.brits.android.filer.ui.view.list.ItemClickListener;
import jp.norrilor.brits.android.filer.ui.view.list.SingleSelectAdapter;

public class BookmarkActivity extends BaseFileActivity implements
        AbsListView.MultiChoiceModeListener, BookmarkTask.BookmarkListener,
        RetainFragment.FragmentListener,
        SingleSelectAdapter.SelectionClearListener, ItemClickListener {

    private BookmarkAdapter adapter;

    private View emptyView;

    private ActionMode actionMode;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_bookmark_manager);

        finishActionMode();
        setupToolbar();
        // setupList has to run first, because reloadBookmarks uses the adapter and the empty view
        // that it sets.
        setupList();
        reloadBookmarks();
    }

    @SuppressWarnings("deprecation")
    protected void removeFragment(final String tag) {
        // commitAllowingStateLoss lets the removal go through even after the activity state is
        // saved. executePendingTransactions applies it at once, so a later lookup of the same tag
        // finds nothing.
        final FragmentManager fm = getFragmentManager();
        final Fragment fragment = fm.findFragmentByTag(tag);
        if (fragment != null) {
            fm.beginTransaction().remove(fragment).commitAllowingStateLoss();
            fm.executePendingTransactions();
        }
    }

    private void setupToolbar() {
        setActionBar((Toolbar) findViewById(R.id.toolbar));
        final ActionBar bar = getActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void setupList() {
        emptyView = findViewById(android.R.id.empty);
        adapter = new BookmarkAdapter(true);
        adapter.setItemClickHandler(this);
        adapter.setChoiceListener(this);
        adapter.setClearListener(this);

        final RecyclerView list = (RecyclerView) findViewById(android.R.id.list);
        list.setHasFixedSize(true);
        final RecyclerView.LayoutManager layout = new LinearLayoutManager(this);
        list.setLayoutManager(layout);
        // With no item animator, no row animations run when reloadBookmarks replaces the rows.
        list.setItemAnimator(null);

        list.setAdapter(adapter);
    }

    @Override
    public void onClear() {
        // The adapter's current list replaces the store's contents, and the view is then rebuilt
        // from the store so that the two agree.
        final List<Bookmark> items = adapter.getItems();
        final ItemStore store = ItemStore.getInstance();
        store.setItems(items);
        reloadBookmarks();
    }

    @Override
    public void onItemClick(final int position) {
        final Bookmark bookmark = adapter.getBookmark(position);
        // A position that has no bookmark is ignored.
        if (bookmark != null) {
            startTask(bookmark);
        }
    }

    @Override
    public boolean onItemLongClick(final int position) {
        // Returning false leaves long clicks unconsumed.
        return false;
    }

    private void startTask(final Bookmark bookmark) {
        final FragmentManager fm = getFragmentManager();
        // The task lives as a fragment under a fixed tag, so repeated clicks reuse it.
        // executePendingTransactions attaches a new one before open is called on it.
        BookmarkTask task = (BookmarkTask) fm
                .findFragmentByTag("BookmarkTaskFragment");

        if (task == null) {
            task = new BookmarkTask();
            fm.beginTransaction().add(task, "BookmarkTaskFragment").commit();
            fm.executePendingTransactions();
        }

        task.open(bookmark);
    }

    private void finishActionMode() {
        // The field is null when no action mode is active, because onDestroyActionMode clears it.
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    private void reloadBookmarks() {
        // The adapter is emptied and refilled from the store on every reload, so earlier rows are
        // dropped.
        adapter.clearItems();
        final ItemStore store = ItemStore.getInstance();
        final List<Bookmark> items = store.getItems();
        for (final Bookmark bookmark : items) {
            adapter.addItem(bookmark);
        }

        adapter.notifyDataSetChanged();
        // An empty store shows emptyView; a single bookmark is enough to hide it.
        if (items.size() > 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onTaskFinished(final Fragment fragment) {
        // The fragment is removed as soon as its task is finished, then the menu is rebuilt.
        removeFragment(fragment.getTag());
        invalidateOptionsMenu();
    }

    @Override
    public void onBookmarkChanged() {
        reloadBookmarks();
    }

    // for multi choice mode
    @Override
    public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
        // The mode is kept so that deleteSelected can close it.
        actionMode = mode;
        final MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.activity_bookmark_manager, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
        return true;
    }

    @Override
    public void onItemCheckedStateChanged(final ActionMode mode,
            final int position, final long id, final boolean checked) {
        if (mode != null && adapter != null) {
            // Example: with three rows checked, the title is msg_selected formatted with 3.
            final int selected = adapter.checkedCount();
            mode.setTitle(String.format(getString(R.string.msg_selected),
                    selected));
        }
    }

    @Override
    public boolean onActionItemClicked(final ActionMode mode,
            final MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_delete:
            deleteSelected();
            break;
        }
        // Returns false even after a delete, since deleteSelected closes the mode itself.
        return false;
    }

    private void deleteSelected() {
        // The list returned by getCheckedItems is removed from the store. The view is then rebuilt
        // and the action mode closed.
        final List<Bookmark> selected = adapter.getCheckedItems();
        final ItemStore store = ItemStore.getInstance();
        store.removeItems(selected);
        reloadBookmarks();
        finishActionMode();
    }

    @Override
    public void onDestroyActionMode(final ActionMode mode) {
        // Clearing the field keeps finishActionMode from finishing a mode that has already ended.
        actionMode = null;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final boolean ret;
        // Other items fall through to the base class's handling.
        if (item.getItemId() == android.R.id.home) { // up button
            finish();
            ret = true;
        } else {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }
}
