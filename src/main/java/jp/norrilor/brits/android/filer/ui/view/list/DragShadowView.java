/*
 * Floats a snapshot of a list row in its own window that follows a vertical finger position. show
 * copies the row into a bitmap, records where the row sits in its window and where its centre lies
 * in its parent, then adds this view through the WindowManager; move repositions that window and
 * remove takes it down. The attached flag keeps addView and removeView paired, and move and remove
 * do nothing before show.
 */
package jp.norrilor.brits.android.filer.ui.view.list;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import jp.norrilor.brits.android.filer.app.R;

public class DragShadowView extends ImageView {
  private static final Bitmap.Config BITMAP_CONFIG = Bitmap.Config.ARGB_8888;
  private WindowManager windowManager;
  private WindowManager.LayoutParams layoutParams;
  private int[] windowLocation = new int[2];
  /**
   * Row's vertical centre in its parent's coordinates, set by show.
   */
  private int centerY;
  private int backgroundColor;
  private boolean attached = false;

  public DragShadowView(Context context) {
    super(context);

    windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

    initLayoutParams();

    TypedValue value = new TypedValue();
    context.getTheme().resolveAttribute(android.R.attr.windowBackground, value, true);
    backgroundColor = value.data;

    setElevation(getResources().getDimension(R.dimen.elevation_app_bar));
  }

  private void initLayoutParams() {
    layoutParams = new WindowManager.LayoutParams();
    layoutParams.gravity = Gravity.TOP | Gravity.START;
    layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
    layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
    // Not focusable or touchable, so touches keep reaching the list beneath while the shadow is
    // up.
    layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
    layoutParams.format = PixelFormat.TRANSLUCENT;
    layoutParams.windowAnimations = 0;
  }

  /**
   * Offsets the window by the finger's distance from the row centre. Example: row top at 300 in
   * the window, row y 100 and height 80 give centerY 140; y 120 puts the shadow top at 300 + 120 -
   * 140 = 280.
   */
  private void updatePosition(int y) {
    layoutParams.x = windowLocation[0];
    layoutParams.y = windowLocation[1] + y - centerY;
  }

  private void setBitmap(View view) {
    Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), BITMAP_CONFIG);
    Canvas canvas = new Canvas();
    canvas.setBitmap(bitmap);
    view.draw(canvas);
    setImageBitmap(bitmap);
    // The theme's window background is painted behind the snapshot.
    setBackgroundColor(backgroundColor);
  }

  /**
   * Any shadow already shown is removed first, because the same view can't be added to a window
   * twice.
   */
  public void show(int y, View itemView) {
    if (attached) {
      remove();
    }

    itemView.getLocationInWindow(windowLocation);
    this.centerY = (int) itemView.getY() + itemView.getHeight() / 2;
    setBitmap(itemView);
    updatePosition(y);
    windowManager.addView(this, layoutParams);
    attached = true;
  }

  public void move(int y) {
    if (attached) {
      updatePosition(y);
      windowManager.updateViewLayout(this, layoutParams);
    }
  }

  public void remove() {
    if (attached) {
      windowManager.removeView(this);
      attached = false;
    }
  }
}
