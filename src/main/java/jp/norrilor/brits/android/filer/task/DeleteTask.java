/*
 * Asks the user to confirm deleting a list of files, then on confirmation passes that list to the
 * listener, which performs the deletion. showConfirm stores the list and shows the dialog with the
 * caller's message. The positive button reports the files; any other button is handled like a
 * cancel.
 */
package jp.norrilor.brits.android.filer.task;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;

import java.io.File;
import java.util.List;

import jp.norrilor.brits.android.filer.app.R;
import jp.norrilor.brits.android.filer.ui.dialog.AlertDialogs;

/**
 * ファイル削除タスク
 */
public class DeleteTask extends RetainFragment implements AlertDialogs.Callback {
	
	public interface DeleteListener {
		void onDelete(List<File> files);
	}

	private List<File> files;
	private DeleteListener listener;

	@Override
	public void onDialogCancel(String tag, Bundle args) {
		notifyListener();
	}

	@Override
	public void onDialogButton(String tag, Bundle args, int action, boolean stillShowing) {
		// Every path ends in notifyListener, whether the files were reported or not.
		if (action == DialogInterface.BUTTON_POSITIVE) {
			listener.onDelete(files);
			notifyListener();
		} else {
			// Routing the negative button through onDialogCancel keeps one exit path for
			// declining.
			onDialogCancel(tag, args);
		}
	}

	public void showConfirm(List<File> files, String msg) {
		// Stored before the dialog opens so that the button callback reports exactly this list.
		this.files = files;
		AlertDialogs.Builder builder = new AlertDialogs.Builder();
		builder.setPositiveButton(getString(R.string.delete));
		builder.setNegativeButton(getString(R.string.cancel));
		builder.setMessage(msg);
		builder.setCancelable(true);
		builder.setTargetFragment(this, 0);
		builder.build().show(getFragmentManager(), "delete_confirm");
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Prefers a target fragment that implements the listener, then the activity, then a no-op.
		if (getTargetFragment() != null && getTargetFragment() instanceof DeleteListener)
			listener = (DeleteListener)getTargetFragment();
		else if (activity != null && activity instanceof DeleteListener)
			listener = (DeleteListener)activity;
		else
			listener = new DeleteListener() {
				public void onDelete(List<File> fs) {}
			};
	}

}
