/*
 * Draws a progress ring around a filled circle, with the percent in the middle. The constructor
 * reads the sizes and colors from XML attributes and builds three paints. setProgress stores the
 * value and asks for a redraw, and onDraw paints the circle, arc and text from it.
 */
package com.melsalio.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.melsalio.R;

/**
 * The loading progress ring: a filled circle, an arc for the progress and the percent in the
 * middle.
 */
public class TasksCompletedView extends View {
	private float mRadius;			// 圆的半径
	private float mStrokeWidth;		// 圆环宽度
	private int mCircleColor;		// 圆的颜色
	private int mRingColor;			// 圆环颜色
	private int mProgress = 0;		// 当前进度 (0-100)
	private Paint mCirclePaint;
	private Paint mRingPaint;
	private Paint mTextPaint;
	private RectF mOval = new RectF();

	public TasksCompletedView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TasksCompletedView);
		// Without the attributes, the defaults are 80 and 10 pixels, a white circle and a green
		// ring; the text size is half the radius.
		mRadius = a.getDimension(R.styleable.TasksCompletedView_radius, 80);
		mStrokeWidth = a.getDimension(R.styleable.TasksCompletedView_strokeWidth, 10);
		mCircleColor = a.getColor(R.styleable.TasksCompletedView_circleColor, Color.WHITE);
		mRingColor = a.getColor(R.styleable.TasksCompletedView_ringColor, Color.GREEN);
		a.recycle();

		mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mCirclePaint.setColor(mCircleColor);
		mCirclePaint.setStyle(Paint.Style.FILL);

		mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mRingPaint.setColor(mRingColor);
		mRingPaint.setStyle(Paint.Style.STROKE);
		mRingPaint.setStrokeWidth(mStrokeWidth);

		mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTextPaint.setColor(mRingColor);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mTextPaint.setTextSize(mRadius / 2);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float x = getWidth() / 2f;
		float y = getHeight() / 2f;
		canvas.drawCircle(x, y, mRadius, mCirclePaint);
		if (mProgress > 0) {
			// 圆环画在圆的外侧
			float r = mRadius + mStrokeWidth / 2;
			mOval.set(x - r, y - r, x + r, y + r);
			// A start of -90 is twelve o'clock, and the sweep grows clockwise; progress 25 gives
			// 90 degrees.
			canvas.drawArc(mOval, -90, 360f * mProgress / 100, false, mRingPaint);
		}
		String text = mProgress + "%";
		Paint.FontMetrics fm = mTextPaint.getFontMetrics();
		// ascent is negative, so shifting by half of ascent plus descent centers the text
		// vertically on y.
		canvas.drawText(text, x, y - (fm.ascent + fm.descent) / 2, mTextPaint);
	}

	// 可在工作线程中调用
	public void setProgress(int progress) {
		mProgress = progress;
		postInvalidate();
	}
}
