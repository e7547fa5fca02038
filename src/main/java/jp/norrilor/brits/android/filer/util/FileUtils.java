/*
 * Static helpers for file listings: size formatting, display names, MIME lookup by extension and
 * collision-free names. getFileType maps a file to an integer code (0 unknown, 1 directory, 10
 * text, 20 audio, 30 image, 40 video, 50 pdf, 60 zip, 70 apk, 80 doc, 90 xls, 100 ppt).
 * getFileIcon, getFileColor, getAvatarResource and isZipFile all key on these codes, so a new code
 * has to be handled in each of them.
 */
package jp.norrilor.brits.android.filer.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import jp.norrilor.brits.android.filer.app.R;
import jp.norrilor.brits.android.filer.model.StorageVolume;
import jp.norrilor.brits.android.filer.service.StorageHolder;

public class FileUtils {

    /**
     * Separator-wrapped "." and ".." segments, matched by containsRelativeSegment.
     */
    private static final String currentDirSegment = File.separator + "." + File.separator;
    private static final String parentDirSegment = File.separator + ".." + File.separator;
    private static String externalStoragePath = Environment.getExternalStorageDirectory().getPath();

    public static String formatSize(long sizeInBytes) {
        String size = null;

        long FILE_UNIT = 1024; // KB

        // Rounds down to whole kilobytes with digit grouping, but a non-empty file never shows 0
        // KB: 0 gives "0 KB", 1 to 1023 give "1 KB", 1536 gives "1 KB" and 2097152 gives "2,048
        // KB".
        if (sizeInBytes == 0) {
            size = "0 KB";
        } else if (sizeInBytes >= FILE_UNIT) {
            size = String.format(Locale.getDefault(), "%,d KB", sizeInBytes / FILE_UNIT);
        } else {
            size = "1 KB";
        }

        return size;
    }

    public static String formatSizeLocalized(long sizeInBytes, Context context) {
        String localizedBytes;
        String size;

        // A null context falls back to the literal "Bytes" instead of the localized word.
        if (context != null) {
            localizedBytes = context.getString(R.string.bytes);
        } else {
            localizedBytes = "Bytes";
        }

        // Picks the largest unit the size reaches and shows two decimals in the default locale's
        // format, e.g. 1536 gives "1.50 KB" and 5242880 gives "5.00 MB"; under 1024 the exact
        // count is shown.
        if (sizeInBytes < 1024) { // Bytes
            size = String.format(Locale.getDefault(), "%d %s", sizeInBytes, localizedBytes);
        } else if (sizeInBytes < 1024 * 1024) { // KB
            size = String.format(Locale.getDefault(), "%.2f KB", (float) sizeInBytes / 1024);
        } else if (sizeInBytes < 1024f * 1024 * 1024) { // MB
            size = String.format(Locale.getDefault(), "%.2f MB", (float) sizeInBytes / (1024 * 1024));
        } else { // GB
            size = String.format(Locale.getDefault(), "%.2f GB", (float) sizeInBytes / (1024 * 1024 * 1024));
        }

        return size;
    }

    public static String formatSizeWithSuffix(long sizeInBytes, Context context, String suffix) {
        String size = formatSizeLocalized(sizeInBytes, context);
        String localizedBytes;
        // Only sizes shown in a larger unit get the exact count appended, e.g. 1536 with suffix "
        // " gives "1.50 KB (1,536 Bytes)"; smaller sizes already show bytes.
        if (sizeInBytes >= 1024) {
            if (context != null) {
                localizedBytes = context.getString(R.string.bytes);
            } else {
                localizedBytes = "Bytes";
            }

            size = String.format(Locale.getDefault(), "%s%s(%,d %s)", size, suffix, sizeInBytes, localizedBytes);
        }
        return size;
    }

    public static String getDisplayName(Context context, File file) {
        String name = file.getName();
        StorageHolder sh = StorageHolder.getInstance(context);

        // A storage volume root is named by its StorageVolume rather than by its directory name.
        StorageVolume item = sh.getVolume(file.getPath());
        if (item != null) {
            // The primary volume gets the localized internal storage label; any other volume is
            // shown by its uuid.
            if (item.primary) {
                name = context.getString(R.string.internal_storage);
            } else {
                name = item.uuid;
            }
        } else if (TextUtils.isEmpty(name) && file.getParentFile() == null) {
            name = Build.MODEL;
        }

        return name;
    }

    public static String getMimeType(File file) {
        // The lookup uses only the lowercased extension, so file contents are never read; the
        // result may be null, which getFileType and createViewIntent treat as unknown.
        String extension = getExtension(file.getName());
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    /**
     * Makes a unique file name based on the existing files on the specified directory.
     * @return New file name, or <code>null</code> if the parent directory is <code>null</code>.
     */
    private static String makeUniqueName(File parent, String name, String extension) {
        if (parent != null) {
            // Existing names are gathered once so each candidate is checked in memory.
            Set<String> set = new HashSet<>(Arrays.asList(parent.list()));
            int n = 1;
            while (true) {
                // Candidates run "name (1)", "name (2)" and so on with the extension re-added,
                // e.g. "photo" and "jpg" with "photo (1).jpg" taken give "photo (2).jpg"; the loop
                // ends only when a free name is found.
                String newName = String.format(Locale.getDefault(), "%s (%d)", name, n++);
                if (!TextUtils.isEmpty(extension)) {
                    newName += "." + extension;
                }
                if (!set.contains(newName)) {
                    File file = new File(parent, newName);
                    // A second check on disk skips a candidate that exists even though it was not
                    // in the listing.
                    if (file.exists()) {
                        continue;
                    }
                    return file.getName();
                }
            }
        }
        return null;
    }

    public static String stripExtension(String name) {
        int dot = name.lastIndexOf(".");
        // dot > 0 keeps dot-files whole, so ".nomedia" stays as is; only the last extension goes,
        // so "a.tar.gz" gives "a.tar".
        if (dot > 0) {
            name = name.substring(0, dot);
        }
        return name;
    }

    public static int getFileIcon(int type) {
        // Codes without a case, including 0, fall back to the generic file icon.
        int resId = R.drawable.file;
        switch (type) {
            case 1:
                resId = R.drawable.file_folder;
                break;
            case 10:
                resId = R.drawable.file_text;
                break;
            case 20:
                resId = R.drawable.file_audio;
                break;
            case 30:
                resId = R.drawable.file_picture;
                break;
            case 40:
                resId = R.drawable.file_video;
                break;
            case 50:
                resId = R.drawable.file_pdf;
                break;
            case 60:
                resId = R.drawable.file_zip;
                break;
            case 70:
                resId = R.drawable.file_apk;
                break;
            case 80:
                resId = R.drawable.file_doc;
                break;
            case 90:
                resId = R.drawable.file_xls;
                break;
            case 100:
                resId = R.drawable.file_ppt;
                break;
        }
        return resId;
    }

    public static int getFileType(File f) {
        int fileType = 0;
        if (f != null) {
            if (f.isDirectory()) {
                fileType = 1;
            } else {
                String type = getMimeType(f);
                if (type != null) {
                    // Lowercased with Locale.US so the prefix checks do not depend on the device
                    // locale; the openxmlformats prefixes let the newer Office types share the
                    // doc, xls and ppt codes.
                    type = type.toLowerCase(Locale.US);
                    if (type.startsWith("image")) {
                        fileType = 30;
                    } else if (type.startsWith("text")){
                        fileType = 10;
                    } else if (type.startsWith("audio")){
                        fileType = 20;
                    } else if (type.startsWith("video")){
                        fileType = 40;
                    } else if (type.equalsIgnoreCase("application/pdf")){
                        fileType = 50;
                    } else if (type.equalsIgnoreCase("application/zip")) {
                        fileType = 60;
                    } else if (type.equalsIgnoreCase("application/vnd.android.package-archive")) {
                        fileType = 70;
                    } else if (type.equalsIgnoreCase("application/msword")
                            || type.startsWith("application/vnd.openxmlformats-officedocument.wordprocessingml") ) {
                        fileType = 80;
                    } else if (type.equalsIgnoreCase("application/vnd.ms-excel")
                            || type.startsWith("application/vnd.openxmlformats-officedocument.spreadsheetml") ) {
                        fileType = 90;
                    } else if (type.equalsIgnoreCase("application/vnd.ms-powerpoint")
                            || type.startsWith("application/vnd.openxmlformats-officedocument.presentationml") ) {
                        fileType = 100;
                    }
                }
            }
        }
        return fileType;
    }

    public static String getExtension(String name) {
        String ext = "";
        int dot = name.lastIndexOf(".");
        // The dot must be neither first nor last, so ".bashrc" and "file." give "" while
        // "Photo.JPG" gives "jpg".
        if (dot > 0 && dot < name.length() - 1) {
            ext = name.substring(dot+1).toLowerCase(Locale.getDefault());
        }
        return ext;
    }

    public static int getFileColor(int type) {
        // Types without a case here, such as folders, text, zip and unknown, use the default file
        // color.
        int colorId = R.color.file;
        switch (type) {
            case 20:
                colorId = R.color.file_audio;
                break;
            case 30:
                colorId = R.color.file_image;
                break;
            case 40:
                colorId = R.color.file_movie;
                break;
            case 50:
                colorId = R.color.file_pdf;
                break;
            case 70:
                colorId = R.color.file_app;
                break;
            case 80:
                colorId = R.color.file_doc;
                break;
            case 90:
                colorId = R.color.file_xls;
                break;
            case 100:
                colorId = R.color.file_ppt;
                break;
        }
        return colorId;
    }


    public static int getAvatarResource(int type) {
        int resId = R.drawable.ic_avatar_text;
        // Every branch assigns, and the default covers 0 and unknown codes; text (10) and doc (80)
        // share one avatar, and pdf (50) uses the generic file avatar.
        switch (type) {
            case 1:
                resId = R.drawable.ic_avatar_folder;
                break;
            case 10:
            case 80:
                resId = R.drawable.ic_avatar_text;
                break;
            case 20:
                resId = R.drawable.ic_avatar_audio;
                break;
            case 30:
                resId = R.drawable.ic_avatar_image;
                break;
            case 40:
                resId = R.drawable.ic_avatar_video;
                break;
            case 50:
                resId = R.drawable.ic_avatar_file;
                break;
            case 60:
                resId = R.drawable.ic_avatar_zip;
                break;
            case 70:
                resId = R.drawable.ic_avatar_apk;
                break;
            case 90:
                resId = R.drawable.ic_avatar_xls;
                break;
            case 100:
                resId = R.drawable.ic_avatar_ppt;
                break;
            default:
                resId = R.drawable.ic_avatar_file;
                break;
        }
        return resId;
    }

    /**
     * Returns true if the specified directory is valid and readable.
     */
    public static boolean isReadableDirectory(File dir) {
        return dir != null && dir.exists() && dir.isDirectory() && dir.canRead();
    }

    public static boolean containsRelativeSegment(String path) {
        // Wrapping the path in separators lets a leading or trailing segment match too: "a/.."
        // becomes "/a/../", which contains "/../", while "a..b" does not match.
        path = File.separator + path + File.separator;
        return path.contains(currentDirSegment) || path.contains(parentDirSegment);
    }

    public static String getAvailableName(File file) {
        String name;
        // A free name is returned as is; a taken one gets a numbered variant.
        if (!file.exists()) {
            name = file.getName();
        } else {
            String base;
            String ext;
            // Directories keep their whole name as the base, so "my.dir" becomes "my.dir (1)",
            // while a file "a.txt" becomes "a (1).txt".
            if (file.isDirectory()) {
                base = file.getName();
                ext = null;
            } else {
                base = stripExtension(file.getName());
                ext = getExtension(file.getName());
            }

            name = makeUniqueName(file.getParentFile(), base, ext);
            // makeUniqueName returns null when the file has no parent directory, and the original
            // name is kept then.
            if (TextUtils.isEmpty(name)) {
                name = file.getName();
            }
        }

        return name;
    }

    public static boolean isZipFile(File file) {
        // Decided only by the extension-based MIME type "application/zip"; directories get code 1
        // and never match.
        return file != null && FileUtils.getFileType(file) == 60;
    }
}
