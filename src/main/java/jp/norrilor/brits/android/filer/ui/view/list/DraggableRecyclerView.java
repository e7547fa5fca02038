/*
 * Lets the user reorder rows by pressing in a strip at the right edge and dragging vertically.
 * Touch-down in the strip asks the adapter's SelectionCallback to select the row and shows a
 * DragShadowView; each move repositions the shadow and reports the row under the finger; up,
 * cancel or outside clears the selection and hides the shadow. Holding near the top or bottom edge
 * starts a repeating Handler step that scrolls the list and replays the last drag position.
 */
package jp.norrilor.brits.android.filer.ui.view.list;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import jp.norrilor.brits.android.filer.app.R;

public class DraggableRecyclerView extends RecyclerView {

  private SelectionCallback callback;
  private DragShadowView shadow;
  private int grabberSize;
  private boolean dragging = false;

  private int scrollDelta = 0;
  private int scrollSpeed = 0;
  private int scrollArea = 0;
  private int lastY = 0;
  private Handler scrollHandler = null;
  private Runnable scrollRunnable = new Runnable() {
    @Override
    public void run() {
      autoScroll();
    }
  };

  public DraggableRecyclerView(Context context, AttributeSet attrs) {
    super(context, attrs);

    shadow = new DragShadowView(context);

    Resources resources = getResources();
    grabberSize = resources.getDimensionPixelSize(R.dimen.grabber_size);
    scrollSpeed = resources.getDimensionPixelSize(R.dimen.scroll_speed);
    scrollArea = resources.getDimensionPixelSize(R.dimen.scroll_area);
  }

  /**
   * Both intercept and touch handling route events the same way; once a drag is under way they
   * report events as handled instead of passing them to RecyclerView, so its own scrolling doesn't
   * run under the drag.
   */
  @Override
  public boolean onInterceptTouchEvent(MotionEvent e) {
    boolean handled = false;

    switch (e.getAction()) {
      case MotionEvent.ACTION_DOWN:
        handled = beginDrag(e);
        break;
      case MotionEvent.ACTION_MOVE:
        handled = drag(e);
        break;
      case MotionEvent.ACTION_CANCEL:
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_OUTSIDE:
        handled = endDrag();
        break;
    }

    return !handled ? super.onInterceptTouchEvent(e) : handled;
  }

  @Override
  public boolean onTouchEvent(MotionEvent e) {
    boolean handled = false;

    switch (e.getAction()) {
      case MotionEvent.ACTION_DOWN:
        handled = beginDrag(e);
        break;
      case MotionEvent.ACTION_MOVE:
        handled = drag(e);
        break;
      case MotionEvent.ACTION_CANCEL:
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_OUTSIDE:
        handled = endDrag();
        break;
    }

    return !handled ? super.onTouchEvent(e) : handled;
  }

  /**
   * Drag state is reset first, so a new down never continues an old drag. The row must be
   * selectable and have a laid-out view, or the event is left to RecyclerView. Example: width 1080
   * and grabberSize 48 accept x from 1032.
   */
  private boolean beginDrag(MotionEvent e) {
    boolean handled = false;

    setDragging(false);

    int y = (int) e.getY();

    // Dragging starts only from the grabber area at the right edge.
    if ((int) e.getX() >= getWidth() - grabberSize) {
      int position = positionAt(e);

      if (position != NO_POSITION && callback.canSelect(position)) {
        callback.select(position);

        View view = childAt(position);

        if (view != null) {
          shadow.show(y, view);

          setDragging(true);

          handled = true;
        }
      }
    }

    return handled;
  }

  /**
   * A null event replays lastY; the auto-scroll step uses this to track the row under a finger
   * that holds still while content scrolls. The row is looked up at x 0, so only the vertical
   * position counts. Auto-scroll is considered only once the gesture is at least 500 ms old.
   */
  private boolean drag(MotionEvent e) {
    if (isDragging()) {
      int y;

      if (e == null) {
        y = lastY;
      } else {
        y = (int) e.getY();
      }

      int position = findPositionAt(0, y);

      if (lastY != y) {
        shadow.move(y);

        lastY = y;
      }

      if (position != RecyclerView.NO_POSITION) {
        callback.move(position);
      }

      if (e != null && e.getEventTime() - e.getDownTime() >= 500) {
        updateAutoScroll(y);
      }

      return true;
    } else {
      return false;
    }
  }

  private boolean endDrag() {
    if (isDragging()) {
      stopAutoScroll();
      callback.clear();
      shadow.remove();

      setDragging(false);
      return true;
    } else {
      return false;
    }
  }

  private int positionAt(MotionEvent e) {
    return findPositionAt((int) e.getX(), (int) e.getY());
  }

  /**
   * Within scrollArea of the top the step is -scrollSpeed, within scrollArea of the bottom
   * +scrollSpeed, else zero; a direction the list can't scroll in becomes zero. Example: height
   * 1000, scrollArea 100, y 950 gives +scrollSpeed. A loop starts only if none is running; a
   * direction change just updates the step it reads.
   */
  private void updateAutoScroll(int y) {
    int delta;

    if (y < scrollArea) {
      delta = -scrollSpeed;
    } else if (y > getHeight() - scrollArea) {
      delta = scrollSpeed;
    } else {
      delta = 0;
    }

    int scrollDelta = canScrollVertically(delta) ? delta : 0;

    if (this.scrollDelta != scrollDelta) {
      this.scrollDelta = scrollDelta;

      if (this.scrollDelta == 0) {
        stopAutoScroll();
      } else if (scrollHandler == null) {
        scrollHandler = new Handler();
        scrollHandler.postDelayed(scrollRunnable, 30);
      }
    }
  }

  /**
   * Each 30 ms tick scrolls by the current step and replays the drag; it reposts only while
   * scrollHandler is set.
   */
  private void autoScroll() {
    scrollBy(0, scrollDelta);

    drag(null);

    if (scrollHandler != null) {
      scrollHandler.postDelayed(scrollRunnable, 30);
    }
  }

  /**
   * Dropping the queued step and the handler ends the loop, because autoScroll reposts only while
   * the handler is set. The step is reset so the next drag starts auto-scroll again.
   */
  private void stopAutoScroll() {
    if (scrollHandler != null) {
      scrollHandler.removeCallbacks(scrollRunnable);
    }
    scrollHandler = null;
    scrollDelta = 0;
  }

  private View childAt(int position) {
    ViewHolder viewHolder = findViewHolderForAdapterPosition(position);
    return viewHolder != null ? viewHolder.itemView : null;
  }

  private int findPositionAt(int x, int y) {
    View child = findChildViewUnder(x, y);
    return child != null ? getChildAdapterPosition(child) : NO_POSITION;
  }

  @Override
  public void setAdapter(Adapter adapter) {
    super.setAdapter(adapter);

    // Adapters that don't implement SelectionCallback get a stub whose canSelect is false, so no
    // drag can start.
    if (adapter instanceof SelectionCallback) {
      callback = (SelectionCallback) adapter;
    } else {
      callback = new SelectionCallback() {
        @Override
        public void select(int position) {
        }

        @Override
        public boolean canSelect(int position) {
          return false;
        }

        @Override
        public void move(int position) {
        }

        @Override
        public void clear() {
        }
      };
    }
  }

  private void setDragging(boolean dragging) {
    if (this.dragging != dragging) {
      this.dragging = dragging;
    }
  }

  private boolean isDragging() {
    return dragging;
  }
}
