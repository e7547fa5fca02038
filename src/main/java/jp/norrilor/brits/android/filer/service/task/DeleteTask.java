/*
 * Deletes a list of files and directories depth-first through document handles, reporting progress
 * as the share of entries removed. execute counts entries up front with FileCounter, then
 * deleteEntry recurses so that children go before their directory. The first failed delete stops
 * the run with a code and path. Each top-level path attempted is still queued for a media scan.
 */
package jp.norrilor.brits.android.filer.service.task;

import android.content.Context;
import android.support.v4.provider.DocumentFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.norrilor.brits.android.filer.service.FileCounter;
import jp.norrilor.brits.android.filer.service.media.MediaScanner;

public class DeleteTask extends FileTask {
	private FileCounter counter = new FileCounter();
	private long doneCount = 0;
	private long totalCount = 0;
	
	private static class TaskException extends Exception {
		
		int code;
		File file;

		public TaskException(int code, File file) {
			this.code = code;
			this.file = file;
		}
		
		public TaskResult toResult() {
			TaskResult result = new TaskResult(code);
			result.setFile(file);
			return result;
		}
	}
	
	public DeleteTask(Context context, TaskParams params) {
		super(context, params);
	}
	
	private long countEntries(List<File> files) {
		counter.reset();
		counter.count(files, false);
		return counter.getFileCount() + counter.getDirCount();
	}

	/**
	 * A target that is already gone counts as done, so progress can still reach its end.
	 */
	private void deleteEntry(File target) throws TaskException {
		if (cancelled) return;
		if (!target.exists()) {
			++ doneCount;
			return;
		}
		if (target.isDirectory()) {
			// A symbolic-linked directory is not descended into; only the link itself is deleted
			// below.
			if (!isSymbolicLink(target)) {
				deleteChildren(target);
			}
		}
		
		// Checked again because deleting the children may have taken long enough for a cancel to
		// arrive.
		if (cancelled) return;
		
		DocumentFile doc = helper.findDocument(target);
		if (doc.delete()) {
			++ doneCount;
			reportProgress();
		} else {
			// A writable document that still fails reports code 100; otherwise it reports access
			// denied (104).
			int errorCode = doc.canWrite() ? 100 : 104;
			throw new TaskException(errorCode, target);
		}
	}
	
	/**
	 * An unlistable directory is reported as access denied.
	 */
	private void deleteChildren(File dir) throws TaskException {
		File[] files = dir.listFiles();
		if (files == null) {
			throw new TaskException(104, dir);
		}
		for (File file : files) {
			deleteEntry(file);
		}
	}
	
	/**
	 * Example: 3 of 4 entries done gives 75. The cap keeps the value at 100 if more entries are
	 * deleted than were counted.
	 */
	private void reportProgress() {
		if (!cancelled && totalCount != 0 && listener != null) {
			int progress = Math.min(100, (int)(100 * doneCount / totalCount));
			listener.onProgress(params, progress);
		}
	}
	
	@Override
	public TaskResult execute() {
		List<File> deletedFiles = new ArrayList<>();
		// Reset so that a rerun of execute starts from zero.
		doneCount = 0;
		totalCount = countEntries(params.files);
		
		try {
			for (File file : params.files) {
				if (cancelled) break;
				deletedFiles.add(file);
				deleteEntry(file);
			}
		} catch (TaskException e) {
			return e.toResult();
		} finally {
			for (File file : deletedFiles) {
				MediaScanner.requestScan(context, file);
			}
		}
		return new TaskResult(0);
	}
}
