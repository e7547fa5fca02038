/*
 * Screen that lists the entries of a zip file passed as a file: URI. onCreate sets the toolbar
 * title, adds a ZipFileListFragment once and asks for the storage permission; when the permission
 * is granted the fragment loads its directory. When the fragment reports an extraction, the screen
 * returns the folder and closes. Back walks up the archive before leaving.
 */
package jp.norrilor.brits.android.filer;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.widget.Toolbar;

import java.io.File;

import jp.norrilor.brits.android.filer.app.R;
import jp.norrilor.brits.android.filer.ui.file.ZipFileListFragment;

/**
 * Shows the entries of a zip file opened by ACTION_VIEW. After "extract all" it returns the
 * extracted folder to the caller.
 */
public class ZipViewerActivity extends BaseFileActivity implements ZipFileListFragment.OnExtractedListener {

    private ZipFileListFragment getListFragment() {
        return (ZipFileListFragment) getFragmentManager().findFragmentById(R.id.content);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_zip_viewer);

        // Null for a content: URI or no data; the fragment is then created with a null file and
        // the title stays unset.
        File file = getFileFromIntent(getIntent());
        setActionBar((Toolbar) findViewById(R.id.toolbar));
        if (file != null) {
            getActionBar().setTitle(file.getName());
        }

        // After recreation the fragment manager restores the fragment, so it is only added the
        // first time.
        if (getListFragment() == null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.content, ZipFileListFragment.newInstance(file)).commit();
        }
        // Without the permission the list starts empty and is loaded in onPermissionGranted.
        ensurePermission();
    }

    @Override
    protected void onPermissionGranted() {
        super.onPermissionGranted();
        ZipFileListFragment listFragment = getListFragment();
        if (listFragment != null) {
            listFragment.restoreDirectory();
        }
    }

    @Override
    public void onExtracted(File extractFolder) {
        // FileListActivity.onActivityResult browses the folder sent back here.
        setResult(RESULT_OK, new Intent(Intent.ACTION_VIEW, Uri.fromFile(extractFolder)));
        finish();
    }

    @Override
    public void onBackPressed() {
        ZipFileListFragment listFragment = getListFragment();
        // The screen is left only when the list has no level to go back to.
        if (listFragment == null || !listFragment.goBack()) {
            super.onBackPressed();
        }
    }
}
