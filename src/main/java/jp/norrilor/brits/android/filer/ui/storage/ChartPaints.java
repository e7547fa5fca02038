/*
 * Builds two anti-aliased stroke paints, one for free and one for used storage, and shares a
 * single lazily created instance. getInstance creates it under a lock and immediately calls init,
 * which reads the stroke width and both colors from resources. Both paints get the same stroke
 * width and differ only in color.
 */
package jp.norrilor.brits.android.filer.ui.storage;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;

import jp.norrilor.brits.android.filer.app.R;

/**
 * An object with storing Paint instances.
 */
public class ChartPaints {

	private static final Object lock = new Object();

	private static ChartPaints instance = null;

	/**
	 * Only the first caller's context is used to build the paints; later calls return the same
	 * instance and ignore their context.
	 */
	public static ChartPaints getInstance(Context context){
		synchronized(lock){
			if(null == instance){
				instance = new ChartPaints();
				instance.init(context);
			}
		}
		return instance;
	}

	/** A Paint object that represents "free" status of the storage. */
	Paint freePaint = null;
	/** A Paint object that represents "used" status of the storage. */
	Paint usedPaint = null;

	/**
	 * Replaces both paint fields with new objects on each call, so calling it again rereads
	 * resources for the given context.
	 */
	public void init(Context context) {
		Resources res = context.getResources();

		int strokeWidth = res.getDimensionPixelSize(R.dimen.circle_chart_stroke_width);
		int background = ContextCompat.getColor(context, R.color.storage_free);
		int used = ContextCompat.getColor(context, R.color.storage_used);

		freePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		freePaint.setStyle(Paint.Style.STROKE);
		freePaint.setStrokeWidth(strokeWidth);
		freePaint.setColor(background);

		usedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		usedPaint.setStyle(Paint.Style.STROKE);
		usedPaint.setStrokeWidth(strokeWidth);
		usedPaint.setColor(used);
	}
}
