/*
 * Builds a RecyclerView list of one directory and each of its ancestors up to the filesystem root,
 * one row per directory. loadHierarchy fills the list from a starting directory, marks each entry
 * as root, storage volume or removable volume by asking StorageHolder, then refreshes the view.
 * onBindViewHolder turns those flags into an icon and shows a name from FileUtils. getFileAt maps
 * a row position back to its File, and the private FileItem pairs a directory with its flags.
 */
package jp.norrilor.brits.android.filer.ui.file;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.norrilor.brits.android.filer.app.R;
import jp.norrilor.brits.android.filer.application.AppInfo;
import jp.norrilor.brits.android.filer.model.StorageVolume;
import jp.norrilor.brits.android.filer.service.StorageHolder;
import jp.norrilor.brits.android.filer.ui.view.list.ItemViewHolder;
import jp.norrilor.brits.android.filer.ui.view.list.MultiSelectAdapter;
import jp.norrilor.brits.android.filer.util.FileUtils;

public class FileHierarchyAdapter extends MultiSelectAdapter<RecyclerView.ViewHolder> {

    /**
     * Holds the application context taken in the constructor, not the context passed in; it is
     * used for the tablet check and for display names.
     */
    private Context context;
    private final List<FileItem> items = new ArrayList<FileItem>();
    private StorageHolder storageHolder;

    public FileHierarchyAdapter(Context context) {
        this.context = context.getApplicationContext();
        this.storageHolder = StorageHolder.getInstance(context);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_icon_text, parent, false);
        return new FileViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        FileViewHolder viewHolder = (FileViewHolder) holder;
        FileItem item = items.get(position);

        // テキスト・アイコン部分のセットアップ
        if (item != null) {
            // The flags are checked in this order, so a root that is also a storage volume still
            // shows the device icon.
            if (item.isRoot) {
                // ルートディレクトリの場合
                if (AppInfo.isTablet(context))
                    viewHolder.icon.setImageResource(R.drawable.ic_tablet);
                else
                    viewHolder.icon.setImageResource(R.drawable.ic_phone);
            } else if (item.isStorage) {
                // 内部/外部ストレージの場合
                if (item.isRemovable)
                    viewHolder.icon.setImageResource(R.drawable.ic_sd_card);
                else
                    viewHolder.icon.setImageResource(R.drawable.ic_storage);
            } else {
                // それ以外の場合
                viewHolder.icon.setImageResource(R.drawable.ic_folder);
            }

            viewHolder.text.setText(FileUtils.getDisplayName(context, item.file));
        }
    }


    /**
     * ディレクトリを読み込み
     *
     * @param firstDir 先頭ディレクトリ
     */
    public void loadHierarchy(File firstDir) {
        items.clear();

        // Walks upward through getParentFile until it returns null, appending as it goes. For
        // example, /storage/emulated/0 gives the rows /storage/emulated/0, /storage/emulated,
        // /storage and /, so row 0 is the start and the last row is the root. A null firstDir
        // leaves the list empty.
        File parent = firstDir;
        while (parent != null) {
            FileItem item = new FileItem(parent);

            // A directory is marked as storage only when StorageHolder returns a volume for its
            // path, and it is marked removable only when that volume is.
            StorageVolume volume = storageHolder.getVolume(parent.getPath());
            if (volume != null) {
                item.isStorage = true;
                if (volume.removable) {
                    item.isRemovable = true;
                }
            }

            // 親がなければルートなのでフラグを立てる
            parent = parent.getParentFile();
            // parent has already moved up one level, so the root flag lands on the item whose own
            // parent is null.
            if (parent == null) {
                item.isRoot = true;
            }

            // 逆順で末尾に追加
            items.add(item);
        }

        // Refreshes the whole list because any row may have changed.
        notifyDataSetChanged();
    }

    /**
     * ファイルを取得
     *
     * @param position インデックス
     * @return ファイル
     */
    public File getFileAt(int position) {
        // List.get throws IndexOutOfBoundsException when position is outside the current rows.
        return items.get(position).file;
    }


    public static class FileViewHolder extends ItemViewHolder {

        ImageView icon;
        TextView text;

        public FileViewHolder(View itemView) {
            super(itemView);

            icon = (ImageView) itemView.findViewById(R.id.icon);
            text = (TextView) itemView.findViewById(R.id.text);
        }

    }

    /**
     * ファイル情報と、追加情報を保持するクラス
     */
    private static class FileItem {

        /**
         * This is the directory shown by the row. The three flags below default to false and are
         * set only by loadHierarchy.
         */
        File file;

        boolean isRoot = false;
        boolean isStorage = false;
        boolean isRemovable = false;

        private FileItem(File file) {
            this.file = file;
        }

    }


}
