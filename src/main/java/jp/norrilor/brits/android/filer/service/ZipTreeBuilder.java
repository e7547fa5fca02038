package jp.norrilor.brits.android.filer.service;

import android.text.TextUtils;
import android.util.Log;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.norrilor.brits.android.filer.model.FileEntry;

/**
 * Builds an in-memory tree of the archive, adding directory entries that the archive does not list
 * itself.
 */
public class ZipTreeBuilder
{
	/*================================================================================
	* MEMBERS
	*===============================================================================*/
	private boolean cancelled = false;

	/*================================================================================
	* PUBLIC METHODS
	*===============================================================================*/
	public FileEntry readEntries(File archiveFile, String encoding)
	{
		Map<String, FileEntry> entryMap;
		ZipFile reader = null;
		try {
			// A null or empty encoding falls back to UTF8.
			if (TextUtils.isEmpty(encoding)) {
				encoding = "UTF8";
			}
			// create reader
			reader = new ZipFile(archiveFile, encoding);

			// read items
			entryMap = new HashMap<>();
			Enumeration<ZipArchiveEntry> entries = reader.getEntries();
			while (entries.hasMoreElements() && !cancelled) {
				if (cancelled) {
					return null;
				}
				ZipArchiveEntry entry = entries.nextElement();

				// add entry
				FileEntry fileEntry = new FileEntry(archiveFile, entry);
				entryMap.put(fileEntry.getPath(), fileEntry);
			}
			// If cancelled, linkEntries returns null, so a cancelled read returns null just like a
			// failed open.
			return linkEntries(archiveFile, entryMap);
		}
		catch (Exception e) {
			Log.e("tetra", "Failed to open zip file", e);
			// cannot open
			return null;
		}
		finally {
			ZipFile.closeQuietly(reader);
		}
	}

	/*================================================================================
	* PRIVATE METHODS
	*===============================================================================*/
	private FileEntry linkEntries(File zipFile, Map<String, FileEntry> entryMap)
	{
		// create a virtual root entry, that will be the representation of the archive file itself
		FileEntry root = new FileEntry(zipFile, null,
				zipFile.lastModified(), zipFile.length(), true);

		// generate parent folder, if missing
		final List<FileEntry> entries = new ArrayList<>(entryMap.values());
		for (FileEntry entry : entries) {
			if (cancelled) {
				return null;
			}
			// check if we need a parent
			String path = entry.getParent();
			if (path != null && !entryMap.containsKey(path)) {
				addMissingParent(zipFile, entryMap, path);
			}
		}

		// link with parents
		for (FileEntry entry : entryMap.values()) {
			if (cancelled) {
				return null;
			}
			// retrieve the parent and link with this entry
			String path = entry.getParent();
			FileEntry parent;
			// if the path is null, this entry will represent a first-level file
			// (a file that is in the zip root)
			if (path == null) {
				parent = root;
			} else {
				parent = entryMap.get(path);
			}
			if (parent != null) {
				entry.setParent(parent);
				parent.getChildren().add(entry);
			}
		}

		return root;
	}

	/**
	 * recursive method that adds a directory entry for the given path and for every missing parent
	 * that has not been added to the entry map yet.
	 *
	 * @param zipFile   zip file
	 * @param entryMap  entry map
	 * @param path path
	 */
	private void addMissingParent(File zipFile, Map<String, FileEntry> entryMap, String path)
	{
		if (!TextUtils.isEmpty(path)) {
			// build an entry and add it to the list
			final FileEntry entry = new FileEntry(zipFile, path, 0L, 0L, true);
			entryMap.put(path, entry);

			// check if this entry itself has a parent
			// (check if we aren't on the top level of the tree)
			final String parentPath = entry.getParent();
			// Recursion stops at the top level or at the first ancestor already in the map, so its
			// depth is the number of missing ancestor levels.
			if (!TextUtils.isEmpty(parentPath) && !entryMap.containsKey(parentPath)) {
				addMissingParent(zipFile, entryMap, parentPath);
			}
		}
	}
}
