/*
 * Implements SelectionCallback for DraggableRecyclerView on top of multi-selection: one dragged
 * row is tracked as selectedPosition, moved through the onItemDeselected and onItemSelected hooks,
 * and cleared on release. No row can be selected while an action mode is active.
 */
package jp.norrilor.brits.android.filer.ui.view.list;

import android.support.v7.widget.RecyclerView;

public abstract class SingleSelectAdapter<T, VH extends RecyclerView.ViewHolder> extends
    MultiSelectAdapter<VH>
    implements SelectionCallback {

  protected int selectedPosition = RecyclerView.NO_POSITION;
  private SelectionClearListener clearListener = null;

  protected abstract T getItem(int position);

  protected abstract void onItemDeselected(T item);

  protected abstract void onItemSelected(T item, int position);

  @Override
  public void select(int position) {
    if (canSelect(position)) {
      selectedPosition = position;
      notifyItemChanged(selectedPosition);
    }
  }

  /**
   * The old row is refreshed so it redraws unselected, then the clear listener is told.
   */
  @Override
  public void clear() {
    notifyItemChanged(selectedPosition);
    selectedPosition = RecyclerView.NO_POSITION;

    if (clearListener != null) {
      clearListener.onClear();
    }
  }

  /**
   * Example: row 3 dragged over row 5 passes row 3's item to both hooks with 5 as the new
   * position, then marks 5 selected; the whole list is refreshed because rows in between may
   * shift.
   */
  @Override
  public void move(int position) {
    if (selectedPosition != RecyclerView.NO_POSITION
        && selectedPosition != position
        && canSelect(position)) {

      T object = getItem(selectedPosition);

      if (object != null) {
        onItemDeselected(object);
        onItemSelected(object, position);

        selectedPosition = position;
        notifyDataSetChanged();
      }
    }
  }

  @Override
  public boolean canSelect(int position) {
    return !isActionModeActive();
  }

  public boolean isSelected(int position) {
    return position == selectedPosition;
  }

  public void setClearListener(SelectionClearListener listener) {
    clearListener = listener;
  }

  public interface SelectionClearListener {

    void onClear();
  }
}
