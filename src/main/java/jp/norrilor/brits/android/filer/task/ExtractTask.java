/*
 * Gathers a destination folder for unpacking an archive, then hands the archive, the destination
 * and an overwrite flag to the listener, which extracts. setArchive rejects a null, missing or
 * directory argument by calling notifyListener at once. Otherwise it shows a NameDialog prefilled
 * with the archive name minus its extension. The typed name is resolved beside the archive. An
 * existing destination prompts Overwrite or Skip; otherwise extraction starts with overwrite true.
 */
package jp.norrilor.brits.android.filer.task;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.File;

import jp.norrilor.brits.android.filer.app.R;
import jp.norrilor.brits.android.filer.ui.dialog.AlertDialogs;
import jp.norrilor.brits.android.filer.ui.dialog.NameDialog;
import jp.norrilor.brits.android.filer.util.FileUtils;

public class ExtractTask extends RetainFragment implements AlertDialogs.Callback, NameDialog.NameListener {
	
	public interface ExtractListener {
		void onExtract(File zip, File dest, boolean overwrite);
	}

	private File archive;
	private File destination;
	private ExtractListener listener;
	
	private void showNameDialog() {
		String name = FileUtils.stripExtension(archive.getName());
		NameDialog dialog = NameDialog.newInstance(
				getString(R.string.extract),
				getString(R.string.extract_to),
				getString(R.string.ok), name, archive.getPath());
		dialog.setTargetFragment(this, 0);
		dialog.show(getFragmentManager(), "ExtractFragmentNameDialogFragment");
	}

	private void showOverwriteConfirm() {
		AlertDialogs.Builder builder = new AlertDialogs.Builder();
		builder.setPositiveButton(getString(R.string.overwrite));
		builder.setNegativeButton(getString(R.string.skip));
		builder.setMessage(getString(R.string.confirm_overwrite));
		builder.setCancelable(true);
		builder.setTargetFragment(this, 0);
		builder.build().show(getFragmentManager(), "CONFIRM_DIALOG");
	}

	/**
	 * Names resolve relative to the archive's folder: for /sd/a.zip, the input "a" gives /sd/a,
	 * and an empty input gives /sd itself.
	 */
	private File resolveDestination(String input) {
		if (TextUtils.isEmpty(input)) {
			return archive.getParentFile();
		} else {
			return new File(archive.getParentFile(), input);
		}
	}

	private void extract(boolean overwrite) {
		listener.onExtract(archive, destination, overwrite);
	}

	@Override
	public void onCancelled() {
		notifyListener();
	}

	public void setArchive(File zip) {
		// Checked before storing, so archive is only set to an existing regular file and
		// showNameDialog never sees null.
		if (zip == null || !zip.exists() || zip.isDirectory()) {
			notifyListener();
		} else {
			archive = zip;
			showNameDialog();
		}
	}

	@Override
	public void onDialogCancel(String tag, Bundle args) {
		notifyListener();
	}

	@Override
	public void onDialogButton(String tag, Bundle args, int action, boolean stillShowing) {
		// Overwrite sends true and Skip sends false. Any other button extracts nothing, but every
		// button still calls notifyListener.
		if (action == DialogInterface.BUTTON_POSITIVE) {
			extract(true);
		} else if (action == DialogInterface.BUTTON_NEGATIVE){
			extract(false);
		}
		notifyListener();
	}

	@Override
	public boolean onConfirmed(String tag, String name) {
		if (TextUtils.isEmpty(name))
			return false;
		destination = resolveDestination(name);
		// An existing folder of that name, such as one left by an earlier extraction, triggers the
		// confirm dialog instead of extracting at once.
		if (destination.exists()) {
			showOverwriteConfirm();
		} else {
			extract(true);
			// On the overwrite path, notifyListener waits for the confirm dialog's answer.
			notifyListener();
		}
		return true;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Prefers a target fragment that implements the listener, then the activity, then a no-op.
		if (getTargetFragment() != null && getTargetFragment() instanceof ExtractListener)
			listener = (ExtractListener)getTargetFragment();
		else if (activity != null && activity instanceof ExtractListener)
			listener = (ExtractListener)activity;
		else
			listener = new ExtractListener() {
				public void onExtract(File zip, File dest, boolean overwrite) {}
			};
	}

}
