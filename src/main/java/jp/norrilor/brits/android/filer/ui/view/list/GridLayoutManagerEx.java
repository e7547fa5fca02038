/*
 * Fits as many fixed-width columns as the measured width allows, recomputing the span count on
 * each measure.
 */
package jp.norrilor.brits.android.filer.ui.view.list;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class GridLayoutManagerEx extends GridLayoutManager {

  private Integer columnWidth = null;

  public GridLayoutManagerEx(Context context, int spanCount) {
    super(context, spanCount);
  }

  /**
   * Null or a non-positive width turns fitting off, leaving the span count as last set.
   */
  public void setColumnWidth(Integer width) {
    if (width != null && width <= 0) {
      width = null;
    }

    columnWidth = width;
  }

  @Override
  public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec,
      int heightSpec) {
    super.onMeasure(recycler, state, widthSpec, heightSpec);

    int width = View.MeasureSpec.getSize(widthSpec);

    if (width > 0 && columnWidth != null) {
      // Example: 1080 / 300 gives 3 columns; a width narrower than one column keeps the old count.
      int spanCount = width / columnWidth;

      if (spanCount > 0) {
        setSpanCount(spanCount);
      }
    }
  }
}
