/*
 * Brings the media store in line with the files under one path. scanPath first collects the store
 * rows for the path and everything beneath it, keyed by absolute path. It deletes the rows whose
 * files are gone. It then walks the tree with the same map and hands files that have no row, or an
 * outdated one, to the system media scanner. requestScan does none of this itself: it starts
 * ScanService, which calls scanPath on its worker thread.
 */
package jp.norrilor.brits.android.filer.service.media;

import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaScanner {

    /**
     * Holds one store row: its id, its stored path, its modification time in seconds, and a File
     * for that path used for existence checks.
     */
    static class MediaEntry {
        long id;
        String path;
        long dateModified;
        File file;

        public MediaEntry (long id, String path, long dateModified) {
            this.id = id;
            this.path = path;
            this.dateModified = dateModified;
            this.file = new File(path);
        }
    }

    /**
     * The escape character is escaped first, so the escapes added for % and _ are not doubled.
     * With "\" the value a_b% becomes a\_b\%.
     */
    private static String escapeLike (String value, String escape) {
        return value.replace(escape, escape + escape)
                .replace("%", escape + "%")
                .replace("_", escape + "_");
    }

    /**
     * Runs two queries: an exact match on the path, then a LIKE on the path plus a separator. So
     * /x/a matches /x/a/b but not /x/ab, and wildcard characters in the path match literally.
     */
    private static Map<String, MediaEntry> queryPathEntries (Context context, String path) {
        String where = String.format("%1$s = ?", MediaStore.Files.FileColumns.DATA);
        String[] whereArgs = { path };
        Map<String, MediaEntry> entries = queryMediaStore(context, where, whereArgs);

        if (path.endsWith(File.separator) == false) {
            path += File.separator;
        }
        where = String.format("%1$s LIKE ? ESCAPE '%2$s'",
                MediaStore.Files.FileColumns.DATA, "\\");
        whereArgs = new String[1];
        whereArgs[0] = escapeLike(path, "\\") + "%";
        // Both results land in one map keyed by path, so a row found by both queries appears once.
        entries.putAll(queryMediaStore(context, where, whereArgs));

        return entries;
    }

    /**
     * Drops rows whose path is null or relative. Any exception is logged and ends the read, and
     * the rows gathered so far are returned. If the provider is unavailable, the result is an
     * empty map.
     */
    private static Map<String, MediaEntry> queryMediaStore (Context context, String selection,
                                                            String[] selectionArgs) {
        Map<String, MediaEntry> entries = new HashMap<>();
        Uri uri = MediaStore.Files.getContentUri("external");
        String[] columns = {
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.DATA,
            MediaStore.Files.FileColumns.DATE_MODIFIED
        };

        Cursor cursor = null;
        ContentProviderClient provider =
            context.getContentResolver().acquireContentProviderClient(uri);
        if (provider != null) {
            try {
                cursor = provider.query(uri, columns, selection, selectionArgs, null);
                if (cursor != null) {
                    cursor.moveToFirst();
                    while (cursor.isAfterLast() == false) {
                        long id = cursor.getLong(0);
                        String path = cursor.getString(1);
                        long dateModified = cursor.getLong(2);
                        if (path != null && path.startsWith("/")) {
                            entries.put(path, new MediaEntry(id, path, dateModified));
                        }
                        cursor.moveToNext();
                    }
                }
            } catch (Exception e) {
                Log.e("tetra", e.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                provider.release();
            }
        }

        return entries;
    }

    /**
     * Returns at once and does nothing when the context is null. The action string must match the
     * one ScanService checks.
     */
    public static void requestScan (Context context, File file) {
        if (context != null) {
            Intent intent = new Intent(context, ScanService.class);
            intent.setAction("jp.norrilor.brits.android.filer.ACTION_SCAN");
            intent.putExtra("file", file.getPath());
            context.startService(intent);
        }
    }

    private static void scanNewFiles (Context context, File file, Map<String, MediaEntry> entries) {
        // Nothing is walked when the start path fails shouldScan, for example a file whose folder
        // holds .nomedia.
        if (shouldScan(file)) {
            List<String> newFiles = new ArrayList<>();
            collectUnscanned(file, entries, newFiles);
            if (newFiles.size() > 0) {
                String[] paths = new String[newFiles.size()];
                paths = newFiles.toArray(paths);
                // All paths go to the scanner in one call, with no MIME types and no completion
                // listener.
                MediaScannerConnection.scanFile(context, paths, null, null);
            }
        }
    }

    /**
     * Deletes each row whose file no longer exists, one by one by id; an exception stops the
     * remaining deletions. Deleted rows stay in the map.
     */
    private static void removeStaleEntries (Context context, Map<String, MediaEntry> entries) {
        Uri uri = MediaStore.Files.getContentUri("external");
        String selection = BaseColumns._ID + "=?";
        String[] selectionArgs = new String[1];

        ContentProviderClient provider =
            context.getContentResolver().acquireContentProviderClient(uri);
        if (provider != null) {
            try {
                for (MediaEntry entry : entries.values()) {
                    if (entry.file.exists() == false) {
                        selectionArgs[0] = String.valueOf(entry.id);
                        provider.delete(uri, selection, selectionArgs);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                provider.release();
            }
        }
    }

    private static void collectUnscanned (File file, Map<String, MediaEntry> entries,
                                          List<String> result) {
        // Hidden entries are skipped together with everything beneath them.
        if (file.isHidden() == false) {
            boolean noMedia = false;
            MediaEntry entry = entries.get(file.getPath());
            if (file.isFile()) {
                // A file is listed when it has no row, or when its row's date differs from
                // the file's lastModified in seconds by more than 1.
                if (entry == null || Math.abs(entry.dateModified - file.lastModified() / 1000) > 1) {
                    // Example: a row dated 1000 and a file modified at 1001500 ms give 1001, a gap
                    // of 1, so that file is not listed.
                    result.add(file.getPath());
                }
            } else if (file.isDirectory()) {
                // A .nomedia marker excludes this folder's own files, but its subfolders are still
                // walked.
                noMedia = new File(file, ".nomedia").exists();
                File[] files = file.listFiles();
                // listFiles gives null when the directory can't be listed, and the walk stops at
                // that directory.
                if (files == null) {
                    return;
                }
                for (File f : files) {
                    if (noMedia && f.isFile()) continue;
                    collectUnscanned(f, entries, result);
                }
            }
        }
    }

    /**
     * The start path must exist, lie under the external storage root, contain no component
     * starting with a dot, and not be a file whose folder holds .nomedia.
     */
    private static boolean shouldScan (File file) {
        return (file != null && file.exists() && isOnExternalStorage(file) &&
                !file.getPath().contains(File.separator + ".") &&
                !(file.isFile() && new File(file.getParent(), ".nomedia").exists()));
    }

    public static void scanPath (Context context, File path) {
        context = context.getApplicationContext();

        Map<String, MediaEntry> entries = queryPathEntries(context, path.getPath());
        // Deletion runs before the walk, which then uses the same map to decide which files need a
        // scan.
        removeStaleEntries(context, entries);

        scanNewFiles(context, path, entries);
    }

    private static boolean isOnExternalStorage (File file) {
        String storagePath = null;
        String pathName = file.getPath();
        File storageRoot = Environment.getExternalStorageDirectory();
        if (storageRoot != null) {
            storagePath = storageRoot.getPath();
            // The added separator keeps a root of /mnt/a from matching /mnt/ab/c; the root path
            // itself, which lacks the separator, does not match either.
            if (storagePath.endsWith(File.separator) == false) {
                storagePath += File.separator;
            }
        }
        return (storagePath == null) ? false : pathName.startsWith(storagePath);
    }
}
