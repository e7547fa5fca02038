/*
 * Adds checkbox-style multi-selection and delayed click routing to a RecyclerView adapter. Checked
 * rows are kept as item-ID strings, so the set follows stable IDs rather than positions. Checking
 * starts an ActionMode on the attached RecyclerView with ChoiceModeWrapper as its callback; the
 * wrapper forwards to the client listener, refreshes rows, and empties the set when the mode ends.
 * ItemClickHandler is installed on ItemViewHolder rows in onBindViewHolder; it holds taps for 200
 * ms, then sends them to the delegate or toggles the row while the mode is active.
 */
package jp.norrilor.brits.android.filer.ui.view.list;

import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AbsListView;

import java.util.HashSet;
import java.util.Set;

public abstract class MultiSelectAdapter<VH extends RecyclerView.ViewHolder> extends
    RecyclerView.Adapter<VH> {

  /**
   * Rows whose getItemId is NO_ID have no key and can't be checked.
   */
  private final Set<String> checkedKeys = new HashSet<>();
  private ChoiceModeWrapper choiceListener;
  private ItemClickHandler itemClickHandler;
  private ActionMode actionMode = null;
  private boolean clickSuppressed = false;

  protected RecyclerView recyclerView = null;

  private void clearChecked() {
    checkedKeys.clear();
  }

  private ActionMode createActionMode() {
    return recyclerView != null && choiceListener != null ?
        recyclerView.startActionMode(choiceListener) : null;
  }

  /**
   * The key set changes before the wrapper is notified, so unchecking the last row makes
   * checkedCount zero and the wrapper finishes the mode. If no action mode exists and none can be
   * started, the row stays unchanged.
   */
  private void toggleChecked(int position) {
    if (choiceListener != null) {
      String key = keyAt(position);

      if (key != null) {
        // Make sure we have a valid action mode.
        if (actionMode == null) {
          actionMode = createActionMode();

          if (actionMode == null) {
            return;
          }
        }

        boolean value;

        if (checkedKeys.contains(key)) {
          checkedKeys.remove(key);
          value = false;
        } else {
          checkedKeys.add(key);
          value = true;
        }

        choiceListener.onItemCheckedStateChanged(actionMode, position,
            getItemId(position), value);
      }
    }
  }

  /**
   * One wrapper is kept and only its target swapped, so a running action mode keeps the callback
   * it was started with.
   */
  public void setChoiceListener(AbsListView.MultiChoiceModeListener listener) {
    if (choiceListener == null) {
      choiceListener = new ChoiceModeWrapper();
    }

    choiceListener.setListener(listener);
  }

  public void setItemClickHandler(ItemClickListener handler) {
    if (itemClickHandler == null) {
      itemClickHandler = new ItemClickHandler();
    }

    itemClickHandler.setDelegate(handler);
  }

  @Override
  public void onBindViewHolder(VH holder, int position) {
    if (holder instanceof ItemViewHolder) {
      if (itemClickHandler != null) {
        ((ItemViewHolder) holder).setListener(itemClickHandler);
      }
    }
  }

  @Override
  public void onAttachedToRecyclerView(RecyclerView recyclerView) {
    super.onAttachedToRecyclerView(recyclerView);

    this.recyclerView = recyclerView;
  }

  @Override
  public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
    super.onDetachedFromRecyclerView(recyclerView);

    this.recyclerView = null;
  }

  /**
   * Example: item ID 42 gives key "42".
   */
  public String keyAt(int position) {
    long id = getItemId(position);
    return id == RecyclerView.NO_ID ? null : Long.toString(id);
  }

  public boolean isChecked(int position) {
    String key = keyAt(position);
    return checkedKeys.contains(key);
  }

  /**
   * Consulted only by checkAll; toggling a single row ignores it.
   */
  public boolean canCheck(int position) {
    return true;
  }

  public int checkedCount() {
    return checkedKeys.size();
  }

  /**
   * Only rows not yet checked are added and reported, so repeating the call sends no further
   * callbacks.
   */
  public void checkAll() {
    if (choiceListener != null) {
      // Make sure we have a valid action mode.
      if (actionMode == null) {
        actionMode = createActionMode();

        if (actionMode == null) {
          return;
        }
      }

      int n = getItemCount();

      for (int i = 0; i < n; i++) {
        if (canCheck(i)) {
          String key = keyAt(i);

          if (key != null && !checkedKeys.contains(key)) {
            checkedKeys.add(key);
            choiceListener.onItemCheckedStateChanged(actionMode, i,
                getItemId(i), true);
          }
        }
      }
    }
  }

  /**
   * Starts the mode without checking anything, so checkedCount stays zero until a row is toggled.
   */
  public void ensureActionMode() {
    if (actionMode == null) {
      actionMode = createActionMode();
    }
  }

  public boolean isActionModeActive() {
    return actionMode != null;
  }

  /**
   * actionMode is reset to null by the wrapper's onDestroyActionMode, not here.
   */
  public void finishActionMode() {
    if (actionMode != null) {
      actionMode.finish();
    }
  }

  /**
   * A tap already queued by ItemClickHandler is dropped if this runs before its 200 ms delay ends.
   */
  protected void suppressClick() {
    clickSuppressed = true;
  }

  class ChoiceModeWrapper implements AbsListView.MultiChoiceModeListener {

    private AbsListView.MultiChoiceModeListener listener;

    public void setListener(AbsListView.MultiChoiceModeListener listener) {
      this.listener = listener;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
      return listener.onActionItemClicked(mode, item);
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
      notifyDataSetChanged();
      return listener.onCreateActionMode(mode, menu);
    }

    /**
     * State is reset before the refresh so rebinding rows see nothing checked.
     */
    @Override
    public void onDestroyActionMode(ActionMode mode) {
      listener.onDestroyActionMode(mode);
      actionMode = null;
      clearChecked();
      notifyDataSetChanged();
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position,
        long id, boolean checked) {
      // When the set has just become empty the mode is finished instead of forwarding, so the
      // client never sees that final uncheck.
      if (checkedCount() == 0 && mode != null) {
        mode.finish();
      } else {
        listener.onItemCheckedStateChanged(mode, position, id, checked);
        notifyItemChanged(position);
      }
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
      return listener.onPrepareActionMode(mode, menu);
    }
  }

  class ItemClickHandler implements ItemClickListener {

    private ItemClickListener delegate;
    private Handler handler;

    /**
     * A pending click leaves handler set, so further taps within those 200 ms are ignored; the
     * flag is reset as the click is queued, so only a later suppressClick cancels it.
     */
    @Override
    public void onItemClick(final int position) {
      // Delay dispatching the click event
      // in order to suspend it if needed.
      if (handler == null) {
        handler = new Handler();
        handler.postDelayed(new Runnable() {
          @Override
          public void run() {
            dispatchClick(position);
            handler = null;
          }
        }, 200);

        clickSuppressed = false;
      }
    }

    public void setDelegate(ItemClickListener delegate) {
      this.delegate = delegate;
    }

    /**
     * The delegate is asked first and must be set; an unhandled long press toggles the row,
     * starting the action mode if needed.
     */
    @Override
    public boolean onItemLongClick(int position) {
      boolean handled = delegate.onItemLongClick(position);

      if (!handled) {
        if (choiceListener != null) {
          toggleChecked(position);
          handled = true;
        }
      }

      return handled;
    }

    private void dispatchClick(int position) {
      if (!clickSuppressed) {
        if (choiceListener == null || actionMode == null) {
          delegate.onItemClick(position);
        } else {
          toggleChecked(position);
        }
      }
    }
  }
}
