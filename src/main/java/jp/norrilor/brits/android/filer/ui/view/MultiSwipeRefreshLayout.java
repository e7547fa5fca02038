/*
 * A SwipeRefreshLayout that permits the pull gesture only when a registered child that is shown
 * cannot scroll further up. setRefreshing calls made before the first measure are held in
 * pendingRefreshing and applied once onMeasure runs for the first time.
 */
package jp.norrilor.brits.android.filer.ui.view;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;

public class MultiSwipeRefreshLayout extends SwipeRefreshLayout {
	private View[] swipeChildren;
	private boolean pendingRefreshing = false;
	private boolean measured = false;

	public MultiSwipeRefreshLayout(Context context) {
		super(context);
	}

	public MultiSwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private static boolean isScrollableUp(View view) {
		// A negative direction checks scrolling towards the top.
		return view.canScrollVertically(-1);
	}

	@Override
	public boolean canChildScrollUp() {
		// With no registered children, the layout reports that it can scroll, which keeps the
		// refresh gesture from starting.
		if (swipeChildren == null || swipeChildren.length <= 0) {
			return true;
		}

		// Returns false as soon as any shown, non-null child sits at its top. For example, a
		// hidden list followed by a shown list at the top yields false, so the swipe is allowed.
		for (View child : swipeChildren) {
			if (child != null && child.isShown() && !isScrollableUp(child)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (!measured) {
			measured = true;
			setRefreshing(pendingRefreshing);
		}
	}

	@Override
	public void setRefreshing(boolean refreshing) {
		if (!measured) {
			pendingRefreshing = refreshing;
		} else {
			super.setRefreshing(refreshing);
		}
	}

	/**
	 * Views are looked up once at call time, so the children must already exist; unknown ids leave
	 * null entries that canChildScrollUp skips.
	 */
	public void setSwipeChildren(int... ids) {
		swipeChildren = new View[ids.length];
		for (int i = 0; i < ids.length; i++) {
			swipeChildren[i] = findViewById(ids[i]);
		}
	}
}
