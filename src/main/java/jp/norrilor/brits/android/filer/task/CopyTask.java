/*
 * Confirms a paste of files chosen earlier into a destination directory, then passes the request
 * to the listener, which does the copying. setSources records the files and a mode value ahead of
 * time. startCopy then records the destination and shows FilePasteDialog with that mode and list.
 * On paste, hasConflict decides whether to ask: with no conflict the listener gets overwrite=true
 * at once. Otherwise Overwrite sends true and Skip sends false.
 */
package jp.norrilor.brits.android.filer.task;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;

import java.io.File;
import java.util.List;

import jp.norrilor.brits.android.filer.app.R;
import jp.norrilor.brits.android.filer.ui.dialog.AlertDialogs;
import jp.norrilor.brits.android.filer.ui.dialog.FilePasteDialog;

/**
 * コピータスク
 */
public class CopyTask extends RetainFragment implements AlertDialogs.Callback, FilePasteDialog.Callback {
	
	public interface CopyListener {
		void onCopy(int mode, File to, List<File> from, boolean overwrite);
	}

	private File destination;
	private List<File> sources;
	/**
	 * Passed unchanged to the dialog and the listener; it is not interpreted in this class.
	 */
	private int mode = 1;
	private CopyListener listener;
	
	/**
	 * A conflict is an entry of the same name in dst that is not the source itself. Copying
	 * /a/x.txt into /a yields target /a/x.txt, which equals the source, so no conflict. If /b
	 * already holds x.txt, copying into /b returns true at the first match.
	 */
	private boolean hasConflict(File dst, List<File> src) {
		String dstPath = dst.getPath();
		for (File f : src) {
			File target = new File(dstPath, f.getName());
			if (target.exists() && !f.equals(target)) {
				return true;
			}
		}
		return false;
	}

	private void showCopyDialog() {
		FilePasteDialog dialog = FilePasteDialog.newInstance(mode, sources);
		dialog.setTargetFragment(this, 0);
		dialog.show(getFragmentManager(), "CopyDialogFragment");
	}
	
	private void showOverwriteConfirm() {
		AlertDialogs.Builder builder = new AlertDialogs.Builder();
		builder.setPositiveButton(getString(R.string.overwrite));
		builder.setNegativeButton(getString(R.string.skip));
		builder.setMessage(getString(R.string.confirm_overwrite));
		builder.setCancelable(true);
		builder.setTargetFragment(this, 0);
		builder.build().show(getFragmentManager(), "copy_confirm");
	}
	
	/**
	 * Without sources, nothing is recorded and no dialog appears.
	 */
	public void startCopy(File dst) {
		if (hasSources()) {
			destination = dst;
			showCopyDialog();
		}
	}

	@Override
	public void onDialogCancel(String tag, Bundle args) {
		notifyListener();
	}

	@Override
	public void onDialogButton(String tag, Bundle args, int action, boolean stillShowing) {
		if (action == DialogInterface.BUTTON_POSITIVE) {
			// The confirm dialog only appears after a conflict, so the positive button means
			// replacing existing entries.
			listener.onCopy(mode, destination, sources, true);
			notifyListener();
		} else if (action == DialogInterface.BUTTON_NEGATIVE){
			// Skip still hands the whole list to the listener; only the overwrite flag differs.
			listener.onCopy(mode, destination, sources, false);
			notifyListener();
		}
	}

	public void setSources(List<File> files, int m) {
		sources = files;
		mode = m;
	}

	public boolean hasSources() {
		// Treats both a null and an empty list as having nothing to paste.
		return (sources != null && sources.size() > 0);
	}

	@Override
	public void onPaste() {
		if (hasConflict(destination, sources)) {
			showOverwriteConfirm();
		} else {
			listener.onCopy(mode, destination, sources, true);
			notifyListener();
		}
	}

	@Override
	public void onCancelPaste() {
		notifyListener();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Prefers a target fragment that implements the listener, then the activity, then a no-op.
		if (getTargetFragment() != null && getTargetFragment() instanceof CopyListener)
			listener = (CopyListener)getTargetFragment();
		else if (activity != null && activity instanceof CopyListener)
			listener = (CopyListener)activity;
		else
			listener = new CopyListener() {
				public void onCopy(int mode, File to, List<File> from, boolean ow) {}
			};
	}

}
