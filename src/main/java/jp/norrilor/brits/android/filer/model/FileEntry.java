/*
 * A java.io.File view of one entry inside an archive, built from a commons-compress
 * ZipArchiveEntry or from raw values. It stores a root file plus a relative path and answers File
 * queries (name, path, size, time, directory, children) from these fields instead of from the file
 * system; existence and readability come from the root. Entries form a tree: callers add children
 * to the list from getChildren and link a parent through setParent, which holds it weakly so a
 * child does not keep its parent alive. The superclass gets an empty path, so any File method not
 * overridden here sees that empty path.
 */
package jp.norrilor.brits.android.filer.model;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;

import java.io.File;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * ファイルエントリモデル
 */
public class FileEntry extends File {

    /**
     * A shared empty array is returned when there are no children, so no array is allocated for
     * leaves.
     */
    private static final FileEntry[] EMPTY = new FileEntry[0];

    /**
     * root directory
     */
    private File root = null;

    /**
     * relative path
     */
    private String path;

    /**
     * file name
     */
    private String name;

    /**
     * Last modified
     */
    private Date modified;

    /**
     * file size
     */
    private long size;

    /**
     * is directory
     */
    private boolean directory;

    /**
     * Parent
     */
    private Reference<FileEntry> parentRef = null;

    /**
     * Children
     */
    private List<FileEntry> children = null;

    /**
     * コンストラクタ
     *
     * @param root
     *            ルートディレクトリ
     * @param entry
     *            ファイルエントリ情報
     */
    public FileEntry(File root, ZipArchiveEntry entry) {
        super("");
        this.root = root;
        // Zip entry names use slashes, and directory entries end with one; for example "docs/img/"
        // becomes path "docs/img" with the name "img".
        this.path = entry.getName();
        this.modified = entry.getLastModifiedDate();
        this.size = entry.getSize();
        this.directory = entry.isDirectory();
        // Normalizing must come before computeName, or a trailing separator would leave an empty
        // name.
        normalizePath();
        computeName();
    }

    /**
     * コンストラクタ
     *
     * @param root
     *            ルートディレクトリ
     * @param path
     *            相対パス
     * @param modified
     *            最終更新
     * @param size
     *            ファイルサイズ
     * @param directory
     *            ディレクトリ
     */
    public FileEntry(File root, String path, long modified, long size,
            boolean directory) {
        super("");
        this.root = root;
        this.path = path;
        // The raw milliseconds are wrapped so that lastModified can read them back the same way as
        // for zip entries.
        this.modified = new Date(modified);
        this.size = size;
        this.directory = directory;
        normalizePath();
        computeName();
    }

    /**
     * 相対パスを正規化する
     */
    private void normalizePath() {
        // Only one leading and one trailing separator are removed: "/a/b/" becomes "a/b". A null
        // path is left as null, and name then stays null.
        if (path != null) {
            if (path.endsWith(File.separator)) {
                path = path.substring(0, path.length() - 1);
            }
            if (path.startsWith(File.separator)) {
                path = path.substring(1);
            }
        }
    }

    /**
     * ファイル名を計算する
     */
    private void computeName() {
        if (path != null) {
            // Takes the text after the last separator, so "a/b/c.txt" gives "c.txt"; a path with
            // no separator is its own name.
            int separator = path.lastIndexOf(File.separator);
            if (separator >= 0) {
                name = path.substring(separator + 1);
            } else {
                name = path;
            }
        }
    }

    /**
     * 子を取得する
     *
     * @return 子リスト
     */
    public List<FileEntry> getChildren() {
        // The list is created lazily and returned live, so adding to it changes this entry's
        // children directly.
        if (children == null) {
            children = new ArrayList<FileEntry>();
        }
        return children;
    }

    /**
     * 親を設定する
     *
     * @param parent
     *            親
     */
    public void setParent(FileEntry parent) {
        // A null parent is ignored, so an existing parent link is never cleared.
        if (parent != null) {
            parentRef = new WeakReference<FileEntry>(parent);
        }
    }

    /**
     * 子の配列を取得する
     *
     * @return 子配列
     */
    public FileEntry[] getChildArray() {
        // The array is a copy, so later changes to the child list do not show up in it.
        return children == null ? EMPTY : children
                .toArray(new FileEntry[children.size()]);
    }

    @Override
    public boolean canRead() {
        return root != null && root.canRead();
    }

    @Override
    public boolean equals(Object object) {
        // Two entries are equal when their absolute path strings match.
        return object != null && object instanceof FileEntry
                && object.toString().equals(this.toString());
    }

    @Override
    public boolean exists() {
        // Existence and readability are taken from the root file, not checked per entry.
        return root != null && root.exists();
    }

    @Override
    public String getAbsolutePath() {
        // With root /sdcard/a.zip and path "x/y.txt" the result is "/sdcard/a.zip/x/y.txt"; a null
        // path gives the root's path and a null root gives "".
        return root != null ? path != null ? root.getAbsolutePath()
                + File.separator + path : root.getAbsolutePath() : "";
    }

    @Override
    public File getCanonicalFile() {
        // Returns this entry as it is, with no resolution against the file system.
        return this;
    }

    @Override
    public String getName() {
        // An entry with no path stands for the root itself and takes its name.
        return path == null && root != null ? root.getName() : name;
    }

    @Override
    public String getParent() {
        // A live parent link wins and yields the parent's relative path; otherwise the parent is
        // cut from this path, so "x/y.txt" gives "x" and a top-level "y.txt" gives null.
        if (parentRef != null) {
            FileEntry parent = parentRef.get();
            if (parent != null) {
                return parent.getPath();
            }
        }
        String path = null;
        if (this.path != null && this.path.contains(File.separator)) {
            int pos = this.path.lastIndexOf(File.separator);
            path = this.path.substring(0, pos);
        }
        return path;
    }

    @Override
    public File getParentFile() {
        // Only the weak link is used, so this is null when no parent was set or the parent has
        // been collected.
        if (parentRef != null) {
            FileEntry parent = parentRef.get();
            if (parent != null) {
                return parent;
            }
        }
        return null;
    }

    @Override
    public String getPath() {
        return path == null ? "" : path;
    }

    @Override
    public boolean isDirectory() {
        return directory;
    }

    @Override
    public boolean isFile() {
        // Everything that is not a directory counts as a file.
        return !isDirectory();
    }

    @Override
    public boolean isHidden() {
        String name = getName();
        // "." and ".." are never hidden; any other name starting with a dot, such as ".nomedia",
        // is.
        return name.equals("..") || name.equals(".") ? false : name
                .startsWith(".");
    }

    @Override
    public long lastModified() {
        return modified.getTime();
    }

    @Override
    public long length() {
        return size;
    }

    @Override
    public File[] listFiles() {
        // Returns the same copied array as getChildArray.
        return getChildArray();
    }

    @Override
    public String toString() {
        // The absolute path doubles as the string form, which equals relies on.
        return getAbsolutePath();
    }

}
