/*
 * Feeds a RecyclerView with a sectioned list of folders and files. Folder rows come first under a
 * header row, then file rows under a second header, and a section and its header appear only when
 * its list is non-empty. The two lists share one lock, and getItemCount, getItemViewType, getItem
 * and indexOfItem all derive positions from the two sizes by the same rule. onCreateViewHolder
 * picks a layout from viewMode and the row type, and onBindViewHolder fills it through bindItem's
 * steps or through bindHeader. initResources, called by the constructor, supplies the context,
 * date formats and colors, and settings must be set through setSettings before any file row is
 * bound.
 */
package jp.norrilor.brits.android.filer.ui.file;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import jp.norrilor.brits.android.filer.app.R;
import jp.norrilor.brits.android.filer.model.FileInfo;
import jp.norrilor.brits.android.filer.service.AppSettings;
import jp.norrilor.brits.android.filer.ui.view.list.ItemViewHolder;
import jp.norrilor.brits.android.filer.ui.view.list.MultiSelectAdapter;
import jp.norrilor.brits.android.filer.util.FileUtils;

public class FileAdapter
		extends MultiSelectAdapter<RecyclerView.ViewHolder>
{
	/**
	 * These modes select the layout in onCreateViewHolder and decide which views the bind steps
	 * touch. Subclasses read viewMode directly.
	 */
	protected static final int MODE_LIST = 0;
	protected static final int MODE_DETAIL = 1;
	protected static final int MODE_GRID = 2;

	/**
	 * View types returned by getItemViewType; canCheck lets only ITEM_FILE rows be checked.
	 */
	private static final int ITEM_FILE = 0;
	private static final int ITEM_HEADER = 1;

	/**
	 * add routes each entry by info.directory, and sort reorders within each list, so folders
	 * always precede files however the comparator orders them.
	 */
	private final List<FileInfo> folderItems = new ArrayList<>();
	private final List<FileInfo> fileItems = new ArrayList<>();

	private int accentColor;
	private int iconColor;
	private int folderColor;

	protected int viewMode = MODE_LIST;

	/**
	 * Every read or write of the two lists synchronizes on this object. Java monitors are
	 * reentrant, so getCheckedItems can call getItemCount and getItem while already holding it.
	 */
	private final Object lock = new Object();

	public FileAdapter(Context context)
	{
		initResources(context);
	}

	@Override
	public boolean canCheck(int position)
	{
		return getItemViewType(position) == ITEM_FILE;
	}

	/**
	 * Sorting does not notify the RecyclerView, so visible rows keep their old binding until the
	 * caller refreshes them.
	 */
	public void sort(Comparator<FileInfo> comparator)
	{
		synchronized (lock) {
			Collections.sort(folderItems, comparator);
			Collections.sort(fileItems, comparator);
		}
	}

	@Override
	public int getItemCount()
	{
		synchronized (lock) {
			// Each non-empty list adds one header row. For example, 3 folders and 2 files give 2 +
			// 5 = 7 rows, and two empty lists give 0.
			int count = 0;
			if (!fileItems.isEmpty()) count++;
			if (!folderItems.isEmpty()) count++;
			count = count + fileItems.size() + folderItems.size();
			return count;
		}
	}

	@Override
	public String keyAt(int position)
	{
		FileInfo info = getItem(position);
		// The path is the key for a row, and header rows yield null.
		return info != null ? info.path : null;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
	{
		// The superclass binding runs before this class fills the row.
		super.onBindViewHolder(holder, position);
		if (holder.getItemViewType() == ITEM_FILE) {
			FileInfo info = getItem(position);
			if (info != null) {
				boolean isChecked = isChecked(position);
				bindItem((FileHolder) holder, info, isChecked);
			}
		} else {
			bindHeader((HeaderHolder) holder, position);
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		RecyclerView.ViewHolder holder;
		// Headers have one grid layout and one list layout, while file rows have separate layouts
		// for the grid, detail and list modes. The layout is fixed when the holder is created, so
		// setViewMode alone does not change holders that already exist.
		if (viewType == ITEM_HEADER) {
			int resId = (viewMode == MODE_GRID) ?
					R.layout.grid_item_header : R.layout.list_item_header;
			View view = LayoutInflater.from(parent.getContext())
					.inflate(resId, parent, false);
			holder = new HeaderHolder(view);
		} else {
			int resId;
			if (viewMode == MODE_GRID) {
				resId = R.layout.grid_item_file;
			} else if (viewMode == MODE_DETAIL) {
				resId = R.layout.list_item_file_detail;
			} else {
				resId = R.layout.list_item_file;
			}
			View view = LayoutInflater.from(parent.getContext())
					.inflate(resId, parent, false);
			holder = new FileHolder(view);
		}
		return holder;
	}

	public int indexOfItem(FileInfo item)
	{
		synchronized (lock) {
			// Files start at base, which is 2 + folder count when there are folders and 1
			// otherwise. With 3 folders, the second file (list index 1) maps to 1 + 5 = 6. Folders
			// map to 1..n, and an item in neither list returns -1.
			int base = 1;
			if (!folderItems.isEmpty()) base += 1 + folderItems.size();
			int index;
			if (folderItems.contains(item)) {
				index = folderItems.indexOf(item) + 1;
			} else {
				index = fileItems.indexOf(item);
				if (index < 0) return -1;
				index += base;
			}
			return index;
		}
	}

	protected void setIconImage(final ImageView v, final int kind)
	{
		// The view is made visible here because bindItemSelection hides the avatar before calling
		// this.
		v.setVisibility(View.VISIBLE);
		int resId = FileUtils.getAvatarResource(kind);
		v.setImageResource(resId);
	}

	/**
	 * This is the hook ThumbnailFileAdapter overrides to draw thumbnails instead of the kind's
	 * icon.
	 */
	protected void bindIcon(FileHolder holder, FileInfo info)
	{
		setIconImage(holder.avatar, info.kind);
	}

	/**
	 * The check uses reference identity (==), so only the exact instance stored in the list counts
	 * as last. A directory is checked against the folder list, and anything else falls through to
	 * the file list.
	 */
	private boolean isLastItem(FileInfo info)
	{
		synchronized (lock) {
			if (info.directory && !folderItems.isEmpty()) {
				return folderItems.get(folderItems.size() - 1) == info;
			}
			if (!fileItems.isEmpty()) {
				return fileItems.get(fileItems.size() - 1) == info;
			}
			return false;
		}
	}

	/**
	 * Each step below sets its views on every bind, so a recycled holder keeps no state from its
	 * previous row.
	 */
	private void bindItem(
			FileHolder holder, FileInfo info, boolean isChecked)
	{
		bindItemText(holder, info);
		bindItemVisibility(holder, info, isChecked);
		bindItemAlpha(holder, info);
		bindItemSelection(holder, info, isChecked);
		bindItemColor(holder, info, isChecked);
	}

	private void bindItemText(FileHolder holder, FileInfo info)
	{
		holder.nameText.setText(getDisplayName(info));
		// Size and date text are set only in MODE_DETAIL; in other modes sizeText and dateText are
		// left untouched.
		if (viewMode == MODE_DETAIL) {
			holder.sizeText.setText(getSizeText(info));
			holder.dateText.setText(getDateText(info));
		}
	}

	private void bindItemColor(FileHolder holder, FileInfo info, boolean isChecked)
	{
		int color;
		// In grid mode folders take the theme's iconColor, and elsewhere they take folderColor.
		// Files take the color resource that FileUtils.getFileColor maps their kind to.
		if (info.directory) {
			if (viewMode == MODE_GRID) {
				color = iconColor;
			} else {
				color = folderColor;
			}
		} else {
			color = android.support.v4.content.ContextCompat.getColor(appContext,
					FileUtils.getFileColor(info.kind));
		}
		// A grid row with an info container tints avatarMini, using the accent color while
		// checked. Any other row paints the avatar's background instead.
		if (viewMode == MODE_GRID && holder.infoContainer != null) {
			if (isChecked) {
				holder.avatarMini.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
			} else {
				holder.avatarMini.setColorFilter(color, PorterDuff.Mode.SRC_IN);
			}
		} else {
			holder.avatar.setBackgroundColor(color);
		}
	}

	private void bindHeader(HeaderHolder holder, int position)
	{
		synchronized (lock) {
			// Position 0 shows the folder count when there are folders. Every other header,
			// including position 0 when there are no folders, shows the file count. The size is
			// passed both as the plural quantity and as the format argument, so 1 selects the
			// singular form and prints "1".
			if (position == 0 && folderItems.size() > 0) {
				int size = folderItems.size();
				String title = appContext.getResources().getQuantityString(
						R.plurals.folders, size, size);
				holder.titleText.setText(title);
			} else {
				int size = fileItems.size();
				String title = appContext.getResources().getQuantityString(
						R.plurals.files, size, size);
				holder.titleText.setText(title);
			}
			if (holder.border != null) {
				// The divider is hidden on the top header and on every header in grid mode.
				holder.border.setVisibility(
						position <= 0 || viewMode == MODE_GRID ?
								View.GONE : View.VISIBLE);
			}
		}
	}

	private String getSizeText(FileInfo info)
	{
		return info.directory ? "" : FileUtils.formatSize(info.size);

	}

	private void bindItemSelection(
			FileHolder holder, FileInfo info, boolean isChecked)
	{
		// All three image views are hidden first, and the branch below shows the one it needs
		// through bindIcon or setIconImage.
		holder.avatar.setVisibility(View.GONE);
		holder.iconImage.setVisibility(View.GONE);
		holder.thumbnailImage.setVisibility(View.GONE);
		if (viewMode == MODE_GRID) {
			// In grid mode a check mark shows only on checked files, never on folders. The icon
			// and the mini avatar are drawn in either state.
			holder.checkView.setVisibility(
					info.directory || !isChecked ? View.GONE : View.VISIBLE);
			bindIcon(holder, info);
			setIconImage(holder.avatarMini, info.kind);
		} else {
			// In list and detail modes a check mark replaces the icon while checked, and the
			// avatar stays hidden.
			if (isChecked) {
				holder.checkView.setVisibility(View.VISIBLE);
			} else {
				holder.checkView.setVisibility(View.GONE);
				bindIcon(holder, info);
			}
		}
	}

	private String getDateText(FileInfo info)
	{
		// A lastModified of 0 or less shows the "unknown" string. Otherwise the date and time are
		// printed in the device's formats, joined by two spaces.
		if (info.lastModified > 0) {
			Date date = new Date(info.lastModified);
			return dateFormat.format(date) + "  " + timeFormat.format(date);
		}
		return appContext.getString(R.string.unknown);
	}

	private void bindItemAlpha(FileHolder holder, FileInfo info)
	{
		// Hidden entries are drawn at half opacity.
		holder.imageContainer.setAlpha(info.hidden ? .5f : 1f);
		if (viewMode == MODE_GRID && holder.infoContainer != null) {
			holder.infoContainer.setAlpha(info.hidden ? 0.5f : 1f);
		}
	}

	private String getDisplayName(FileInfo info)
	{
		// Extensions are stripped only from files, and only when the show-extension setting is
		// off; folders keep their full name.
		if (!info.directory && !settings.isShowExtension()) {
			return FileUtils.stripExtension(info.name);
		}
		return info.name;
	}

	private void bindItemVisibility(FileHolder holder, FileInfo info, boolean isChecked)
	{
		if (holder.border != null) {
			// The divider under the last row of each section is hidden.
			if (isLastItem(info)) {
				holder.border.setVisibility(View.GONE);
			} else {
				holder.border.setVisibility(View.VISIBLE);
			}
		}
		// In grid mode folder rows hide the image container.
		if (holder.imageContainer != null && viewMode == MODE_GRID) {
			holder.imageContainer.setVisibility(
					info.directory ? View.GONE : View.VISIBLE);
		}
		if (isChecked) {
			holder.selector.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the selector's layout space, so checking a row does
			// not shift its contents.
			holder.selector.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Nothing is deduplicated and no change is notified; callers add entries and then refresh the
	 * RecyclerView themselves.
	 */
	public void add(FileInfo info)
	{
		synchronized (lock) {
			if (info.directory) {
				folderItems.add(info);
			} else {
				fileItems.add(info);
			}
		}
	}

	public void clearItems()
	{
		synchronized (lock) {
			fileItems.clear();
			folderItems.clear();
		}
		// The lock is released before the superclass's suppressClick and finishActionMode calls
		// run.
		suppressClick();

		finishActionMode();
	}

	public List<FileInfo> getCheckedItems()
	{
		synchronized (lock) {
			// All positions are walked under one lock, so the lists cannot change mid-walk. The
			// result is a new list owned by the caller.
			List<FileInfo> copy = new ArrayList<>();
			int count = getItemCount();
			for (int i = 0; i < count; i++) {
				if (isChecked(i)) copy.add(getItem(i));
			}
			return copy;
		}
	}

	/**
	 * Returns null for header rows and positions outside the list. firstFilePosition is where
	 * files start: 3 folders give 5, no folders give 1.
	 */
	public FileInfo getItem(int position)
	{
		synchronized (lock) {
			int firstFilePosition = 0;

			int size = folderItems.size();
			if (size > 0) {
				firstFilePosition += size + 2;
			} else {
				firstFilePosition++;
			}

			int count = fileItems.size();
			// Folders occupy positions 1..size; with no folders this range is empty.
			if (position > 0 && position < size + 1) {
				return folderItems.get(position - 1);
			}
			if (position >= firstFilePosition && position < firstFilePosition + count) {
				return fileItems.get(position - firstFilePosition);
			}
			return null;
		}
	}

	@Override
	public int getItemViewType(int position)
	{
		synchronized (lock) {
			// Position 0 is always a header, even when both lists are empty and no rows exist.
			if (position == 0) return ITEM_HEADER;
			if (fileItems.size() > 0 && folderItems.size() > 0) {
				// A second header exists only when both lists are non-empty. For example, with 3
				// folders and some files, position 4 is a header.
				if (position == folderItems.size() + 1) return ITEM_HEADER;
			}
			return ITEM_FILE;
		}
	}

	/**
	 * Its border may be absent from a layout, which is why bindHeader checks it for null.
	 */
	public static class HeaderHolder extends RecyclerView.ViewHolder
	{
		TextView titleText;
		View border;

		public HeaderHolder(View itemView)
		{
			super(itemView);
			titleText = (TextView) itemView.findViewById(R.id.file_name_text);
			border = itemView.findViewById(R.id.border);
		}
	}

	/**
	 * Views missing from the inflated layout stay null; border and infoContainer are null-checked
	 * before use.
	 */
	public static class FileHolder extends ItemViewHolder
	{
		View infoContainer;
		View imageContainer;
		TextView nameText;
		TextView sizeText;
		TextView dateText;
		ImageView avatar;
		ImageView avatarMini;
		ImageView iconImage;
		ImageView thumbnailImage;
		View checkView;

		View border;
		View selector;

		public FileHolder(View itemView)
		{
			super(itemView);

			infoContainer = itemView.findViewById(R.id.info_container);
			imageContainer = itemView.findViewById(R.id.image_container);

			nameText = (TextView) itemView.findViewById(R.id.file_name_text);
			sizeText = (TextView) itemView.findViewById(R.id.file_size_text);
			dateText = (TextView) itemView.findViewById(R.id.file_date_text);
			iconImage = (ImageView) itemView.findViewById(R.id.icon_image);
			thumbnailImage = (ImageView) itemView.findViewById(R.id.thumbnail_image);
			avatar = (ImageView) itemView.findViewById(R.id.avatar);
			avatarMini = (ImageView) itemView.findViewById(R.id.avatar_mini);
			checkView = itemView.findViewById(R.id.check);
			border = itemView.findViewById(R.id.border);
			selector = itemView.findViewById(R.id.selector);
		}
	}

	public void initResources(Context context)
	{
		// The application context is kept, not the given one. The date and time formats follow the
		// user's system settings.
		appContext = context.getApplicationContext();
		dateFormat = android.text.format.DateFormat.getDateFormat(context);
		timeFormat = android.text.format.DateFormat.getTimeFormat(context);

		Resources.Theme theme = context.getTheme();
		TypedValue value = new TypedValue();
		// The accent, folder and icon colors are read from theme attributes, with references
		// resolved, and each color is taken from TypedValue.data.
		theme.resolveAttribute(android.R.attr.colorAccent, value, true);
		accentColor = value.data;

		TypedValue folderValue = new TypedValue();
		theme.resolveAttribute(R.attr.folderColor, folderValue, true);
		folderColor = folderValue.data;
		TypedValue iconValue = new TypedValue();
		theme.resolveAttribute(R.attr.iconColor, iconValue, true);
		iconColor = iconValue.data;
	}

	public void setViewMode(int mode)
	{
		// Only stores the mode; onCreateViewHolder and the bind steps read it later.
		viewMode = mode;
	}

	public void setSettings(AppSettings settings)
	{
		this.settings = settings;
		// Every row is rebound, because the display name and icons depend on these settings.
		notifyDataSetChanged();
	}

	protected AppSettings settings;
	protected Context appContext;

	private DateFormat dateFormat;
	private DateFormat timeFormat;
}
