package jp.norrilor.brits.android.filer.service.task;

import android.content.Context;

import org.apache.commons.io.FileUtils;
import jp.norrilor.brits.android.filer.service.StorageResolver;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Base for the service's file operations. Subclasses do the work in execute() and check cancelled
 * between steps.
 */
public abstract class FileTask {
	public interface Listener {
		void onStarted(TaskParams params);
		void onProgress(TaskParams params, int progress);
		void onFinished(TaskParams params, TaskResult result);
	}
	
	protected final TaskParams params;
	protected final Context context;
	protected final StorageResolver helper;
	protected Listener listener;
	protected boolean cancelled = false;
	
	public FileTask(Context context, TaskParams params) {
		this.context = context.getApplicationContext();
		this.helper = new StorageResolver(context, true);
		this.params = params;
	}
	
	/**
	 * Walks up to the first existing ancestor, then builds the missing levels from the top down.
	 * If asFile is true the last level is made as a file, otherwise as a directory. Returns null
	 * if no ancestor exists or any step fails. An existing path returns its own handle.
	 */
	protected FileHandle createDirs(File path, boolean asFile) {
		List<String> names = new ArrayList<>();
		while (path != null && !path.exists()) {
			names.add(0, path.getName());
			path = path.getParentFile();
		}

		if (path != null) {
			FileHandle handle = new FileHandle(path, helper.findDocument(path));
			for (int i = 0, size = names.size(); i < size; ++ i) {
				String name = names.get(i);
				boolean last = (i == size - 1);
				if (handle != null) {
					handle = asFile && last ? handle.createChild(name) : handle.createDirectory(name);
					if (handle != null) {
						helper.cacheDocument(handle.document);
					}
				} else {
					break;
				}
			}
		
			return handle;
		}
		return null;
	}
	
	public abstract TaskResult execute();

	protected void pause(long miliSec) {
		try {
			Thread.sleep(miliSec);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	public void setListener(Listener listener) {
		this.listener = listener;
	}
	
	// Returns whether the file is a symbolic link
	protected boolean isSymbolicLink(File file) {
		try {
			return FileUtils.isSymlink(file);
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * The task stops at its next check of this flag, not at once.
	 */
	public void cancel() {
		cancelled = true;
	}
	
	/**
	 * Runs the task on the calling thread, between the start and finish callbacks with short
	 * pauses.
	 */
	public void run() {
		if (listener != null) {
			listener.onStarted(params);
		}
		pause(400);

		final TaskResult result = execute();

		pause(200);
		if (listener != null) {
			listener.onFinished(params, result);
		}
	}
}
