package jp.norrilor.brits.android.filer.service;

import android.content.ContentResolver;
import android.content.Context;
import android.content.UriPermission;
import android.support.v4.provider.DocumentFile;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.norrilor.brits.android.filer.model.StorageVolume;

/**
 * Maps plain file paths to DocumentFile objects under folders granted through persisted URI
 * permissions. Outside those folders it falls back to DocumentFile.fromFile.
 */
public class StorageResolver {

    private final Map<String, StorageVolume> volumes;
    private final Map<String, DocumentFile>
        documentByPath = new HashMap<String, DocumentFile>();
    private final List<String> rootPaths = new ArrayList<String>();
    private final boolean cacheAll;

    public StorageResolver(Context context, boolean cacheAll) {
        context = context.getApplicationContext();

        this.cacheAll = cacheAll;

        this.volumes = loadVolumes(context);

        // ContentResolver
        ContentResolver cr = context.getContentResolver();
        // Each persisted grant becomes a root. Grants whose URI does not map to a known volume are
        // skipped.
        List<UriPermission> perms = cr.getPersistedUriPermissions();
        Iterator<UriPermission> it = perms.iterator();
        while (it.hasNext()) {
            UriPermission p = it.next();

            // Add root path
            DocumentFile df = DocumentFile.fromTreeUri(context, p.getUri());
            String path = toFilePath(df.getUri().getPath());
            if (!TextUtils.isEmpty(path)) {
                rootPaths.add(path);
                documentByPath.put(path, df);
            }
        }
    }

    /**
     * Lists parent on every call. Without cacheAll it returns the first match at once. With
     * cacheAll it scans and caches every child, then returns the first match. Children with an empty
     * name are neither matched nor cached.
     */
    private DocumentFile findChild(DocumentFile parent, String name) {
        DocumentFile found = null;

        DocumentFile[] files = parent.listFiles();
        if (files != null) {
            for (DocumentFile f : files) {
                String childName = f.getName();
                if (!TextUtils.isEmpty(childName)) {
                    if (found == null && childName.equals(name)) {
                        if (cacheAll) {
                            found = f;
                        } else {
                            // immediate return
                            return f;
                        }
                    }

                    // cache
                    String path = toFilePath(f.getUri().getPath());
                    if (cacheAll) {
                        if (!TextUtils.isEmpty(path)) {
                            documentByPath.put(path, f);
                        }
                    }
                }
            }
        }
        return found;
    }

    /**
     * Turns a tree URI path into a file path. Example: "/tree/V:x/document/V:a/b" gives volume "V"
     * and hierarchy "a/b", so the result is the path of the volume stored under "V" plus "/a/b".
     * Returns null when there are fewer than two colons, the path does not start with "/tree/", or
     * the volume is unknown. A colon inside the hierarchy cuts it at the last one.
     */
    private String toFilePath(String path) {
        String filePath = null;

        int i1 = path.indexOf(":");
        int i2 = path.lastIndexOf(":");
        if (i1 >= 0 && i1 != i2 && path.startsWith("/tree/")) {
            String volume = path.substring(6, i1);
            String hierarchy = path.substring(i2 + 1);

            StorageVolume item = volumes.get(volume);
            if (item == null) {
                // not found
                return null;
            }

            filePath = item.path;
            if (!TextUtils.isEmpty(hierarchy)) {
                filePath += "/" + hierarchy;
            }
        }
        return filePath;
    }

    private Map<String, StorageVolume> loadVolumes(Context context) {
        Map<String, StorageVolume> map = new LinkedHashMap<String, StorageVolume>();

        StorageHolder holder = StorageHolder.getInstance(context);
        for (StorageVolume item : holder.getVolumes()) {
            // Only non-primary volumes are keyed, by item.uuid, and the map keeps the
            // holder's order.
            if (!item.primary) {
                // Add storage root
                map.put(item.uuid, item);
            }
        }
        return map;
    }

    public DocumentFile findDocument(File file) {
        // A separator is appended to both sides, so "/x/bc" is not taken as inside the root
        // "/x/b".
        String filePath = file.getPath() + File.separator;

        File start = file;
        {
            // Check whether the file string is child of root or not
            boolean inside = false;
            Iterator<String> it = rootPaths.iterator();
            while (it.hasNext()) {
                String base = it.next() + File.separator;
                if (filePath.startsWith(base)) {
                    inside = true;
                    break;
                }
            }

            if (!inside) {
                // Outside every root the upward walk is skipped, and the file falls back to
                // DocumentFile.fromFile.
                start = null;
            }
        }

        List<String> pathList = new ArrayList<>();
        DocumentFile parent = null;
        // Climbs to the nearest cached ancestor, prepending each name so pathList runs top-down.
        // If the file itself is cached, pathList stays empty and the cached entry is returned.
        for (File f = start; f != null; f = f.getParentFile()) {
            DocumentFile result = documentByPath.get(f.getPath());
            if (result != null) {
                // found as parent (stop searching)
                parent = result;
                break;
            }
            pathList.add(0, f.getName());
        }

        if (parent == null) {
            // not found (fall back)
            return DocumentFile.fromFile(file);
        }

        {
            // walk down from the found parent to the target
            DocumentFile cur = parent;
            Iterator<String> it = pathList.iterator();
            // Any missing segment makes the whole file fall back to DocumentFile.fromFile.
            while (it.hasNext()) {
                String name = it.next();
                DocumentFile df = findChild(cur, name);
                if (df != null) {
                    // found child (continues searching)
                    cur = df;
                } else {
                    // not found (fall back)
                    return DocumentFile.fromFile(file);
                }
            }
            return cur;
        }
    }

    public void cacheDocument(DocumentFile file) {
        // A no-op unless cacheAll is set; entries are never evicted.
        if (file != null && cacheAll) {
            String path = toFilePath(file.getUri().getPath());
            if (!TextUtils.isEmpty(path)) {
                documentByPath.put(path, file);
            }
        }
    }
}
