/*
 * Shows the ancestors of the current directory as a vertical list backed by FileHierarchyAdapter.
 * setupList creates the adapter and attaches it to the RecyclerView. setDirectory reloads the
 * adapter from the directory's parent. getFileAt lets the base class resolve a clicked row to its
 * File.
 */
package jp.norrilor.brits.android.filer.ui.file;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;

import jp.norrilor.brits.android.filer.app.R;

/**
 * ファイル階層を表示するフラグメント
 */
public class FileHierarchyFragment extends BaseFileListFragment {

    protected FileHierarchyAdapter adapter;

    @Override
    protected void setupList() {
        adapter = new FileHierarchyAdapter(getActivity());
        // The fragment itself handles row clicks.
        adapter.setItemClickHandler(this);

        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
    }

    @Override
    public void setDirectory(File dir) {
        super.setDirectory(dir);

        // 親ディレクトリから階層を読み込み、先頭へ移動
        if (adapter != null) {
            adapter.loadHierarchy(dir.getParentFile());
            recyclerView.scrollToPosition(0);
        }
    }

    @Override
    protected File getFileAt(int pos) {
        return adapter.getFileAt(pos);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_file_hierarchy, container, false);
    }



}
