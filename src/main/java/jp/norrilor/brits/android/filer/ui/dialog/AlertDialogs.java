/*
 * Dialog whose whole content lives in its arguments. Builder writes everything into one Bundle
 * that becomes the fragment's arguments, so onCreateDialog can rebuild the same dialog after the
 * fragment is recreated. onCreateDialog picks a single-choice list when a checked index was given,
 * else a plain list when items exist, else just the message. Clicks and cancels look up the
 * receiver afresh in getCallback and pass it the dialog's tag and the caller's bundle.
 */
package jp.norrilor.brits.android.filer.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * A message, list or single-choice dialog kept in its arguments. Buttons (BUTTON_POSITIVE /
 * BUTTON_NEGATIVE) and list items (their index) go to the target fragment, else the activity, when
 * it implements Callback, with the tag and the bundle given to Builder.setArguments.
 */
public class AlertDialogs extends DialogFragment implements DialogInterface.OnClickListener {

  public interface Callback {
    void onDialogButton(String tag, Bundle args, int which, boolean checked);

    void onDialogCancel(String tag, Bundle args);
  }

  public static class Builder {
    /**
     * Keys written here are read back under the same names in onCreateDialog and onClick.
     */
    private final Bundle params = new Bundle();
    private Fragment target = null;
    private int requestCode = 0;
    private boolean cancelable = true;

    /**
     * Handed back untouched as args in every callback; null when it was never set.
     */
    public void setArguments(Bundle args) { params.putBundle("args", args); }

    public void setTitle(String title) { params.putString("title", title); }

    public void setMessage(String message) { params.putString("message", message); }

    public void setItems(CharSequence[] items) { params.putCharSequenceArray("items", items); }

    /**
     * The checked_item key is what selects the single-choice layout; a checkedItem of -1 shows the
     * list with nothing checked.
     */
    public void setItems(String[] items, int checkedItem) {
      params.putCharSequenceArray("items", items);
      params.putInt("checked_item", checkedItem);
    }

    public void setPositiveButton(String text) { params.putString("positive", text); }

    public void setNegativeButton(String text) { params.putString("negative", text); }

    public void setCancelable(boolean cancelable) { this.cancelable = cancelable; }

    public void setTargetFragment(Fragment fragment, int requestCode) {
      target = fragment;
      this.requestCode = requestCode;
    }

    /**
     * Target and request code are set only when a target was given, so otherwise getCallback falls
     * back to the activity.
     */
    public AlertDialogs build() {
      AlertDialogs dialog = new AlertDialogs();
      dialog.setArguments(params);
      dialog.setCancelable(cancelable);
      if (target != null) {
        dialog.setTargetFragment(target, requestCode);
      }
      return dialog;
    }
  }

  /**
   * Looked up on each event rather than stored, so after recreation it reaches the current target
   * or activity; null when neither implements Callback, and the event is then dropped.
   */
  private Callback getCallback() {
    if (getTargetFragment() instanceof Callback) {
      return (Callback) getTargetFragment();
    }
    return getActivity() instanceof Callback ? (Callback) getActivity() : null;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Bundle params = getArguments();
    CharSequence[] items = params.getCharSequenceArray("items");
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle(params.getString("title"));
    builder.setMessage(params.getString("message"));
    if (params.containsKey("checked_item")) {
      builder.setSingleChoiceItems(items, params.getInt("checked_item"), this);
    } else if (items != null) {
      builder.setItems(items, this);
    }
    // A button without text is not shown.
    builder.setPositiveButton(params.getString("positive"), this);
    builder.setNegativeButton(params.getString("negative"), this);
    return builder.create();
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    Callback callback = getCallback();
    if (callback != null) {
      // checked is always false here; which is either a button constant or a list index.
      callback.onDialogButton(getTag(), getArguments().getBundle("args"), which, false);
    }
    // A single-choice list stays open after a pick unless dismissed here.
    if (which >= 0) {
      // Button constants are negative, for example BUTTON_POSITIVE is -1, so only list picks reach
      // dismiss.
      dismiss();
    }
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    // A cancel goes to onDialogCancel, never to onDialogButton.
    super.onCancel(dialog);
    Callback callback = getCallback();
    if (callback != null) {
      callback.onDialogCancel(getTag(), getArguments().getBundle("args"));
    }
  }
}
