/*
 * Stacks a left menu frame, a right menu frame and a content frame in one FrameLayout. update
 * turns mShowing into menu visibility and a horizontal shift of the content. Every show call, mode
 * change, offset change and size change ends in update, so the layout follows the state. While a
 * menu shows, touches on the still visible part of the content are taken over, and a finished tap
 * returns to the content.
 */
package com.velvitix.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * 侧滑菜单：左侧菜单（behind）和右侧菜单（secondary）在内容视图下面。
 * 显示菜单时内容视图向旁边移开（宽度减去 behindOffset），露出菜单；
 * 没有显示的菜单设为 INVISIBLE，不会接收点击；点到露出的内容只关闭菜单。
 */
public class SlidingMenu extends FrameLayout {

	/**
	 * The mode value that enables the right menu; any other mode leaves only the left one.
	 */
	private static final int LEFT_RIGHT = 2;

	/** 0 显示内容，1 显示左侧菜单，2 显示右侧菜单 */
	private static final int SHOW_CONTENT = 0, SHOW_MENU = 1, SHOW_SECONDARY = 2;

	private final FrameLayout mMenu;
	private final FrameLayout mSecondaryMenu;
	private final FrameLayout mContent;
	private int mShowing = SHOW_CONTENT;

	private int mMode;
	private int mBehindOffset;
	private int mShadowWidth;
	private int mShadowDrawable;
	private int mSecondaryShadowDrawable;
	private boolean mFadeEnabled;
	private float mFadeDegree;
	private float mBehindScrollScale;
	private int mTouchModeAbove;

	public SlidingMenu(Context context) {
		super(context);
		mMenu = new FrameLayout(context);
		mSecondaryMenu = new FrameLayout(context);
		mContent = new FrameLayout(context);
		// Content is added last, so it is drawn above both menus and gets touch events before
		// them.
		addView(mMenu, menuParams(Gravity.LEFT));
		addView(mSecondaryMenu, menuParams(Gravity.RIGHT));
		addView(mContent, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		update();
	}

	/** 左侧菜单 */
	public void setMenu(View v, ViewGroup.LayoutParams params) {
		mMenu.removeAllViews();
		mMenu.addView(v, params);
	}

	/** 右侧菜单 */
	public void setSecondaryMenu(int layoutRes) {
		mSecondaryMenu.removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutRes, mSecondaryMenu, true);
	}

	/** 内容视图，在两个菜单上面 */
	public void setContent(View v, ViewGroup.LayoutParams params) {
		mContent.removeAllViews();
		mContent.addView(v, params);
	}

	/** 2 = 左右两侧菜单，其它值只有左侧菜单 */
	public void setMode(int mode) {
		mMode = mode;
		// The right menu can only show in mode 2, so leaving that mode while it shows returns to
		// the content.
		if (mShowing == SHOW_SECONDARY && mode != LEFT_RIGHT)
			mShowing = SHOW_CONTENT;
		update();
	}

	/** 菜单显示时内容视图露出的宽度（像素） */
	public void setBehindOffset(int px) {
		mBehindOffset = px;
		// The margins are computed from mBehindOffset, so both menus need new layout params after
		// it changes.
		mMenu.setLayoutParams(menuParams(Gravity.LEFT));
		mSecondaryMenu.setLayoutParams(menuParams(Gravity.RIGHT));
		update();
	}

	public void setShadowWidth(int px) {
		mShadowWidth = px;
	}

	public void setShadowDrawable(int resId) {
		mShadowDrawable = resId;
	}

	public void setSecondaryShadowDrawable(int resId) {
		mSecondaryShadowDrawable = resId;
	}

	public void setFadeEnabled(boolean b) {
		mFadeEnabled = b;
	}

	public void setFadeDegree(float f) {
		mFadeDegree = f;
	}

	public void setBehindScrollScale(float f) {
		mBehindScrollScale = f;
	}

	public void setTouchModeAbove(int i) {
		mTouchModeAbove = i;
	}

	public void showMenu() {
		mShowing = SHOW_MENU;
		update();
	}

	public void showSecondaryMenu() {
		if (mMode == LEFT_RIGHT)
			mShowing = SHOW_SECONDARY;
		update();
	}

	public void showContent() {
		mShowing = SHOW_CONTENT;
		update();
	}

	/** 左侧或右侧菜单正在显示 */
	public boolean isMenuShowing() {
		return mShowing != SHOW_CONTENT;
	}

	public boolean isSecondaryMenuShowing() {
		return mShowing == SHOW_SECONDARY;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The slide distance depends on the width, which is 0 before the first layout, so it is
		// recomputed here.
		update();
	}

	/** 菜单显示时，露出的内容视图上的点击只关闭菜单，不传给内容视图 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returning true takes the rest of the gesture away from the content and its children and
		// sends it to onTouchEvent.
		return onContent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!onContent(ev))
			return super.onTouchEvent(ev);
		// The menu closes when the finger lifts, after the whole tap has been kept from the
		// content.
		if (ev.getAction() == MotionEvent.ACTION_UP)
			showContent();
		return true;
	}

	private boolean onContent(MotionEvent ev) {
		// Undoes the content's shift: with the left menu open at translation 420, a touch at x 450
		// is 30 inside the content, while a touch at 100 is on the menu.
		float x = ev.getX() - mContent.getTranslationX();
		return isMenuShowing() && x >= 0 && x < mContent.getWidth();
	}

	/** 在内容视图靠近显示的菜单的一边画阴影 */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		int res = mShowing == SHOW_MENU ? mShadowDrawable : mShowing == SHOW_SECONDARY ? mSecondaryShadowDrawable : 0;
		if (res == 0)
			return;
		// For the left menu the shadow sits just left of the content's left edge; for the right
		// menu it starts at the content's right edge, translation plus width.
		int left = mShowing == SHOW_MENU ? (int) mContent.getTranslationX() - mShadowWidth
				: (int) mContent.getTranslationX() + getWidth();
		Drawable shadow = getResources().getDrawable(res);
		shadow.setBounds(left, 0, left + mShadowWidth, getHeight());
		shadow.draw(canvas);
	}

	/** 菜单占满整个宽度，只在内容露出的一边留出 behindOffset */
	private FrameLayout.LayoutParams menuParams(int gravity) {
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, gravity);
		// The margin goes on the side where the content stays visible, so a menu ends where the
		// content begins.
		if (gravity == Gravity.LEFT)
			lp.rightMargin = mBehindOffset;
		else
			lp.leftMargin = mBehindOffset;
		return lp;
	}

	/** 按当前状态设置菜单的可见性和内容视图的位置 */
	private void update() {
		// Width 480 with offset 60 slides the content 420 pixels, to the right for the left menu
		// and to the left for the right one; before layout the clamp keeps the distance at 0.
		int distance = Math.max(getWidth() - mBehindOffset, 0);
		mMenu.setVisibility(mShowing == SHOW_MENU ? VISIBLE : INVISIBLE);
		mSecondaryMenu.setVisibility(mShowing == SHOW_SECONDARY ? VISIBLE : INVISIBLE);
		mContent.setTranslationX(mShowing == SHOW_MENU ? distance
				: mShowing == SHOW_SECONDARY ? -distance : 0);
	}
}
