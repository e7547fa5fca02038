/*
 * Holds binary size constants, each 1024 times the one before, and a test for whether a file is a
 * symbolic link.
 */
package app.util.io;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.Charset;

public class FileUtils {
    public static final BigInteger KILOBYTE = BigInteger.valueOf(1024);
    public static final BigInteger MEGABYTE = KILOBYTE.multiply(KILOBYTE);
    public static final BigInteger GIGABYTE = KILOBYTE.multiply(MEGABYTE);
    public static final BigInteger TERABYTE = KILOBYTE.multiply(GIGABYTE);
    public static final BigInteger PETABYTE = KILOBYTE.multiply(TERABYTE);
    public static final BigInteger EXABYTE = KILOBYTE.multiply(PETABYTE);
    public static final BigInteger ZEBIBYTE = KILOBYTE.multiply(EXABYTE);
    public static final BigInteger YOBIBYTE = KILOBYTE.multiply(ZEBIBYTE);

    public static final File[] EMPTY_FILE_ARRAY = new File[0];

    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * The parent directory is resolved first, so links higher up the path don't count and only a
     * link at the last name makes the canonical and absolute forms differ. For example, /a/link
     * pointing to /a/target resolves to /a/target. A null file throws, and the result is false
     * whenever Platform.isSymlinkSupported() reports false.
     */
    public static boolean isSymlink(final File file) throws IOException {
        if (file == null) {
            throw new NullPointerException("File must not be null");
        }
        if (!Platform.isSymlinkSupported()) {
            return false;
        }

        File fileInCanonicalDir = null;
        if (file.getParent() == null) {
            fileInCanonicalDir = file;
        } else {
            final File canonicalDir = file.getParentFile()
                    .getCanonicalFile();
            fileInCanonicalDir = new File(canonicalDir, file.getName());
        }

        return !fileInCanonicalDir.getCanonicalFile().equals(
                fileInCanonicalDir.getAbsoluteFile());
    }
}
