/*
 * Builds a zip archive at a target location from a list of files and folders, walking folders
 * recursively, and reports progress as a percentage. execute first counts entries and bytes, so
 * that reportProgress can weigh each entry as 1 MiB plus the bytes written. compress creates the
 * target, opens a ZipArchiveOutputStream and passes each top-level item to compressEntry with an
 * empty prefix. Errors deep in the recursion travel up as ArchiveException and are turned into a
 * TaskResult. A cancelled run deletes the partial archive.
 */
package jp.norrilor.brits.android.filer.service.task;

import android.content.Context;
import android.text.TextUtils;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

import jp.norrilor.brits.android.filer.service.FileCounter;

public class ZipCompressTask extends FileTask
{
	/**
	 * The totals are set by execute. If compress is called directly, they stay 0 and reported
	 * progress stays 0.
	 */
	private long totalBytes = 0;
	private long totalCount = 0;
	private long writtenBytes = 0;
	private long processedCount = 0;

	public ZipCompressTask(Context context, TaskParams params)
	{
		super(context, params);
	}

	private void compressEntry(ZipArchiveOutputStream output, File entry, String parent)
			throws ArchiveException
	{
		// Once cancelled, the remaining entries are skipped without an error.
		if (!cancelled) {
			if (!entry.canRead()) {
				// One unreadable file or folder aborts the whole archive with code 104.
				throw new ArchiveException(104, entry);
			}
			if (entry.isDirectory()) {
				addDirectory(output, entry, parent);
			} else {
				addFile(output, entry, parent);
			}
			// For a folder, this runs only after all of its children have been counted.
			processedCount++;
			reportProgress();
		}
	}

	private void addDirectory(ZipArchiveOutputStream output, File dir, String parent)
			throws ArchiveException
	{
		// The trailing separator marks the entry as a directory. For example, parent "docs/" and
		// folder "img" give "docs/img/".
		String path = parent + dir.getName() + File.separator;
		try {
			output.putArchiveEntry(new ZipArchiveEntry(path));
			output.closeArchiveEntry();
		}
		catch (IOException e) {
			throw new ArchiveException(100, dir);
		}
		// A folder that cannot be listed still gets its directory entry, just with no children.
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				// Children for which isSymbolicLink returns true are left out of the archive.
				if (!isSymbolicLink(f)) {
					compressEntry(output, f, path);
				}
			}
		}
	}

	private void addFile(ZipArchiveOutputStream output, File file, String parent)
			throws ArchiveException
	{
		BufferedInputStream in = null;
		// A new 1 MiB buffer is allocated for each file.
		byte[] buffer = new byte[1024 * 1024];

		try {
			in = new BufferedInputStream(new FileInputStream(file));
			String path = parent + file.getName();
			output.putArchiveEntry(new ZipArchiveEntry(path));
			int size;
			// Cancellation is checked after each read. The entry is still closed, and compress
			// then deletes the archive.
			while ((size = in.read(buffer, 0, buffer.length)) != -1 && !cancelled) {
				output.write(buffer, 0, size);
				writtenBytes += size;
				reportProgress();
			}
			output.closeArchiveEntry();
		}
		catch (Exception e) {
			// Any failure, including failing to open the file, is reported as code 100 with that
			// file.
			throw new ArchiveException(100, file);
		}
		finally {
			org.apache.commons.io.IOUtils.closeQuietly(in);
		}
	}

	private void reportProgress()
	{
		if (!cancelled) {
			// Example: 3 entries holding 2 MiB of data give a total of 5 MiB. After one 1 MiB file
			// is written and counted, current is 2 MiB, which gives 40 percent by truncating
			// division.
			long total = totalBytes + totalCount * 1_024 * 1_024;
			long current = writtenBytes + processedCount * 1_024 * 1_024;
			int percentage = 0;
			if (total > 0) {
				percentage = (int) (100 * current / total);
			}
			if (listener != null) {
				listener.onProgress(params, percentage);
			}
		}
	}

	/*===============================================================================
	 * PUBLIC METHODS
	 *=============================================================================*/
	@Override
	public TaskResult execute()
	{
		// count files
		FileCounter c = new FileCounter();
		c.count(params.files, false);
		// reportProgress scales the entry count to 1 MiB per entry.
		totalCount = c.getFileCount() + c.getDirCount();
		totalBytes = c.getTotalSize();
		// execute
		return compress(params.targetDir, params.files, params.encoding);
	}

	public TaskResult compress(File target, List<File> files, String encoding)
	{
		// create file
		FileHandle file = createDirs(target, true);
		// Without an existing target, the task fails with code 100 before anything is written.
		if (file == null || !file.exists()) {
			return new TaskResult(100);
		}

		// begin writing
		ZipArchiveOutputStream out = null;
		try {
			if (TextUtils.isEmpty(encoding)) {
				encoding = "UTF8";
			}
			// An empty or null encoding falls back to UTF8, which is also used for the entry
			// names.
			out = new ZipArchiveOutputStream(new BufferedOutputStream(file.openOutputStream(context)));
			out.setUseLanguageEncodingFlag(true);
			out.setEncoding(encoding);

			for (File f : files) {
				compressEntry(out, f, "");
			}
			out.flush();
			return new TaskResult(0);
		}
		catch (IOException e) {
			// I/O failures outside addFile, such as opening the stream or flushing, are attributed
			// to the target.
			TaskResult r = new TaskResult(100);
			r.setFile(target);
			return r;
		}
		catch (ArchiveException e) {
			return e.toTaskResult();
		}
		finally {
			// Closing finishes the zip structure, and any error during close is swallowed.
			org.apache.commons.io.IOUtils.closeQuietly(out);
			// delete incomplete file
			if (cancelled) {
				file.delete();
			}
		}
	}

	/**
	 * Carries an error code and the offending file from the recursive helpers up to compress.
	 */
	private static class ArchiveException extends Exception
	{
		int errorCode;
		File file;

		public ArchiveException(int errorCode, File file)
		{
			this.errorCode = errorCode;
			this.file = file;
		}

		public TaskResult toTaskResult()
		{
			TaskResult result = new TaskResult(errorCode);
			result.setFile(file);
			return result;
		}

	}

}
