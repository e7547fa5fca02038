/*
 * Shows a queue of task results one at a time in a single dialog, with the head of the list being
 * the result on screen. Pressing OK drops the head and shows the next one, dismissing only after
 * the last. The queue comes from the arguments set by newInstance, or from saved state after
 * recreation, and onSaveInstanceState writes the remaining entries back so progress survives. The
 * OK button's listener is replaced once the dialog is shown, so a press no longer closes the
 * dialog by itself.
 */
package jp.norrilor.brits.android.filer.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

import jp.norrilor.brits.android.filer.app.R;
import jp.norrilor.brits.android.filer.service.task.TaskResult;
import jp.norrilor.brits.android.filer.ui.view.FileInfoView;

public class ResultDialog extends DialogFragment {

    private ArrayList<TaskResult> results = new ArrayList<>();

    private TextView messageText;

    private FileInfoView fileInfoView;

    private AlertDialogs.Callback callback;

    /**
     * Installed on the OK button in onShow; dismissal happens here only when showNextResult
     * reports nothing left.
     */
    final View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (!showNextResult()) {
                dismiss();
            }
        }

    };

    public static ResultDialog newInstance(ArrayList<TaskResult> results) {
        ResultDialog fragment = new ResultDialog();
        Bundle args = new Bundle();
        args.putParcelableArrayList("result", results);
        fragment.setArguments(args);
        return fragment;
    }

    public static ResultDialog newInstance(TaskResult result) {
        ArrayList<TaskResult> results = new ArrayList<>();
        results.add(result);
        return newInstance(results);
    }

    private boolean showNextResult() {
        boolean nextResultExists = false;
        // Expects at least one entry. With three results, the first press removes one and shows
        // the second, and the third press leaves the list empty and returns false.
        results.remove(0);
        if (results.size() != 0) {
            showResult();
            nextResultExists = true;
        }
        return nextResultExists;
    }

    private void showResult() {
        if (results.size() == 0) {
            return;
        }
        TaskResult result = results.get(0);
        // A null entry leaves the previous message and file view unchanged.
        if (result != null) {
            messageText.setText(result.getMessage(getActivity()));
            if (result.getFile() != null) {
                fileInfoView.setVisibility(View.VISIBLE);
                fileInfoView.setFile(result.getFile());
            } else {
                fileInfoView.setVisibility(View.GONE);
            }
        }
    }

    public void addResult(TaskResult result) {
        // Only effective after onCreate, which replaces the list from the arguments or saved
        // state; results added later are not displayed until they reach the head.
        results.add(result);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Callback lookup prefers the target fragment, then the activity, else a do-nothing
        // callback; it is only used when the dialog is cancelled.
        if (getTargetFragment() != null && getTargetFragment() instanceof AlertDialogs.Callback) {
            callback = (AlertDialogs.Callback) getTargetFragment();
        } else if (getActivity() instanceof AlertDialogs.Callback) {
            callback = (AlertDialogs.Callback) getActivity();
        } else {
            callback = new AlertDialogs.Callback() {
                @Override
                public void onDialogCancel(String dialogTag, Bundle args) { }
                @Override
                public void onDialogButton(String dialogTag, Bundle args, int which, boolean isChecked) { }
            };
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        callback.onDialogCancel(getTag(), getArguments());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes precedence, so a recreated dialog continues with the results that were
        // still queued.
        if (savedInstanceState != null && savedInstanceState.containsKey("result")) {
            results = savedInstanceState.getParcelableArrayList("result");
        } else {
            results = getArguments().getParcelableArrayList("result");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dlg_operation_result, null);
        messageText = (TextView) view.findViewById(R.id.message_text);
        fileInfoView = (FileInfoView) view.findViewById(R.id.file_info);

        builder.setView(view);

        // A null listener here only creates the button; its real handler is attached in onShow,
        // because getButton has no button until the dialog is shown.
        builder.setPositiveButton(getString(R.string.ok), null);

        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                AlertDialog dialog = (AlertDialog) d;
                Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setOnClickListener(clickListener);
            }
        });

        // Fills the views with the head of the queue before the dialog appears.
        showResult();

        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList("result", results);
    }

}
