/*
 * Fills a navigation list with readable storage volumes, stored bookmarks whose paths exist, and
 * three fixed rows: a divider, a bookmark manager entry and a settings entry. onCreate builds the
 * fixed rows, onCreateView builds the adapter, and onResume calls reload, so reload depends on
 * both having run. Clicks on storage or bookmark rows are passed to the host as a FileNode, while
 * the fixed rows start other activities. When the activity is not a FileListHost, onAttach
 * installs a do-nothing host instead.
 */
package jp.norrilor.brits.android.filer.ui.bookmark;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.util.List;

import jp.norrilor.brits.android.filer.BookmarkActivity;
import jp.norrilor.brits.android.filer.SettingActivity;
import jp.norrilor.brits.android.filer.app.R;
import jp.norrilor.brits.android.filer.model.Bookmark;
import jp.norrilor.brits.android.filer.model.FileNode;
import jp.norrilor.brits.android.filer.model.StorageVolume;
import jp.norrilor.brits.android.filer.service.ItemStore;
import jp.norrilor.brits.android.filer.service.StorageHolder;
import jp.norrilor.brits.android.filer.ui.file.FileListHost;
import jp.norrilor.brits.android.filer.ui.view.list.ItemClickListener;

public class BookmarkFragment extends Fragment implements ItemClickListener {

    private FileListHost listener = null;

    private Bookmark bookmarkManagerItem;

    private Bookmark settingItem;

    private Bookmark dividerItem;

    private BookmarkAdapter adapter;

    public void reload() {
        // clearItems notifies at once; the rows added below only appear after the
        // notifyDataSetChanged at the end.
        adapter.clearItems();

        List<StorageVolume> volumes = StorageHolder.getInstance(getActivity()).getVolumes();
        List<Bookmark> bookmarks = ItemStore.getInstance().getItems();

        for (StorageVolume volume : volumes) {
            Bookmark bookmark = new Bookmark();
            bookmark.setPath(volume.path);
            // Removable volumes get type 51 (SD card icon) and fixed ones get 50 (storage icon).
            if (volume.removable) {
                bookmark.setType(51);
            } else {
                bookmark.setType(50);
            }
            if (volume.primary) {
                bookmark.setName(getString(R.string.internal_storage));
            } else {
                bookmark.setName(volume.uuid);
            }
            File path = new File(bookmark.getPath());
            // Volumes are listed only when their path exists and is readable, whereas saved
            // bookmarks below are only checked for existence.
            if (path.exists() && path.canRead()) {
                adapter.addItem(bookmark);
            }
        }
        for (Bookmark bookmark : bookmarks) {
            File path = new File(bookmark.getPath());
            if (path.exists()) {
                adapter.addItem(bookmark);
            }
        }

        // The fixed rows always come last, after every volume and bookmark, in this order.
        adapter.addItem(dividerItem);
        adapter.addItem(bookmarkManagerItem);
        adapter.addItem(settingItem);

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(int position) {
        Bookmark bookmark = adapter.getBookmark(position);
        if (bookmark == null) {
            return;
        }
        // Types 20, 50 and 51 are navigable locations; the divider (type 99) and any other type
        // fall to default and do nothing.
        switch (bookmark.getType()) {
            case 20:
            case 50:
            case 51:
                listener.onEntryChosen(bookmark.toFileNode());
                break;
            case 90:
                // No result is handled for request 1000; returning from the manager resumes this
                // fragment, and onResume reloads the bookmark list.
                startActivityForResult(new Intent(getActivity(), BookmarkActivity.class), 1000);
                break;
            case 91:
                startActivityForResult(SettingActivity.createIntent(getActivity(),
                        listener.getCurrentDirectory()), 1001);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onItemLongClick(int position) {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Only settings results refresh the host, whatever the result code.
            case 1001:
                listener.refresh();
                break;
            default:
                break;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof FileListHost) {
            listener = (FileListHost) activity;
        } else {
            // Do-nothing host, so click and result handling can call listener without null checks.
            listener = new FileListHost() {
                @Override
                public void onEntryChosen(FileNode fileNode) { }
                @Override
                public void refresh() { }
                @Override
                public File getCurrentDirectory() { return null; }
            };
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        bookmarkManagerItem = new Bookmark();
        bookmarkManagerItem.setName(getString(R.string.bookmark_manager));
        bookmarkManagerItem.setType(90);

        settingItem = new Bookmark();
        settingItem.setName(getString(R.string.setting));
        settingItem.setType(91);

        dividerItem = new Bookmark();
        dividerItem.setType(99);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bookmark, container, false);

        // false selects the list_item_icon_text layout for icon rows.
        adapter = new BookmarkAdapter(false);
        adapter.setItemClickHandler(this);

        RecyclerView list = (RecyclerView) view.findViewById(R.id.bookmark_list);
        // Tells RecyclerView that adapter changes do not change its own size.
        list.setHasFixedSize(true);
        list.setAdapter(adapter);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        reload();
    }

}
