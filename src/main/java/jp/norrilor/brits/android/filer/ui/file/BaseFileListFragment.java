/*
 * Abstract base for fragments that list files in a RecyclerView and pass a tapped file to the
 * hosting activity. Subclasses bind the list in setupList, which runs after the view with id list
 * is found. They map a row position to a File in getFileAt. onItemClick wraps that file in a
 * FileNode and hands it to the host. The directory survives recreation through the saved-state
 * bundle. Once the view exists, onViewCreated hands it back through setDirectory, so a subclass
 * that overrides setDirectory receives it after setupList.
 */
package jp.norrilor.brits.android.filer.ui.file;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.io.File;

import jp.norrilor.brits.android.filer.app.R;
import jp.norrilor.brits.android.filer.model.FileNode;
import jp.norrilor.brits.android.filer.ui.view.list.ItemClickListener;

public abstract class BaseFileListFragment extends Fragment implements ItemClickListener {
    protected RecyclerView recyclerView = null;
    protected FileListHost listener = null;
    protected File directory = null;

    protected abstract void setupList();

    protected abstract File getFileAt(int position);

    @Override
    public void onItemClick(int position) {
        File file = getFileAt(position);
        // getFileAt may return null for a row with no file, and listener stays null until
        // onActivityCreated; either case makes the tap do nothing.
        if (file != null && listener != null) {
            listener.onEntryChosen(new FileNode(file, null));
        }
    }

    @Override
    public boolean onItemLongClick(int position) {
        // Returning false reports the long press as unhandled, so it is not consumed.
        return false;
    }

    public void setDirectory(final File directory) {
        this.directory = directory;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Activity activity = getActivity();
        if (activity instanceof FileListHost) {
            listener = (FileListHost)activity;
        } else {
            // A host that is not a FileListHost gets a no-op listener, so taps after this point
            // are silently dropped instead of needing extra checks.
            listener = new FileListHost() {
                @Override
                public void onEntryChosen(FileNode entry) { }

                @Override
                public File getCurrentDirectory() {
                    return null;
                }

                @Override
                public void refresh() { }
            };
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The key must match the one written in onSaveInstanceState; with no saved directory the
        // field keeps whatever setDirectory set before.
        if (savedInstanceState != null && savedInstanceState.containsKey("directory")) {
            directory = (File)savedInstanceState.getSerializable("directory");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (directory != null) {
            outState.putSerializable("directory", directory);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = (RecyclerView)view.findViewById(R.id.list);
        setupList();
        if (this.directory != null) {
            setDirectory(this.directory);
        }
    }

}
