/*
 * Watches every touch in dispatchTouchEvent before the pager handles it, remembering where the
 * press happened and comparing that with where it was released. Events always continue to normal
 * ViewPager handling, so swiping is unaffected.
 */
package com.velvitix.assistant.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * 广告条ViewPager，点击（按下后未滑动即抬起）时通知OnSingleTouchListener
 */
public class ADViewpager extends ViewPager {

	/**
	 * 广告条点击回调
	 */
	public interface OnSingleTouchListener {
		void onSingleTouch();
	}

	private OnSingleTouchListener onSingleTouchListener;
	private float downX, downY;
	private final int touchSlop;

	public ADViewpager(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Scaled to screen density, so the same physical movement counts as a drag on every
		// device.
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnSingleTouchListener(OnSingleTouchListener onSingleTouchListener) {
		this.onSingleTouchListener = onSingleTouchListener;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			break;
		case MotionEvent.ACTION_UP:
			// Both axes must stay under the slop; with slop 16, a release 10px right and 20px down
			// is not a tap.
			if (onSingleTouchListener != null && Math.abs(ev.getX() - downX) < touchSlop
					&& Math.abs(ev.getY() - downY) < touchSlop) {
				onSingleTouchListener.onSingleTouch();
			}
			break;
		}
		return super.dispatchTouchEvent(ev);
	}
}
