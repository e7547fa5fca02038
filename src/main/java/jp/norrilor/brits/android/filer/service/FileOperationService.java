/*
 * Android service that runs file operations through an OperationQueue and relays their events to
 * bound clients and to notifications. Clients bind to get the LocalBinder, register a
 * ServiceListener and call enqueue. The queue calls back onTaskStarted, onTaskProgress,
 * onTaskResult and onQueueEmpty, and each of these fans out to every registered listener. Each
 * task start rebuilds the progress notification, which startForegroundNotification uses to enter
 * the foreground; while in the foreground, a failed result adds a separate error notification. An
 * empty queue always leaves the foreground, and the notification's cancel action stops all work.
 */
package jp.norrilor.brits.android.filer.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.util.Iterator;
import java.util.WeakHashMap;

import jp.norrilor.brits.android.filer.FileListActivity;
import jp.norrilor.brits.android.filer.app.R;
import jp.norrilor.brits.android.filer.service.task.OperationLabels;
import jp.norrilor.brits.android.filer.service.task.TaskParams;
import jp.norrilor.brits.android.filer.service.task.TaskResult;

public class FileOperationService extends Service
        implements OperationQueue.OperationListener {

    public interface ServiceListener {
        public void onTaskStarted(TaskParams p);
        public void onTaskProgress(TaskParams p, int progress);
        public void onTaskResult(TaskParams p, TaskResult result);
        public void onQueueEmpty();
    }

    /**
     * Shared dummy value; the listeners map is used only as a set of keys.
     */
    private static final Object PLACEHOLDER = new Object();

    /**
     * Local Binder class (local service only)
     */
    public class LocalBinder extends Binder {
        public FileOperationService getService() {
            return FileOperationService.this;
        }
    }

    /**
     * Created with the service, so the queue's Handler binds to the thread that constructs the
     * service, and every queue callback arrives on that thread.
     */
    private OperationQueue operationQueue = new OperationQueue();

    private Notification notification;

    private boolean foreground = false;

    private IBinder binder = new LocalBinder();

    /**
     * Weak keys let a listener that was never removed be dropped once nothing else refers to it.
     * Every access is synchronized on the map itself.
     */
    private final WeakHashMap<ServiceListener, Object>
        listeners= new WeakHashMap<ServiceListener, Object>();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must run before any enqueue, because tasks are created with the context stored here.
        operationQueue.attachContext(this);
        operationQueue.setListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancels the running task and drops the pending ones, so no work continues after the
        // service is destroyed.
        operationQueue.cancelAll();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                // This action is sent by the cancel button of the progress notification.
                if (action.equals("jp.norrilor.brits.android.filer.ACTION_STOP")) {
                    cancelAll();
                }
            }
        }
        // Tells the system not to recreate the service if it is killed; queued tasks are not
        // restored.
        return START_NOT_STICKY;
    }

    private Notification buildProgressNotification(TaskParams params) {

        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                getApplicationContext());
        {
            // Activity (Content)
            Intent intent = new Intent(this, FileListActivity.class);
            intent.addFlags(
                    Intent.FLAG_ACTIVITY_SINGLE_TOP |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Request code 0 here and 1 for the stop intent keep the two PendingIntents distinct.
            // FLAG_UPDATE_CURRENT refreshes an existing PendingIntent that matches this intent.
            PendingIntent pendingIntent =
                    PendingIntent.getActivity(this, 0, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT);

            // Stop Action
            PendingIntent stopIntent = null;
            {
                Intent i = new Intent(this, FileOperationService.class);
                i.setAction("jp.norrilor.brits.android.filer.ACTION_STOP");
                stopIntent = PendingIntent.getService(this, 1, i,
                        PendingIntent.FLAG_UPDATE_CURRENT);
            }
            NotificationCompat.Action action = new NotificationCompat.Action.Builder(
                    R.drawable.ic_action_cancel,
                    getText(R.string.cancel),
                    stopIntent)
                    .build();

            // Ongoing, so the user cannot swipe it away while a task runs; the text names the
            // current task's mode.
            builder.setOngoing(true);
            builder.setOnlyAlertOnce(true);
            builder.setSmallIcon(R.drawable.ic_logo);
            builder.setContentTitle(getText(R.string.app_name_full));
            builder.setContentText(getText(OperationLabels.getLabelResId(params.mode)));
            builder.setContentIntent(pendingIntent);
            builder.addAction(action);
        }
        return builder.build();
    }

    private Notification buildErrorNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                getApplicationContext());

        Intent intent = new Intent(this, FileListActivity.class);
        intent.addFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // FLAG_ONE_SHOT lets this PendingIntent be used only once.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 0, intent,
                        PendingIntent.FLAG_ONE_SHOT);

        // Unlike the progress notification, this one can be dismissed and clears itself when
        // tapped.
        builder.setOngoing(false);
        builder.setOnlyAlertOnce(true);
        builder.setAutoCancel(true);
        builder.setSmallIcon(R.drawable.ic_error);
        builder.setContentTitle(getText(R.string.app_name_full));
        builder.setContentText(getString(R.string.fail));
        builder.setContentIntent(pendingIntent);
        builder.setWhen(System.currentTimeMillis());

        return builder.build();
    }

    @Override
    public void onQueueEmpty() {
        synchronized(listeners) {
            Iterator<ServiceListener> it = listeners.keySet().iterator();
            while (it.hasNext()) {
                ServiceListener l = it.next();
                if (l != null) {
                    l.onQueueEmpty();
                }
            }
        }
        // Runs after the listeners, so they see the empty queue before the foreground state ends.
        stopForegroundNotification();
    }

    public void addListener(ServiceListener listener) {
        synchronized(listeners) {
            listeners.put(listener, PLACEHOLDER);
        }
    }

    @Override
    public void onTaskStarted(TaskParams p) {
        synchronized(listeners) {
            Iterator<ServiceListener> it = listeners.keySet().iterator();
            while (it.hasNext()) {
                ServiceListener l = it.next();
                if (l != null) {
                    l.onTaskStarted(p);
                }
            }
        }

        // Kept even when the service is not in the foreground, so a later
        // startForegroundNotification has a notification for the current task.
        notification = buildProgressNotification(p);

        if (foreground) {
            NotificationManager manager = (NotificationManager) getSystemService(
                    NOTIFICATION_SERVICE);
            // Id 1 is shared with startForeground, so this replaces the progress notification
            // already shown.
            manager.notify(1, notification);
        }
    }

    @Override
    public void onTaskProgress(TaskParams p, int progress) {
        synchronized(listeners) {
            Iterator<ServiceListener> it = listeners.keySet().iterator();
            while (it.hasNext()) {
                ServiceListener l = it.next();
                if (l != null) {
                    l.onTaskProgress(p, progress);
                }
            }
        }
    }

    @Override
    public void onTaskResult(TaskParams p, TaskResult result) {
        synchronized(listeners) {
            Iterator<ServiceListener> it = listeners.keySet().iterator();
            while (it.hasNext()) {
                ServiceListener l = it.next();
                if (l != null) {
                    l.onTaskResult(p, result);
                }
            }
        }

        if (foreground) {
            // A non-zero result code is treated as failure. Id 2 keeps the error notification
            // apart from the progress one at id 1. Failures that happen while not in the
            // foreground reach only the listeners.
            if (result.getCode() != 0) {
                NotificationManager manager = (NotificationManager) getSystemService(
                        NOTIFICATION_SERVICE);
                manager.notify(2, buildErrorNotification());
            }
        }
    }

    public void cancelAll() {
        operationQueue.cancelAll();
    }

    public void removeListener(ServiceListener listener) {
        synchronized(listeners) {
            listeners.remove(listener);
        }
    }

    public void enqueue(TaskParams param) {
        operationQueue.enqueue(param);
    }

    /**
     * True from enqueue until the worker thread finds the queue empty.
     */
    public boolean isBusy() {
        return operationQueue.isRunning();
    }

    /**
     * Does nothing until a task has started and built a notification.
     */
    public void startForegroundNotification() {
        if (notification != null) {
            startForeground(1, notification);
            foreground = true;
        }
    }

    public void stopForegroundNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(
                NOTIFICATION_SERVICE);
        manager.cancel(1);

        // Passing true also removes the notification tied to startForeground.
        stopForeground(true);

        foreground = false;
    }
}
