/*
 * Exercises the left-menu sections through the real HomeActivity, with the sliding menu opened
 * before each test. A menu row is clicked, the main looper is drained so the fragment transaction
 * commits, and the fragment is found by its tag. The lists are then polled with await until the
 * store's pages arrive. The Browse helpers count rows, read names, ask for the next page and read
 * the footer. Browse.start gives each test its own store server, which tearDown stops.
 */
package com.velvitix.assistant;

import static com.velvitix.assistant.Browse.footer;
import static com.velvitix.assistant.Browse.loadMore;
import static com.velvitix.assistant.Browse.names;
import static com.velvitix.assistant.Browse.rows;
import static com.velvitix.assistant.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.widget.GridView;

import com.TALREVEL.phoneAssistant.R;
import com.velvitix.assistant.view.CustomViewPager;
import com.velvitix.assistant.view.MyListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import store.StoreServer;

/** B6 the apps and games sections with their tabs, B7 a category list, B8 e-books. */
@RunWith(RobolectricTestRunner.class)
public class SectionsTest {

	private StoreServer store;
	private HomeActivity home;

	@Before
	public void setUp() throws Exception {
		store = Browse.start();
		home = Browse.home();
		MyApplication.getInstance().getSlidingMenu().showMenu();
	}

	@After
	public void tearDown() {
		store.stop();
	}

	/**
	 * Returns null when no fragment carries the tag, and the caller's first use of it would then
	 * throw.
	 */
	private Fragment open(int menuRow, String tag) {
		home.findViewById(menuRow).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return home.getSupportFragmentManager().findFragmentByTag(tag);
	}

	/** The list of tab page i of a section (the pages are the fragment's own views). */
	private static MyListView page(Fragment section, int i) throws Exception {
		// Reads LeftPageFragment's private views list by reflection. section must therefore be a
		// LeftPageFragment and i a valid index, and a renamed field throws NoSuchFieldException.
		Field views = LeftPageFragment.class.getDeclaredField("views");
		views.setAccessible(true);
		return (MyListView) ((Left_Page_View) ((List<?>) views.get(section)).get(i)).findViewById(R.id.listview);
	}

	private void tapTab(Fragment section, int id) {
		// Idling after the click runs whatever the tab handler posted to the main thread before
		// the caller checks the list.
		section.getView().findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** B6: 应用 loads 精品 at once; 精品 tapped again fetches nothing (slip #10); 精品 pages to its end; 新锐 and 全部 load on their first tap. */
	@Test
	public void appsSectionTabsLoadOnTheirFirstTap() throws Exception {
		Fragment apps = open(R.id.leftmenu_AppsLayout, "OPEN_APPS_PAGE");
		MyListView jingpin = page(apps, 0), xinrui = page(apps, 1), all = page(apps, 2);
		// The 精品 pages hold 15 rows, then 24 after the second page, and the third page is empty,
		// so the footer switches to allData.
		await(() -> rows(jingpin) == 15);
		assertEquals(Arrays.asList("悄悄话", "极速播放器"), names(jingpin).subList(0, 2));
		CustomViewPager pager = (CustomViewPager) apps.getView().findViewById(R.id.games_vPager);
		// A 280-pixel leftward drag from x=300 to x=20 in 20-pixel steps, timed from t+20 to t+300
		// ms. The assertion requires the pager to stay on page 0.
		long t = SystemClock.uptimeMillis();
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 100, 0));
		for (int x = 280; x >= 20; x -= 20) {
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 300 - x, MotionEvent.ACTION_MOVE, x, 100, 0));
		}
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 20, 100, 0));
		assertEquals("swiping is off", 0, pager.getCurrentItem());
		// Tapping the tab already shown, then settling, must leave 15 rows, so no second fetch has
		// appended anything.
		tapTab(apps, R.id.tab_jingpin);
		Browse.settle();
		assertEquals(15, rows(jingpin));
		loadMore(jingpin);
		await(() -> rows(jingpin) == 24);
		loadMore(jingpin);
		await(() -> footer(jingpin).contains(home.getString(R.string.allData)));
		assertEquals(0, rows(xinrui));
		tapTab(apps, R.id.tab_xinrui);
		await(() -> rows(xinrui) == 15);
		assertEquals(Arrays.asList("悄悄话", "相机美颜"), names(xinrui).subList(0, 2));
		tapTab(apps, R.id.tab_all_app);
		await(() -> rows(all) == 15);
		assertEquals(Arrays.asList("超级清理", "省电管家"), names(all).subList(0, 2));
	}

	/** B6: 游戏 has two tabs; its 12 精品 games fit one page, which says at once that all is loaded. */
	@Test
	public void gamesSectionFitsOnePage() throws Exception {
		Fragment games = open(R.id.leftmenu_gamesLayout, "OPEN_GAMES_PAGE");
		MyListView jingpin = page(games, 0);
		await(() -> footer(jingpin).contains(home.getString(R.string.allData)));
		assertEquals(12, rows(jingpin));
	}

	/** B7: a category cell lists that category's apps; the next page is empty and the list says all is loaded. */
	@Test
	public void categoryListShowsItsApps() {
		home.findViewById(R.id.apps_down_parent).performClick();
		GridView grid = (GridView) home.findViewById(R.id.appssGridView);
		// The grid is filled in the background and its adapter may still be null, so the wait
		// checks both.
		await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 6);
		// performItemClick needs a view, so a fresh cell built by the adapter for position 0 is
		// used, with id 0.
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		// The category fragment is tagged with its category name, here that of the first cell,
		// 系统工具.
		MyListView list = Browse.list(home.getSupportFragmentManager().findFragmentByTag("系统工具"), R.id.listview);
		await(() -> rows(list) == 5);
		assertEquals(Arrays.asList("超级清理", "省电管家", "文件快传", "手电筒", "录音机"), names(list));
		loadMore(list);
		await(() -> footer(list).contains(home.getString(R.string.allData)));
	}

	/** 应用 → 电子书 → Back → 首页: the home tabs alone are shown; 应用 stays hidden. */
	@Test
	public void menuAfterBackShowsOnlyItsSection() {
		Fragment apps = open(R.id.leftmenu_AppsLayout, "OPEN_APPS_PAGE");
		open(R.id.leftmenu_booksLayout, "OPEN_BOOKS_PAGE");
		// Back pops the books fragment, and idling lets the pop commit before the home row is
		// opened.
		home.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		Fragment tabs = open(R.id.leftmenu_HomeLayout, "HOME_FRAGMENT_TAB");
		assertFalse(tabs.isHidden());
		assertTrue(apps.isHidden());
	}

	/** B8: 电子书 lists the 4 books of its category, then the end. */
	@Test
	public void eBooksListTheirCategory() {
		MyListView list = Browse.list(open(R.id.leftmenu_booksLayout, "OPEN_BOOKS_PAGE"), R.id.listview);
		await(() -> rows(list) == 4);
		assertEquals(Arrays.asList("西游记", "红楼梦", "三国演义", "水浒传"), names(list));
		loadMore(list);
		await(() -> footer(list).contains(home.getString(R.string.allData)));
	}
}
