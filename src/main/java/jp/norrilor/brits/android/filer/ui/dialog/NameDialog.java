/*
 * Prompts for a name, taking the title, hint, button label, initial name and an optional info line
 * from arguments built by newInstance. onAttach resolves the NameListener from the target
 * fragment, then the activity, and otherwise uses a fallback that accepts everything.
 * onCreateDialog builds the form, and once the dialog is shown it replaces the positive button's
 * handler. Confirming therefore goes through buttonListener, and the dialog closes only if
 * onConfirmed returns true. The cancel button and a back-press both report onCancelled.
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
import android.widget.EditText;
import android.widget.TextView;

import jp.norrilor.brits.android.filer.app.R;
import jp.norrilor.brits.android.filer.util.FileNameInputFilter;

public class NameDialog extends DialogFragment {
	/**
	 * The boolean from onConfirmed decides whether the dialog closes; returning false keeps it
	 * open with the text intact for correction.
	 */
	public interface NameListener {
		public void onCancelled();

		public boolean onConfirmed(String tag, String name);
	}
	
	/**
	 * Each value is stored even when it is null; the info line is hidden when it is empty or null.
	 */
	public static NameDialog newInstance(String title, String hint, String button, String name, String info) {
		NameDialog dl = new NameDialog();
		Bundle args = new Bundle();
		args.putString("name", name);
		args.putString("info", info);
		args.putString("title", title);
		args.putString("hint", hint);
		args.putString("button", button);
		dl.setArguments(args);
		return dl;
	}

	private String name;
	private String title;
	private String hint;
	private String button;
	private String info;

	private NameListener listener;
	private EditText nameText;

	/**
	 * Routes the replaced positive button through buttonListener with the positive code, so both
	 * paths share one confirmation rule.
	 */
	final View.OnClickListener positiveClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			NameDialog.this.buttonListener.onClick(NameDialog.this.getDialog(), DialogInterface.BUTTON_POSITIVE);
		}
	};

	/**
	 * The typed name is trimmed before it is reported, so "  notes " arrives as "notes". On the
	 * negative button AlertDialog dismisses the dialog itself, so only the listener is notified.
	 */
	final DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				String name = nameText.getText().toString().trim();
				if (listener.onConfirmed(getTag(), name)) {
					dismiss();
				}
			} else {
				listener.onCancelled();
			}
		}
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (getTargetFragment() != null
				&& getTargetFragment() instanceof NameListener) {
			this.listener = (NameListener) getTargetFragment();
		} else if (activity instanceof NameListener) {
			this.listener = (NameListener) activity;
		} else {
			this.listener = new NameListener() {
				@Override
				public void onCancelled() {
				}

				@Override
				public boolean onConfirmed(String tag, String name) {
					return true;
				}
			};
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		this.listener.onCancelled();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.info = this.getArguments().getString("info");
		this.title = this.getArguments().getString("title");
		this.hint = this.getArguments().getString("hint");
		this.button = this.getArguments().getString("button");
		if (savedInstanceState != null
				&& savedInstanceState.containsKey("name")) {
			this.name = savedInstanceState.getString("name");
		} else if (this.getArguments().containsKey("name")) {
			this.name = this.getArguments().getString("name");
		} else {
			this.name = "";
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
		LayoutInflater inflator = this.getActivity().getLayoutInflater();
		View view = inflator.inflate(R.layout.dlg_name, null);
		builder.setView(view);
		builder.setTitle(this.title);
		builder.setPositiveButton(this.button, buttonListener);
		builder.setNegativeButton(this.getString(R.string.cancel),
				buttonListener);

		nameText = (EditText) view.findViewById(R.id.name_text);
		// setFilters replaces any input filters the field already had.
		InputFilter filters[] = new InputFilter[] { new FileNameInputFilter() };
		nameText.setFilters(filters);
		nameText.setText(this.name);
		nameText.setHint(this.hint);
		
		TextView infoText = (TextView)view.findViewById(R.id.info_text);
		if(TextUtils.isEmpty(this.info)){
			infoText.setVisibility(View.GONE);
		}else{
			infoText.setVisibility(View.VISIBLE);
			infoText.setText(this.info);
		}		

		AlertDialog dlg = builder.create();
		dlg.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dlg.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				// the dialog only closes when the listener accepts the name
				AlertDialog d = (AlertDialog) dialog;
				// getButton works only after the dialog has been shown, which is why this runs in
				// the show listener. Setting the view click listener replaces AlertDialog's own
				// handler, which would otherwise dismiss the dialog before the listener could
				// reject the name.
				Button button = d.getButton(AlertDialog.BUTTON_POSITIVE);
				button.setOnClickListener(positiveClickListener);

			}
		});
		return dlg;
	}

}
