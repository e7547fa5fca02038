/*
 * Makes the whole row clickable and forwards its taps and long presses, with the holder's current
 * adapter position, to one ItemClickListener; with no listener set, taps do nothing and long
 * presses report unhandled.
 */
package jp.norrilor.brits.android.filer.ui.view.list;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
    View.OnLongClickListener {

  private ItemClickListener listener;

  public ItemViewHolder(View itemView) {
    super(itemView);

    itemView.setClickable(true);
    itemView.setFocusable(true);
    itemView.setOnClickListener(this);
    itemView.setOnLongClickListener(this);
  }

  public void setListener(ItemClickListener listener) {
    this.listener = listener;
  }

  @Override
  public void onClick(View v) {
    if (listener != null) {
      listener.onItemClick(getAdapterPosition());
    }
  }

  @Override
  public boolean onLongClick(View v) {
    boolean handled = false;

    if (listener != null) {
      // getAdapterPosition can be NO_POSITION while adapter updates are pending; it is passed on
      // unchanged.
      int position = getAdapterPosition();
      handled = listener.onItemLongClick(position);
    }

    return handled;
  }
}
