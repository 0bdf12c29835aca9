/*
 * Draws a given bitmap over a solid color through a Matrix, so pan and zoom are just matrix edits
 * followed by a redraw. beginDraw switches to the operating state, and drawNoting switches back so
 * nothing extra is painted.
 */
package com.melsalio.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;

public class ViewBitmap extends View {
	
	public static final int STATU_NONE=0;
	public static final int STATU_OPERATING=1;
	
	private Bitmap mBitmap = null;
	private Matrix matrix = new Matrix();
	private int mStatu=STATU_NONE;
	private int mBackgroundColor=0;

	public ViewBitmap(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// mBitmap is only set in beginDraw, which is also what enters this state.
		if(STATU_OPERATING==mStatu){
			canvas.drawColor(mBackgroundColor);
			canvas.drawBitmap(mBitmap, matrix, null);
		}
	}

	public void dollying(float dx, float dy) {
		// Translations add up; two dollying(10, 0) calls shift the bitmap 20 px.
		matrix.postTranslate(dx, dy);
		this.invalidate();
	}

	public void zooming(float zoom) {
		// Scales compound around the view center, found by integer division; two zooming(2) calls
		// give 4x.
		matrix.postScale(zoom, zoom, getWidth() / 2, getHeight() / 2);
		this.invalidate();
	}
	
	public void drawNoting() {
		mStatu=STATU_NONE;
		invalidate();
	}
	
	public void beginDraw(Bitmap bit,int nColor) {
		mStatu=STATU_OPERATING;
		mBitmap = bit;
		mBackgroundColor=nColor;
		// Clears earlier pan and zoom so each new bitmap starts unscaled at the origin.
		matrix.reset();
		invalidate();
	}
}
