/*
 * Searches a directory tree for entries whose lower-cased names match a query and reports each hit
 * to a callback as soon as it is found. search lower-cases the query; if the query holds * or ?,
 * it turns it into a regular expression, and otherwise names are matched by substring.
 * searchDirectory reports the matches among a directory's entries before it descends into that
 * directory's subdirectories. It skips symbolic links and, unless asked not to, hidden entries.
 * cancel sets a volatile flag that is checked per entry, so another thread can stop the walk.
 */
package jp.norrilor.brits.android.filer.service;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import jp.norrilor.brits.android.filer.model.FileEntry;
import jp.norrilor.brits.android.filer.model.Location;
import jp.norrilor.brits.android.filer.util.FileUtils;

public class FileSearcher {
    private volatile boolean cancelled = false;
    /**
     * Set by each call to search and read by searchDirectory throughout the walk.
     */
    private boolean includeHidden = false;

    public interface FileFoundListener {
        public void onFileFound(File file);
    }
    private FileFoundListener callback = null;

    /*
     \ = \\
     + = \+
     . = \.
     { = \{
     } = \}
     [ = \[
     ] = \]
     ( = \(
     ) = \)
     ^ = \^
     $ = \$
     - = \-
     | = \|
     */

    private String escapeRegex(String source) {
        // Backslash is escaped first, so the backslashes added by the later replaces are not
        // doubled. * and ? are left as they are so that search can turn them into wildcards.
        return source
                .replace("\\", "\\\\")
                .replace("+", "\\+")
                .replace(".", "\\.")
                .replace("{", "\\{")
                .replace("}", "\\}")
                .replace("[", "\\[")
                .replace("]", "\\]")
                .replace("(", "\\(")
                .replace(")", "\\)")
                .replace("^", "\\^")
                .replace("$", "\\$")
                .replace("-", "\\-")
                .replace("|", "\\|")
                ;
    }

    private void searchDirectory(
            File parent, String name, int fileType, Pattern pattern) {
        if (isSearchable(parent)) {
            File[] files = parent.listFiles();
            if (files != null && files.length != 0) {
                List<File> dirs = new ArrayList<File>();

                for (File f : files) {
                    if (cancelled) {
                        return;
                    }

                    // Both the name and the query are lowered with the default locale, so matching
                    // ignores case.
                    String fileName = f.getName().toLowerCase(Locale.getDefault());

                    // When hidden entries are excluded, they are neither reported nor descended
                    // into.
                    if (includeHidden ||
                            !f.isHidden()) {
                        if (f.isDirectory()) {
                            dirs.add(f);
                        }

                        boolean match = false;
                        if (pattern != null) {
                            // matches requires the whole name to fit, while the plain branch
                            // accepts the query anywhere in the name. The query "log" finds
                            // "catalog.txt" by substring, but "log*" only matches names that start
                            // with "log".
                            match = pattern.matcher(fileName).matches();
                        } else {
                            match = fileName.contains(name);
                        }

                        if (match) {
                            // fileType 0 accepts any type; otherwise FileUtils.getFileType must
                            // return the same value. Directories can match too.
                            if ((fileType == 0) ||
                                    (fileType == FileUtils.getFileType(f))) {
                                // Found
                                callback.onFileFound(f);
                            }
                        }
                    }
                }

                // After files are searched
                int size = dirs.size();
                // Subdirectories are searched only after every entry of this directory, so within
                // each directory the shallower hits are reported first.
                for (int i = 0; i < size; i++) {
                    searchDirectory(dirs.get(i), name, fileType, pattern);
                }
            }
        }
    }

    private boolean isSearchable(File f) {
        // FileEntry objects skip the link check; any other File that is a symbolic link is not
        // listed.
        return !cancelled && (f instanceof FileEntry || !isSymbolicLink(f));
    }

    private boolean isSymbolicLink(File f) {
        try {
            return org.apache.commons.io.FileUtils.isSymlink(f);
        } catch (Exception ex) {
            // A failed check counts as not a link, so the directory is searched.
            return false;
        }
    }

    public void cancel() {
        cancelled = true;
    }

    public void search(File current,
            Location location,
            FileFoundListener callback,
            boolean includeHidden) {

        this.callback = callback;
        this.includeHidden = includeHidden;

        int fileType = location.getIndex();
        String name = location.getName().toLowerCase(Locale.getDefault());

        Pattern pattern = null;
        // Example: "a*.txt" is escaped to "a*\.txt" and then becomes "a.*?\.txt". Each ? is
        // replaced after escaping, so the dot that replaces it is a wildcard, not a literal.
        if (name.contains("*") || name.contains("?")) {
            // meta character
            name = escapeRegex(name).replace("?", ".").replace("*", ".*?");
            try {
                pattern = Pattern.compile(name);
            } catch (Exception ex) {
                // If compiling fails, pattern stays null and the walk uses substring matching with
                // the transformed name.
                Log.e("tetra", name, ex);
            }
        }

        // start point
        searchDirectory(current, name, fileType, pattern);
    }
}
