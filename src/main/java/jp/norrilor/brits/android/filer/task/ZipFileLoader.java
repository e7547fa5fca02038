package jp.norrilor.brits.android.filer.task;

import java.io.File;

import jp.norrilor.brits.android.filer.model.FileEntry;
import jp.norrilor.brits.android.filer.model.FileInfo;
import jp.norrilor.brits.android.filer.model.FileNode;
import jp.norrilor.brits.android.filer.service.ZipTreeBuilder;
import jp.norrilor.brits.android.filer.util.FileUtils;

/**
 * Treats readable zip files as browsable folders. Every other node goes to FileListTask unchanged.
 */
public class ZipFileLoader extends FileListTask {

    public ZipFileLoader(FileListListener listener, boolean includeHidden, int delayInMillis) {
        super(listener, includeHidden, delayInMillis);
    }

    @Override
    protected boolean canList(FileNode node) {
        File file = node.getFile();
        if (FileUtils.isZipFile(file) && file.canRead()) {
            return true;
        }
        return super.canList(node);
    }

    /**
     * Reads the specified archive file, and populates {@link #items} based on its contents.
     *
     * @param node The information about zip file.
     */
    @Override
    protected void listDirectory(FileNode node) {

        // Only the archive's top-level children become items. Deeper entries stay inside the
        // FileEntry tree.
        if (FileUtils.isZipFile(node.getFile())) {
            // Read and generate ZipEntry list
            FileEntry rootEntry = readArchive(node);
            // A null root leaves items untouched, so the list is empty rather than failing.
            if (rootEntry != null) {
                for (FileEntry child : rootEntry.getChildArray()) {
                    FileInfo file = new FileInfo(child);
                    items.add(file);
                }
            }
        } else {
            super.listDirectory(node);
        }
    }

    /**
     * Reads the specified archive file, and put its contents into the archive tree in memory.
     *
     * @param node The information about zip file.
     */
    @Override
    protected void scan(FileNode node) {

        if (FileUtils.isZipFile(node.getFile())) {
            FileEntry rootEntry = readArchive(node);
            // rootEntry may be null here when the archive could not be read.
            startScan(rootEntry, node.getInfo());
        } else {
            super.scan(node);
        }
    }

    /**
     * A new builder re-reads the whole archive on every call. Nothing is cached between
     * listDirectory and scan.
     */
    private FileEntry readArchive(FileNode node) {
        ZipTreeBuilder builder = new ZipTreeBuilder();
        return builder.readEntries(node.getFile(), node.getLabel());
    }
}
