/*
 * Asks the user to confirm a paste and lists the files involved, titled Copy when type is 1 and
 * Move otherwise. newInstance packs the type and the files into arguments, onCreate unpacks them,
 * and onCreateDialog builds the list with FileAdapter and adds Paste and Cancel buttons that both
 * report to this fragment's onClick. onAttach picks the Callback that receives the result: the
 * target fragment first, then the activity, and otherwise a listener that does nothing. Backing
 * out of the dialog goes through onCancel to onDialogCancel.
 */
package jp.norrilor.brits.android.filer.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import jp.norrilor.brits.android.filer.app.R;
import jp.norrilor.brits.android.filer.service.AppSettings;
import jp.norrilor.brits.android.filer.ui.view.AvatarView;
import jp.norrilor.brits.android.filer.util.FileUtils;

public class FilePasteDialog extends DialogFragment implements DialogInterface.OnClickListener {
	// holds the views of a list row
	static class ViewHolder {
		TextView label;
		AvatarView icon;
	}

	// adapter for displaying file information
	static class FileAdapter extends ArrayAdapter<File> {
		/**
		 * Resolved once from the theme's folderColor attribute and used as the avatar background
		 * for folders.
		 */
		private int folderColor;
		/**
		 * Read from AppSettings; when it is false, the displayed file names lose their extension.
		 */
		private boolean showFullName;

		/**
		 * The row layout and the R.id.text id let the base adapter inflate each row and fill its
		 * text with toString; bindRow then overwrites that text.
		 */
		public FileAdapter(Context context, File[] files) {
			super(context, R.layout.list_item_dialog_avatar_text, R.id.text, files);
			TypedValue value = new TypedValue();
			context.getTheme().resolveAttribute(R.attr.folderColor, value, true);
			folderColor = value.data;
			AppSettings appSettings = AppSettings.create(context);
			showFullName = appSettings.isShowExtension();
		}

		/**
		 * For example, with extensions hidden, report.pdf is shown as report with a colour chosen
		 * for its file type, while a folder keeps its full name and the theme's folder colour.
		 */
		private void bindRow(ViewHolder holder, File file) {
			int type = FileUtils.getFileType(file);
			String name = file.getName();
			String displayedName = name;
			int avatarColor = folderColor;
			// type 1 is a folder
			if(type != 1 && !showFullName){
				displayedName = FileUtils.stripExtension(name);
			}
			if(type != 1){
				avatarColor = ContextCompat.getColor(getContext(), FileUtils.getFileColor(type));
			}
			
			holder.label.setText(displayedName);
			holder.icon.setImageResource(FileUtils.getAvatarResource(type));
			holder.icon.setBackgroundColor(avatarColor);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);
			ViewHolder holder = (ViewHolder) v.getTag();
			if (holder == null) {
				holder = new ViewHolder();
				holder.label = (TextView) v.findViewById(R.id.text);
				holder.label.setEllipsize(TextUtils.TruncateAt.MIDDLE);
				holder.icon = (AvatarView) v.findViewById(R.id.icon);
				v.setTag(holder);
			}
			File file = getItem(position);
			bindRow(holder, file);
			return v;
		}
	}

	// 1 = copy, anything else = move
	private int type = 1;
	/**
	 * After onAttach this is never null, so the click and cancel handlers call it without checks.
	 */
	private FilePasteDialog.Callback listener;
	private File[] files = null;

	/**
	 * onPaste answers the positive button, onCancelPaste the negative one, and onDialogCancel a
	 * back-press or outside touch.
	 */
	public interface Callback {
		public void onPaste();
		
		public void onCancelPaste();

		public void onDialogCancel(String tag, Bundle args);
	}

	public static FilePasteDialog newInstance(int type, List<File> files) {
		Bundle args = new Bundle();
		args.putInt("type", type);
		args.putSerializable("files", files.toArray(new File[files.size()]));
		FilePasteDialog dl = new FilePasteDialog();
		dl.setArguments(args);
		return dl;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (getTargetFragment() != null
				&& getTargetFragment() instanceof FilePasteDialog.Callback) {
			this.listener = (FilePasteDialog.Callback) getTargetFragment();
		} else if (activity instanceof FilePasteDialog.Callback) {
			this.listener = (FilePasteDialog.Callback) activity;
		} else {
			this.listener = new FilePasteDialog.Callback() {
				@Override
				public void onPaste(){
				}
				
				@Override
				public void onCancelPaste() {
					
				}

				@Override
				public void onDialogCancel(String tag, Bundle args) {
				}
			};
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		this.listener.onDialogCancel(this.getTag(), this.getArguments());
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			this.listener.onPaste();
		} else {
			this.listener.onCancelPaste();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = this.getArguments();
		if(args != null){
			if(args.containsKey("files")){
				this.files = (File[]) args.getSerializable("files");
			}
			if(args.containsKey("type")){
				this.type = args.getInt("type");
			}
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Activity activity = this.getActivity();
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		
		FileAdapter adapter = new FileAdapter(activity, this.files);
		builder.setAdapter(adapter, null);
		builder.setTitle(this.getString(this.type == 1 ? R.string.copy : R.string.move));
		builder.setPositiveButton(this.getString(R.string.paste), this);
		builder.setNegativeButton(this.getString(R.string.cancel), this);
		return builder.create();
	}
}
