/*
 * Checks whether the app may write to external storage.
 */
package jp.norrilor.brits.android.filer.util;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class PermissionUtils {

    @TargetApi(23)
    public static boolean hasStoragePermission(Context context) {
        // Before API 23 (M) this permission is granted at install, so the result is true; from M
        // on, the runtime grant is checked.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || android.support.v4.content.ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }
}
