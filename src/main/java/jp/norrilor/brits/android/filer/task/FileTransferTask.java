/*
 * Counts the files, directories and total size under the given roots with FileCounter on a
 * background thread, then reports running totals to a weakly held listener. onPreExecute starts a
 * daemon Timer that first fires after 500 ms and then every 500 ms. Each tick posts to the
 * Handler, which calls publishProgress so that onProgressUpdate reads the counter. On completion
 * the timer stops, a final report is sent and the counter is released. Cancellation stops both the
 * timer and the counter.
 */
package jp.norrilor.brits.android.filer.task;

import android.os.AsyncTask;
import android.os.Handler;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import jp.norrilor.brits.android.filer.service.FileCounter;

public class FileTransferTask extends AsyncTask<File, Void, Void> {
	
	public interface TransferListener {
		void onProgress(int fileCount, int dirCount, long totalSize);
	}
	
	private FileCounter worker = new FileCounter();
	private Timer timer;
	private WeakReference<TransferListener> listener = null;
	private boolean skipTopLevel;
	
	public FileTransferTask(boolean skipTopLevel) {
		this.skipTopLevel = skipTopLevel;
	}
	
	protected Void transfer(File... files) {
		worker.count(Arrays.asList(files), skipTopLevel);
		return null;
	}
	
	public void stopWorker() {
		if (worker != null)
			worker.cancel();
	}
	
	protected void finish(Void result) {
		timer.cancel();
		timer = null;
		
		reportProgress();
		// Cleared after the final report, so any later reportProgress call does nothing.
		worker = null;
	}

	public void setListener(TransferListener tl) {
		// Passing null detaches the listener, so reports stop.
		if (tl == null)
			listener = null;
		else
			listener = new WeakReference<TransferListener>(tl);
	}

	/**
	 * Bound to the looper of the thread that constructs the task, so the posted ticks run there.
	 */
	final Handler handler = new Handler();
	// posts a progress update to the handler's thread every tick
	private TimerTask progressTimer = new TimerTask() {
		@Override
		public void run() {
			handler.post(new Runnable() {
				public void run() {
					publishProgress();
				}
			});
		}
	};

	protected void reportProgress(Void... values) {
		// Reports nothing when no listener is set, after finish, or once cancelled.
		if (listener != null && worker != null && !isCancelled()) {
			TransferListener tl = listener.get();
			if (tl != null)
				tl.onProgress(worker.getFileCount(), worker.getDirCount(), worker.getTotalSize());
		}
	}
	
	@Override
	protected Void doInBackground(File... params) {
		return transfer(params);
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
		timer.cancel();
		stopWorker();
	}

	@Override
	protected void onPostExecute(Void result) {
		finish(result);
	}
	
	@Override
	protected void onPreExecute() {
		timer = new Timer(true);
		timer.schedule(progressTimer, 500, 500);
	}

	@Override
	protected void onProgressUpdate(Void... values) {
		reportProgress(values);
	}

}
