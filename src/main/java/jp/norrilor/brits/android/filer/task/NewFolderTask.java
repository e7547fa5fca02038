/*
 * Asks for a folder name, then creates that folder inside a node's directory through the
 * StorageResolver document for the parent. open stores the parent and shows an empty NameDialog.
 * onConfirmed creates the folder; on success it tells the listener and calls notifyListener. An
 * existing name, a failed creation or an exception shows a toast and returns false. Cancelling
 * only calls notifyListener.
 */
package jp.norrilor.brits.android.filer.task;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.File;

import jp.norrilor.brits.android.filer.app.R;
import jp.norrilor.brits.android.filer.model.FileNode;
import jp.norrilor.brits.android.filer.service.StorageResolver;
import jp.norrilor.brits.android.filer.ui.dialog.NameDialog;

public class NewFolderTask extends RetainFragment implements NameDialog.NameListener {
	
	public interface NewFolderListener {
		void onFolderCreated();
	}

	private NewFolderListener listener;
	private FileNode parent;
	
	private boolean createFolder(String name, FileNode parent) {
		File folder = new File(parent.getFile(), name);
		// Checked first, so an existing file or folder of that name gets its own message and no
		// creation is attempted.
		if (folder.exists()) {
			Toast.makeText(getActivity(), R.string.file_already_exists, Toast.LENGTH_SHORT).show();
		} else {
			try {
				StorageResolver sr = new StorageResolver(getActivity(), false);
				// Success needs both a non-null result from createDirectory and the folder then
				// being visible through File.
				if (sr.findDocument(parent.getFile()).createDirectory(name) != null && folder.exists()) {
					return true;
				}
			} catch (Exception e) {
				// Any exception from the storage calls is logged and falls through to the failure
				// toast.
				Log.e("tetra", "createFolder", e);
			}
			Toast.makeText(getActivity(), R.string.fail_create, Toast.LENGTH_SHORT).show();
		}
		return false;
	}

	private void showNameDialog() {
		NameDialog dialog = NameDialog.newInstance(
				getString(R.string.new_folder),
				getString(R.string.folder_name),
				getString(R.string.create), "", "");
		dialog.setTargetFragment(this, 0);
		dialog.show(getFragmentManager(), "NewFolderTaskFragmentNameDialogFragment");
	}

	@Override
	public void onCancelled() {
		notifyListener();
	}

	public void open(FileNode p) {
		parent = p;
		showNameDialog();
	}

	@Override
	public boolean onConfirmed(String tag, String name) {
		// createFolder only runs for a non-empty name; otherwise false is returned with no toast.
		if (!TextUtils.isEmpty(name) && createFolder(name, parent)) {
			listener.onFolderCreated();
			notifyListener();
			return true;
		}
		return false;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Prefers a target fragment that implements the listener, then the activity, then a no-op.
		if (getTargetFragment() != null && getTargetFragment() instanceof NewFolderListener)
			listener = (NewFolderListener)getTargetFragment();
		else if (getActivity() instanceof NewFolderListener)
			listener = (NewFolderListener)getActivity();
		else
			listener = new NewFolderListener() { public void onFolderCreated() {} };
	}

}
