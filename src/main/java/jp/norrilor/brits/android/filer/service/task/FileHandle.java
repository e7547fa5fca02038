/*
 * Pairs a java.io.File path with an Android DocumentFile: existence, type, size and timestamps go
 * through the path, while creating, writing and deleting go through the document. When no document
 * is given, one is built straight from the file, so plain paths work too. The tasks use it for
 * every write into a destination.
 */
package jp.norrilor.brits.android.filer.service.task;

import android.content.Context;
import android.support.v4.provider.DocumentFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;

public class FileHandle {
	public FileHandle(File file, DocumentFile doc) {
		this.file = file;
		if (doc != null) {
			document = doc;
		} else {
			document = DocumentFile.fromFile(file);
		}
	}
	
	/**
	 * Mode "wt" writes from the start and truncates existing content.
	 */
	public OutputStream openOutputStream(Context context) throws FileNotFoundException {
		return context.getContentResolver().openOutputStream(document.getUri(), "wt");
	}
	
	// Creates the child directory if it does not exist yet
	public FileHandle createDirectory(String name) {
		// Returns null when the child already exists or creation fails, so callers build their own
		// handle for an existing directory.
		FileHandle child = null;
		File childFile = new File(file, name);
		if (!childFile.exists()) {
			DocumentFile childDoc = document.createDirectory(name);
			if (childDoc != null) {
				child = new FileHandle(childFile, childDoc);
			}
		}
		return child;
	}
	
	/**
	 * A non-empty directory is refused with false rather than deleted recursively. A directory
	 * whose listing fails still goes on to the document delete.
	 */
	public boolean delete() {
		if (isDirectory()) {
			String[] names = file.list();
			if (names != null && names.length > 0) {
				return false;
			}
		}
		return document.delete();
	}
	
	public boolean setLastModified(long time) {
		return file.setLastModified(time);
	}

	/**
	 * Made with an empty MIME type. Returns null when the child already exists or creation fails.
	 */
	public FileHandle createChild(String name) {
		FileHandle child = null;
		File childFile = new File(file, name);
		if (!childFile.exists()) {
			DocumentFile childDoc = document.createFile("", name);
			if (childDoc != null) {
				child = new FileHandle(childFile, childDoc);
			}
		}
		return child;
	}
	
	public boolean exists() {
		return file.exists();
	}
	
	public boolean isDirectory() {
		return file.isDirectory();
	}
	
	public boolean canWrite() {
		return document.canWrite();
	}
	
	// Returns the file's size
	public long length() {
		return file.length();
	}

	public File file;
	public DocumentFile document;
}
