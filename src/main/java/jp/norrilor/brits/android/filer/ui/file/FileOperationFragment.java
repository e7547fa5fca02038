/*
 * Shows the progress of operations run by FileOperationService. The fragment binds to the service
 * in onResume, unbinds in onPause, and registers itself as a listener once connected. Service
 * callbacks update the action label, the progress bar and the percentage text, and failed results
 * collect in a single ResultDialog. Task begin and end are forwarded to a TaskListener chosen in
 * onAttach: the activity, else the target fragment, else a no-op. The cancel button asks the
 * service to cancel all operations.
 */
package jp.norrilor.brits.android.filer.ui.file;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Locale;

import jp.norrilor.brits.android.filer.app.R;
import jp.norrilor.brits.android.filer.service.FileOperationService;
import jp.norrilor.brits.android.filer.service.task.OperationLabels;
import jp.norrilor.brits.android.filer.service.task.TaskParams;
import jp.norrilor.brits.android.filer.service.task.TaskResult;
import jp.norrilor.brits.android.filer.ui.dialog.ResultDialog;

public class FileOperationFragment extends Fragment
		implements FileOperationService.ServiceListener
{
	private void showActionText(int mode)
	{
		actionText.setText(OperationLabels.getLabelResId(mode));
	}

	private void showOperationError(TaskResult result)
	{
		// An existing dialog is found by tag and given the new result, so failures pile up in one
		// dialog instead of stacking several.
		FragmentManager fm = getFragmentManager();
		ResultDialog dialog = (ResultDialog)
				fm.findFragmentByTag("operation_error");
		if (dialog != null) dialog.addResult(result);
		else {
			dialog = ResultDialog.newInstance(result);
			dialog.setTargetFragment(this, 0);
			dialog.show(fm, "operation_error");
		}
	}

	private void bindOperationService()
	{
		Context context = getActivity();
		Intent intent = new Intent(context, FileOperationService.class);
		// BIND_AUTO_CREATE starts the service if needed. The service field is set later, in
		// onServiceConnected, not here.
		context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
	}

	private void updateProgress(int progress)
	{
		// A value of 0 or less makes the bar indeterminate and leaves the text as it was. A value
		// of 42 sets the bar to 42 of its maximum of 100 and shows "42%".
		if (progress > 0) {
			progressBar.setIndeterminate(false);
			progressBar.setProgress(progress);
			progressText.setText(
					String.format(Locale.getDefault(), "%d%%", progress));
		} else {
			progressBar.setIndeterminate(true);
		}
	}

	private void unbindOperationService()
	{
		// The listener is removed before the reference is dropped. unbindService is always called,
		// pairing with the bind in onResume.
		if (service != null) {
			service.removeListener(this);
			service = null;
		}
		getActivity().unbindService(connection);
	}

	private void resetProgressUi()
	{
		progressBar.setProgress(0);
		progressBar.setIndeterminate(false);
		progressText.setText("");
		actionText.setText("");
	}

	private void cancelOperation()
	{
		// Does nothing before the connection completes.
		if (service != null) service.cancelAll();
	}

	@Override
	public void onQueueEmpty()
	{
		listener.onTaskEnd();
	}

	@Override
	public void onTaskStarted(TaskParams param)
	{
		// The host is told first, then the previous task's display is cleared before the new
		// action label is shown.
		listener.onTaskBegin();

		resetProgressUi();
		showActionText(param.mode);
		updateProgress(0);
	}

	@Override
	public void onTaskProgress(TaskParams param, int progress)
	{
		showActionText(param.mode);
		updateProgress(progress);
	}

	@Override
	public void onTaskResult(TaskParams param, TaskResult result)
	{
		// A code of 0 means success and shows nothing.
		if (result.getCode() != 0) {
			showOperationError(result);
		}
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// Listener priority is the activity, then the target fragment, then a no-op, so the
		// callbacks can use listener without a null check.
		if (activity instanceof TaskListener) {
			listener = (TaskListener) activity;
		} else if (getTargetFragment() instanceof TaskListener) {
			listener = (TaskListener) getTargetFragment();
		} else {
			listener = new TaskListener() {
				@Override
				public void onTaskBegin() {}
				@Override
				public void onTaskEnd() {}
			};
		}
	}

	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(
				R.layout.fragment_progress, container, false);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		unbindOperationService();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		bindOperationService();
		resetProgressUi();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
		actionText = (TextView) view.findViewById(R.id.action_text);
		progressText = (TextView) view.findViewById(R.id.progress_text);

		// A maximum of 100 lets progress values be read as percentages.
		progressBar.setMax(100);

		view.findViewById(R.id.cancel_button).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view)
					{
						cancelOperation();
					}
				});
	}

	private TextView actionText;
	private TextView progressText;
	private ProgressBar progressBar;

	private FileOperationService service;
	private TaskListener listener;

	private ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			service = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			service = ((FileOperationService.LocalBinder) binder).getService();
			service.addListener(FileOperationFragment.this);
			// A task already running when the fragment binds is reported here, since its start
			// event was not received while unbound.
			if (service.isBusy()) listener.onTaskBegin();
		}
	};

	public interface TaskListener
	{
		void onTaskBegin();
		void onTaskEnd();
	}
}
