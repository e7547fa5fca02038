/*
 * Turns a directory into a horizontal breadcrumb. setPath walks parent links up to the root and
 * reverses them so the root comes first. The adapter then puts a divider row between every pair of
 * paths. Even positions are path rows and odd positions are dividers, so position / 2 maps any row
 * back to its path; onBindViewHolder and getPathAt both rely on that mapping. Until setPath runs,
 * the list is empty and no rows are shown.
 */
package jp.norrilor.brits.android.filer.ui.file;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.norrilor.brits.android.filer.app.R;
import jp.norrilor.brits.android.filer.ui.view.list.ItemViewHolder;
import jp.norrilor.brits.android.filer.ui.view.list.MultiSelectAdapter;
import jp.norrilor.brits.android.filer.util.FileUtils;

public class BreadcrumbAdapter extends MultiSelectAdapter<RecyclerView.ViewHolder> {

    private final List<File> paths = new ArrayList<>();
    /**
     * Application context is held instead of the caller's context, and is used only to resolve
     * display names.
     */
    private Context context;

    public BreadcrumbAdapter(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * N paths need N-1 dividers, so the count is 2N-1: 3 paths give 5 rows (path, divider, path,
     * divider, path), and an empty list gives 0 rather than -1.
     */
    @Override
    public int getItemCount() {
        // パスの間に区切りを挟む
        return paths.size() == 0 ? 0 : paths.size() * 2 - 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Even rows are paths (type 0) and odd rows are dividers (type 1), which is the split
        // onCreateViewHolder uses to pick a layout.
        return position % 2 == 0 ? 0 : 1;
    }


    /**
     * アダプタの行表示を作成する。
     *
     * @param parent   親要素
     * @param viewType 0 の場合はパス、それ以外の場合は区切り
     * @return 新しい行の表示要素
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View item;
        if (viewType == 0) {
            item = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_bread, parent, false);
        } else {
            item = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_bread_divider, parent, false);
        }
        // Both row types use BreadcrumbHolder; only path rows get their label set in
        // onBindViewHolder.
        return new BreadcrumbHolder(item);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        BreadcrumbHolder view = (BreadcrumbHolder) holder;


        if (getItemViewType(position) == 0) {
            // Row 4 maps to paths.get(2), the third path counted from the root.
            File path = paths.get(position / 2);
            view.label.setText(FileUtils.getDisplayName(context, path));
        }
    }

    public void setPath(File file) {
        paths.clear();
        // Collects the file and its ancestors from the leaf upward, e.g. /a/b, /a, /; a null file
        // leaves the list empty.
        while (file != null) {
            paths.add(file);
            file = file.getParentFile();
        }
        // Reversed so the root is at index 0 and the current directory is last.
        Collections.reverse(paths);
        notifyDataSetChanged();
    }

    public File getPathAt(int position) {
        // A divider position returns the path to its left, e.g. position 3 gives paths.get(1).
        return paths.get(position / 2);
    }

    public static class BreadcrumbHolder extends ItemViewHolder {

        TextView label;

        public BreadcrumbHolder(View itemView) {
            super(itemView);
            label = (TextView) itemView.findViewById(R.id.text);
        }
    }
}
