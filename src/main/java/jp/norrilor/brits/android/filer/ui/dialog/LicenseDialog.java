/*
 * Shows the bundled licenses.html asset in a WebView inside an alert dialog titled with the
 * open-source licenses string. The WebView's background is transparent so the dialog theme shows
 * through, and the single OK button only closes the dialog.
 */
package jp.norrilor.brits.android.filer.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebView;

import jp.norrilor.brits.android.filer.app.R;

public class LicenseDialog extends DialogFragment {
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		WebView view = new WebView(this.getActivity());		
		view.loadUrl("file:///android_asset/licenses.html");
		view.setBackgroundColor(Color.TRANSPARENT);		
		AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
		builder.setView(view);
		builder.setTitle(this.getString(R.string.open_source_licenses));
		builder.setPositiveButton(this.getString(R.string.ok), null);
		return builder.create();
	}
}
