/*
 * Tells whether symbolic links can be used, judged from the platform's file separator alone.
 */
package app.util.io;

import java.io.File;

public class Platform {
    /**
     * Symbolic links exist everywhere but on Windows, whose separator is the backslash.
     */
    public static boolean isSymlinkSupported() {
        return File.separatorChar != '\\';
    }
}
