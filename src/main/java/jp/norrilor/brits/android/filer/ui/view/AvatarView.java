/*
 * An ImageView whose drawing is clipped to an oval filling its bounds. Every constructor chains to
 * the four-argument one, which installs an outline provider and turns on clipping to the outline.
 */
package jp.norrilor.brits.android.filer.ui.view;

import android.content.Context;
import android.graphics.Outline;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;

public class AvatarView extends ImageView {
	public AvatarView(Context context) {
		this(context, null);
	}

	public AvatarView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AvatarView(Context context, AttributeSet attrs, int defStyleAttr) {
		this(context, attrs, defStyleAttr, 0);
	}

	public AvatarView(final Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		setOutlineProvider(new ViewOutlineProvider() {
			@Override
			public void getOutline(View view, Outline outline) {
				int w = getWidth();
				int h = getHeight();
				// Width and height are read each time the outline is queried, so the oval follows
				// the view's current size.
				outline.setOval(0, 0, w, h);
			}
		});
		setClipToOutline(true);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Makes the platform query the outline again so the oval matches the new size.
		invalidateOutline();
	}
}
