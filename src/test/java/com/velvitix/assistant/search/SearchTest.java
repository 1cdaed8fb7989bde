/*
 * Robolectric tests of the search screen: hot keywords, keyword paging, and text search with its
 * errors and paging. Each test opens SearchPageActivity from home, or builds it directly, against
 * a freshly started store. Loading runs off the main thread, so the tests wait with await on
 * visible state, such as the grid showing or the spinner going, before reading views. Helpers read
 * the keyword grid, the result fragment in search_contanier, and the app names between the list's
 * header and footer rows.
 */
package com.velvitix.assistant.search;

import static com.velvitix.assistant.Browse.footer;
import static com.velvitix.assistant.Browse.loadMore;
import static com.velvitix.assistant.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.TALREVEL.phoneAssistant.R;
import com.velvitix.assistant.Downloads;
import com.velvitix.assistant.HomeActivity;
import com.velvitix.assistant.PhoneFixture;
import com.velvitix.assistant.TestSupport;
import com.velvitix.assistant.localdb.DatabaseHelper;
import com.velvitix.assistant.model.AppParse;
import com.velvitix.assistant.util.ConstantUtil;
import com.velvitix.assistant.view.MyListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import store.StoreServer;

/** C1 hot keywords, C2 search by text. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	private StoreServer store;

	@Before
	public void setUp() throws Exception {
		// Clears the helper singleton so this test opens a new database instead of the one a
		// previous test used.
		ReflectionHelpers.setStaticField(DatabaseHelper.class, "databaseHelper", null);
		// The network is set before the store starts, so the first requests see Wi-Fi.
		online(true);
		store = TestSupport.startStore();
	}

	@After
	public void tearDown() {
		// the pool's work ends before the next test's fresh database, so that it cannot open the old one
		await(PhoneFixture::idle);
		store.stop();
		// Cleared so a listener set by this test's activity is not seen by the next test.
		ConstantUtil.searchPageListener = null;
	}

	private static void online(boolean on) {
		Downloads.network(on ? ConnectivityManager.TYPE_WIFI : -1);
	}

	/** Home's title bar `search` → SearchPageActivity, keywords shown. */
	private SearchPageActivity openSearch() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.search).performClick();
		Intent next = shadowOf(home).getNextStartedActivity();
		// Checks that the click targets SearchPageActivity before building it from that same
		// intent.
		assertEquals(SearchPageActivity.class.getName(), next.getComponent().getClassName());
		SearchPageActivity s = Robolectric.buildActivity(SearchPageActivity.class, next).setup().get();
		// The grid layout becoming visible marks the end of keyword loading.
		await(() -> s.findViewById(R.id.grid_layout).getVisibility() == View.VISIBLE);
		return s;
	}

	private static List<String> keywords(SearchPageActivity s) {
		GridView grid = (GridView) s.findViewById(R.id.search_guess);
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			// Each grid cell is expected to be a TextView itself.
			out.add(((TextView) grid.getAdapter().getView(i, null, grid)).getText().toString());
		}
		return out;
	}

	private static SearchListFragment results(SearchPageActivity s) {
		// Runs the transaction a click committed, so the fragment can be found straight away.
		s.getSupportFragmentManager().executePendingTransactions();
		return (SearchListFragment) s.getSupportFragmentManager().findFragmentById(R.id.search_contanier);
	}

	/** Waits for the result list and gives the names shown. */
	private static List<String> names(SearchListFragment f) {
		ListView list = (ListView) f.getView().findViewById(R.id.listview);
		// Waits until the spinner is gone, so the list holds the finished result.
		await(() -> f.getView().findViewById(R.id.pb).getVisibility() == View.GONE);
		List<String> out = new ArrayList<String>();
		// Only rows from the header count up to count minus the footer count are read; header and
		// footer views have no AppParse item.
		for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
			out.add(((AppParse) list.getItemAtPosition(i)).getName());
		}
		return out;
	}

	/** C1: search → 12 keywords; 换一批 → the last 2, then wraps; tapping a keyword searches it. */
	@Test
	public void hotKeywordsPageAndSearch() {
		SearchPageActivity s = openSearch();
		List<String> first = keywords(s);
		// Twelve keywords make a page. StoreListTest shows 14 keywords in all, so the next page
		// holds the last 14 - 12 = 2.
		assertEquals(12, first.size());
		assertEquals("清理", first.get(0));
		s.findViewById(R.id.search_guess_bt).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("消除", "相机"), keywords(s));
		s.findViewById(R.id.search_guess_bt).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The second click wraps back to the first page.
		assertEquals(first, keywords(s));
		// The third click shows the two-keyword page again, so grid position 0 is its first
		// keyword.
		s.findViewById(R.id.search_guess_bt).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		GridView grid = (GridView) s.findViewById(R.id.search_guess);
		grid.performItemClick(null, 0, 0);
		assertEquals(List.of("消除星星", "连连看"), names(results(s)));
	}

	/** C2: the typed text, trimmed, is searched: name matches first, then the rest; the keyboard goes. */
	@Test
	public void searchByTextOrdersHitsAndHidesKeyboard() {
		SearchPageActivity s = openSearch();
		InputMethodManager imm = s.getSystemService(InputMethodManager.class);
		EditText box = (EditText) s.findViewById(R.id.search_Keywords);
		// The keyboard is shown first so that hiding it on search can be checked.
		imm.showSoftInput(box, 0);
		// Leading and trailing spaces must be trimmed before the query is sent.
		box.setText("  播放 ");
		s.findViewById(R.id.search_button).performClick();
		assertFalse(shadowOf(imm).isSoftInputVisible());
		assertEquals(List.of("极速播放器", "音乐盒", "视频剪辑", "相机美颜"), names(results(s)));
	}

	/** C2 checks: blank input → toast; no hits → no_search; no network and time-out show in the list's footer. */
	@Test
	public void searchChecksAndErrors() {
		SearchPageActivity s = openSearch();
		((EditText) s.findViewById(R.id.search_Keywords)).setText("   ");
		// Whitespace-only input only shows a toast; no result fragment is needed for this check.
		s.findViewById(R.id.search_button).performClick();
		assertEquals("您输入的搜索内容为空", ShadowToast.getTextOfLatestToast());
		((EditText) s.findViewById(R.id.search_Keywords)).setText("没有这个软件");
		s.findViewById(R.id.search_button).performClick();
		SearchListFragment f = results(s);
		// A query with no hits leaves the list empty and shows the no_search toast.
		assertTrue(names(f).isEmpty());
		assertEquals(s.getString(R.string.no_search), ShadowToast.getTextOfLatestToast());
		// the same box inside the results
		ListView list = (ListView) f.getView().findViewById(R.id.listview);
		// From here, searches use the box inside the results fragment, not the page's own box.
		online(false);
		searchAgain(f, "清理");
		await(() -> footer(list).contains(s.getString(R.string.no_net)));
		online(true);
		// With the network on but the server stopped, the request fails, and the footer shows the
		// time-out text instead of no_net.
		store.stop();
		searchAgain(f, "清理");
		await(() -> footer(list).contains(s.getString(R.string.timeout)));
		// An empty query in the fragment's box gets the same toast as the page's box.
		searchAgain(f, "");
		assertEquals("您输入的搜索内容为空", ShadowToast.getTextOfLatestToast());
	}

	/** C2: "example" (in every package name) pages by 15; the same search again starts over and pages on. */
	@Test
	public void searchAgainAfterLoadMorePagesOn() {
		SearchPageActivity s = openSearch();
		((EditText) s.findViewById(R.id.search_Keywords)).setText("example");
		s.findViewById(R.id.search_button).performClick();
		SearchListFragment f = results(s);
		assertEquals(15, names(f).size());
		MyListView list = (MyListView) f.getView().findViewById(R.id.listview);
		loadMore(list);
		await(() -> names(f).size() == 30);
		// Searching the same text again must reset to the first 15 rows with an empty footer.
		// Loading more afterwards must then reach 30, so paging restarted and was not left at the
		// old offset.
		searchAgain(f, "example");
		assertEquals(15, names(f).size());
		assertEquals("", footer(list));
		loadMore(list);
		await(() -> names(f).size() == 30);
	}

	private static void searchAgain(SearchListFragment f, String query) {
		((EditText) f.getView().findViewById(R.id.search_Keywords)).setText(query);
		f.getView().findViewById(R.id.search_button).performClick();
	}

	/** C1 without network (nothing cached): the spinner goes and the grid shows, empty. */
	@Test
	public void keywordsWithoutNetwork() {
		online(false);
		// Built directly with the network off. The database is new, so no keywords are cached.
		SearchPageActivity s = Robolectric.buildActivity(SearchPageActivity.class).setup().get();
		await(() -> s.findViewById(R.id.grid_layout).getVisibility() == View.VISIBLE);
		// The spinner goes even though loading failed, leaving an empty grid.
		assertEquals(View.GONE, s.findViewById(R.id.pb).getVisibility());
		assertTrue(keywords(s).isEmpty());
	}
}
