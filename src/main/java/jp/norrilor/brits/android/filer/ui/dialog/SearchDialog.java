/*
 * Asks for a search keyword and a file type and hands them to a listener as a Location whose name
 * is the trimmed keyword and whose index is a mapped type value. The listener is resolved in
 * onCreate: the target fragment first, then the activity, else a do-nothing implementation. The
 * views are found in onCreateDialog, before the search button can be pressed.
 */
package jp.norrilor.brits.android.filer.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Spinner;

import jp.norrilor.brits.android.filer.app.R;
import jp.norrilor.brits.android.filer.model.Location;

public class SearchDialog extends DialogFragment {

    private OnSearchListener listener;

    private EditText keywordText;

    private Spinner typeSpinner;

    public static SearchDialog newInstance() {
        SearchDialog fragment = new SearchDialog();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getTargetFragment() != null && getTargetFragment() instanceof OnSearchListener) {
            listener = (OnSearchListener) getTargetFragment();
        } else if (getActivity() instanceof OnSearchListener) {
            listener = (OnSearchListener) getActivity();
        } else {
            listener = new OnSearchListener() {
                @Override
                public void onSearch(Location location) { }
            };
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View view = View.inflate(getActivity(), R.layout.dlg_search, null);
        builder.setView(view);

        builder.setTitle(R.string.search);
        builder.setPositiveButton(getString(R.string.search), positiveClickListener);
        // A null listener leaves cancel with the default behaviour of just closing the dialog.
        builder.setNegativeButton(getString(R.string.cancel), null);

        keywordText = (EditText) view.findViewById(R.id.keyword_text);
        typeSpinner = (Spinner) view.findViewById(R.id.type_spinner);

        AlertDialog dialog = builder.create();
        // Opens the soft keyboard as soon as the dialog shows.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        return dialog;
    }

    /**
     * Instance initializers run at construction, so this listener exists when onCreateDialog
     * passes it to the builder, even though it is declared later.
     */
    final DialogInterface.OnClickListener positiveClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == AlertDialog.BUTTON_POSITIVE) {
                // An empty or blank keyword is still passed on, as an empty string.
                String keyword = keywordText.getText().toString().trim();
                int fileType = toFileType(typeSpinner.getSelectedItemPosition());
                Location loc = new Location();
                loc.setName(keyword);
                // The index holds the mapped file type, not the spinner position.
                loc.setIndex(fileType);
                listener.onSearch(loc);
            }
        }

        // Maps the spinner position to the search type value
        private int toFileType(int position) {
            // Unlisted positions return 0, the same as position 0; for example position 2 yields
            // 20 and position 4 yields 10.
            int ret = 0;
            switch (position) {
            case 0:
                break;
            case 1:
                ret = 30;
                break;
            case 2:
                ret = 20;
                break;
            case 3:
                ret = 40;
                break;
            case 4:
                ret = 10;
                break;
            }
            return ret;
        }

    };

    /**
     * Implemented by the target fragment or activity to receive the search request.
     */
    public interface OnSearchListener {
        void onSearch(Location location);
    }

}
