/*
 * Makes a SlidingMenu the window's root in onCreate and sends every setContentView and
 * setBehindContentView overload into its content and left menu frames, so those calls work only
 * after this onCreate has run. The show and toggle calls forward to the same SlidingMenu.
 */
package com.velvitix.slidingmenu.lib.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import com.velvitix.slidingmenu.lib.SlidingMenu;

/**
 * 带侧滑菜单的 FragmentActivity：窗口的内容是一个 SlidingMenu，
 * setContentView 的视图放在菜单上面，setBehindContentView 的视图是左侧菜单。
 * 菜单和内容都在同一个窗口里，所以 findViewById 也能找到菜单里的控件。
 */
public class SlidingFragmentActivity extends FragmentActivity implements SlidingActivityBase {

	private SlidingMenu mSlidingMenu;
	private boolean mSlidingActionBarEnabled = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSlidingMenu = new SlidingMenu(this);
		// Calls the superclass method directly, because this class's own setContentView overloads
		// would put the menu inside itself.
		super.setContentView(mSlidingMenu);
	}

	@Override
	public void setContentView(int id) {
		// Inflating against mSlidingMenu without attaching gives the root view layout params from
		// that parent, which the View overload then keeps.
		setContentView(getLayoutInflater().inflate(id, mSlidingMenu, false));
	}

	@Override
	public void setContentView(View v) {
		// A view without layout params fills the frame it is put into.
		setContentView(v, v.getLayoutParams() != null ? v.getLayoutParams()
				: new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	public void setContentView(View v, ViewGroup.LayoutParams params) {
		mSlidingMenu.setContent(v, params);
	}

	@Override
	public void setBehindContentView(int id) {
		setBehindContentView(getLayoutInflater().inflate(id, mSlidingMenu, false));
	}

	@Override
	public void setBehindContentView(View v) {
		setBehindContentView(v, v.getLayoutParams() != null ? v.getLayoutParams()
				: new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	public void setBehindContentView(View v, ViewGroup.LayoutParams params) {
		mSlidingMenu.setMenu(v, params);
	}

	@Override
	public SlidingMenu getSlidingMenu() {
		return mSlidingMenu;
	}

	@Override
	public void toggle() {
		// Opens only the left menu; if the right menu shows, isMenuShowing is also true, so this
		// closes it.
		if (mSlidingMenu.isMenuShowing())
			mSlidingMenu.showContent();
		else
			mSlidingMenu.showMenu();
	}

	@Override
	public void showContent() {
		mSlidingMenu.showContent();
	}

	@Override
	public void showMenu() {
		mSlidingMenu.showMenu();
	}

	@Override
	public void showSecondaryMenu() {
		mSlidingMenu.showSecondaryMenu();
	}

	/** 没有 ActionBar 随菜单滑动，只记下这个值 */
	@Override
	public void setSlidingActionBarEnabled(boolean b) {
		mSlidingActionBarEnabled = b;
	}
}
