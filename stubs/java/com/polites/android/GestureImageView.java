// Stand-in for the GestureImageView library: an ImageView whose image is dragged with one finger and
// zoomed with two (matrix scale type); reset() fits it again; a tap still clicks.
package com.polites.android;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ImageView;

public class GestureImageView extends ImageView {
	private final Matrix matrix = new Matrix();
	private final int touchSlop;
	private float lastX, lastY, downX, downY, lastDistance;
	private boolean zooming = false;
	private boolean moved = false;

	public GestureImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/** Fits the image into the view, centred (the starting view). */
	public void reset() {
		Drawable d = getDrawable();
		if (d == null) {
			return;
		}
		matrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
				new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		setImageMatrix(matrix);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		if (getWidth() > 0) { // also called by ImageView's constructor, before any layout
			reset();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		reset();
	}

	private static float distance(MotionEvent ev) {
		return (float) Math.hypot(ev.getX(0) - ev.getX(1), ev.getY(0) - ev.getY(1));
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = ev.getX();
			downY = lastY = ev.getY();
			moved = false;
			zooming = false;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			if (ev.getPointerCount() == 2) {
				zooming = true;
				moved = true;
				lastDistance = distance(ev);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (zooming) {
				float d = distance(ev);
				float scale = d / lastDistance;
				matrix.postScale(scale, scale, (ev.getX(0) + ev.getX(1)) / 2,
						(ev.getY(0) + ev.getY(1)) / 2);
				lastDistance = d;
			} else {
				moved = moved || Math.hypot(ev.getX() - downX, ev.getY() - downY) > touchSlop;
				if (moved) {
					matrix.postTranslate(ev.getX() - lastX, ev.getY() - lastY);
				}
				lastX = ev.getX();
				lastY = ev.getY();
			}
			setImageMatrix(matrix);
			break;
		case MotionEvent.ACTION_POINTER_UP:
			if (ev.getPointerCount() == 2) {
				// the finger left on the screen goes on dragging
				int rest = ev.getActionIndex() == 0 ? 1 : 0;
				lastX = ev.getX(rest);
				lastY = ev.getY(rest);
				zooming = false;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (!moved) {
				performClick();
			}
			break;
		}
		return true;
	}
}
