/*
 * Backs a RecyclerView of Bookmark rows kept in one list, turning each bookmark's numeric type
 * into one of three row kinds: view type 2 for dividers, 1 for text rows and 0 for icon rows.
 * onCreateViewHolder inflates the layout for that view type. For icon rows, the bookmarkMode flag
 * fixed at construction picks between two layouts that share one holder class. onBindViewHolder
 * then fills the holder unless the row is selected. addItem does not notify the RecyclerView, so
 * callers must call notifyDataSetChanged after filling the list; clearItems notifies on its own.
 */
package jp.norrilor.brits.android.filer.ui.bookmark;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.norrilor.brits.android.filer.app.R;
import jp.norrilor.brits.android.filer.model.Bookmark;
import jp.norrilor.brits.android.filer.ui.view.list.ItemViewHolder;
import jp.norrilor.brits.android.filer.ui.view.list.SingleSelectAdapter;

public class BookmarkAdapter extends SingleSelectAdapter {

    /**
     * Backing list for every position; getItems exposes it directly, so outside edits change the
     * rows without any notification.
     */
    private final List<Bookmark> items = new ArrayList<>();

    /**
     * Chooses the layout for view type 0 only; divider and text rows ignore it.
     */
    private boolean bookmarkMode = false;

    public BookmarkAdapter(boolean bookmarkMode) {
        super();
        this.bookmarkMode = bookmarkMode;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    // Bookmark type 99 is a divider, 90 and 91 are text-only rows
    @Override
    public int getItemViewType(int position) {
        // Null entries and types with no match fall back to 0; for example a type 50 storage
        // bookmark gets view type 0 and a type 91 row gets 1.
        int itemType = 0;
        Bookmark bookmark = getBookmark(position);
        if (bookmark != null) {
            int type = bookmark.getType();
            if (type == 99) {
                itemType = 2;
            } else if (type == 90 || type == 91) {
                itemType = 1;
            }
        }
        return itemType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        if (viewType == 2) {
            View root = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_divider, parent, false);
            viewHolder = new DividerViewHolder(root);
        } else if (viewType == 1) {
            View root = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_text, parent, false);
            viewHolder = new TextViewHolder(root);
        } else {
            if (bookmarkMode) {
                View root = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_bookmark, parent, false);
                viewHolder = new IconTextViewHolder(root);
            } else {
                View root = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_icon_text, parent, false);
                viewHolder = new IconTextViewHolder(root);
            }
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        super.onBindViewHolder(viewHolder, position);
        Bookmark bookmark = items.get(position);
        if (bookmark != null) {
            // The row being dragged (isSelected) is left unbound and INVISIBLE, which
            // still keeps its space in the list.
            boolean selected = isSelected(position);
            if (selected) {
                viewHolder.itemView.setVisibility(View.INVISIBLE);
            } else {
                viewHolder.itemView.setVisibility(View.VISIBLE);
                // Holders are recycled across positions, so visibility must be reset to VISIBLE
                // here or a row that was once hidden would stay blank.
                if (viewHolder.getItemViewType() == 2) {
                    // No need to bind
                } else if (viewHolder.getItemViewType() == 1) {
                    bindTextItem((TextViewHolder) viewHolder, bookmark);
                } else if (viewHolder.getItemViewType() == 0) {
                    // Checked state is separate from the selected state above: it only toggles the
                    // selector marker inside bindIconItem.
                    boolean checked = isChecked(position);
                    bindIconItem((IconTextViewHolder) viewHolder, bookmark, checked);
                }
            }
        }
    }

    @Override
    public long getItemId(int position) {
        Bookmark item = getBookmark(position);
        // Null entries report id 0; other rows use the bookmark's uniqueKey.
        return item == null ? 0 : item.uniqueKey();
    }

    private void bindIconItem(IconTextViewHolder viewHolder, Bookmark item, boolean checked) {
        viewHolder.label.setText(item.getName());
        // The selector marker is shown only on checked rows.
        viewHolder.selector.setVisibility(checked ? View.VISIBLE : View.GONE);

        // Types 50 and 51 get storage and SD card icons and 40 a search icon; every other type,
        // such as 20, falls back to the folder icon.
        switch (item.getType()) {
            case 50:
                viewHolder.icon.setImageResource(R.drawable.ic_storage);
                break;
            case 51:
                viewHolder.icon.setImageResource(R.drawable.ic_sd_card);
                break;
            case 40:
                viewHolder.icon.setImageResource(R.drawable.ic_action_search);
                break;
            default:
                viewHolder.icon.setImageResource(R.drawable.ic_folder);
                break;
        }
    }

    private void bindTextItem(TextViewHolder viewHolder, Bookmark item) {
        viewHolder.label.setText(item.getName());
    }

    public Bookmark getBookmark(int position) {
        return items.get(position);
    }

    @Override
    public Object getItem(int position) {
        return getBookmark(position);
    }

    public void addItem(Bookmark item) {
        items.add(item);
    }

    /**
     * Scans every position in list order and collects those the superclass reports as checked;
     * returns an empty list when nothing is checked.
     */
    public List<Bookmark> getCheckedItems() {
        List<Bookmark> clearedItems = new ArrayList<>();
        int itemCount = getItemCount();
        for (int i = 0; i < itemCount; i++) {
            if (isChecked(i)) {
                clearedItems.add(getBookmark(i));
            }
        }
        return clearedItems;
    }

    /**
     * Holder for view type 0, used with both icon-row layouts, so each layout must provide the
     * icon, text and selector ids.
     */
    public static class IconTextViewHolder extends ItemViewHolder {

        ImageView icon;

        TextView label;

        View selector;

        public IconTextViewHolder(View view) {
            super(view);
            icon = (ImageView) view.findViewById(R.id.icon);
            label = (TextView) view.findViewById(R.id.text);
            selector = view.findViewById(R.id.selector);
        }

    }

    public static class TextViewHolder extends ItemViewHolder {

        TextView label;

        public TextViewHolder(View view) {
            super(view);
            label = (TextView) view.findViewById(R.id.text);
        }

    }

    /**
     * Holds a divider row; it has no fields because dividers are never bound.
     */
    public static class DividerViewHolder extends RecyclerView.ViewHolder {

        public DividerViewHolder(View view) {
            super(view);
        }

    }

    @Override
    protected void onItemSelected(Object item, int position) {
        // Puts the item back into the list at the given position; no notification is sent here.
        insertItem((Bookmark) item, position);
    }

    @Override
    protected void onItemDeselected(Object item) {
        // Removes the first entry equal to the item by equals; nothing happens if it is absent.
        removeItem((Bookmark) item);
    }

    protected void insertItem(Bookmark item, int position) {
        items.add(position, item);
    }

    protected void removeItem(Bookmark item) {
        items.remove(item);
    }

    public List<Bookmark> getItems() {
        return items;
    }

    public void clearItems() {
        items.clear();
        // Unlike addItem, clearing notifies immediately, so the list shows empty until it is
        // refilled.
        notifyDataSetChanged();
    }

}
