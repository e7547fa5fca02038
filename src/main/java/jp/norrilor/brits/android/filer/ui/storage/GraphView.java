package jp.norrilor.brits.android.filer.ui.storage;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import jp.norrilor.brits.android.filer.app.R;

/**
 * A view that draws a donut chart.
 */
public class GraphView extends View {
	/** The Paint storage object that contains Paint instances used for drawing. */
	protected ChartPaints paints = null;
	/** Free bytes. */
	protected long free = 0;
	/** Total bytes. */
	protected long total = 0;
	/** The view height. */
	protected int height = 0;
	/** The view width. */
	protected int width = 0;

	public GraphView(Context context, AttributeSet attrs) {
		super(context, attrs);

		paints = ChartPaints.getInstance(context);
	}

	/**
	 * Sets current storage usage.
	 * @param free  Free bytes.
	 * @param total Total bytes.
	 */
	public void setUsage(long free, long total) {
		this.free = free;
		this.total = total;
	}

	/**
	 * Draws a donut chart on the specified Canvas.
	 * @param canvas The Canvas on which to draw.
	 */
	protected void drawChart(Canvas canvas) {
		float strokeWidth = getResources().getDimensionPixelSize(R.dimen.circle_chart_stroke_width);
		int offset = (int) strokeWidth / 2;
		// The stroke is centred on the arc's path, so the oval is inset by half the stroke width
		// to keep it inside the view. The cast applies before the division, so a 25 px stroke
		// gives an inset of 12.
		RectF donut = new RectF(offset, offset, width - offset, height - offset);
		// Free space (background circle)
		canvas.drawArc(donut, 0, 360, false, paints.freePaint);
		// Used space
		if (total > 0) {
			long used = total - free;
			// This is whole-number long arithmetic before conversion to float, so the sweep is
			// truncated to whole degrees. For example, total 1000 and used 250 give 90.
			float usedArc = 360 * used / total;
			// An angle of 270 is the top of the oval, and the sweep runs clockwise from there.
			canvas.drawArc(donut, 270, usedArc, false, paints.usedPaint);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		drawChart(canvas);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// drawChart builds its oval from these values, so they stay 0 until the first layout.
		height = h;
		width = w;
	}
}
