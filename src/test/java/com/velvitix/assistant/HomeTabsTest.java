/*
 * Tests the five tabs held by the HOME_FRAGMENT_TAB fragment against the local store. It uses the
 * Browse helpers that count rows, read names and the footer, pull to refresh and load more. tab()
 * clicks a tab, drains the looper and returns the list of the matching child fragment. Each test
 * then waits with await for the row counts or footer texts that the store's data produces. Two
 * tests hold the store's monitor so replies arrive only after the user moved on or the screen is
 * gone. The banner test taps the ad pager and checks the started intent and the store's click log.
 */
package com.velvitix.assistant;

import static com.velvitix.assistant.Browse.footer;
import static com.velvitix.assistant.Browse.loadMore;
import static com.velvitix.assistant.Browse.names;
import static com.velvitix.assistant.Browse.pull;
import static com.velvitix.assistant.Browse.rows;
import static com.velvitix.assistant.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.TALREVEL.phoneAssistant.R;
import com.velvitix.assistant.adapter.MyADPagerAdapter;
import com.velvitix.assistant.appdetail.AppDetailActivity;
import com.velvitix.assistant.fragment.RankingFragment;
import com.velvitix.assistant.fragment.FragmentFive;
import com.velvitix.assistant.fragment.FragmentFour;
import com.velvitix.assistant.fragment.FragmentOne;
import com.velvitix.assistant.fragment.FragmentTwo;
import com.velvitix.assistant.model.AppParse;
import com.velvitix.assistant.view.ADViewpager;
import com.velvitix.assistant.view.MyListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import store.StoreServer;

/** B1–B5 the five home tabs (first page, refresh, load more, end and error footers), B9 the banner. */
@RunWith(RobolectricTestRunner.class)
public class HomeTabsTest {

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

	/** The user taps home tab i; returns the list of its page. */
	private MyListView tab(int i, Class<? extends Fragment> page) {
		((ViewGroup) ((ViewGroup) home.findViewById(R.id.indicator)).getChildAt(0)).getChildAt(i).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Fragment host = home.getSupportFragmentManager().findFragmentByTag("HOME_FRAGMENT_TAB");
		for (Fragment f : host.getChildFragmentManager().getFragments()) {
			if (page.isInstance(f)) {
				return Browse.list(f, page == RankingFragment.class ? R.id.hot_selling_fragment_listview : R.id.listview);
			}
		}
		throw new AssertionError("no page " + page);
	}

	/**
	 * Footer texts are matched against the app's own string resources, not literal text.
	 */
	private String end(int id) {
		return home.getString(id);
	}

	/** B1: NO.1 shows 15 rows, loads the last 3 at the end, then says all is loaded; pulling down reloads (from the fresh cache, then from the store). */
	@Test
	public void no1PagesToItsEndAndRefreshes() {
		home = Browse.home();
		MyListView list = tab(0, FragmentOne.class);
		await(() -> rows(list) == 15);
		assertEquals(Arrays.asList("超级清理", "极速播放器"), names(list).subList(0, 2));
		assertTrue(home.findViewById(R.id.one_key_text).isShown());
		// The second page adds the last 3 rows (15 + 3 = 18), and the empty footer shows neither
		// an error nor the end text yet.
		loadMore(list);
		await(() -> rows(list) == 18);
		assertEquals("", footer(list));
		// A further load finds nothing, so the footer shows allData and the count stays at 18.
		loadMore(list);
		await(() -> footer(list).contains(end(R.string.allData)));
		assertEquals(18, rows(list));
		// Inside the cache window a pull keeps all 18 rows and clears the footer.
		pull(list);
		await(() -> footer(list).isEmpty());
		assertEquals(18, rows(list));
		// past the cache window (its times cleared) a refresh loads the first page from the store, and paging goes on after it
		home.getSharedPreferences("phoneassistant", 0).edit().clear().commit();
		// With the cache times cleared, the list drops back to the 15 rows of the store's first
		// page.
		pull(list);
		await(() -> rows(list) == 15);
		loadMore(list);
		await(() -> rows(list) == 18);
	}

	/** B1 errors: no network shows the error footer and no_net; with the network back, pulling down loads the list. */
	@Test
	public void no1WithoutNetworkShowsErrorThenRefreshLoads() {
		Downloads.network(-1);
		home = Browse.home();
		MyListView list = tab(0, FragmentOne.class);
		// Both no_net and loadfail_refresh must appear in the footer, with no rows at all.
		await(() -> footer(list).contains(end(R.string.no_net)));
		assertTrue(footer(list).contains(end(R.string.loadfail_refresh)));
		assertEquals(0, rows(list));
		// Once Wi-Fi is back, a pull alone must load the first page and leave an empty footer.
		Downloads.network(ConnectivityManager.TYPE_WIFI);
		pull(list);
		await(() -> rows(list) == 15);
		assertEquals("", footer(list));
	}

	/** B1 error: the store does not answer → the time-out footer. */
	@Test
	public void no1StoreDownShowsTimeout() {
		// The store is stopped before the screen is built, so even the first load gets no answer
		// and ends in the timeout text.
		store.stop();
		home = Browse.home();
		MyListView list = tab(0, FragmentOne.class);
		await(() -> footer(list).contains(end(R.string.timeout)));
		assertTrue(footer(list).contains(end(R.string.loadfail_refresh)));
	}

	/** B2: 必备 loads when shown; a type's first row carries the type name; 17 apps, then the end. */
	@Test
	public void mustHaveShowsTypeHeadersAndEnds() {
		home = Browse.home();
		MyListView list = tab(1, FragmentTwo.class);
		await(() -> rows(list) == 15);
		// getView builds rows straight from the adapter past the header views, so their views can
		// be checked without scrolling.
		View first = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
		View second = list.getAdapter().getView(list.getHeaderViewsCount() + 1, null, list);
		assertEquals("系统工具", ((TextView) first.findViewById(R.id.class_part_name)).getText().toString());
		// Only a type's first row shows the type name; the next row of the same type hides it.
		assertTrue(first.findViewById(R.id.class_part_name).getVisibility() == View.VISIBLE);
		assertFalse(second.findViewById(R.id.class_part_name).getVisibility() == View.VISIBLE);
		loadMore(list);
		// The second page adds 2 rows, 15 + 2 = 17, and a third load gives the end text.
		await(() -> rows(list) == 17);
		loadMore(list);
		await(() -> footer(list).contains(end(R.string.allData)));
	}

	/** B3: 排行 opens on 最热; the header's sub-tabs and the floating bar switch the ranking. */
	@Test
	public void rankingSubTabsSwitchTheList() {
		home = Browse.home();
		MyListView list = tab(2, RankingFragment.class);
		await(() -> rows(list) == 15);
		assertEquals(Arrays.asList("悄悄话", "斗地主"), names(list).subList(0, 2));
		// The last header view holds the ranking sub-tab buttons.
		View header = list.getAdapter().getView(list.getHeaderViewsCount() - 1, null, list);
		header.findViewById(R.id.gameRanking).performClick();
		// The game ranking has 12 rows, headed by 斗地主.
		await(() -> rows(list) == 12);
		assertEquals("斗地主", names(list).get(0));
		header.findViewById(R.id.userRecommentation).performClick();
		await(() -> rows(list) == 15);
		assertEquals(Arrays.asList("悄悄话", "极速播放器"), names(list).subList(0, 2));
		View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
		// The first row of the user-recommendation ranking shows its count, 70.
		assertEquals("70", ((TextView) row.findViewById(R.id.recommNum)).getText().toString());
		View bar = home.findViewById(R.id.hot_subutton_layout);
		// The floating bar stays hidden while the header is on screen and shows once the selection
		// moves 3 rows past it.
		assertFalse(bar.isShown());
		list.setSelection(list.getHeaderViewsCount() + 3);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(bar.isShown());
		bar.findViewById(R.id.rankingFaster).performClick();
		// rankingFaster reloads 15 rows, with 超级清理 in second place.
		await(() -> rows(list) == 15 && "超级清理".equals(names(list).get(1)));
	}

	/** B4: 最新 lists the newest first and loads the next 15 at the end. */
	@Test
	public void newestPagesOn() {
		home = Browse.home();
		MyListView list = tab(3, FragmentFour.class);
		await(() -> rows(list) == 15);
		assertEquals(Arrays.asList("悄悄话", "忍者跑酷"), names(list).subList(0, 2));
		loadMore(list);
		// A full second page doubles the list, 15 + 15 = 30.
		await(() -> rows(list) == 30);
	}

	/** B5: 推荐 lists the 19 picks, then the end; the last 4, loaded while the user looks at 最新, show on return. */
	@Test
	public void recommendedPagesToItsEnd() {
		home = Browse.home();
		MyListView list = tab(4, FragmentFive.class);
		await(() -> rows(list) == 15);
		assertEquals(Arrays.asList("美食菜谱", "消除星星"), names(list).subList(0, 2));
		// the store (which answers under its lock) answers only after the user has moved on
		synchronized (store) {
			loadMore(list);
			tab(3, FragmentFour.class);
		}
		// After the delayed reply has landed while 最新 is shown, the return to 推荐 shows 15 + 4 = 19
		// rows.
		Browse.settle();
		tab(4, FragmentFive.class);
		await(() -> rows(list) == 19);
		loadMore(list);
		await(() -> footer(list).contains(end(R.string.allData)));
	}

	/** B2–B4: the home screen closes while 必备, 排行 and 最新 load; their replies then change nothing. */
	@Test
	public void tabsClosedWhileLoading() {
		// The controller is kept so the screen can be paused, stopped and destroyed by hand.
		ActivityController<HomeActivity> screen = Robolectric.buildActivity(HomeActivity.class).setup();
		home = screen.get();
		// All three tabs start loading and the screen is destroyed while the store is held, so
		// every reply comes after destroy.
		synchronized (store) {
			tab(1, FragmentTwo.class);
			tab(2, RankingFragment.class);
			tab(3, FragmentFour.class);
			screen.pause().stop().destroy();
		}
		// The test passes if settling the late replies throws nothing.
		Browse.settle();
	}

	/**
	 * B9: each tab's banner fills with its own pictures; a tap opens the app (type 0) or the link (type 1) and reports the hit,
	 * also when it comes after a tick whose page change is not yet shown.
	 */
	@Test
	public void bannerTapOpensAppOrLinkAndReportsTheHit() throws Exception {
		home = Browse.home();
		MyListView list = tab(0, FragmentOne.class);
		// Adapter position 1 is the banner row; its pager's adapter owns the slide views.
		ADViewpager pager = (ADViewpager) list.getAdapter().getView(1, null, list).findViewById(R.id.vp);
		MyADPagerAdapter slides = (MyADPagerAdapter) pager.getAdapter();
		// a timer tick has just filled the slides: the next comes 5 s later
		await(() -> slides.getAdViews().get(0).getPictureParse() != null);
		// Right after the first slide fills, the fourth slide must still be empty.
		assertEquals(null, slides.getAdViews().get(3).getPictureParse());
		ImageView picture = (ImageView) slides.getAdViews().get(0).findViewById(R.id.image_item);
		await(() -> picture.getDrawable() != null);

		// Slide 0 is of type 0: the tap must open AppDetailActivity on app 101 and log picture id
		// 1 on the store.
		pager.setCurrentItem(0);
		tap(pager);
		Intent detail = shadowOf(home).getNextStartedActivity();
		assertEquals(AppDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(101, ((AppParse) detail.getSerializableExtra("AppParse")).getId());
		await(() -> store.log("setPictureClick").size() == 1);
		assertEquals("1", store.log("setPictureClick").get(0).get("pictureid"));

		// Slide 2 is of type 1: the tap must start ACTION_VIEW on the web picture's address and
		// log picture id 3.
		pager.setCurrentItem(2);
		tap(pager);
		Intent web = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertTrue(web.getDataString().endsWith("/phoneAssistant/banner/web-1.png"));
		await(() -> store.log("setPictureClick").size() == 2);
		assertEquals("3", store.log("setPictureClick").get(1).get("pictureid"));
		pager.setCurrentItem(2);
		// Sleeping 5.1 s, past the 5 s tick, lets a timer tick fire without idling the looper, so
		// its page change is not yet shown when the tap comes.
		Thread.sleep(5100);
		tap(pager);
		assertEquals(Intent.ACTION_VIEW, shadowOf(home).getNextStartedActivity().getAction());

		MyListView ranking = tab(2, RankingFragment.class);
		MyADPagerAdapter rankingSlides = (MyADPagerAdapter) ((ADViewpager) ranking.getAdapter().getView(1, null, ranking)
				.findViewById(R.id.vp)).getAdapter();
		await(() -> rankingSlides.getAdViews().get(0).getPictureParse() != null);
		// The ranking tab's banner must carry its own pictures, the first with id 6.
		assertEquals(6, rankingSlides.getAdViews().get(0).getPictureParse().getId());
	}

	/**
	 * A down and an up 50 ms apart at (50, 50) in the view's coordinates reach its touch handling
	 * as one tap.
	 */
	private static void tap(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, 50, 0));
	}
}
