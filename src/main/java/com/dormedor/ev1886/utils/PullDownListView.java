/*
 * Wraps a ListView in a vertical layout that watches touches to offer pull-to-refresh and adds a
 * footer for paging. A drag that starts at, or scrolls back to, the top of the list stretches the
 * header's top padding, and a release past the threshold calls the listener's onRefresh; tapping
 * the footer, or scrolling to it, calls onLoadMore. The owner must call onRefreshComplete and
 * onLoadMoreComplete to put the texts back, and setMore to show or hide the footer.
 */
package com.dormedor.ev1886.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 下拉刷新、加载更多的列表。mListView 带一个不可选的刷新表头；加载更多的表尾只在 setMore(true) 时显示。
 */
public class PullDownListView extends LinearLayout {
	private static final String TXT_PULL = "下拉刷新";
	private static final String TXT_REFRESHING = "正在刷新...";
	private static final String TXT_MORE = "加载更多";
	private static final String TXT_LOADING = "正在加载...";

	public ListView mListView;

	private final TextView mHeader;
	private final TextView mFooter;
	private final int mPadding;
	private final int mThreshold;
	private OnRefreshListioner mListener;
	private boolean mMore = false;
	private boolean mLoading = false;
	/**
	 * Y where the current pull began, or -1 while no pull is being tracked.
	 */
	private float mStartY = -1;

	public PullDownListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		// Sizes scale with density: at 2.0, mPadding is 20 px and mThreshold 120 px.
		float density = context.getResources().getDisplayMetrics().density;
		mPadding = (int) (10 * density);
		mThreshold = (int) (60 * density);

		mListView = new ListView(context);
		addView(mListView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		mHeader = new TextView(context);
		mHeader.setGravity(Gravity.CENTER);
		mHeader.setPadding(0, mPadding, 0, mPadding);
		mHeader.setText(TXT_PULL);
		// Not selectable, and it takes adapter position 0, ahead of every row.
		mListView.addHeaderView(mHeader, null, false);

		mFooter = new TextView(context);
		mFooter.setGravity(Gravity.CENTER);
		mFooter.setPadding(0, mPadding, 0, mPadding);
		mFooter.setText(TXT_MORE);
		mFooter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				loadMore();
			}
		});

		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			// getCount includes the header and footer, so the last position is the footer itself;
			// while mLoading is true a second request from this path is skipped.
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Scrolled by the user down to the footer.
				if (scrollState == SCROLL_STATE_IDLE && mMore && !mLoading
						&& view.getLastVisiblePosition() == view.getCount() - 1) {
					loadMore();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
			}
		});
	}

	/**
	 * Follows every touch before the list sees it: a drag down from the top of the list by more
	 * than the threshold calls onRefresh when released.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Only a touch that lands while the list is at its top starts a pull.
			mStartY = atTop() ? event.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			// A drag that scrolls the list back to the top starts counting from there, so the
			// list's own scroll is not counted as pull.
			if (mStartY < 0 && atTop()) {
				mStartY = event.getY();
			}
			if (mStartY >= 0) {
				float dy = event.getY() - mStartY;
				// The header grows by half the drag and never below its rest padding: a 100 px
				// drag adds 50 px, an upward move adds 0.
				mHeader.setPadding(0, mPadding + (int) Math.max(0, dy / 2), 0, mPadding);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// The threshold tests the full drag, not the halved padding; at density 2.0 a release
			// 130 px below the start refreshes, while a cancel never does.
			boolean pulled = event.getAction() == MotionEvent.ACTION_UP && mStartY >= 0
					&& event.getY() - mStartY > mThreshold;
			mStartY = -1;
			mHeader.setPadding(0, mPadding, 0, mPadding);
			if (pulled) {
				// The header keeps this text until onRefreshComplete.
				mHeader.setText(TXT_REFRESHING);
				if (mListener != null) {
					mListener.onRefresh();
				}
			}
			break;
		}
		// The event always reaches the list too, so the list scrolls normally during a pull.
		return super.dispatchTouchEvent(event);
	}

	private boolean atTop() {
		if (mListView.getFirstVisiblePosition() > 0) {
			return false;
		}
		// An empty list counts as at the top; otherwise the first child's top edge must not be
		// above the list.
		return mListView.getChildCount() == 0 || mListView.getChildAt(0).getTop() >= 0;
	}

	private void loadMore() {
		// Cleared again by onLoadMoreComplete or setMore.
		mLoading = true;
		mFooter.setText(TXT_LOADING);
		if (mListener != null) {
			mListener.onLoadMore();
		}
	}

	public void setRefreshListioner(OnRefreshListioner listener) {
		mListener = listener;
	}

	public void onRefreshComplete() {
		// Only the text is reset; the padding went back to rest on release.
		mHeader.setText(TXT_PULL);
	}

	public void onLoadMoreComplete() {
		mLoading = false;
		mFooter.setText(TXT_MORE);
	}

	/**
	 * true 显示“加载更多”，false 隐藏
	 */
	public void setMore(boolean more) {
		// The footer is added or removed only when the state flips, so repeated setMore(true)
		// never adds it twice.
		if (more && !mMore) {
			mListView.addFooterView(mFooter, null, false);
		} else if (!more && mMore) {
			mListView.removeFooterView(mFooter);
		}
		mMore = more;
		mLoading = false;
		mFooter.setText(TXT_MORE);
	}

	/**
	 * Implemented by the list's owner; both calls come from touch, click or scroll callbacks on
	 * the UI thread.
	 */
	public interface OnRefreshListioner {
		void onRefresh();

		void onLoadMore();
	}
}
