/*
 * Adds the options menu to the file list and the actions behind it: search, new folder, add
 * bookmark and a property view of the current directory. New-folder and bookmark work runs in
 * headless task fragments, which are found or added by tag, report back through the listener
 * interfaces and are removed in onTaskFinished. Every location change ends in invalidateMenu, so
 * onPrepareOptionsMenu shows new folder and bookmark only for plain directories. The menu
 * callbacks run only because onCreate calls setHasOptionsMenu(true).
 */
package jp.norrilor.brits.android.filer.ui.file;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.norrilor.brits.android.filer.app.R;
import jp.norrilor.brits.android.filer.model.Bookmark;
import jp.norrilor.brits.android.filer.model.FileNode;
import jp.norrilor.brits.android.filer.model.Location;
import jp.norrilor.brits.android.filer.service.sort.SortFactory;
import jp.norrilor.brits.android.filer.task.BookmarkTask;
import jp.norrilor.brits.android.filer.task.NewFolderTask;
import jp.norrilor.brits.android.filer.task.RetainFragment;
import jp.norrilor.brits.android.filer.ui.dialog.FileDetailDialog;
import jp.norrilor.brits.android.filer.ui.dialog.SearchDialog;

public class MenuFileListFragment extends FileListFragment
		implements BookmarkTask.BookmarkListener,
		NewFolderTask.NewFolderListener,
		RetainFragment.FragmentListener,
		SearchDialog.OnSearchListener
{
	private void showSearchDialog()
	{
		SearchDialog dialog = SearchDialog.newInstance();
		// The dialog is tied to this fragment, which implements SearchDialog.OnSearchListener;
		// onSearch is that listener's method here.
		dialog.setTargetFragment(this, 0);
		dialog.show(getFragmentManager(), "SearchDialogFragment");
	}

	/**
	 * The task fragment is reused by tag. A new one is added, and executePendingTransactions
	 * attaches it before open() is called, since commit alone is deferred.
	 */
	private void showNewFolderDialog()
	{
		FragmentManager manager = getFragmentManager();
		NewFolderTask fragment = (NewFolderTask) manager.findFragmentByTag("NewFolderTaskFragment");
		if (fragment == null) {
			fragment = new NewFolderTask();
			fragment.setTargetFragment(this, 0);
			manager.beginTransaction().add(fragment, "NewFolderTaskFragment").commit();
			manager.executePendingTransactions();
		}
		fragment.open(location);
	}

	/**
	 * Same reuse as the new folder task; the bookmark is named after the current directory's file
	 * name.
	 */
	private void showAddBookmarkDialog()
	{
		FragmentManager manager = getFragmentManager();
		BookmarkTask fragment = (BookmarkTask) manager.findFragmentByTag("BookmarkTaskFragment");
		if (fragment == null) {
			fragment = new BookmarkTask();
			fragment.setTargetFragment(this, 0);
			manager.beginTransaction().add(fragment, "BookmarkTaskFragment").commit();
			manager.executePendingTransactions();
		}
		Bookmark bookmark = Bookmark.fromFileNode(location);
		bookmark.setName(location.getFile().getName());
		fragment.open(bookmark);
	}

	/**
	 * Wraps the current directory in a one-element list, so the same details dialog used for lists
	 * of files shows the directory itself.
	 */
	private void showPropertyDialog()
	{
		List<File> files = new ArrayList<>();
		files.add(location.getFile());
		showFileDetails(files);
	}

	/**
	 * The choice is saved in viewOption first, then the adapter's items are resorted in place with
	 * the comparator from SortFactory. notifyDataSetChanged redraws every row because any position
	 * may have moved.
	 */
	public void onSortChanged(int field, int order)
	{
		viewOption.setSortItem(field);
		viewOption.setSortDirection(order);
		adapter.sort(SortFactory.create(field, order));
		adapter.notifyDataSetChanged();
		animateContentIn();
	}

	/**
	 * A task fragment reports here when its task is finished and is removed right away.
	 */
	@Override
	public void onTaskFinished(Fragment fragment)
	{
		// The fragment was added under its own tag, so removing by that tag means the next
		// showNewFolderDialog or showAddBookmarkDialog builds a fresh task. invalidateMenu then
		// refreshes item visibility.
		removeFragmentByTag(fragment.getTag());
		invalidateMenu();
	}

	protected void removeFragmentByTag(String tag)
	{
		FragmentManager manager = getFragmentManager();
		// getFragmentManager is null once detached.
		if (manager == null) return;

		Fragment fragment = manager.findFragmentByTag(tag);
		if (fragment == null) return;

		// commitAllowingStateLoss lets the removal go through even after state has been saved.
		manager.beginTransaction().remove(fragment).commitAllowingStateLoss();
		// Runs the removal now, so a findFragmentByTag for the same tag right after no longer
		// finds it.
		manager.executePendingTransactions();
	}

	@Override
	public void onSearch(Location location)
	{
		// The parameter shadows the field. this.location is the node shown now, and its directory
		// is paired with the search Location in a new FileNode.
		File directory = this.location.getFile();
		// Example: a search from a plain directory adds history. A second search from a result
		// node replaces the entry, because setLocation drops history when both nodes have info.
		setLocation(new FileNode(directory, location), true);
		refresh(true);
	}

	/**
	 * An entry with info on either side always counts as a new location.
	 */
	@Override
	protected boolean isDifferentLocation(FileNode entry)
	{
		// The super check is reached only when location is non-null and neither node has info.
		return location == null ||
				location.hasInfo() || entry.hasInfo() ||
				super.isDifferentLocation(entry);
	}

	@Override
	public boolean setLocation(FileNode entry, boolean addHistory)
	{
		// History is skipped only when both the current and the new entry have info; otherwise
		// addHistory is passed through.
		boolean changed = super.setLocation(entry, location == null ||
				!location.hasInfo() || !entry.hasInfo() ? addHistory : false);
		// Called whether or not the location changed, so the menu matches the node that is current
		// after the call.
		invalidateMenu();
		return changed;
	}

	protected void showFileDetails(List<File> files)
	{
		FileDetailDialog dialog = FileDetailDialog.newInstance(files);
		dialog.setTargetFragment(this, 0);
		dialog.show(getFragmentManager(), "FileDetailDialogFragment");
	}

	@Override
	public void onFolderCreated()
	{
		// NewFolderTask.NewFolderListener callback: the list is reset before it is refreshed.
		resetList();
		refresh(false);
	}

	/**
	 * Only the search key is handled here. True tells the caller the key was consumed; false
	 * leaves every other key to the caller.
	 */
	public boolean handleKeyDown(int keyCode)
	{
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			showSearchDialog();
			return true;
		}
		return false;
	}

	public void changeViewMode(int mode)
	{
		// The mode is stored in viewOption before it is applied to the view.
		viewOption.setViewMode(mode);
		setViewMode(mode);

		animateContentIn();
	}

	@Override
	public void onBookmarkChanged()
	{
		// Bookmark changes are not handled here; they are passed to listener as a refresh request.
		listener.onRefreshRequested();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Without this, the framework never calls onCreateOptionsMenu, onPrepareOptionsMenu or
		// onOptionsItemSelected on this fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		// Inflated after super, so these items join whatever super added. onPrepareOptionsMenu
		// looks up menu_select_all, menu_search, menu_new and menu_add_bookmark by id and calls
		// setVisible on each result, so the menu must contain all four.
		inflater.inflate(R.menu.fragment_file_list, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Starts as consumed. Only ids not listed here fall through to super, and super's answer
		// is returned.
		boolean consumed = true;
		int id = item.getItemId();
		if (id == R.id.menu_search) {
			showSearchDialog();
		} else if (id == R.id.menu_new) {
			showNewFolderDialog();
		} else if (id == R.id.menu_add_bookmark) {
			showAddBookmarkDialog();
		} else if (id == R.id.menu_property) {
			showPropertyDialog();
		} else {
			consumed = super.onOptionsItemSelected(item);
		}
		return consumed;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		// Set after super, so this fragment's choice wins over anything super set for these items.
		menu.findItem(R.id.menu_select_all).setVisible(false);
		menu.findItem(R.id.menu_search).setVisible(true);
		// New folder and bookmark apply only to plain directories, not to entries with info.
		menu.findItem(R.id.menu_new).setVisible(
				location != null && !location.hasInfo());
		menu.findItem(R.id.menu_add_bookmark).setVisible(
				location != null && !location.hasInfo());
	}

	/**
	 * invalidateOptionsMenu makes the framework call onPrepareOptionsMenu again, which recomputes
	 * visibility from the current location.
	 */
	public void invalidateMenu()
	{
		// getActivity is null while detached.
		if (getActivity() != null) {
			getActivity().invalidateOptionsMenu();
		}
	}

	public void scrollToTop()
	{
		// recyclerView is checked because scrollToTop can be called when no list view exists.
		if (recyclerView != null) {
			recyclerView.scrollToPosition(0);
		}
	}
}
