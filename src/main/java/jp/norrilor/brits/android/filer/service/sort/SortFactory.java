/*
 * Maps a sort type code to a comparator and to its default direction: 10 is name, 20 is date, 30
 * is size and 40 is extension.
 */
package jp.norrilor.brits.android.filer.service.sort;

import java.util.Comparator;

import jp.norrilor.brits.android.filer.model.FileInfo;

public class SortFactory {
    /**
     * Date and size default to -1, descending; every other code, unknown codes included, gives 1.
     */
    public static int directionOf (int type) {
        int direction = 1;
        switch (type) {
            case 20:
            case 30:
                direction = -1;
                break;
        }
        return direction;
    }

    public static Comparator<FileInfo> create (int type, int direction) {
        Comparator<FileInfo> comparator = null;
        switch(type) {
            case 10:
                comparator = new NameComparator(direction);
                break;
            case 20:
                comparator = new DateComparator(direction);
                break;
            case 30:
                comparator = new SizeComparator(direction);
                break;
            case 40:
                comparator = new ExtensionComparator(direction);
                break;
        }
        // An unknown type code returns null.
        return comparator;
    }
}
