/*
 * Drives the home activity's two sliding menus, the left-menu sections and the category grids
 * through Robolectric, with Browse starting the store and building the home screen. Small helpers
 * click a view and drain the main looper, test whether views are on screen, find the one visible
 * fragment and read its title bar. Each test opens menus through the title-bar buttons or
 * SlidingMenu calls. It then checks which views, fragments, toasts or started activities follow.
 */
package com.velvitix.assistant;

import static com.velvitix.assistant.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.TALREVEL.phoneAssistant.R;
import com.velvitix.assistant.fragment.HomeFragmentTab;
import com.velvitix.assistant.view.MyListView;
import com.velvitix.slidingmenu.lib.SlidingMenu;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import store.StoreServer;

/** A1 home with both menus, A2 switching section from the left menu, A3 the category grids. */
@RunWith(RobolectricTestRunner.class)
public class HomeMenusTest {

	private StoreServer store;
	private HomeActivity home;

	@Before
	public void setUp() throws Exception {
		store = Browse.start();
	}

	@After
	public void tearDown() {
		store.stop();
	}

	/**
	 * A click only posts some of its work, so the main looper is idled before the caller asserts.
	 */
	private void tap(int id) {
		home.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * True only if every id is shown; the first hidden view ends the check, and an empty list of
	 * ids gives true.
	 */
	private boolean shown(int... ids) {
		for (int id : ids) {
			if (!home.findViewById(id).isShown()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Fails the test if two fragments are visible at once; returns null when none is.
	 */
	private Fragment shownFragment() {
		Fragment shown = null;
		for (Fragment f : home.getSupportFragmentManager().getFragments()) {
			if (f.isVisible()) {
				assertEquals("one section at a time", null, shown);
				shown = f;
			}
		}
		return shown;
	}

	/**
	 * Reads title_text inside the fragment's own view, so the fragment must already have a view.
	 */
	private String title(Fragment f) {
		return ((TextView) f.getView().findViewById(R.id.title_text)).getText().toString();
	}

	/** A1: home shows its 5 tabs; the title bar's buttons open and close the left and the right menu. */
	@Test
	public void titleBarButtonsOpenAndCloseBothMenus() {
		home = Browse.home();
		SlidingMenu menu = MyApplication.getInstance().getSlidingMenu();
		// The indicator's first child holds one TextView per tab, read in display order.
		ViewGroup tabs = (ViewGroup) ((ViewGroup) home.findViewById(R.id.indicator)).getChildAt(0);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < tabs.getChildCount(); i++) {
			titles.add(((TextView) tabs.getChildAt(i)).getText().toString());
		}
		assertEquals(Arrays.asList("NO.1", "必备", "排行", "最新", "推荐"), titles);
		// Views of the left and of the right menu. Each step opens one menu and checks that its
		// views, and none of the other's, are shown.
		int[] left = { R.id.photo, R.id.leftmenu_HomeLayout, R.id.leftmenu_AppsLayout, R.id.leftmenu_gamesLayout,
				R.id.leftmenu_booksLayout, R.id.leftmenu_settingLayout };
		int[] right = { R.id.update_manager, R.id.uninstall_manager, R.id.download_manager, R.id.rubbish_manager,
				R.id.speedup_manager, R.id.flow_manager, R.id.scan_manager, R.id.clickImageView, R.id.right_countText };
		assertFalse(menu.isMenuShowing());
		assertFalse(shown(R.id.leftmenu_HomeLayout) || shown(R.id.update_manager));

		// The left button toggles: the first tap opens the left menu, the second closes it.
		tap(R.id.leftButton);
		assertTrue(shown(left));
		assertFalse(shown(R.id.update_manager));
		tap(R.id.leftButton);
		assertFalse(menu.isMenuShowing() || shown(R.id.leftmenu_HomeLayout));

		tap(R.id.person);
		assertTrue(menu.isSecondaryMenuShowing() && shown(right));
		assertFalse(shown(R.id.leftmenu_HomeLayout));
		// The score text is filled after the menu opens, so the test waits until it holds only
		// digits.
		TextView score = (TextView) home.findViewById(R.id.right_countText);
		await(() -> score.getText().toString().matches("\\d+"));
		tap(R.id.person);
		assertFalse(menu.isMenuShowing() || shown(R.id.update_manager));
	}

	/** A1: a tap on the strip of the page beside an open menu closes the menu and opens no app under it. */
	@Test
	public void tapOnPageBesideMenuOnlyClosesIt() {
		home = Browse.home();
		MyListView list = (MyListView) home.findViewById(R.id.listview);
		// The first 15 rows must be laid out before a data row's place in the window can be read.
		await(() -> Browse.rows(list) == 15);
		shadowOf(Looper.getMainLooper()).idle();
		int[] row = new int[2];
		list.getChildAt(list.getHeaderViewsCount()).getLocationInWindow(row);
		tap(R.id.leftButton);
		View window = home.getWindow().getDecorView();
		// x is 10 pixels in from the window's right edge, on the page strip beside the open left
		// menu, and y falls inside the first data row. A tap that got through would therefore open
		// that row's app.
		int x = window.getWidth() - 10, y = row[1] + 10;
		long t = SystemClock.uptimeMillis();
		window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		window.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		// A second of looper time lets the menu close and any posted click run before the checks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(MyApplication.getInstance().getSlidingMenu().isMenuShowing());
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	/** A2: 应用, 游戏, 电子书 and 首页 in the left menu each show their section and close the menu. */
	@Test
	public void leftMenuSwitchesSection() {
		home = Browse.home();
		SlidingMenu menu = MyApplication.getInstance().getSlidingMenu();
		assertTrue(shownFragment() instanceof HomeFragmentTab);

		// The menu is opened before each switch, so each tap can also be checked to close it.
		menu.showMenu();
		tap(R.id.leftmenu_AppsLayout);
		assertFalse(menu.isMenuShowing());
		Fragment apps = shownFragment();
		assertTrue(apps instanceof LeftPageFragment);
		assertEquals("应用", title(apps));
		assertTrue(apps.getView().findViewById(R.id.tab_all_app).isShown());

		menu.showMenu();
		tap(R.id.leftmenu_gamesLayout);
		Fragment games = shownFragment();
		assertEquals("游戏", title(games));
		// The games section must show tab_jingpin and hide tab_all_app, which the apps section
		// showed.
		assertTrue(games.getView().findViewById(R.id.tab_jingpin).isShown());
		assertFalse(games.getView().findViewById(R.id.tab_all_app).isShown());

		menu.showMenu();
		tap(R.id.leftmenu_booksLayout);
		Fragment books = shownFragment();
		assertTrue(books instanceof BooksPageFragment);
		assertEquals("电子书", title(books));

		menu.showMenu();
		tap(R.id.leftmenu_HomeLayout);
		assertTrue(shownFragment() instanceof HomeFragmentTab);
		assertFalse(menu.isMenuShowing());
	}

	/** A3: the arrows open the apps and games category grids; a cell opens that category's list (B7). */
	@Test
	public void categoryGridsOpenTheirCategory() {
		home = Browse.home();
		MyApplication.getInstance().getSlidingMenu().showMenu();
		GridView apps = (GridView) home.findViewById(R.id.appssGridView);
		tap(R.id.apps_down_parent);
		assertTrue(apps.isShown());
		// The adapter is set only after the categories load, so the wait covers both the adapter
		// and its 6 entries.
		await(() -> apps.getAdapter() != null && apps.getAdapter().getCount() == 6);
		assertEquals("系统工具", Browse.text(apps.getAdapter().getView(0, null, apps)).trim());
		assertEquals("理财购物", Browse.text(apps.getAdapter().getView(5, null, apps)).trim());
		shadowOf(Looper.getMainLooper()).idle();
		// Six child views after layout means all 6 cells were laid out, which needs a grid as tall
		// as its 2 rows.
		assertEquals("the grid is as tall as its 2 rows", 6, apps.getChildCount());
		tap(R.id.apps_down_parent);
		assertFalse(apps.isShown());

		GridView games = (GridView) home.findViewById(R.id.gamesGridView);
		tap(R.id.games_down_parent);
		await(() -> games.getAdapter() != null && games.getAdapter().getCount() == 4);
		// Clicks the third games cell (position 2, id 2); its list must replace the section and
		// close the menu.
		games.performItemClick(games.getAdapter().getView(2, null, games), 2, 2);
		shadowOf(Looper.getMainLooper()).idle();
		Fragment list = shownFragment();
		assertTrue(list instanceof ChildrenFragment);
		assertEquals("棋牌桌游", title(list));
		assertFalse(MyApplication.getInstance().getSlidingMenu().isMenuShowing());
	}

	/** A3 error: without network the grid cannot load: a toast, and the grid folds up again. */
	@Test
	public void categoryGridWithoutNetworkFoldsWithToast() {
		// The network is taken away before the home screen is built, so the grid's first load
		// already fails.
		Downloads.network(-1);
		home = Browse.home();
		MyApplication.getInstance().getSlidingMenu().showMenu();
		tap(R.id.apps_down_parent);
		await(() -> "数据加载失败，请检查网络，重新尝试！".equals(ShadowToast.getTextOfLatestToast()));
		// The enclosing apps_gridview must be GONE, so the failure folds the whole block, not just
		// the grid.
		assertEquals(View.GONE, home.findViewById(R.id.apps_gridview).getVisibility());
	}
}
