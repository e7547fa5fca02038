/*
 * Orders entries with directories first, then by modification time with direction applied. Equal
 * times fall back to name order, which direction does not flip.
 */
package jp.norrilor.brits.android.filer.service.sort;

import java.util.Comparator;

import jp.norrilor.brits.android.filer.model.FileInfo;

public class DateComparator extends FileComparator implements Comparator {

    public DateComparator (int direction) {
        super(direction);
    }

    public int compareByDate (FileInfo file1, FileInfo file2) {
        int result = compareFlags(file1, file2);
        if (result == 0 || result == 100) {
            // Example: with direction -1, an entry modified at 200 sorts before one modified at
            // 100.
            if (file1.lastModified != file2.lastModified)
                return Long.compare(file1.lastModified, file2.lastModified) * direction;
            return compareNames(file1, file2, (result == 100));
        }
        return result;
    }

    @Override
    public int compare (Object object1, Object object2) {
        return compareByDate((FileInfo)object1, (FileInfo)object2);
    }
}
