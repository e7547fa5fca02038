/*
 * A horizontal row showing a file's icon, name, modification date and size, inflated from a layout
 * into this view itself. The constructor fixes the date and time formats and the theme's folder
 * color once. setFile then fills the row, choosing the icon color by file type or the folder color
 * for directories, and hiding the size for directories.
 */
package jp.norrilor.brits.android.filer.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

import jp.norrilor.brits.android.filer.app.R;
import jp.norrilor.brits.android.filer.util.FileUtils;

public class FileInfoView extends LinearLayout {

	private ImageView iconView;
	private TextView nameView;
	private TextView dateView;
	private TextView sizeView;
	private DateFormat dateFormat;
	private DateFormat timeFormat;

	private int folderColor;

	public FileInfoView(Context context, AttributeSet attrs) {
		super(context, attrs);

		setOrientation(HORIZONTAL);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing this as the root attaches the layout's children directly to this LinearLayout,
		// so the lookups below search those children.
		View fileRow = inflater.inflate(R.layout.view_file, this);

		// Both formats come from the context's locale and the user's time settings, captured once
		// at construction.
		dateFormat = android.text.format.DateFormat.getDateFormat(context);
		timeFormat = android.text.format.DateFormat.getTimeFormat(context);

		TypedValue typedValue = new TypedValue();
		context.getTheme().resolveAttribute(R.attr.folderColor, typedValue, true);
		// The resolved attribute's raw data is used directly as a color value.
		folderColor = typedValue.data;

		iconView = (ImageView) fileRow.findViewById(R.id.icon_image);
		nameView = (TextView) fileRow.findViewById(R.id.file_name_text);
		dateView = (TextView) fileRow.findViewById(R.id.file_date_text);
		sizeView = (TextView) fileRow.findViewById(R.id.file_size_text);
	}

	/**
	 * A null file is ignored and leaves whatever the row showed before.
	 */
	public void setFile(File file) {
		if (file != null) {
			String date;

			int fileType = FileUtils.getFileType(file);
			int fileColor = file.isDirectory() ? folderColor : getResources().getColor(FileUtils.getFileColor(fileType));
			int iconResId = FileUtils.getAvatarResource(fileType);

			long lastModified = file.lastModified();
			// A value of zero or less is shown as the unknown string rather than as a date.
			if (lastModified > 0) {
				Date dateObject = new Date(lastModified);
				date = dateFormat.format(dateObject) + " " + timeFormat.format(dateObject);
			} else {
				date = getContext().getString(R.string.unknown);
			}

			iconView.setBackgroundColor(fileColor);
			iconView.setImageResource(iconResId);
			nameView.setText(file.getName());
			dateView.setText(date);

			if (file.isDirectory()) {
				sizeView.setText("");
				// GONE rather than INVISIBLE removes the size view from layout, so it takes no
				// space for folders.
				sizeView.setVisibility(GONE);
			} else {
				sizeView.setText(FileUtils.formatSize(file.length()));
				sizeView.setVisibility(VISIBLE);
			}
		}
	}
}
