// Stand-in for the pull-to-refresh ListView of the SlidingMenu library: a ListView with one header
// row (so its adapter is a HeaderViewListAdapter) that is pulled down to ask for a refresh.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melsalio.R;

public class RefreshableListView extends ListView {

	public interface OnRefreshListener {
		void onRefresh(RefreshableListView listView);
	}

	private final LinearLayout headerBody;
	private final ImageView arrow;
	private final ProgressBar progress;
	private final TextView text;
	private final int threshold; // pull distance (and header height while refreshing)
	private OnRefreshListener listener = null;
	private boolean pullEnabled = true;
	private boolean refreshing = false;
	private boolean armed = false;
	private boolean pulling = false;
	private float startY;

	public RefreshableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		threshold = (int) (60 * getResources().getDisplayMetrics().density);
		// The row wraps a body whose height is set exactly (0 when hidden).
		FrameLayout header = new FrameLayout(context);
		header.setId(R.id.refreshable_list_header);
		header.setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		headerBody = new LinearLayout(context);
		headerBody.setGravity(Gravity.CENTER);
		header.addView(headerBody, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, 0));
		arrow = new ImageView(context);
		arrow.setId(R.id.refreshable_list_arrow);
		arrow.setImageResource(R.drawable.ptr_pulltorefresh_arrow);
		headerBody.addView(arrow);
		progress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		progress.setId(R.id.refreshable_list_progress);
		progress.setVisibility(View.GONE);
		headerBody.addView(progress);
		text = new TextView(context);
		text.setId(R.id.refreshable_list_text);
		text.setText(R.string.id_refresh_down);
		text.setPadding(threshold / 4, 0, 0, 0);
		headerBody.addView(text);
		addHeaderView(header, null, false);
		setHeaderDividersEnabled(false);
	}

	public void setOnRefreshListener(OnRefreshListener l) {
		listener = l;
	}

	/** true stops pulling to refresh, false allows it (the caller passes the negated wish). */
	public void SetIsRefreshing(boolean disabled) {
		pullEnabled = !disabled;
	}

	public void completeRefreshing() {
		refreshing = false;
		progress.setVisibility(View.GONE);
		arrow.setVisibility(View.VISIBLE);
		arrow.setRotation(0);
		text.setText(R.string.id_refresh_down);
		setHeaderHeight(0);
	}

	private void setHeaderHeight(int height) {
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) headerBody.getLayoutParams();
		lp.height = height;
		headerBody.setLayoutParams(lp);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			startY = ev.getY();
			armed = pullEnabled && !refreshing && getFirstVisiblePosition() == 0
					&& (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
			break;
		case MotionEvent.ACTION_MOVE:
			int dy = (int) ((ev.getY() - startY) / 2);
			if (armed && (pulling || dy > 0)) {
				if (!pulling) {
					// the list gives up the gesture (no scroll, press or long press)
					pulling = true;
					MotionEvent cancel = MotionEvent.obtain(ev);
					cancel.setAction(MotionEvent.ACTION_CANCEL);
					super.dispatchTouchEvent(cancel);
					cancel.recycle();
				}
				setHeaderHeight(Math.max(dy, 0));
				boolean release = dy >= threshold;
				arrow.setRotation(release ? 180 : 0);
				text.setText(release ? R.string.id_refresh_rel : R.string.id_refresh_down);
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			armed = false;
			if (pulling) {
				pulling = false;
				if (ev.getActionMasked() == MotionEvent.ACTION_UP
						&& (ev.getY() - startY) / 2 >= threshold) {
					refreshing = true;
					setHeaderHeight(threshold);
					arrow.setVisibility(View.GONE);
					progress.setVisibility(View.VISIBLE);
					text.setText(R.string.id_refresh_loading);
					listener.onRefresh(this);
				} else {
					setHeaderHeight(0);
				}
				return true;
			}
			break;
		}
		return super.dispatchTouchEvent(ev);
	}
}
