/*
 * Builds the entry list for one directory node on a background thread, then delivers it to a
 * weakly held listener on the UI thread. collect chooses between three sources: stored child
 * results of a node already searched, a fresh FileSearcher scan when the node carries location
 * info, or a plain directory listing. The plain listing drops hidden entries unless includeHidden
 * is set. Scan hits reach the shared items list through onFileFound, capped at 500. A positive
 * delay pads the work to at least that duration.
 */
package jp.norrilor.brits.android.filer.task;

import android.os.AsyncTask;
import android.os.SystemClock;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import jp.norrilor.brits.android.filer.model.FileInfo;
import jp.norrilor.brits.android.filer.model.FileNode;
import jp.norrilor.brits.android.filer.model.Location;
import jp.norrilor.brits.android.filer.service.FileSearcher;
import jp.norrilor.brits.android.filer.util.FileUtils;

public class FileListTask extends AsyncTask<FileNode, Void, List<FileInfo>> implements FileSearcher.FileFoundListener {

	private Object tag = null;
	/**
	 * Written on the worker thread in startScan and read by cancelScan on the caller's thread, so
	 * volatile makes the new scanner visible to the cancel call.
	 */
	private volatile FileSearcher scanner = null;
	protected ArrayList<FileInfo> items = new ArrayList<FileInfo>();
	private boolean searched = false;
	private boolean limitReached = false;
	private boolean fromStoredResults = false;
	/**
	 * Held weakly so a pending task does not keep its listener alive; if it has been collected,
	 * the result is dropped.
	 */
	private final WeakReference<FileListListener> listener;
	private final boolean includeHidden;
	private final int delayMs;
	
	protected boolean canList(FileNode parent) {
		return FileUtils.isReadableDirectory(parent.getFile());
	}
	
	protected void listDirectory(FileNode parent) {
		File[] files = parent.getFile().listFiles();
		for (File f : files) {
			FileInfo info = new FileInfo(f);
			if (!includeHidden && info.hidden)
				continue;
			items.add(info);
		}
	}

	protected void scan(FileNode parent) {
		startScan(parent.getFile(), parent.getInfo());
	}
	
	private void addSearchResults(FileNode parent) {
		for (FileInfo info : parent.getChildren()) {
			if (!info.file.exists())
				continue;
			items.add(info);
		}
	}
	
	protected void deliver(List<FileInfo> itemList) {
		if (isCancelled())
			return;
		
		FileListListener l = listener.get();
		if (l != null) {
			l.onListed(this, itemList);
			// Counts are only reported for nodes with info, i.e. searched ones, and never for a
			// null result.
			if (searched && itemList != null)
				l.onCountChanged(itemList.size(), fromStoredResults, limitReached);
		}
	}

	protected List<FileInfo> collect(FileNode... params) {
		FileNode parent = params[0];
		// An unreadable directory still waits the full delay, then returns null; onListed receives
		// null and no count is sent.
		if (!canList(parent)) {
			if (delayMs > 0) 
				sleepQuietly(delayMs);
			return null;
		}
		long start = SystemClock.elapsedRealtime();
		// True for stored results as well as fresh scans, since both branches require info on the
		// node.
		searched = parent.hasInfo();
		if (parent.hasChildren()) {
			fromStoredResults = true;
			addSearchResults(parent);
		} else if (parent.hasInfo()) {
			scan(parent);
		} else {
			listDirectory(parent);
		}
		
		// wait out the rest of the minimum delay
		long stop = SystemClock.elapsedRealtime();
		long elapsed = stop - start;
		if (delayMs > 0) {
			// For example, with a delay of 300 ms and 120 ms of work, it sleeps 180 ms; with 400
			// ms of work, it does not sleep.
			if (delayMs > elapsed)
				sleepQuietly(delayMs - elapsed);
		}
		return items;
	}
	
	/**
	 * An interrupt, such as the one cancel(true) sends, ends the sleep early instead of throwing.
	 */
	private boolean sleepQuietly(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			return false;
		}
		return true;
	}
	
	public FileListTask(FileListListener l, boolean includeHidden, int delayInMillis) {
		listener = new WeakReference<FileListListener>(l);
		this.includeHidden = includeHidden;
		delayMs = delayInMillis;
	}

	public void cancelScan() {
		// cancel(true) marks the task cancelled, so deliver drops the result, and interrupts a
		// pending sleep; the scanner is told to stop as well.
		cancel(true);
		if (scanner != null)
			scanner.cancel();
	}

	@Override
	public void onFileFound(File f) {
		if (limitReached)
			return;
		// The cap is checked before adding, so the list holds at most 500 hits. The hit that
		// reaches the cap and all later ones are discarded after the scanner is cancelled.
		if (items.size() >= 500) {
			scanner.cancel();
			limitReached = true;
			return;
		}
		FileInfo info = new FileInfo(f);
		items.add(info);
	}

	void startScan(File directory, Location location) {
		scanner = new FileSearcher();
		// Passes this task as the found-listener, so every hit is added through onFileFound.
		scanner.search(directory, location, this, false);
	}

	/**
	 * An opaque value for the caller; the task itself never reads it.
	 */
	public void setTag(Object obj) {
		tag = obj;
	}

	public Object getTag() {
		return tag;
	}

	/**
	 * 呼び出し元に渡される
	 */
	public interface FileListListener {
		void onListed(FileListTask task, List<FileInfo> itemList);
		void onCountChanged(int objectCount, boolean fromStoredResults, boolean isLimited);
	}

	@Override
	protected List<FileInfo> doInBackground(FileNode... params) {
		return collect(params);
	}
	
	@Override
	protected void onPostExecute(List<FileInfo> result) {
		deliver(result);
	}
}
