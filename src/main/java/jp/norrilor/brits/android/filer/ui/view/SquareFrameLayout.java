/*
 * A FrameLayout measured as a square whose side is the width, and that is also Checkable. The
 * checked flag is merged into the drawable state, so state-list backgrounds can react when
 * setChecked or toggle changes it.
 */
package jp.norrilor.brits.android.filer.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.FrameLayout;

public class SquareFrameLayout extends FrameLayout implements Checkable {
	private static final int[] CHECKED_STATE_SET = {
			android.R.attr.state_checked
	};

	public SquareFrameLayout(Context context) {
		super(context);
	}

	public SquareFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SquareFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	private boolean checked = false;

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		// Reserves one extra slot so state_checked can be merged without overflowing the state
		// array.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if (isChecked()) {
			mergeDrawableStates(drawableState, CHECKED_STATE_SET);
		}
		return drawableState;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The width spec is used for both dimensions, so a width of exactly 300 pixels measures as
		// 300 by 300.
		int measure = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getMode(widthMeasureSpec));
		super.onMeasure(measure, measure);
	}

	@Override
	public void setChecked(boolean checked) {
		this.checked = checked;
		// Recomputes the drawable state through onCreateDrawableState so drawables pick up the new
		// checked flag.
		refreshDrawableState();
	}

	@Override
	public void toggle() {
		setChecked(!checked);
	}
}
