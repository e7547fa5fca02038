/*
 * Orders entries by name with directories always first. direction flips the name order within each
 * group but never puts files ahead of directories.
 */
package jp.norrilor.brits.android.filer.service.sort;

import java.util.Comparator;

import jp.norrilor.brits.android.filer.model.FileInfo;

public class NameComparator extends FileComparator implements Comparator {

    public NameComparator (int direction) {
        super(direction);
    }

    public int compareByName (FileInfo file1, FileInfo file2) {
        int result = compareFlags(file1, file2);
        if (result == 0 || result == 100) {
            return compareNames(file1, file2, (result == 100)) * direction;
        }
        return result;
    }

    @Override
    public int compare (Object object1, Object object2) {
        return compareByName((FileInfo)object1, (FileInfo)object2);
    }
}
