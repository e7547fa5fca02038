/*
 * Orders entries with directories first. For files, the extension is compared first and direction
 * flips only that step. Directories, and files with equal extensions, keep ascending name order
 * whatever the direction.
 */
package jp.norrilor.brits.android.filer.service.sort;

import java.util.Comparator;

import jp.norrilor.brits.android.filer.model.FileInfo;
import jp.norrilor.brits.android.filer.util.FileUtils;

public class ExtensionComparator extends FileComparator implements Comparator {

    public ExtensionComparator (int direction) {
        super(direction);
    }

    public int compareByExtension (FileInfo file1, FileInfo file2) {
        int result = compareFlags(file1, file2);
        if (result == 0 || result == 100) {
            if (result == 0) {
                String ext1 = FileUtils.getExtension(file1.name);
                String ext2 = FileUtils.getExtension(file2.name);
                // Extensions compare case-sensitively through String.compareTo.
                if (!ext1.equals(ext2))
                    return ext1.compareTo(ext2) * direction;
            }
            return compareNames(file1, file2, (result == 100));
        }
        return result;
    }

    @Override
    public int compare (Object object1, Object object2) {
        return compareByExtension((FileInfo)object1, (FileInfo)object2);
    }
}
