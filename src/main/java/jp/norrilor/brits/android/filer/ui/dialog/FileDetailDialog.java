/*
 * Shows details for one or more files in an alert dialog. newInstance stores the list as a File
 * array in the arguments, and onCreate reads it back and takes the first entry as the primary
 * file. onCreateDialog inflates the layout, binds the views and then calls populate, which picks a
 * mode (single file, single folder or several items) and fills or hides each section. For a folder
 * or a multiple selection, a FileTransferTask walks the entries in the background, and
 * progressListener feeds its counts and total size into the text views. onDestroy stops that task
 * and detaches the listener.
 */
package jp.norrilor.brits.android.filer.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import jp.norrilor.brits.android.filer.app.R;
import jp.norrilor.brits.android.filer.task.FileTransferTask;
import jp.norrilor.brits.android.filer.util.FileUtils;

public class FileDetailDialog extends DialogFragment {

	/**
	 * The list is copied into a File array because the Bundle stores it as one serializable value;
	 * an empty list gives a zero-length array, and onCreate then sets no primary file.
	 */
	public static FileDetailDialog newInstance(List<File> files) {

		FileDetailDialog fr = new FileDetailDialog();
		File[] arFiles = new File[files.size()];
		Bundle args = new Bundle();
		args.putSerializable("files", files.toArray(arFiles));
		fr.setArguments(args);
		return fr;
	}

	private DateFormat dateFormat;
	private DateFormat timeFormat;

	/**
	 * Decides which sections populate shows and which text view showCounts writes to; it is
	 * recomputed on every populate.
	 */
	private int mode = MODE_FILE;
	private static final int MODE_FILE = 0, MODE_FOLDER = 1, MODE_MULTI = 2;
	/**
	 * files holds every selected entry, and file is files[0], taken in onCreate.
	 */
	private File[] files = null;
	private File file = null;
	private FileTransferTask task = null;
	private TextView nameText = null;
	private TextView locationText = null;
	private TextView sizeText = null;
	private TextView modifiedText = null;
	private TextView containsText = null;
	private CheckBox writeCheck = null;
	private CheckBox readCheck = null;
	private View modifiedLayout = null;
	private View containsLayout = null;
	private View attributeLayout = null;

	/**
	 * Forwards each progress report to showCounts; onDestroy detaches it so reports stop reaching
	 * the views.
	 */
	private FileTransferTask.TransferListener progressListener = new FileTransferTask.TransferListener() {
		@Override
		public void onProgress(int files, int folders, long size) {
			showCounts(files, folders, size);
		}
	};

	/**
	 * bindViews must already have run, because every show step writes into the bound views, and
	 * mode must be set before any of them because each one branches on it.
	 */
	private void populate() {
		mode = computeMode();
		updateVisibility();
		showName();
		showLocation();
		showSize();
		showModified();
		showPermissions();
		// folders and multiple selections are measured in the background
		if (mode != MODE_FILE) {
			// A single folder is counted without itself, so the result is what it contains; a
			// multi-selection counts every selected item.
			boolean skipTopLevel = mode == MODE_FOLDER;
			startSizeTask(skipTopLevel);
		}
	}

	/**
	 * The size is formatted with a newline separator, and each count line picks its plural form by
	 * count, so 3 files and 1 folder give a files line and a folder line. A folder's counts go to
	 * the contains row, while a multiple selection reuses the name row, which showName leaves
	 * empty in that mode; in file mode no task runs, so this is never reached.
	 */
	private void showCounts(int files, int folders, long size) {
		String size_text = FileUtils.formatSizeWithSuffix(size, this.getActivity(), "\n");
		this.sizeText.setText(size_text);		
		String counts = this.getResources().getQuantityString(R.plurals.files, files, files);
		counts += "\n";
		counts += this.getResources().getQuantityString(R.plurals.folders, folders, folders);
		if (mode == MODE_FOLDER) {
			this.containsText.setText(counts);
		} else if (mode == MODE_MULTI) {
			this.nameText.setText(counts);
		}
	}

	private void bindViews(View view) {
		nameText = (TextView) view.findViewById(R.id.name_text);
		locationText = (TextView) view.findViewById(R.id.location_text);
		sizeText = (TextView) view.findViewById(R.id.size_text);
		modifiedText = (TextView) view.findViewById(R.id.modified_text);
		containsText = (TextView) view.findViewById(R.id.contains_text);
		writeCheck = (CheckBox) view.findViewById(R.id.write_check);
		readCheck = (CheckBox) view.findViewById(R.id.read_check);
		modifiedLayout = view.findViewById(R.id.modified_layout);
		containsLayout = view.findViewById(R.id.contains_layout);
		attributeLayout = view.findViewById(R.id.attribute_layout);
	}

	/**
	 * The whole array goes to execute, so one task measures every entry; the task is kept so that
	 * onDestroy can stop it.
	 */
	private void startSizeTask(boolean skipTopLevel) {
		task = new FileTransferTask(skipTopLevel);
		task.setListener(progressListener);
		task.execute(files);
	}

	/**
	 * More than one entry always means multiple mode; otherwise only the primary file is tested.
	 * For example, a single directory gives MODE_FOLDER and a single plain file gives MODE_FILE.
	 */
	private int computeMode() {
		int mode = MODE_MULTI;
		if (files.length > 1) {
			mode = MODE_MULTI;
		} else {
			if (file.isDirectory()) {
				mode = MODE_FOLDER;
			} else {
				mode = MODE_FILE;
			}
		}
		return mode;
	}

	/**
	 * The modified date and the read/write attributes are shown only for a single item, and the
	 * contains row only for a folder.
	 */
	private void updateVisibility() {
		modifiedLayout.setVisibility((mode != MODE_MULTI) ? View.VISIBLE
				: View.GONE);
		containsLayout.setVisibility((mode == MODE_FOLDER) ? View.VISIBLE
				: View.GONE);
		attributeLayout.setVisibility((mode == MODE_MULTI) ? View.GONE
				: View.VISIBLE);
	}

	private void showName() {
		if (mode != MODE_MULTI) {
			nameText.setText(file.getName());
		}
	}

	/**
	 * Finds the parent folder shared by all entries. For example, /a/x and /a/y give /a, while
	 * /a/x and /b/y switch to the multiple-folders string and stop the loop. Entries whose parent
	 * is null are passed over until a parent is found, and if none is found the text is set empty.
	 */
	private void showLocation() {
		String parent = null;
		for(File f : files){
			if(parent == null){
				parent = f.getParent();
			}else if(!parent.equals(f.getParent())){
				parent = this.getString(R.string.multiple_folders);
				break;
			}
		}
		if (parent != null) {
			locationText.setText(parent);
		} else {
			locationText.setText("");
		}
	}

	/**
	 * Only a plain file gets its size here; folders and selections get theirs from the background
	 * task.
	 */
	private void showSize() {
		if (mode == MODE_FILE) {
			String size = FileUtils.formatSizeWithSuffix(file.length(), this.getActivity(), "\n");
			sizeText.setText(size);
		}
	}

	/**
	 * File.lastModified returns 0 when the time cannot be read, so any value that is not positive
	 * shows the unknown string instead of a date. Otherwise the date and the time are joined with
	 * two spaces.
	 */
	private void showModified() {
		if (mode != MODE_MULTI) {
			long modified = file.lastModified();
			String date = "";
			if (modified > 0) {
				Date dt = new Date(modified);
				date = this.dateFormat.format(dt);
				date += "  ";
				date += this.timeFormat.format(dt);
			} else {
				date = this.getString(R.string.unknown);
			}
			modifiedText.setText(date);
		}
	}

	/**
	 * The checkboxes reflect canRead and canWrite at the moment the dialog is built.
	 */
	private void showPermissions() {
		if (mode != MODE_MULTI) {
			readCheck.setChecked(file.canRead());
			writeCheck.setChecked(file.canWrite());
		}
	}

	/**
	 * The date and time formats come from the platform helpers, so they follow the device's locale
	 * and its 12- or 24-hour setting. files and file stay null when the argument is missing.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Context ctx = this.getActivity().getApplicationContext();
		this.dateFormat = android.text.format.DateFormat.getDateFormat(ctx);
		this.timeFormat = android.text.format.DateFormat.getTimeFormat(ctx);		
		Bundle args = this.getArguments();
		if(args != null && args.containsKey("files")){
			this.files = (File[]) args.getSerializable("files");
		}
		if(this.files != null && this.files.length > 0){
			this.file = this.files[0];
		}
	}

	/**
	 * The layout is inflated with no parent because the AlertDialog hosts it. The single button is
	 * labelled OK and has no listener, so it only closes the dialog.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		LayoutInflater inflator = LayoutInflater.from(this.getActivity());
		View view = inflator.inflate(R.layout.dlg_file_detail, null);
		this.bindViews(view);
		populate();

		AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
		builder.setView(view);
		builder.setNegativeButton(this.getString(R.string.ok), null);
		return builder.create();
	}

	/**
	 * Stops the background walk and clears its listener, so no progress reaches views after the
	 * fragment is gone.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (task != null) {
			task.stopWorker();
			task.setListener(null);
			task = null;
		}
	}
}
