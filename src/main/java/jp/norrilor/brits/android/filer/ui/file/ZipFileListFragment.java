/*
 * Browses the contents of a ZIP archive as a file list and hands extraction off to
 * FileOperationService. The archive sits in the inherited directory field, and each load wraps it
 * in a FileNode whose label carries the chosen character encoding, which ZipFileLoader then reads.
 * "Extract all" adds or reuses an ExtractTask fragment, whose onExtract callback enqueues a mode 3
 * TaskParams on the bound service. When the service reports a result for this archive,
 * onTaskResult passes the target folder to the activity's OnExtractedListener. The service is
 * started and bound in onResume and unbound in onPause.
 */
package jp.norrilor.brits.android.filer.ui.file;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.norrilor.brits.android.filer.app.R;
import jp.norrilor.brits.android.filer.model.FileNode;
import jp.norrilor.brits.android.filer.model.Sorting;
import jp.norrilor.brits.android.filer.service.FileOperationService;
import jp.norrilor.brits.android.filer.service.task.TaskParams;
import jp.norrilor.brits.android.filer.service.task.TaskResult;
import jp.norrilor.brits.android.filer.task.ExtractTask;
import jp.norrilor.brits.android.filer.task.FileListTask;
import jp.norrilor.brits.android.filer.task.ZipFileLoader;
import jp.norrilor.brits.android.filer.ui.dialog.AlertDialogs;

/**
 * サービスを介してZIP解凍を実行する
 */
public class ZipFileListFragment extends MenuFileListFragment implements ExtractTask.ExtractListener, FileOperationService.ServiceListener, AlertDialogs.Callback {

  /**
   * Activities that implement this are told which folder an extraction of the shown archive wrote
   * into.
   */
  public interface OnExtractedListener {
    void onExtracted(File extractFolder);
  }

  /**
   * Never null after onAttach, because a listener that ignores the call is used when the activity
   * does not implement the interface.
   */
  private OnExtractedListener extractListener;

  /**
   * Holds a value from encoding_values. It stays null until it is restored from saved state,
   * picked in the dialog, or filled from settings in reloadWithEncoding.
   */
  private String encoding;
  /**
   * Read from parallel resource arrays, so index i of the labels pairs with index i of
   * encodingValues.
   */
  private String[] encodingEntries;
  private String[] encodingValues;

  /**
   * The archive is stored under ARG_DIRECTORY so the base class takes it as the directory to show;
   * a null file leaves the key out.
   */
  public static ZipFileListFragment newInstance(File file) {
    ZipFileListFragment fragment = new ZipFileListFragment();
    Bundle args = new Bundle();
    if (file != null) {
      args.putSerializable(ARG_DIRECTORY, file);
    }
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    if (activity instanceof OnExtractedListener) {
      extractListener = (OnExtractedListener)activity;
    } else {
      extractListener = new OnExtractedListener() {
        @Override
        public void onExtracted(File extractFolder) {
        }
      };
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    encodingEntries = getResources().getStringArray(R.array.encoding_entries);
    encodingValues = getResources().getStringArray(R.array.encoding_values);

    // Keeps the encoding picked before a recreation, so the archive is not reread with the
    // settings default.
    if (savedInstanceState != null && savedInstanceState.containsKey("encoding")) {
      encoding = savedInstanceState.getString("encoding");
    }
  }

  @Override
  public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    inflater.inflate(R.menu.fragment_zip_file_list, menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    final int id = item.getItemId();
    switch (id) {
    case R.id.menu_extract_all:
      extractAll();
      break;
    case R.id.menu_encoding:
      showEncodingDialog();
      break;
    default:
      return super.onOptionsItemSelected(item);
    }
    return true;
  }

  /**
   * A busy service is promoted to a foreground notification so queued extraction keeps running
   * after the unbind; an idle one is stopped because nothing else holds it.
   */
  @Override
  public void onPause() {
    super.onPause();
    if (operationService != null && operationService.isBusy()) {
      operationService.startForegroundNotification();
    } else {
      getActivity().stopService(new Intent(getActivity(), FileOperationService.class));
    }
    unbindOperationService();
  }

  @Override
  public void onPrepareOptionsMenu(final Menu menu) {
    super.onPrepareOptionsMenu(menu);
    menu.findItem(R.id.menu_new).setVisible(false);
    menu.findItem(R.id.menu_add_bookmark).setVisible(false);
    menu.findItem(R.id.menu_property).setVisible(false);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Starting the service as well as binding it keeps it alive after the unbind in onPause, so an
    // extraction can outlast this screen.
    getActivity().startService(new Intent(getActivity(), FileOperationService.class));
    bindOperationService();
  }

  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (encoding != null) {
      outState.putString("encoding", encoding);
    }
  }

  @Override
  protected boolean isAtRoot() {
    // Also counts as root when the current location is the archive file itself, that is, the top
    // level of the ZIP.
    return super.isAtRoot() || (location != null && directory != null && location.getFile().equals(directory));
  }

  @Override
  public void restoreDirectory() {
    // Posted instead of run at once; the isAdded check skips the reload if the fragment was
    // detached before the post ran.
    new Handler().post(new Runnable() {
      @Override
      public void run() {
        if (isAdded()) {
          reloadWithEncoding();
        }
      }
    });
  }

  @Override
  protected FileAdapter createAdapter() {
    return new FileAdapter(getActivity());
  }

  @Override
  protected FileListTask createLoadTask(Sorting sorting, int duration) {
    final ZipFileLoader task = new ZipFileLoader(this, settings.isShowHidden(), duration);
    task.setTag(sorting);
    return task;
  }

  //
  // ExtractTask.ExtractListenerの実装
  //

  @Override
  public void onQueueEmpty() {
  }

  //
  // サービスと通信するための設定
  //

  private FileOperationService operationService;
  private ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // The cast assumes the service runs in this process and returns its LocalBinder. Stopping
      // the foreground notification undoes the promotion made in onPause.
      operationService = ((FileOperationService.LocalBinder)service).getService();
      operationService.addListener(ZipFileListFragment.this);
      operationService.stopForegroundNotification();
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      operationService = null;
    }
  };

  //
  // FileOperationService.ServiceListenerの実装
  //

  @Override
  public void onTaskStarted(TaskParams params) {
  }

  @Override
  public void onTaskProgress(TaskParams params, int percentage) {
  }

  /**
   * Acts only on extraction results that have a target folder and whose first source file is the
   * archive shown here, so results of other queued jobs are ignored.
   */
  @Override
  public void onTaskResult(TaskParams params, TaskResult result) {
    // 3: 解凍
    if (params.mode == 3 && params.targetDir != null) {
      if (params.files != null && params.files.size() > 0) {
        if (params.files.get(0).equals(directory)) {
          extractListener.onExtracted(params.targetDir);
        }
      }
    }
  }

  //
  // Callbackの実装
  //

  @Override
  public void onDialogCancel(String tag, Bundle args) {
  }

  @Override
  public void onDialogButton(String tag, Bundle args, int which, boolean checked) {
    // Negative values are dialog buttons such as cancel; zero or more is the tapped row, used as
    // an index into encodingValues. The list state is cleared and the archive is relisted under
    // the new label with a forced refresh.
    if (which >= 0 && tag.equals("encoding")) {
      ZipFileListFragment.this.encoding = this.encodingValues[which];
      FileNode fileNode = new FileNode(directory, null);
      fileNode.setLabel(this.encoding);
      clearState();
      setLocation(fileNode, false);
      refresh(true);
    }
  }
  
  @Override
  protected void setupViews() {
    super.setupViews();
    // ZIP内の更新は無効
    refreshLayout.setEnabled(false);
  }

  /**
   * Linear search for the current encoding; it returns -1 when the encoding is null or not among
   * the values.
   */
  private int findEncodingIndex() {
    for (int i = 0; i < encodingValues.length; i++) {
      if (encodingValues[i].equals(encoding)) {
        return i;
      }
    }
    return -1;
  }

  private void reloadWithEncoding() {
    // An empty encoding falls back to the settings default. The reload happens only when an
    // archive is set.
    if (TextUtils.isEmpty(encoding)) {
      encoding = settings.getZipEncoding();
    }
    if (directory != null) {
      FileNode fileNode = new FileNode(directory, null);
      fileNode.setLabel(encoding);
      setLocation(fileNode, false);
      refresh(true);
    }
  }

  private void showEncodingDialog() {
    final AlertDialogs.Builder builder = new AlertDialogs.Builder();
    builder.setTitle(getString(R.string.zip_encoding));
    builder.setNegativeButton(getString(R.string.cancel));
    builder.setItems(this.encodingEntries, findEncodingIndex());
    builder.setTargetFragment(this, 0);
    builder.build().show(getFragmentManager(), "encoding");
  }

  void unbindOperationService() {
    if (operationService != null) {
      operationService.removeListener(this);
      operationService = null;
    }
    getActivity().unbindService(this.serviceConnection);
  }

  /**
   * Looking the task up by tag reuses an ExtractTask that survived a recreation instead of adding
   * a second one. executePendingTransactions commits the add immediately, so the task is attached
   * before setArchive is called.
   */
  private void extractAll() {
    ExtractTask task;
    final FragmentManager fragmentManager = getFragmentManager();
    final String tag = "ExtractFragment";

    task = (ExtractTask)fragmentManager.findFragmentByTag(tag);
    if (task == null) {
      task = new ExtractTask();
      task.setTargetFragment(this, 0);
      fragmentManager.beginTransaction().add(task, tag).commit();
      fragmentManager.executePendingTransactions();
    }
    task.setArchive(directory);
  }

  void bindOperationService() {
    getActivity().bindService(new Intent(getActivity(), FileOperationService.class), serviceConnection, Context.BIND_AUTO_CREATE);
  }

  /**
   * If the service is not bound yet, the request is dropped. The params carry the same encoding
   * that was used to list the archive.
   */
  @Override
  public void onExtract(File archive, File targetDir, boolean overwrite) {
    if (operationService != null) {
      List<File> sources = new ArrayList<File>();
      sources.add(archive);

      TaskParams params = new TaskParams();
      // 3: 解凍
      params.mode = 3;
      params.targetDir = targetDir;
      params.files = sources;
      params.encoding = this.encoding;
      params.overwrite = overwrite;
      operationService.enqueue(params);
    }
  }
}
