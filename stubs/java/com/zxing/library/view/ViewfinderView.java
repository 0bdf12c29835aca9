// Stand-in for the zxing viewfinder view: dims the preview around a centred square frame (5/8 of
// the smaller side) and draws the frame border and a laser line across its middle.
package com.zxing.library.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.melsalio.R;

public class ViewfinderView extends View {
	private final Paint paint = new Paint();
	private final int maskColor;
	private final int frameColor;
	private final int laserColor;

	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		maskColor = getResources().getColor(R.color.viewfinder_mask);
		frameColor = getResources().getColor(R.color.viewfinder_frame);
		laserColor = getResources().getColor(R.color.viewfinder_laser);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		// The frame is a fixed centred square here, unlike the zxing glue, which takes it from the
		// camera manager's framing rectangle.
		int side = Math.min(width, height) * 5 / 8;
		int left = (width - side) / 2;
		int top = (height - side) / 2;
		int right = left + side;
		int bottom = top + side;

		paint.setColor(maskColor);
		canvas.drawRect(0, 0, width, top, paint);
		canvas.drawRect(0, top, left, bottom, paint);
		canvas.drawRect(right, top, width, bottom, paint);
		canvas.drawRect(0, bottom, width, height, paint);

		paint.setColor(frameColor);
		canvas.drawRect(left, top, right, top + 2, paint);
		canvas.drawRect(left, top + 2, left + 2, bottom - 2, paint);
		canvas.drawRect(right - 2, top + 2, right, bottom - 2, paint);
		canvas.drawRect(left, bottom - 2, right, bottom, paint);

		paint.setColor(laserColor);
		int middle = top + side / 2;
		canvas.drawRect(left + 2, middle - 1, right - 2, middle + 1, paint);
	}

	public void drawViewfinder() {
		invalidate();
	}
}
