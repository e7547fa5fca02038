/*
 * Collects a zip file name for compressing a list of files into a directory, then hands the zip
 * path and the files to the listener; no archive is written here. setSources stores the directory
 * and files and opens a NameDialog prefilled with a suggested name. onConfirmed builds
 * directory/name.zip and starts at once, or asks about overwriting first when that file exists.
 * setSources must run first, since every later step reads directory and sources.
 */
package jp.norrilor.brits.android.filer.task;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.File;
import java.util.List;

import jp.norrilor.brits.android.filer.app.R;
import jp.norrilor.brits.android.filer.ui.dialog.AlertDialogs;
import jp.norrilor.brits.android.filer.ui.dialog.NameDialog;
import jp.norrilor.brits.android.filer.util.FileUtils;

/**
 * 圧縮タスク
 */
public class CompressTask extends RetainFragment implements AlertDialogs.Callback, NameDialog.NameListener {
	
	public interface CompressListener {
		void onCompress(File zip, List<File> files);
	}

	private File directory;
	private File zipFile;
	private List<File> sources;
	private CompressListener listener;
	
	/**
	 * The last NameDialog argument is empty here, unlike the other tasks, which pass a path.
	 */
	private void showNameDialog() {
		String name = suggestZipName();
		NameDialog dialog = NameDialog.newInstance(
				getString(R.string.compress),
				getString(R.string.file_name),
				getString(R.string.ok), name, "");
		dialog.setTargetFragment(this, 0);
		dialog.show(getFragmentManager(), "CompressTaskFragmentNameDialogFragment");
	}
	
	private void showOverwriteConfirm() {
		AlertDialogs.Builder builder = new AlertDialogs.Builder();
		builder.setPositiveButton(getString(R.string.yes));
		builder.setNegativeButton(getString(R.string.no));
		builder.setMessage(getString(R.string.confirm_overwrite));
		builder.setCancelable(true);
		builder.setTargetFragment(this, 0);
		builder.build().show(getFragmentManager(), "CONFIRM_DIALOG");
	}
	
	private String suggestZipName() {
		// Only a single source gets a suggestion; zero or several sources leave the field empty.
		if (sources.size() == 1) {
			File f = sources.get(0);
			// A folder keeps its whole name and a file loses its extension, so "docs" becomes
			// "docs.zip" and "photo.jpg" becomes "photo.zip".
			String zip = (f.isDirectory() ? f.getName() : FileUtils.stripExtension(f.getName())) + ".zip";
			// an unused name in the directory, shown without its extension
			return FileUtils.stripExtension(FileUtils.getAvailableName(new File(directory, zip)));
		}
		return "";
	}
	
	private void startCompress() {
		listener.onCompress(zipFile, sources);
	}
	
	@Override
	public void onCancelled() {
		notifyListener();
	}

	public void setSources(File parent, List<File> files) {
		directory = parent;
		sources = files;
		showNameDialog();
	}
	
	@Override
	public void onDialogCancel(String tag, Bundle args) {
		notifyListener();
	}

	@Override
	public void onDialogButton(String tag, Bundle args, int action, boolean stillShowing) {
		// Only Yes starts compression. No and any other button fall through to notifyListener
		// alone.
		if (action == DialogInterface.BUTTON_POSITIVE) {
			startCompress();
		}
		notifyListener();
	}

	@Override
	public boolean onConfirmed(String tag, String name) {
		if (TextUtils.isEmpty(name))
			return false;
		// ".zip" is always appended, so "backup" becomes backup.zip and a typed "a.zip" becomes
		// a.zip.zip.
		zipFile = new File(directory, name + ".zip");
		if (zipFile.exists()) {
			showOverwriteConfirm();
		} else {
			startCompress();
			// notifyListener is deferred on the overwrite path until the confirm dialog answers.
			notifyListener();
		}
		return true;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Prefers a target fragment that implements the listener, then the activity, then a no-op.
		if (getTargetFragment() != null && getTargetFragment() instanceof CompressListener)
			listener = (CompressListener)getTargetFragment();
		else if (activity != null && activity instanceof CompressListener)
			listener = (CompressListener)activity;
		else
			listener = new CompressListener() { 
				public void onCompress(File zip, List<File> files) {} 
			};
	}

}
