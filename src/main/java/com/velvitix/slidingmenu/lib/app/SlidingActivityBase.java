/*
 * Declares what an activity hosting a SlidingMenu must offer: content for the menu behind the main
 * view, access to the menu itself, calls to toggle or show either side, and a switch for whether
 * the action bar slides.
 */
package com.velvitix.slidingmenu.lib.app;

import android.view.View;
import android.view.ViewGroup;

import com.velvitix.slidingmenu.lib.SlidingMenu;

public interface SlidingActivityBase {

	public abstract void setBehindContentView(int id);

	public abstract void setBehindContentView(View v);

	public abstract void setBehindContentView(View v, ViewGroup.LayoutParams params);

	public abstract SlidingMenu getSlidingMenu();

	public abstract void toggle();

	public abstract void showContent();

	public abstract void showMenu();

	public abstract void showSecondaryMenu();

	public abstract void setSlidingActionBarEnabled(boolean b);

}
