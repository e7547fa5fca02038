/*
 * Renames one file or folder in place after asking for a new name, working through the
 * StorageResolver document for it. open stores the target and shows a RenameDialog with its
 * current name and whether it is a directory. onRenamed tells the listener and calls
 * notifyListener only when the rename succeeds. On failure it returns false, after a toast unless
 * the name was empty. Cancelling only calls notifyListener.
 */
package jp.norrilor.brits.android.filer.task;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.File;

import jp.norrilor.brits.android.filer.app.R;
import jp.norrilor.brits.android.filer.service.StorageResolver;
import jp.norrilor.brits.android.filer.service.media.MediaScanner;
import jp.norrilor.brits.android.filer.ui.dialog.RenameDialog;

public class RenameTask extends RetainFragment implements RenameDialog.RenameListener {
	
	public interface RenameListener {
		void onRenamed();
	}

	private RenameListener listener;
	private File target;
	
	private boolean rename(File current, String name) {
		// The new name stays in the same folder, so "a.txt" in /sd becomes /sd/b.txt.
		File dst = new File(current.getParent(), name);
		// An unchanged name counts as success with no storage call, so the listener is still told.
		if (current.equals(dst))
			return true;
		if (dst.exists()) {
			Toast.makeText(getActivity(), R.string.file_already_exists, Toast.LENGTH_SHORT).show();
			return false;
		} else {
			try {
				StorageResolver sr = new StorageResolver(getActivity(), false);
				if (sr.findDocument(current).renameTo(name)) {
					// Scans are requested for both the old and the new path, so the media index
					// drops one and picks up the other.
					MediaScanner.requestScan(getActivity(), current);
					MediaScanner.requestScan(getActivity(), dst);
					return true;
				}
			} catch (Exception e) {
				// Any exception from the storage calls is logged and ends in the failure toast.
				Log.e("tetra", "rename", e);
			}
			Toast.makeText(getActivity(), R.string.fail, Toast.LENGTH_SHORT).show();
		}
		return false;
	}


	private void showNameDialog() {
		RenameDialog dialog = RenameDialog.newInstance(target.getName(), target.isDirectory());
		dialog.setTargetFragment(this, 0);
		dialog.show(getFragmentManager(), "RenameTaskFragmentNameDialogFragment");
	}

	@Override
	public void onCancelled() {
		notifyListener();
	}

	public void open(File f) {
		target = f;
		showNameDialog();
	}

	@Override
	public boolean onRenamed(String tag, String name) {
		if (!TextUtils.isEmpty(name) && rename(target, name)) {
			listener.onRenamed();
			notifyListener();
			return true;
		}
		return false;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Prefers a target fragment that implements the listener, then the activity, then a no-op.
		if (getTargetFragment() != null && getTargetFragment() instanceof RenameListener)
			listener = (RenameListener)getTargetFragment();
		else if (getActivity() instanceof RenameListener)
			listener = (RenameListener)getActivity();
		else
			listener = new RenameListener() { public void onRenamed() {} };
	}

}
