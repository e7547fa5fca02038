package jp.norrilor.brits.android.filer.ui.view.list;

/**
 * Hooks DraggableRecyclerView calls during a drag: select at start, move while passing over items,
 * clear at the end.
 */
public interface SelectionCallback {

  void select(int position);

  boolean canSelect(int position);

  void move(int position);

  void clear();
}
