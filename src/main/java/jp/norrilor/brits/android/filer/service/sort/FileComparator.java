/*
 * Shared base for the sort comparators. Subclasses call compareFlags to keep directories ahead of
 * files, then compare a key of their own, then fall back to compareNames. compareNames uses a
 * natural order in which digit runs compare by value and case is ignored. direction is applied
 * only by the subclasses, never here.
 */
package jp.norrilor.brits.android.filer.service.sort;

import java.util.Locale;

import jp.norrilor.brits.android.filer.model.FileInfo;
import jp.norrilor.brits.android.filer.util.FileUtils;

public class FileComparator {
    protected int direction;

    public FileComparator (int direction) {
        this.direction = direction;
    }

    /**
     * Ranks run types so that, when the types differ, other characters sort before digits and
     * digits before letters.
     */
    private int charType (char c) {
        if (Character.isDigit(c)) return 2;
        if (Character.isLetter(c)) return 3;
        return 1;
    }

    /**
     * Gives the length of the opening run of digits or of non-digits; a non-digit run may mix
     * letters and punctuation. The string must not be empty.
     */
    private int leadingRunLength (String s) {
        boolean isDigit = Character.isDigit(s.charAt(0));
        int i;
        for (i = 1; i < s.length(); i++) {
            if (Character.isDigit(s.charAt(i)) != isDigit) break;
        }
        return i;
    }

    // Natural order: digit runs are compared numerically by zero-padding to equal length.
    private int compareNatural (String str1, String str2) {
        int len1 = str1.length();
        int len2 = str2.length();
        if (len1 == 0 && len2 == 0) return 0;
        if (len1 == 0) return -1;
        if (len2 == 0) return 1;

        int type1 = charType(str1.charAt(0));
        int type2 = charType(str2.charAt(0));
        if (type1 != type2) return type1 - type2;

        // Example: file9 against file10 splits into "file" and "file", which tie. Then "9" is
        // padded to "09" and compares below "10", so file9 sorts first.
        int segLen1 = leadingRunLength(str1);
        int segLen2 = leadingRunLength(str2);
        String seg1 = str1.substring(0, segLen1);
        String seg2 = str2.substring(0, segLen2);

        if (type1 == 2) {
            if (seg1.length() > seg2.length()) {
                seg2 = padLeft(seg2, seg1.length());
            } else if (seg1.length() < seg2.length()) {
                seg1 = padLeft(seg1, seg2.length());
            }
        }

        int result = seg1.compareTo(seg2);
        if (result == 0) {
            // Runs that are equal after padding, such as 7 and 007, put the shorter run first.
            if (segLen1 != segLen2) {
                return segLen1 - segLen2;
            }
            return compareNatural(str1.substring(segLen1, len1),
                                  str2.substring(segLen2, len2));
        }

        return result;
    }

    private String padLeft (String s, int length) {
        int numZeros = length - s.length();
        char[] paddings = new char[numZeros];
        for (int i = 0; i < numZeros; i++) {
            paddings[i] = '0';
        }
        return new String(paddings).concat(s);
    }

    // Directories sort first; 100 means both are directories, 0 means both are files.
    protected int compareFlags (FileInfo file1, FileInfo file2) {
        if (file1.directory && !file2.directory)
            return -1;
        if (!file1.directory && file2.directory)
            return 1;
        if (file1.directory && file2.directory)
            return 100;
        return 0;
    }

    /**
     * Directories compare by full name. Files compare by name without extension, and a tie there
     * is broken by a case-sensitive compareTo on the extensions. Directory names that differ only
     * in case compare as 0.
     */
    protected int compareNames (FileInfo file1, FileInfo file2, boolean forDir) {
        String n1;
        String n2;
        if (forDir) {
            n1 = file1.name;
            n2 = file2.name;
        } else {
            n1 = FileUtils.stripExtension(file1.name);
            n2 = FileUtils.stripExtension(file2.name);
        }
        int result = compareNatural(n1.toLowerCase(Locale.getDefault()),
                n2.toLowerCase(Locale.getDefault()));
        if (result == 0 && !forDir) {
            String ext1 = FileUtils.getExtension(file1.name);
            String ext2 = FileUtils.getExtension(file2.name);
            return ext1.compareTo(ext2);
        }
        return result;
    }
}
