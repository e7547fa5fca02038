/*
 * Orders entries with directories first, then by size, and direction flips only the size step.
 * Equal sizes fall back to ascending name order.
 */
package jp.norrilor.brits.android.filer.service.sort;

import java.util.Comparator;

import jp.norrilor.brits.android.filer.model.FileInfo;

public class SizeComparator extends FileComparator implements Comparator {

    public SizeComparator (int direction) {
        super(direction);
    }

    public int compareBySize (FileInfo file1, FileInfo file2) {
        int result = compareFlags(file1, file2);
        if (result == 0 || result == 100) {
            // Pairs of directories are also compared by their size field before names.
            if (file1.size != file2.size)
                return Long.compare(file1.size, file2.size) * direction;
            return compareNames(file1, file2, (result == 100));
        }
        return result;
    }

    @Override
    public int compare (Object object1, Object object2) {
        return compareBySize((FileInfo)object1, (FileInfo)object2);
    }
}
