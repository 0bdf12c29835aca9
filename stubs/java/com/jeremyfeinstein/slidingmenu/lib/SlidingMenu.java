// Stand-in for the SlidingMenu library: a menu that lies behind the activity's content, shown by
// sliding the content aside (a plain translation, plus a horizontal swipe).
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int SLIDING_CONTENT = 1;

	private View content = null;
	private View behind = null;
	private Drawable shadow = null;
	private int shadowWidth = 0;
	private int behindOffset = 0;
	private float fadeDegree = 0f; // the fade only shows while sliding; the slide here is instant
	private int touchMode = TOUCHMODE_FULLSCREEN;
	private boolean showing = false;
	private boolean dragging = false;
	private float downX, downY;
	private final int touchSlop;

	public SlidingMenu(Context context) {
		super(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setTouchModeAbove(int mode) {
		touchMode = mode;
	}

	public void setShadowDrawable(int res) {
		shadow = getResources().getDrawable(res);
	}

	public void setShadowWidthRes(int res) {
		shadowWidth = getResources().getDimensionPixelSize(res);
	}

	public void setBehindOffsetRes(int res) {
		behindOffset = getResources().getDimensionPixelSize(res);
	}

	public void setFadeDegree(float degree) {
		fadeDegree = degree;
	}

	/** Moves the activity's content view into this layout, which takes its place. */
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup parent = (ViewGroup) activity.findViewById(android.R.id.content);
		content = parent.getChildAt(0);
		parent.removeView(content);
		parent.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(content);
	}

	/** Inflates the menu behind the content, as wide as this layout minus the behind offset. */
	public void setMenu(int layoutRes) {
		behind = LayoutInflater.from(getContext()).inflate(layoutRes, this, false);
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lp.rightMargin = behindOffset;
		addView(behind, 0, lp);
		behind.setVisibility(View.INVISIBLE);
	}

	public boolean isMenuShowing() {
		return showing;
	}

	public void showMenu() {
		showing = true;
		behind.setVisibility(View.VISIBLE);
		content.setTranslationX(getWidth() - behindOffset);
		invalidate();
	}

	public void showContent() {
		showing = false;
		content.setTranslationX(0);
		behind.setVisibility(View.INVISIBLE);
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (showing && shadow != null) {
			int left = (int) content.getTranslationX();
			shadow.setBounds(left - shadowWidth, 0, left, getHeight());
			shadow.draw(canvas);
		}
	}

	// A horizontal swipe opens or closes the menu; a tap on the uncovered content closes it.
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (touchMode != TOUCHMODE_FULLSCREEN || content == null || behind == null) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			dragging = false;
			return showing && ev.getX() >= content.getTranslationX();
		case MotionEvent.ACTION_MOVE:
			return isSwipe(ev);
		}
		return false;
	}

	private boolean isSwipe(MotionEvent ev) {
		float dx = Math.abs(ev.getX() - downX);
		dragging = dragging || dx > touchSlop && dx > Math.abs(ev.getY() - downY);
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (content == null || behind == null) {
			return false;
		}
		if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
			isSwipe(ev);
		} else if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
			if (dragging && ev.getX() > downX) {
				showMenu();
			} else {
				showContent();
			}
			dragging = false;
		}
		return true;
	}
}
