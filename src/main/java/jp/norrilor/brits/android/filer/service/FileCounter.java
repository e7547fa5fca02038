/*
 * Walks files and directory trees to total the number of files, the number of directories and the
 * file bytes. count may be called several times, and the totals add up across calls until reset
 * clears them. cancel sets a volatile flag, so another thread can stop a running walk; entries not
 * yet reached are then left uncounted. reset does not clear that flag.
 */
package jp.norrilor.brits.android.filer.service;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class FileCounter {
    private int fileCount = 0;
    private int dirCount = 0;
    private long totalSize = 0;

    /**
     * Volatile so that a cancel from another thread is seen by the thread doing the walk.
     */
    private volatile boolean cancelled = false;

    /**
     * skipTopLevel applies only to the item itself. When it is true, the top-level entry is not
     * counted but everything below it is. Example: a directory holding two files gives dirCount 1,
     * fileCount 2 with skipTopLevel false, and 0 and 2 with skipTopLevel true.
     */
    private void countRecursive(File file, boolean skipTopLevel) {
        if (!cancelled) {
            if (file.isDirectory()) {
                if (!skipTopLevel) {
                    dirCount++;
                }

                // listFiles returns null for an unreadable directory; the directory itself is
                // still counted, but nothing below it.
                File[] files = file.listFiles();
                if (files != null) {
                    for (File f : files) {
                        // Only directories are checked for links, so a link to a file is counted
                        // with its target's length. Top-level entries passed to count are never
                        // checked.
                        if (f.isDirectory()) {
                            // skip symlink
                            if (isSymbolicLink(f)) {
                                continue;
                            }
                        }
                        countRecursive(f, false);
                    }
                }
            } else {
                if (!skipTopLevel) {
                    fileCount++;
                    totalSize += file.length();
                }
            }
        }
    }

    private boolean isSymbolicLink(File file) {
        try {
            return org.apache.commons.io.FileUtils.isSymlink(file);
        } catch (Exception ex) {
            // Any failure is treated as not a link, so the directory is walked.
            return false;
        }
    }

    public void reset() {
        fileCount = 0;
        dirCount = 0;
        totalSize = 0;
    }

    public void count(List<File> files, boolean skipTopLevel) {
        Iterator<File> it = files.iterator();
        while (it.hasNext()) {
            File f = it.next();
            // Entries that no longer exist are skipped without notice.
            if (f.exists()) {
                countRecursive(f, skipTopLevel);
            }
        }
    }

    public void cancel() {
        cancelled = true;
    }

    public int getFileCount() {
        return fileCount;
    }

    public int getDirCount() {
        return dirCount;
    }

    public long getTotalSize() {
        return totalSize;
    }
}
