/*
 * Asks for a shortcut name for a file or folder, then hands the listener an Intent that
 * FileIntentFactory builds from the target and that name; nothing is installed here. open stores
 * the target and shows a NameDialog prefilled with a suggested name and the target path. An empty
 * name returns false and builds nothing. Cancelling only calls notifyListener.
 */
package jp.norrilor.brits.android.filer.task;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import java.io.File;

import jp.norrilor.brits.android.filer.app.R;
import jp.norrilor.brits.android.filer.ui.dialog.NameDialog;
import jp.norrilor.brits.android.filer.util.FileIntentFactory;
import jp.norrilor.brits.android.filer.util.FileUtils;

public class ShortcutTask extends RetainFragment implements NameDialog.NameListener {
	
	public interface ShortcutListener {
		void onShortcutCreated(Intent intent);
	}

	private ShortcutListener listener;
	private File target;
	
	private void showNameDialog() {
		// A folder keeps its whole name and a file loses its extension, so "notes.txt" is offered
		// as "notes".
		String name = target.isDirectory() ? target.getName() : FileUtils.stripExtension(target.getName());
		NameDialog dialog = NameDialog.newInstance(
				getString(R.string.create_shortcut),
				getString(R.string.shortcut_name),
				getString(R.string.create),
				name, target.getPath());
		dialog.setTargetFragment(this, 0);
		dialog.show(getFragmentManager(), "ShortcutTaskFragmentNameDialogFragment");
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
	public boolean onConfirmed(String tag, String name) {
		if (!TextUtils.isEmpty(name)) {
			// Uses getActivity(), so the task must be attached when the dialog confirms.
			Intent intent = FileIntentFactory.createShortcutIntent(getActivity(), target, name);
			listener.onShortcutCreated(intent);
			notifyListener();
			return true;
		}
		return false;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Prefers a target fragment that implements the listener, then the activity, then a no-op,
		// so listener is never null after attach.
		if (getTargetFragment() != null && getTargetFragment() instanceof ShortcutListener)
			listener = (ShortcutListener)getTargetFragment();
		else if (getActivity() instanceof ShortcutListener)
			listener = (ShortcutListener)getActivity();
		else
			listener = new ShortcutListener() { public void onShortcutCreated(Intent intent) {} };
	}

}
