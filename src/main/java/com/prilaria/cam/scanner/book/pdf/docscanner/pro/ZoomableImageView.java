/*
 * Shows one image at a zoom and pan that the user controls, built from two matrices. fit()
 * rebuilds fitMatrix whenever the image or the view size changes, and gestures append to
 * userMatrix. applyMatrix() combines the two matrices, fit first, then clamps the result and sets
 * it as the image matrix. Setting a new drawable clears userMatrix and zoom before fitting, so the
 * old gestures never carry over to the new image.
 */
package com.prilaria.cam.scanner.book.pdf.docscanner.pro;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView whose image is fitted and centred, then zoomed with two fingers (1x to 5x of the fit)
 * and dragged with one; a new image starts fitted again.
 */
public class ZoomableImageView extends ImageView {

	/**
	 * Upper bound of zoom as a multiple of the fitted size; onScale applies the lower bound of 1.
	 */
	static final float maxZoom = 5f;

	Matrix fitMatrix = new Matrix();
	/**
	 * Gesture transform in view coordinates, applied after fitMatrix; applyMatrix() also writes
	 * its clamping shift here.
	 */
	Matrix userMatrix = new Matrix();
	/**
	 * Product of all accepted pinch factors, kept within 1 to maxZoom.
	 */
	float zoom = 1f;
	/**
	 * View position of the finger that drives panning, from the last down, pointer-up or move
	 * event.
	 */
	float lastX, lastY;
	ScaleGestureDetector scaleDetector;

	public ZoomableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Cuts each step so zoom stays in range: at zoom 4 a factor of 1.5 becomes 5/4 =
				// 1.25, reaching 5; at zoom 1 a factor of 0.8 is raised to 1.
				float factor = Math.max(1f / zoom, Math.min(maxZoom / zoom, detector.getScaleFactor()));
				zoom *= factor;
				// Scales about the pinch centre, so the point under the fingers stays where it is.
				userMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				applyMatrix();
				return true;
			}
		});
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		// Super runs first, so the getDrawable() inside fit() already sees the new image.
		super.setImageDrawable(drawable);
		userMatrix.reset();
		zoom = 1f;
		fit();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The fit depends on the view size; userMatrix is kept as it is.
		fit();
	}

	// fits the image into the view, centred, keeping its aspect ratio
	void fit() {
		Drawable d = getDrawable();
		// Nothing is fitted until the view is laid out and the image has a known size; a drawable
		// without intrinsic size reports -1.
		if (d == null || getWidth() == 0 || getHeight() == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
			return;
		}
		// CENTER scales by the smaller ratio and centres: a 400x300 image in an 800x800 view is
		// scaled by 2 to 800x600 and moved down 100.
		fitMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
				new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		applyMatrix();
	}

	// keeps the zoomed image over the view: no gap where it is larger, centred where it is smaller
	void applyMatrix() {
		Drawable d = getDrawable();
		// Works on a copy, so the clamping below never changes fitMatrix.
		Matrix m = new Matrix(fitMatrix);
		m.postConcat(userMatrix);
		if (d != null) {
			RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			// r now holds the image's on-screen bounds.
			m.mapRect(r);
			// A narrower image is centred; a wider one is shifted to close a gap at an edge. In an
			// 800-wide view, a 1000-wide image at left 50 moves by -50, and one at left -300
			// (right 700) moves by +100.
			float dx = r.width() <= getWidth() ? (getWidth() - r.width()) / 2 - r.left
					: Math.min(0, -r.left) + Math.max(0, getWidth() - r.right);
			float dy = r.height() <= getHeight() ? (getHeight() - r.height()) / 2 - r.top
					: Math.min(0, -r.top) + Math.max(0, getHeight() - r.bottom);
			// The shift also goes into userMatrix, so the next gesture starts from the clamped
			// position rather than from past the edge.
			userMatrix.postTranslate(dx, dy);
			m.postTranslate(dx, dy);
		}
		setImageMatrix(m);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN || event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
			// When the pointer at index 0 lifts, panning carries on with pointer 1, and the anchor
			// moves to it so the image does not jump.
			int index = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() == 0 ? 1 : 0;
			lastX = event.getX(index);
			lastY = event.getY(index);
		} else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !scaleDetector.isInProgress()) {
			// Pans only while no pinch is in progress, reading pointer index 0.
			userMatrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
			lastX = event.getX();
			lastY = event.getY();
			applyMatrix();
		}
		// Claims every event, so the rest of the gesture keeps arriving.
		return true;
	}
}
