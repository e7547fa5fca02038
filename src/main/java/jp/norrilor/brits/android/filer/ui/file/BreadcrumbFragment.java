/*
 * Shows the current directory as a horizontal breadcrumb bar on top of the file-list behaviour of
 * BaseFileListFragment. setupList builds the adapter and a horizontal layout, and setDirectory
 * rebuilds the crumbs and scrolls to the last one. getFileAt resolves a clicked row through the
 * adapter's position-halving mapping.
 */
package jp.norrilor.brits.android.filer.ui.file;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;

import jp.norrilor.brits.android.filer.app.R;

public class BreadcrumbFragment extends BaseFileListFragment {
    protected BreadcrumbAdapter breadcrumbAdapter;

    @Override
    protected void setupList() {
        breadcrumbAdapter = new BreadcrumbAdapter(getActivity());
        breadcrumbAdapter.setItemClickHandler(this);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(breadcrumbAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
    }

    @Override
    public void setDirectory(File directory) {
        super.setDirectory(directory);
        // The adapter exists only after setupList, so a directory set earlier reaches only the
        // superclass.
        if (breadcrumbAdapter != null) {
            breadcrumbAdapter.setPath(directory);
            int count = breadcrumbAdapter.getItemCount();
            // With one path the count is 1 and the target is row 0; an empty path list skips the
            // scroll.
            if (count > 0) {
                // 末尾のパスまでスクロールする
                recyclerView.scrollToPosition(count - 1);
            }
        }
    }

    @Override
    protected File getFileAt(int position) {
        // Clicking a divider resolves to the path on its left, since getPathAt halves the
        // position.
        return breadcrumbAdapter.getPathAt(position);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_bread, container, false);
    }
}
