/*
 * File-list screen that turns the chosen file into a shortcut instead of opening it. Both a normal
 * open and a long press hand the file to a ShortcutTask held as a view-less fragment under the tag
 * "ShortcutTaskFragment". The task reports back through onShortcutCreated, which returns its
 * intent as the activity result and exits, and through onTaskFinished, which removes the task
 * fragment.
 */
package jp.norrilor.brits.android.filer;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;

import jp.norrilor.brits.android.filer.model.FileInfo;
import jp.norrilor.brits.android.filer.task.RetainFragment;
import jp.norrilor.brits.android.filer.task.ShortcutTask;

public class ShortcutActivity extends FileListActivity implements ShortcutTask.ShortcutListener, RetainFragment.FragmentListener {
    private void removeFragmentByTag(String tag) {
        FragmentManager fragmentManager = getFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment != null) {
            // State loss is allowed because the task can finish after state was saved; the removal
            // is then executed at once.
            fragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss();
            fragmentManager.executePendingTransactions();
        }
    }

    private void startShortcutTask(FileInfo fileInfo) {
        if (fileInfo != null) {
            FragmentManager fragmentManager = getFragmentManager();
            // An existing task fragment is reused; a new one is committed and executed immediately
            // so it is attached before open is called.
            ShortcutTask task = (ShortcutTask) fragmentManager.findFragmentByTag("ShortcutTaskFragment");
            if (task == null) {
                task = new ShortcutTask();
                fragmentManager.beginTransaction().add(task, "ShortcutTaskFragment").commit();
                fragmentManager.executePendingTransactions();
            }
            task.open(fileInfo.file);
        }
    }

    @Override
    public void onTaskFinished(Fragment fragment) {
        // Removal is skipped once the activity is finishing or destroyed.
        if (!isFinishing() && !isDestroyed()) {
            removeFragmentByTag(fragment.getTag());
        }
    }

    @Override
    public void onFileOpened(FileInfo fileInfo) {
        startShortcutTask(fileInfo);
    }

    @Override
    public boolean onFileLongClicked(FileInfo fileInfo) {
        startShortcutTask(fileInfo);
        return true;
    }

    @Override
    public void onShortcutCreated(Intent intent) {
        setResult(RESULT_OK, intent);
        exitActivity();
    }
}
