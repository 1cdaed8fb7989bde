/*
 * Extends ListView with a pull-down refresh header driven by touch events and a load-more trigger
 * driven by scroll events, both reported through one OnRefreshListener. A four-state machine moves
 * the header's top padding to reveal it. Callers end each cycle with onRefreshComplete, or with
 * onLoadComplete or setEnd. The isLoading and isAllData flags keep onLoad from firing again until
 * then. Scroll position also toggles banner rotation and a floating menu bar.
 */
package com.velvitix.assistant.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.TALREVEL.phoneAssistant.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 下拉刷新、上拉加载更多的ListView
 * 自带一个下拉刷新头部（在调用者添加的头部之前，适配器按此计算子项位置），
 * 底部有加载更多提示和错误提示两种footer。
 */
public class MyListView extends ListView implements AbsListView.OnScrollListener {

	/**
	 * 刷新和加载更多的回调
	 */
	public interface OnRefreshListener {
		/** 下拉刷新 */
		void onRefresh();

		/** 加载更多 */
		void onLoad();
	}

	/** 手指移动距离与头部拉出距离的比例 */
	private static final int RATIO = 3;
	private static final int DONE = 0;
	private static final int PULL_TO_REFRESH = 1;
	private static final int RELEASE_TO_REFRESH = 2;
	private static final int REFRESHING = 3;

	private OnRefreshListener refreshListener;

	// 下拉刷新头部
	private View headView;
	private ImageView arrowImageView;
	private ProgressBar headProgressBar;
	private TextView tipsTextView;
	private TextView lastUpdatedTextView;
	private int headHeight;
	private int state = DONE;
	private boolean isRecord;
	private float startY;

	// 加载更多footer
	private View footerView;
	private ProgressBar footerProgressBar;
	private TextView footerTextView;
	private boolean footer_isShow;
	private boolean isLoading;
	/** 数据已全部加载（或出错），不再加载更多 */
	private boolean isAllData;

	// 错误footer
	private View errorFooterView;
	private ImageView errorImageView;
	private boolean error_footer_isShow;

	/** 头部中的广告条，滚出屏幕时停止轮播 */
	private MyAdView adView;
	/** 浮动的菜单栏，头部中的菜单栏滚出屏幕时显示 */
	private LinearLayout menuBarLayout;

	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		headView = inflater.inflate(R.layout.refresh_header, this, false);
		arrowImageView = (ImageView) headView.findViewById(R.id.ivArrow);
		headProgressBar = (ProgressBar) headView.findViewById(R.id.pbWaiting);
		tipsTextView = (TextView) headView.findViewById(R.id.refresh_tips);
		lastUpdatedTextView = (TextView) headView.findViewById(R.id.refresh_last_time);
		// Measured with unspecified size before any layout to get the header's natural height,
		// which the negative top padding uses to push it fully above the list.
		headView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headHeight = headView.getMeasuredHeight();
		headView.setPadding(0, -headHeight, 0, 0);
		// Added in the constructor, so it is always position 0, ahead of any header the caller
		// adds; the false selectable flag keeps it out of item clicks.
		addHeaderView(headView, null, false);

		// The footers are only inflated here; showFooter and showError_Footer add them to the list
		// on demand.
		footerView = inflater.inflate(R.layout.listfooter_more, this, false);
		footerProgressBar = (ProgressBar) footerView.findViewById(R.id.pull_to_refresh_progress);
		footerTextView = (TextView) footerView.findViewById(R.id.load_more);

		errorFooterView = inflater.inflate(R.layout.error_footer, this, false);
		errorImageView = (ImageView) errorFooterView.findViewById(R.id.img);

		setOnScrollListener(this);
	}

	public void setonRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	public void setAdView(MyAdView adView) {
		this.adView = adView;
	}

	public void setMenuBarLayout(LinearLayout menuBarLayout) {
		this.menuBarLayout = menuBarLayout;
		updateMenuBar(getFirstVisiblePosition());
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (getFirstVisiblePosition() == 0) {
				isRecord = true;
				startY = ev.getY();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// Starts recording mid-gesture when scrolling brings the first row into view, so the
			// pull is measured from that point rather than from the original press.
			if (!isRecord && getFirstVisiblePosition() == 0) {
				isRecord = true;
				startY = ev.getY();
			}
			if (isRecord && state != REFRESHING && refreshListener != null) {
				// The raw drag is cast to int and then divided by RATIO. With a 50px header,
				// dragging 180px gives offset 60: RELEASE_TO_REFRESH with top padding 10. Dragging
				// 90px gives 30: PULL_TO_REFRESH with padding -20.
				int offset = (int) (ev.getY() - startY) / RATIO;
				if (offset >= headHeight && offset > 0) {
					changeHeaderState(RELEASE_TO_REFRESH);
				} else if (offset > 0) {
					changeHeaderState(PULL_TO_REFRESH);
				} else {
					changeHeaderState(DONE);
				}
				if (state != DONE) {
					headView.setPadding(0, offset - headHeight, 0, 0);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// RELEASE_TO_REFRESH is only reached while refreshListener is non-null, so the call
			// below has a listener.
			if (state == RELEASE_TO_REFRESH) {
				changeHeaderState(REFRESHING);
				// 刷新从第一页重新开始，可以再加载更多
				isAllData = false;
				refreshListener.onRefresh();
			} else if (state == PULL_TO_REFRESH) {
				changeHeaderState(DONE);
			}
			isRecord = false;
			break;
		}
		// Always passes the event on, so normal list scrolling and clicks still happen during a
		// pull.
		return super.onTouchEvent(ev);
	}

	private void changeHeaderState(int newState) {
		if (state == newState) {
			return;
		}
		state = newState;
		switch (state) {
		case PULL_TO_REFRESH:
			arrowImageView.setImageResource(R.drawable.refresh_arrow_down);
			tipsTextView.setText(R.string.pull_down_for_refresh);
			break;
		case RELEASE_TO_REFRESH:
			arrowImageView.setImageResource(R.drawable.refresh_arrow_up);
			tipsTextView.setText(R.string.release_for_refresh);
			break;
		case REFRESHING:
			// Zero padding shows the whole header while the refresh runs; the MOVE handling skips
			// REFRESHING, so it stays put.
			headView.setPadding(0, 0, 0, 0);
			arrowImageView.setVisibility(View.GONE);
			headProgressBar.setVisibility(View.VISIBLE);
			tipsTextView.setText(R.string.refreshing);
			break;
		case DONE:
			headView.setPadding(0, -headHeight, 0, 0);
			arrowImageView.setImageResource(R.drawable.refresh_arrow_down);
			arrowImageView.setVisibility(View.VISIBLE);
			headProgressBar.setVisibility(View.GONE);
			tipsTextView.setText(R.string.pull_down_for_refresh);
			break;
		}
	}

	/**
	 * 刷新结束，收起头部并更新刷新时间
	 */
	public void onRefreshComplete() {
		changeHeaderState(DONE);
		lastUpdatedTextView.setText(getContext().getString(R.string.label_last_time)
				+ new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Acts only when scrolling stops, so the load and banner checks run once per fling.
		if (scrollState != SCROLL_STATE_IDLE) {
			return;
		}
		// 广告条（自带头部之后的第一个头部）滚出屏幕时停止轮播
		if (adView != null) {
			// Position 0 is the refresh header and position 1 the banner header, so rotation stays
			// on while either is the top visible row.
			adView.setSwitchover(getFirstVisiblePosition() <= 1);
		}
		// Counts data rows only; an empty list never triggers onLoad, even when its headers fill
		// the screen.
		int items = getCount() - getHeaderViewsCount() - getFooterViewsCount();
		if (refreshListener != null && !isLoading && !isAllData && state != REFRESHING
				&& items > 0 && getLastVisiblePosition() == getCount() - 1) {
			// Set before calling out, so a later idle event cannot request another page until
			// onLoadComplete or setEnd clears it.
			isLoading = true;
			refreshListener.onLoad();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		updateMenuBar(firstVisibleItem);
	}

	/**
	 * 最后一个头部（头部中的菜单栏）滚到顶部以上时显示浮动菜单栏，否则隐藏
	 */
	private void updateMenuBar(int firstVisibleItem) {
		if (menuBarLayout != null) {
			// getHeaderViewsCount() - 1 is the index of the last header; with three headers, the
			// floating bar shows once row 2 or later is at the top.
			menuBarLayout.setVisibility(firstVisibleItem >= getHeaderViewsCount() - 1
					? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * 显示"加载中"footer
	 */
	public void showFooter() {
		// The flag keeps the same footer view from being added twice; repeated calls only reset
		// its text and spinner.
		if (!footer_isShow) {
			addFooterView(footerView, null, false);
			footer_isShow = true;
		}
		footerProgressBar.setVisibility(View.VISIBLE);
		footerTextView.setText(R.string.loading);
	}

	public void removeFooter() {
		if (footer_isShow) {
			removeFooterView(footerView);
			footer_isShow = false;
		}
	}

	/**
	 * 加载更多结束
	 */
	public void onLoadComplete() {
		isLoading = false;
		removeFooter();
	}

	/**
	 * 在footer中显示提示文字（数据加载完或出错原因），不再加载更多
	 */
	public void setEnd(int stringRes) {
		// Reuses the load-more footer for an end message; isAllData stays true until a released
		// pull or setAllData(false) lets onLoad fire again.
		showFooter();
		footerProgressBar.setVisibility(View.GONE);
		footerTextView.setText(stringRes);
		isLoading = false;
		isAllData = true;
	}

	public void setAllData(boolean isAllData) {
		this.isAllData = isAllData;
	}

	public void showError_Footer() {
		if (!error_footer_isShow) {
			addFooterView(errorFooterView, null, false);
			error_footer_isShow = true;
		}
	}

	public void remove_Error_Footer() {
		if (error_footer_isShow) {
			removeFooterView(errorFooterView);
			error_footer_isShow = false;
		}
	}

	public boolean isError_footer_isShow() {
		return error_footer_isShow;
	}

	/**
	 * 错误footer中显示图片（评论列表为空时）
	 */
	public void setError_Img() {
		errorImageView.setImageResource(R.drawable.empty_ic);
		errorImageView.setVisibility(View.VISIBLE);
	}
}
