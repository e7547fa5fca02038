/*
 * Edits the name of an existing file or folder. A folder's whole name goes into one field, while a
 * file's name is split into a base name and an extension; the extension can be edited only while a
 * checkbox is ticked. When the dialog is shown the OK button is rewired to buttonListener, which
 * rebuilds the full name in buildName and passes it to onRenamed. The dialog dismisses only when
 * onRenamed returns true, and Cancel or a back-press reports onCancelled. onCreate must set
 * isDirectory and fileName before onCreateDialog calls bindViews.
 */
package jp.norrilor.brits.android.filer.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import jp.norrilor.brits.android.filer.app.R;
import jp.norrilor.brits.android.filer.util.FileNameInputFilter;
import jp.norrilor.brits.android.filer.util.FileUtils;

public class RenameDialog extends DialogFragment {

	public interface RenameListener {
		public boolean onRenamed(String tag, String name);

		public void onCancelled();
	}

	public static RenameDialog newInstance(String name, boolean isDirectory) {
		RenameDialog dl = new RenameDialog();
		Bundle args = new Bundle();
		args.putString("name", name);
		args.putBoolean("is_directory", isDirectory);
		dl.setArguments(args);
		return dl;
	}

	/**
	 * isDirectory is fixed at creation, and fileName keeps the original name, extension included,
	 * which buildName falls back on.
	 */
	private boolean isDirectory = false;
	private String fileName = "";
	private RenameListener listener;
	private EditText nameText = null;
	private EditText extensionText = null;
	private CheckBox changeExtensionCheck = null;
	/**
	 * The filter array is applied to the extension field.
	 */
	private InputFilter[] filters = new InputFilter[]{new FileNameInputFilter()};

	/**
	 * Keeps the extension field visible only while the checkbox is ticked.
	 */
	final View.OnClickListener toggleListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (changeExtensionCheck.isChecked()) {
				extensionText.setVisibility(View.VISIBLE);
			} else {
				extensionText.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * Sends the OK click through buttonListener with the positive code, so it follows the same
	 * accept-or-stay rule.
	 */
	final View.OnClickListener okClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			RenameDialog.this.buttonListener.onClick(RenameDialog.this.getDialog(), DialogInterface.BUTTON_POSITIVE);
		}
	};

	/**
	 * On OK the built name goes to onRenamed, and the dialog closes only on true. On Cancel,
	 * AlertDialog closes the dialog itself and the listener is told.
	 */
	final DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				String modifiedName = buildName();
				if (listener.onRenamed(getTag(), modifiedName)) {
					dismiss();
				}
			} else {
				listener.onCancelled();
			}
		}
	};

	/**
	 * For a folder the full name is shown and the checkbox is hidden. For a file the name field
	 * gets the name without its extension, and the extension field is filled in advance for when
	 * the box is ticked.
	 */
	private void bindViews(View view) {
		nameText = (EditText) view.findViewById(R.id.name_text);
		extensionText = (EditText) view.findViewById(R.id.extension_text);
		changeExtensionCheck = (CheckBox) view.findViewById(R.id.change_extension_check);
		if (isDirectory) {
			nameText.setText(fileName);
			changeExtensionCheck.setVisibility(View.GONE);
		} else {
			nameText.setText(FileUtils.stripExtension(fileName));
			changeExtensionCheck.setOnClickListener(this.toggleListener);
			extensionText.setFilters(filters);
			extensionText.setText(FileUtils.getExtension(fileName));
		}
	}

	/**
	 * For a file, the extension is taken from the field when the box is ticked, otherwise from the
	 * original name; for example, base photo with an original extension of jpg gives photo.jpg. An
	 * empty base name skips the extension, so the result stays empty rather than being only an
	 * extension. Trailing dots are then stripped, so draft with a ticked but empty extension gives
	 * draft, and a.. gives a, for folders too.
	 */
	private String buildName() {
		String name = nameText.getText().toString().trim();
		if (!isDirectory && !TextUtils.isEmpty(name)) {
			String ext = "";

			if (changeExtensionCheck.isChecked()) {
				ext = extensionText.getText().toString().trim();
			} else {
				ext = FileUtils.getExtension(fileName);
			}

			if (!TextUtils.isEmpty(ext)) {
				name += ".";
				name += ext;
			}
		}
		name = name.replaceAll("\\.+$", "");
		return name;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (getTargetFragment() != null
				&& getTargetFragment() instanceof RenameListener) {
			this.listener = (RenameListener) getTargetFragment();
		} else if (activity instanceof RenameListener) {
			this.listener = (RenameListener) activity;
		} else {
			this.listener = new RenameListener() {
				@Override
				public void onCancelled() {
				}

				@Override
				public boolean onRenamed(String tag, String name) {
					return true;
				}
			};
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		this.listener.onCancelled();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (this.getArguments().containsKey("is_directory")) {
			this.isDirectory = this.getArguments().getBoolean("is_directory");
		}
		if (savedInstanceState != null
				&& savedInstanceState.containsKey("name")) {
			this.fileName = savedInstanceState.getString("name");
		} else if (this.getArguments().containsKey("name")) {
			this.fileName = this.getArguments().getString("name");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
		LayoutInflater inflator = this.getActivity().getLayoutInflater();
		View view = inflator.inflate(R.layout.dlg_rename, null);
		builder.setView(view);
		builder.setTitle(R.string.rename);
		builder.setPositiveButton(this.getString(R.string.ok), null);
		builder.setNegativeButton(this.getString(R.string.cancel),
				buttonListener);
		this.bindViews(view);

		AlertDialog dlg = builder.create();
		dlg.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dlg.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				// the dialog only closes when the listener accepts the name
				AlertDialog d = (AlertDialog) dialog;
				// getButton returns the button only after the dialog is shown. Replacing its click
				// listener bypasses AlertDialog's automatic dismiss, so a rejected name leaves the
				// dialog open.
				Button button = d.getButton(AlertDialog.BUTTON_POSITIVE);
				button.setOnClickListener(okClickListener);

			}
		});
		return dlg;
	}
}
