/*
 * Hands files to other apps through the system chooser. One file goes out as ACTION_SEND with its
 * MIME type; several go out as ACTION_SEND_MULTIPLE. Each file travels as a file URI in
 * EXTRA_STREAM.
 */
package jp.norrilor.brits.android.filer.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.norrilor.brits.android.filer.model.FileInfo;

public class ShareUtils {

    public static void shareFile(Context context, File file) {
        String type = FileUtils.getMimeType(file);
        shareUri(context, Uri.fromFile(file), type != null ? type : "*/*");
    }

    public static void shareFiles(Context context, List<FileInfo> files) {
        ArrayList<Uri> uris = new ArrayList<Uri>();
        for (FileInfo fileInfo : files) {
            uris.add(Uri.fromFile(fileInfo.file));
        }
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        // One type has to cover the whole list, so the wildcard is used even when all the files
        // share a type.
        intent.setType("*/*");
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        // A null title leaves the chooser with the system's default title.
        context.startActivity(Intent.createChooser(intent, null));
    }

    public static void shareUri(Context context, Uri uri, String type) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(type);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        context.startActivity(Intent.createChooser(intent, null));
    }
}
