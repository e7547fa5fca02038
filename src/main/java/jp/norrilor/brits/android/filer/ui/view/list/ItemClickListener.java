/*
 * Row tap and long-press callbacks by adapter position; long-press returns whether consumed.
 */
package jp.norrilor.brits.android.filer.ui.view.list;

public interface ItemClickListener {

  void onItemClick(int position);

  boolean onItemLongClick(int position);
}
