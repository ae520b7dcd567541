/*
 * Implements pinch zoom by passing every touch to a ScaleGestureDetector whose listener keeps a
 * running scale and rewrites the image matrix. The first zoom step switches the view to matrix
 * scaling and saves the layout scale type, which comes back once the scale returns to 1. While
 * zoomed in, or while more than one finger is down, the parent is told not to intercept, so swipes
 * reach the pager only at scale 1 with one finger.
 */
package it.cysatro.platform.bitonto.widgets;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView zoomed by pinching, up to four times around the fingers. At scale 1 it shows the
 * image with its layout scale type and lets the parent (the ViewPager) take swipes.
 */
public class TouchImageView extends ImageView {

	private static final float MAX_SCALE = 4f;

	private ScaleGestureDetector detector;
	private ScaleType fitType;
	private float scale = 1f;

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector d) {
				// Clamps each step so the running scale stays between 1 and MAX_SCALE. At scale 2
				// the bounds are 0.5 and 2: a factor of 3 is cut to 2, reaching 4, and a factor of
				// 0.2 is raised to 0.5, reaching 1.
				float f = Math.max(1f / scale, Math.min(d.getScaleFactor(), MAX_SCALE / scale));
				if (getScaleType() != ScaleType.MATRIX) {
					// Start from the matrix the layout scale type draws with.
					fitType = getScaleType();
					Matrix start = new Matrix(getImageMatrix());
					setScaleType(ScaleType.MATRIX);
					setImageMatrix(start);
				}
				scale *= f;
				Matrix m = new Matrix(getImageMatrix());
				// Scaling about the focus point keeps the spot between the fingers in place on
				// screen.
				m.postScale(f, f, d.getFocusX(), d.getFocusY());
				setImageMatrix(m);
				// Back at (about) scale 1 the layout scale type takes over again, without float drift.
				if (scale < 1.01f) {
					scale = 1f;
					setScaleType(fitType);
				}
				return true;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		detector.onTouchEvent(event);
		// With one finger at scale 1 nothing is requested, so the parent can still take the
		// gesture as a page swipe.
		if (scale > 1f || event.getPointerCount() > 1)
			getParent().requestDisallowInterceptTouchEvent(true);
		// Always consumes the event so the detector keeps receiving the rest of the gesture.
		return true;
	}
}
