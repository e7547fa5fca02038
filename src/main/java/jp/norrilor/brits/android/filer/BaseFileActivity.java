/*
 * Common base of the app's screens. onCreate loads AppSettings and applies its theme before the
 * platform's onCreate, and subclasses read the settings field afterwards. Helpers pull a local
 * file or a document out of a view intent. The storage permission flow runs through
 * ensurePermission, the request result and the onPermissionGranted hook that subclasses override.
 */
package jp.norrilor.brits.android.filer;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.provider.DocumentFile;

import java.io.File;

import jp.norrilor.brits.android.filer.service.AppSettings;
import jp.norrilor.brits.android.filer.util.PermissionUtils;
import jp.norrilor.brits.android.filer.util.ThemeUtils;

/**
 * Base of the file screens: applies the theme, holds the settings and asks for the storage
 * permission.
 */
public class BaseFileActivity extends Activity {
    /**
     * Loaded in onCreate; subclasses may replace it, as BaseFileListActivity.refresh does.
     */
    protected AppSettings settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        settings = AppSettings.create(this);
        // The theme has to be applied before super.onCreate to take effect.
        ThemeUtils.applyTheme(this, settings.getTheme());
        super.onCreate(savedInstanceState);
    }

    /**
     * The path of a file: URI, else null.
     */
    protected File getFileFromIntent(Intent intent) {
        Uri uri = intent.getData();
        // Only the file scheme maps to a local path, so a content: URI yields null here and is
        // handled by getDocumentFileFromIntent.
        if (uri != null && "file".equals(uri.getScheme())) {
            return new File(uri.getPath());
        }
        return null;
    }

    /**
     * The document of a content: URI, else null.
     */
    protected DocumentFile getDocumentFileFromIntent(Intent intent) {
        Uri uri = intent.getData();
        if (uri != null && "content".equals(uri.getScheme())) {
            return DocumentFile.fromSingleUri(this, uri);
        }
        return null;
    }

    /**
     * True when the storage permission is held; otherwise it is requested, and
     * onPermissionGranted follows once it is granted.
     */
    @TargetApi(23)
    protected boolean ensurePermission() {
        if (PermissionUtils.hasStoragePermission(this)) {
            return true;
        }
        // Request code 1 is the one matched in onRequestPermissionsResult; only the write
        // permission is requested.
        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        return false;
    }

    /**
     * Empty hook, called only after a granted request, not when ensurePermission finds the
     * permission already held.
     */
    protected void onPermissionGranted() {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, since one permission is requested; an empty result
        // array calls nothing.
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            onPermissionGranted();
        }
    }
}
