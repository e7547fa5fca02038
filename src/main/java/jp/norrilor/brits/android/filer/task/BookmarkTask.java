/*
 * Drives the dialog for adding or renaming a bookmark. open shows a NameDialog whose button reads
 * Add when the bookmark has no id yet, and OK otherwise. A confirmed non-empty name renames the
 * copy and stores it through ItemStore, as a new item or as an update. The listener chosen in
 * onAttach is then told, and notifyListener is called. Cancelling only calls notifyListener.
 */
package jp.norrilor.brits.android.filer.task;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.Toast;

import jp.norrilor.brits.android.filer.app.R;
import jp.norrilor.brits.android.filer.model.Bookmark;
import jp.norrilor.brits.android.filer.service.ItemStore;
import jp.norrilor.brits.android.filer.ui.dialog.NameDialog;

public class BookmarkTask extends RetainFragment implements NameDialog.NameListener {
	
	public interface BookmarkListener {
		void onBookmarkChanged();
	}

	/**
	 * Set in onAttach, so onConfirmed relies on attachment having happened before the dialog
	 * returns.
	 */
	private BookmarkListener listener;
	private Bookmark bookmark;
	
	private void showNameDialog() {
		NameDialog dialog = NameDialog.newInstance(
				getString(R.string.bookmark),
				getString(R.string.name),
				getString(isNewBookmark() ? R.string.add : R.string.ok),
				bookmark.getName(),
				bookmark.getPath());
		dialog.setTargetFragment(this, 0);
		dialog.show(getFragmentManager(), "BookmarkTaskFragmentNameDialogFragment");
	}

	@Override
	public void onCancelled() {
		notifyListener();
	}

	/**
	 * Takes the value returned by copy() instead of the caller's object, so source must not be null.
	 * All later edits and the save act on that result.
	 */
	public void open(Bookmark source) {
		bookmark = source.copy();
		showNameDialog();
	}

	@Override
	public boolean onConfirmed(String tag, String name) {
		// An empty or null name saves nothing, skips the listener and returns false.
		if (!TextUtils.isEmpty(name)) {
			bookmark.setName(name);
			saveBookmark();
			listener.onBookmarkChanged();
			notifyListener();
			return true;
		}
		return false;
	}

	private boolean isNewBookmark() {
		// An id of 0 marks a bookmark not yet stored. A null bookmark also counts as new, so the
		// check is safe before open has run.
		return (bookmark == null || bookmark.getId() == 0);
	}

	private void saveBookmark() {
		if (isNewBookmark()) {
			ItemStore.getInstance().addItem(bookmark);
			// Only additions show a toast; updates are silent.
			Toast.makeText(getActivity(), getString(R.string.bookmark_added), Toast.LENGTH_SHORT).show();
		} else {
			ItemStore.getInstance().updateItem(bookmark);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Prefers a target fragment that implements the listener, then the activity, then a no-op,
		// so listener is never null after attach.
		if (getTargetFragment() != null && getTargetFragment() instanceof BookmarkListener)
			listener = (BookmarkListener)getTargetFragment();
		else if (getActivity() instanceof BookmarkListener)
			listener = (BookmarkListener)getActivity();
		else
			listener = new BookmarkListener() { public void onBookmarkChanged() {} };
	}

}
