/*
 * Builds intents that open a file or directory, and wraps them in a launcher shortcut request.
 * createShortcutIntent takes the view intent from createViewIntent and an icon picked from
 * FileUtils' type code.
 */
package jp.norrilor.brits.android.filer.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;

import jp.norrilor.brits.android.filer.FileListActivity;

public class FileIntentFactory {
    private static Intent createViewIntent(Context context, File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Directories open in this app's own FileListActivity; CLEAR_TOP closes any activities
        // above an existing instance of it in the task.
        if (file.isDirectory()) {
            intent.setClassName(context, FileListActivity.class.getName());
            intent.setData(Uri.fromFile(file));
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else {
            String type = FileUtils.getMimeType(file);
            if (TextUtils.isEmpty(type)) {
                intent.setDataAndType(Uri.fromFile(file), "*/*");
                intent = Intent.createChooser(intent, null);
            } else {
                intent.setDataAndType(Uri.fromFile(file), type);
            }
        }
        return intent;
    }

    public static Intent createShortcutIntent(Context context, File file, String name) {
        Intent addIntent = new Intent();

        Intent intent = createViewIntent(context, file);
        // The icon follows the same type code as the file list, e.g. a .pdf gives code 50 and the
        // pdf drawable.
        int type = FileUtils.getFileType(file);
        int resId = FileUtils.getFileIcon(type);

        addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(context, resId));

        // Broadcast action the launcher listens for to install a home-screen shortcut.
        addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        return addIntent;
    }
}
