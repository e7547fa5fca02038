/*
 * Unpacks the first listed file as a ZIP archive into the target directory, decoding entry names
 * with the given charset or UTF8 when none is set. extract opens the archive, counts entries and
 * sizes for progress, then walks the entries again and writes each one through handles made by
 * createDirs. Entry names with relative segments, or entries whose kind clashes with an existing
 * path, stop the run with an error code. Existing files are skipped unless overwrite is set. The
 * archive is closed and the output directory queued for a media scan whatever the outcome.
 */
package jp.norrilor.brits.android.filer.service.task;

import android.content.Context;
import android.text.TextUtils;

import org.apache.commons.io.IOUtils;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import jp.norrilor.brits.android.filer.model.FileEntry;
import jp.norrilor.brits.android.filer.service.media.MediaScanner;
import jp.norrilor.brits.android.filer.util.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Enumeration;

public class ExtractTask extends FileTask {
	
	private long totalBytes = 0;
	private long totalCount = 0;
	private long doneBytes = 0;
	private long doneCount = 0;
	private boolean overwrite = true;
	
	private static class TaskException extends Exception {
		int code;
		File file;

		private TaskException(int code, File file) {
			this.code = code;
			this.file = file;
		}
		
		private TaskResult toResult() {
			TaskResult result = new TaskResult(code);
			result.setFile(file);
			return result;
		}
	}
	
	public ExtractTask(Context context, TaskParams params) {
		super(context, params);
		this.overwrite = params.overwrite;
	}
	
	/**
	 * A missing archive gives code 100 and an unreadable one gives 104. Any charset failure,
	 * whether thrown directly or wrapped in an IOException, gives 105, which maps to the encoding
	 * message.
	 */
	private ZipFile openArchive(File src, String charset) throws TaskException {
		if (src.exists()) {
			if (src.canRead()) {
				try {
					return new ZipFile(src, charset);
				} catch (CharacterCodingException | UnsupportedEncodingException | UnsupportedCharsetException e) {
					throw new TaskException(105, src);
				} catch (IOException e) {
					// Commons Compress wraps a name the charset cannot decode in an IOException.
					throw new TaskException(e.getCause() instanceof CharacterCodingException ? 105 : 100, src);
				}
			} else {
				throw new TaskException(104, src);
			}
		}
		throw new TaskException(100, src);
	}
	
	private TaskResult extract(File src, File outDir, String charset) {
		if (TextUtils.isEmpty(charset)) {
			charset = "UTF8";
		}
		
		ZipFile archive = null;
		try {
			archive = openArchive(src, charset);
			countEntries(archive);
			extractEntries(archive, outDir);
		} catch (TaskException e) {
			return e.toResult();
		} finally {
			ZipFile.closeQuietly(archive);
			MediaScanner.requestScan(context, outDir);
		}

		return new TaskResult(0);
	}
	
	/**
	 * Directory entries add to the count but not to the bytes, matching how extractEntries credits
	 * them.
	 */
	private void countEntries(ZipFile archive) {
		totalBytes = 0;
		totalCount = 0;
		Enumeration<ZipArchiveEntry> entries = archive.getEntries();
		while (entries.hasMoreElements()) {
			if (cancelled) break;
			ZipArchiveEntry entry = entries.nextElement();
			if (!entry.isDirectory()) {
				totalBytes += entry.getSize();
			}
			++ totalCount;
		}
	}
	
	/**
	 * Each entry is checked before anything is written for it, so a bad entry stops the run with
	 * no output for it.
	 */
	private void extractEntries(ZipFile archive, File outDir) throws TaskException {
		Enumeration<ZipArchiveEntry> entries = archive.getEntries();
		while (entries.hasMoreElements()) {
			if (cancelled) break;
			ZipArchiveEntry entry = entries.nextElement();
			// The entry name is joined onto outDir as a relative path; checkEntry rejects names
			// with relative segments.
			File dest = new File(outDir, entry.getName());
			if (checkEntry(entry, dest)) {
				if (entry.isDirectory()) {
					if (!dest.exists()) {
						if (createDirs(dest, false) == null) {
							throw new TaskException(100, new FileEntry(null, entry));
						}
					}
				} else {
					// For an existing file with overwrite on, createDirs returns the file's own
					// handle, and the truncating stream replaces its content.
					if (!dest.exists() || overwrite) {
						FileHandle handle = createDirs(dest, true);
						if (handle == null) {
							throw new TaskException(100, new FileEntry(null, entry));
						}
						writeEntry(entry, archive, handle);
					} else {
						// A skipped file still credits its bytes, so progress reaches its end.
						doneBytes += entry.getSize();
					}
				}

				++ doneCount;
				reportProgress();
			}
		}
	}
	
	/**
	 * Either returns true or throws: code 106 for a name with a relative segment, code 103 when a
	 * file would meet a directory or the other way round. Failures report a FileEntry built from
	 * the archive entry rather than a disk path.
	 */
	private boolean checkEntry(ZipArchiveEntry entry, File dest) throws TaskException {
		String name = entry.getName();
		if (FileUtils.containsRelativeSegment(name)) {
			throw new TaskException(106, new FileEntry(null, entry));
		}
		if (dest.exists() && dest.isDirectory() != entry.isDirectory()) {
			throw new TaskException(103, new FileEntry(null, entry));
		}
		return true;
	}
	
	/**
	 * Any exception while opening or copying becomes code 100. A cancelled write deletes the
	 * partial output.
	 */
	private void writeEntry(ZipArchiveEntry entry, ZipFile archive, FileHandle dest) throws TaskException {
		InputStream is = null;
		OutputStream os = null;
		final int bufferSize = 1024 * 1024;
		byte[] buffer = new byte[bufferSize];
		try {
			is = new BufferedInputStream(archive.getInputStream(entry));
			os = new BufferedOutputStream(dest.openOutputStream(context));
			
			int count;
			while ((count = is.read(buffer, 0, buffer.length)) != -1) {
				if (cancelled) break;
				os.write(buffer, 0, count);
				doneBytes += count;
				
				reportProgress();
			}
		} catch (Exception e) {
			throw new TaskException(100, new FileEntry(null, entry));
		} finally {
			IOUtils.closeQuietly(is);
			IOUtils.closeQuietly(os);
		}
		// Entry times that are not positive are treated as unknown and leave the file's own time.
		long lastModified = entry.getTime();
		if (cancelled) {
			dest.delete();
		} else {
			if (dest.exists() && lastModified > 0) {
				dest.setLastModified(lastModified);
			}
		}
	}
	
	/**
	 * Each entry weighs 1 MiB plus its bytes, as in the copy task, so entries without content
	 * still advance the bar.
	 */
	private void reportProgress() {
		if (!cancelled) {
			long totalUnits = (totalCount * 1048576L) + totalBytes;
			long doneUnits = (doneCount * 1048576L) + doneBytes;
			int progress = 0;
			if (totalUnits > 0) {
				progress = (int) (100 * doneUnits / totalUnits);
			}
			if (listener != null) {
				listener.onProgress(params, progress);
			}
		}
	}

	@Override
	public TaskResult execute() {
		// An empty list succeeds at once; only the first file is ever extracted.
		return params.files.size() == 0 ?
				new TaskResult(0) :
				extract(params.files.get(0), params.targetDir, params.encoding);
	}

}
