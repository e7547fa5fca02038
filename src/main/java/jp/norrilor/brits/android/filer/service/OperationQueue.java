/*
 * Accepts task parameters, turns each into a FileTask according to its mode and runs the tasks in
 * order. enqueue adds to the pending list under lock and starts a worker thread if none is
 * running. The worker takes tasks until the list is empty, clears worker and then reports the
 * empty queue. FileTask events come back through the Listener methods and are forwarded to the
 * OperationListener. cancelAll cancels the running task and empties the pending list.
 */
package jp.norrilor.brits.android.filer.service;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;

import jp.norrilor.brits.android.filer.service.task.CopyMoveTask;
import jp.norrilor.brits.android.filer.service.task.DeleteTask;
import jp.norrilor.brits.android.filer.service.task.ExtractTask;
import jp.norrilor.brits.android.filer.service.task.FileTask;
import jp.norrilor.brits.android.filer.service.task.TaskParams;
import jp.norrilor.brits.android.filer.service.task.TaskResult;
import jp.norrilor.brits.android.filer.service.task.ZipCompressTask;

/**
 * Runs tasks one at a time on a single worker thread. Every callback is posted through handler,
 * so listeners get them on the thread that created this queue, in posting order.
 */
public class OperationQueue implements FileTask.Listener {
    private Context context;

    private Thread worker = null;

    private final Object lock = new Object();

    /**
     * Guarded by lock and used first in, first out: enqueue appends, and the worker takes index 0.
     */
    private ArrayList<TaskParams> pending = new ArrayList<TaskParams>();

    private FileTask current = null;

    public interface OperationListener {
        public void onTaskStarted(TaskParams p);
        public void onTaskProgress(TaskParams p, int progress);
        public void onTaskResult(TaskParams p, TaskResult result);
        public void onQueueEmpty();
    }

    /**
     * Created without a Looper argument, so it binds to the Looper of the constructing thread,
     * which must have one.
     */
    private final Handler handler = new Handler();

    private OperationListener listener;
    /**
     * Last forwarded progress value; onStarted and onProgress write it on the worker thread.
     */
    private int lastProgress;

    private FileTask createOperation(TaskParams p) {
        FileTask op = null;
        // Modes 1 and 2 share CopyMoveTask. Any other mode yields null, and the worker skips that
        // entry without any callback.
        switch (p.mode) {
        case 0:
            op = new DeleteTask(context, p);
            break;
        case 1:
        case 2:
            op = new CopyMoveTask(context, p);
            break;
        case 3:
            op = new ExtractTask(context, p);
            break;
        case 4:
            op = new ZipCompressTask(context, p);
            break;
        }
        return op;
    }

    private void notifyFinished() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onQueueEmpty();
                }
            }
        });
    }

    private final Runnable workerRunnable = new Runnable() {
        @Override
        public void run() {

            while (true) {
                TaskParams p = null;

                synchronized(lock) {
                    if (pending.size() > 0) {
                        p = pending.get(0);
                        pending.remove(0);

                        current = createOperation(p);
                    } else {
                        // worker is cleared in the same locked block that finds the list empty. A
                        // concurrent enqueue therefore either sees a running worker that will take
                        // its item, or starts a new worker.
                        worker = null;
                        break;
                    }
                }

                if (current != null) {
                    current.setListener(OperationQueue.this);
                    current.run();
                }
            }

            // end of queue
            synchronized(lock) {
                current = null;
            }

            // Sent once per worker run, after the last task, including when the tasks were
            // cancelled.
            notifyFinished();
        }
    };

    public void cancelAll() {
        synchronized(lock) {
            if (current != null) {
                current.cancel();
            }
            // Tasks that have not started are dropped without any callback.
            pending.clear();
        }
    }

    public void attachContext(Context context) {
        // Stores the application context rather than the passed component; tasks are built with
        // it.
        this.context = context.getApplicationContext();
    }

    public void enqueue(TaskParams param) {
        synchronized(lock) {
            pending.add(param);

            if (worker == null) {
                worker = new Thread(workerRunnable);
                worker.start();
            }
        }
    }

    @Override
    public void onFinished(final TaskParams p, final TaskResult result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onTaskResult(p, result);
                }
            }
        });
    }

    @Override
    public void onProgress(final TaskParams p, final int progress) {
        // Repeated values are dropped: reports of 5, 5 and 6 post only 5 and 6.
        if (progress != lastProgress) {
            lastProgress = progress;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onTaskProgress(p, progress);
                    }
                }
            });
        }
    }

    public void setListener(OperationListener listener) {
        this.listener = listener;
    }

    @Override
    public void onStarted(final TaskParams p) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onTaskStarted(p);
                }
            }
        });
        // Reset after posting, so the first report of each new task is forwarded even if it equals
        // the previous task's last value.
        lastProgress = -1;
    }

    public boolean isRunning() {
        // Not locked; reads the worker reference, which stays non-null from enqueue until the
        // worker finds the list empty.
        return (worker != null);
    }
}
