/*
 * Copies or moves a list of files and directories into one target directory, writing through
 * document handles so both plain paths and document-backed storage work. execute first rejects
 * targets that would land on or inside themselves, then measures every tree to fill the totals and
 * per-directory stats, then processes each entry recursively. A move tries a rename first and
 * falls back to copy-then-delete, crediting a renamed tree's progress in one step from the stored
 * stats. Failures travel as a private exception with a code and file, which execute turns into a
 * TaskResult; touched paths are queued for a media scan even on failure.
 */
package jp.norrilor.brits.android.filer.service.task;

import android.content.Context;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import jp.norrilor.brits.android.filer.service.media.MediaScanner;
import jp.norrilor.brits.android.filer.util.FileUtils;

public class CopyMoveTask extends FileTask {
	private boolean move = false;
	private boolean overwrite = true;
	/**
	 * Keyed by directory path; measure fills it before any work starts, and countMoved reads it
	 * after a directory rename succeeds.
	 */
	private Map<String, TreeStats> dirStats = new HashMap<>();
	/**
	 * The totals are fixed by measure before processing; the done counters grow during processing,
	 * and reportProgress compares the two.
	 */
	private long totalBytes = 0;
	private long totalCount = 0;
	private long doneBytes = 0;
	private long doneCount = 0;
	
	/**
	 * count includes the node itself plus every descendant, while size sums only file lengths.
	 */
	private static class TreeStats {
		long size;
		int count;
	}
	
	/**
	 * code becomes the TaskResult code, and file is the path reported with the failure.
	 */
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
	
	public CopyMoveTask(Context context, TaskParams params) {
		super(context, params);
		// mode 2 is the move operation
		this.move = (params.mode == 2);
		this.overwrite = params.overwrite;
	}
	
	/**
	 * Returns null, without counting, when cancelled or when the entry has vanished. doneCount
	 * rises once per entry, after a directory's children have added their own counts.
	 */
	private File processEntry(File entry, FileHandle destDir) throws TaskException {
		if (cancelled || !entry.exists()) return null;
		File file = null;
		if (!entry.canRead()) {
			throw new TaskException(104, entry);
		}
		
		file = move ?
			(entry.isDirectory() ? moveDir(entry, destDir) : moveFile(entry, destDir)) :
			(entry.isDirectory() ? copyDir(entry, destDir) : copyFile(entry, destDir));

		++ doneCount;
		reportProgress();
		return file;
	}
	
	/**
	 * Example: moving /a/b into /a gives destPath /a/b equal to the target, so code 102 is raised;
	 * copying it there is allowed because copyDir and copyFile then pick a free name. Moving /a
	 * into /a/x gives /a/x/a, which starts with "/a/", so code 101 is raised.
	 */
	private void checkTargets(File destDir, List<File> targets) throws TaskException {
		String path = destDir.getPath();
		for (File target : targets) {
			if (cancelled) return;
			int errorCode = 0;
			String targetPath = target.getPath();
			String destPath = new File(path, target.getName()).getPath();
			if (targetPath.equals(destPath)) {
				if (move) {
					errorCode = 102;
				}
			} else if (destPath.startsWith(targetPath + File.separator)) {
				// The separator suffix keeps a sibling such as /ab from matching the target /a.
				errorCode = 101;
			}
			if (errorCode != 0) {
				throw new TaskException(errorCode, target);
			}
		}
	}
	
	/**
	 * Example: a directory holding files of 10 and 20 bytes yields count 3 and size 30, and adds 3
	 * to totalCount and 30 to totalBytes. Bytes are added only at files, so nested sizes are not
	 * counted twice. An unlistable directory counts as one entry of size 0.
	 */
	private TreeStats measure(File target) {
		TreeStats stats = new TreeStats();
		stats.count = 1;
		if (target.isDirectory()) {
			File[] files = target.listFiles();
			if (files != null) {
				for (File file : files) {
					TreeStats child = measure(file);
					stats.count += child.count;
					stats.size += child.size;
				}
			}
			dirStats.put(target.getPath(), stats);
		} else {
			stats.size = target.length();
			totalBytes += stats.size;
		}
		++ totalCount;
		return stats;
	}
	
	/**
	 * After a failed rename, copyDir moves each child, because move is set, and the source
	 * directory is deleted only if it ends up empty. Any leftovers, such as files skipped because
	 * overwrite is off, keep it in place.
	 */
	private File moveDir(File dir, FileHandle destDir) throws TaskException {
		File file = new File(destDir.file, dir.getName());
		if (dir.renameTo(file)) {
			countMoved(dir);
		} else {
			file = copyDir(dir, destDir);
			if (!cancelled && file != null && file.exists() && dir.exists()) {
				String[] names = dir.list();
				if (names != null && names.length == 0) {
					if (!new FileHandle(dir, helper.findDocument(dir)).delete()) {
						throw new TaskException(100, dir);
					}
				}
			}
		}
		return file;
	}
	
	/**
	 * One is subtracted because processEntry adds the directory itself afterwards. Example: stats
	 * of count 3 and size 30 add 2 to doneCount and 30 to doneBytes, then processEntry adds the
	 * last 1.
	 */
	private void countMoved(File dir) {
		TreeStats stats = dirStats.get(dir.getPath());
		if (stats != null) {
			doneBytes += stats.size;
			doneCount += stats.count - 1;
		}
	}

	/**
	 * When the destination exists and overwrite is off, the source stays put and its bytes are
	 * credited so progress still completes. null is returned, so nothing extra is scanned.
	 */
	private File moveFile(File src, FileHandle destDir) throws TaskException {
		File file = null;
		File dest = new File(destDir.file, src.getName());
		if (dest.exists() && !overwrite) {
			addDoneBytes(dest);
		} else {
			if (src.renameTo(dest)) {
				addDoneBytes(dest);
				file = dest;
			} else {
				file = copyFile(src, destDir);
				if (!cancelled && file != null && file.exists() && src.exists()) {
					FileHandle handle = new FileHandle(src, helper.findDocument(src));
					if (!handle.delete()) {
						throw new TaskException(100, src);
					}
				}
			}
		}
		return file;
	}
	
	private void addDoneBytes(File src) {
		doneBytes += src.length();
	}
	
	/**
	 * An existing destination is merged into when moving or when it differs from the source.
	 * Copying a directory onto its own path instead creates a sibling with an available name.
	 * Children that are symbolic links are skipped, not followed.
	 */
	private File copyDir(File dir, FileHandle destDir) throws TaskException {
		FileHandle handle;
		File dest = new File(destDir.file, dir.getName());
		if (dest.exists()) {
			if (move || !dir.equals(dest)) {
				handle = new FileHandle(dest, helper.findDocument(dest));
			} else {
				handle = destDir.createDirectory(FileUtils.getAvailableName(dest));
			}
		} else {
			handle = destDir.createDirectory(dir.getName());
		}
		if (handle == null) {
			// A null handle is reported as code 100 when the destination is writable, and
			// otherwise as access denied (104) on the destination.
			throw destDir.canWrite() ?
				new TaskException(100, dir) :
				new TaskException(104, destDir.file);
		} else {
			helper.cacheDocument(handle.document);
			if (handle.isDirectory()) {
				File[] files = dir.listFiles();
				for (File file : files) {
					if (!isSymbolicLink(file)) {
						processEntry(file, handle);
					}
				}
			} else {
				// The destination exists but is not a directory.
				throw new TaskException(103, dir);
			}
			return handle.file;
		}
	}
	
	private void reportProgress() {
		if (!cancelled) {
			// Each entry weighs 1 MiB plus its bytes, so many empty files still move the bar.
			// Example: with 3 entries and 30 bytes the total is 3145758; after one 10-byte file
			// the done value is 1048586, which gives 33 percent.
			long totalUnits = (totalCount * 1048576L) + totalBytes;
			long doneUnits = (doneCount * 1048576L) + doneBytes;
			int progress = 0;
			if (totalUnits > 0) {
				progress = (int)(100 * doneUnits / totalUnits);
			}
			if (listener != null) {
				listener.onProgress(params, progress);
			}
		}
	}
	
	/**
	 * Copying a file onto its own path makes a sibling with an available name. Without overwrite,
	 * an existing destination is skipped: its bytes are credited and null is returned.
	 */
	private File copyFile(File src, FileHandle destDir) throws TaskException {
		FileHandle handle;
		File file = null;
		File dest = new File(destDir.file, src.getName());
		if (dest.exists()) {
			if (move || !src.equals(dest)) {
				if (overwrite) {
					handle = new FileHandle(dest, helper.findDocument(dest));
				} else {
					addDoneBytes(src);
					return null;
				}
			} else {
				handle = destDir.createChild(FileUtils.getAvailableName(dest));
			}
		} else {
			handle = destDir.createChild(src.getName());
		}
		if (handle == null) {
			throw destDir.canWrite() ?
				new TaskException(100, src) :
				new TaskException(104, destDir.file);

		}
		helper.cacheDocument(handle.document);
		if (handle.isDirectory()) {
			throw new TaskException(103, src);
		} else {
			streamCopy(src, handle);
			file = handle.file;
		}
		return file;
	}
	
	/**
	 * The output stream opens in truncating mode, so overwriting a longer file leaves no old tail.
	 * On cancel the partial destination is deleted.
	 */
	private void streamCopy(File src, FileHandle dest) throws TaskException {
		final int bufSize = 1024 * 1024;
		byte[] buffer = new byte[bufSize];
		InputStream is = null;
		OutputStream os = null;
		try {
			is = new BufferedInputStream(new FileInputStream(src));
			os = new BufferedOutputStream(dest.openOutputStream(context));
			int len;
			// Cancellation is checked after each read, so at most one more chunk is read but it is
			// not written.
			while ((len = is.read(buffer)) >= 0 && !cancelled) {
				os.write(buffer, 0, len);
				doneBytes += len;
				reportProgress();
			}
		} catch (IOException e) {
			throw new TaskException(100, src);
		} finally {
			IOUtils.closeQuietly(is);
			IOUtils.closeQuietly(os);
		}
		if (cancelled) {
			dest.document.delete();
		} else {
			// The copied size must match the source size
			if (src.length() != dest.length()) {
				// A size mismatch fails the copy only below API 23; on newer versions it is
				// tolerated.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
					throw new TaskException(100, src);
				}
			}
			// Only moves carry over the source's modification time; copies keep the time of
			// writing.
			if (move) {
				dest.setLastModified(src.lastModified());
			}
		}
	}
	
	/**
	 * checkTargets runs before measure, so a rejected request walks no trees. For moves, the
	 * source path is queued first so its removal gets scanned. Cancellation also ends with code 0.
	 */
	@Override
	public TaskResult execute() {
		List<File> changedFiles = new ArrayList<>();
		try {
			checkTargets(params.targetDir, params.files);
			for (File target : params.files) {
				measure(target);
			}
			// One handle for the target directory is shared by every top-level entry.
			FileHandle destDir = new FileHandle(params.targetDir, helper.findDocument(params.targetDir));
			for (File file : params.files) {
				if (cancelled) break;
				if (move) {
					changedFiles.add(file);
				}
				file = processEntry(file, destDir);
				if (file != null) {
					changedFiles.add(file);
				}
			}
		} catch (TaskException e) {
			return e.toResult();
		} finally {
			for (File file : changedFiles) {
				MediaScanner.requestScan(context, file);
			}
		}
		return new TaskResult(0);
	}

}
