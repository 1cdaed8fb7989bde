/*
 * Robolectric tests of the comments tab on the app-detail screen. Each test opens the detail
 * screen from the home list or by app id, switches to the comments page, and then checks list
 * rows, the list footer or the toasts. A local store server is started in setUp and answers the
 * screen's requests. The detail screen's statics are cleared before each test and its listeners
 * dropped after it, so no test sees another's state. Comments added with
 * PhoneAssistantWebService.setAppComment before a load appear in the list, and pausing then
 * resuming the activity makes the screen load again. Results arrive asynchronously, so checks poll
 * with await.
 */
package com.velvitix.assistant.appdetail;

import static com.velvitix.assistant.Browse.footer;
import static com.velvitix.assistant.TestSupport.await;
import static com.velvitix.assistant.appdetail.Details.tap;
import static com.velvitix.assistant.appdetail.Details.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import com.TALREVEL.phoneAssistant.R;
import com.velvitix.assistant.Downloads;
import com.velvitix.assistant.HomeActivity;
import com.velvitix.assistant.TestSupport;
import com.velvitix.assistant.net.PhoneAssistantWebService;
import com.velvitix.assistant.view.MyListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import store.StoreServer;

/** D3 comments, D4 recommend / not recommend, D5 write a comment. */
@RunWith(RobolectricTestRunner.class)
public class CommentTest {

	/**
	 * Some tests stop this server part-way through, so that votes and comments fail or time out.
	 */
	private StoreServer store;

	@Before
	public void setUp() throws Exception {
		store = TestSupport.startStore();
		// Clears the detail screen's statics and the toast record, so each test begins without the
		// previous test's app, install flag or last toast.
		Details.reset();
	}

	@After
	public void tearDown() {
		store.stop();
		Details.unregister();
	}

	/** Taps 评论 and gives the comments page. */
	private static View commentsTab(AppDetailActivity d) {
		// Details.page finds the AppContentFragment by class among the attached fragments and
		// throws AssertionError if none is attached.
		d.findViewById(R.id.tv_tab_reviews).performClick();
		return Details.page(d, AppContentFragment.class);
	}

	/** The comment list, once it has n rows. */
	private static MyListView comments(View page, int n) {
		MyListView list = (MyListView) page.findViewById(R.id.app_comment_list);
		// The wait is for an exact count: with n = 16 and a first page of 15, it keeps polling
		// until the next page has been appended.
		await(() -> rows(list) == n);
		return list;
	}

	private static int rows(ListView l) {
		// Only comment rows are counted, because getCount includes headers and footers; for
		// example 1 header, 15 comments and 1 footer give 17 - 1 - 1 = 15.
		return l.getCount() - l.getHeaderViewsCount() - l.getFooterViewsCount();
	}

	/** "name:text" of comment row i. */
	private static String row(ListView l, int i) {
		// A fresh view is built from the adapter at the offset past the headers, so a row is read
		// even when it is not on screen.
		View v = l.getAdapter().getView(l.getHeaderViewsCount() + i, null, l);
		return text(v, R.id.app_comment_user_name) + ":" + text(v, R.id.app_comment_content);
	}

	/** Scrolls to the end of the list and lets it stop there. */
	private static void scrollToEnd(MyListView l) {
		// Selecting the last position and building its row, then reporting SCROLL_STATE_IDLE,
		// mimics a user whose scroll comes to rest at the bottom, which is what MyListView's
		// load-more reacts to.
		l.setSelection(l.getCount() - 1);
		Downloads.row(l, l.getCount() - 1);
		l.onScrollStateChanged(l, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** D3: a NO.1 row → detail → 评论: the comments newest first, with the nickname or 匿名用户. */
	@Test
	public void commentsTabShowsComments() {
		MyListView list = comments(commentsTab(Details.fromHome(101).get()), 3);
		assertEquals("匿名用户:还行", row(list, 0));
		assertEquals("小红:好用, 就是广告有点多", row(list, 1));
		assertEquals("小明:清理得很干净, 手机快多了", row(list, 2));
	}

	/** D3: 15 a page; scrolling to the end loads the rest, then says all is loaded; a user without nickname shows by id. */
	@Test
	public void commentsArePaged() throws Exception {
		// Adds 16 comments for app 110 from user 7: one full page of 15 plus a second page of 1.
		for (int i = 1; i <= 16; i++) {
			PhoneAssistantWebService.setAppComment(110, 7, 80, "评论" + i);
		}
		MyListView list = comments(commentsTab(Details.open(Details.byId(110)).get()), 15);
		// Newest first: 评论16 heads the first page, which ends at 评论2, so 评论1 arrives only with the
		// second page.
		assertEquals("用户ID: 7:评论16", row(list, 0));
		scrollToEnd(list);
		await(() -> rows(list) == 16);
		assertEquals("用户ID: 7:评论1", row(list, 15));
		// A second scroll at the end finds nothing more, and the footer then carries the allData
		// text.
		scrollToEnd(list);
		String all = list.getContext().getString(R.string.allData);
		await(() -> footer(list).contains(all));
	}

	/** D3: back on the screen after all was loaded, the first page is reloaded and a new comment can be loaded after it. */
	@Test
	public void resumeLoadsMoreAgain() throws Exception {
		// Exactly 15 comments fill one page, so the first load-more brings nothing and sets the
		// all-loaded footer.
		for (int i = 1; i <= 15; i++) {
			PhoneAssistantWebService.setAppComment(110, 7, 80, "评论" + i);
		}
		ActivityController<AppDetailActivity> c = Details.open(Details.byId(110));
		MyListView list = comments(commentsTab(c.get()), 15);
		scrollToEnd(list);
		String all = list.getContext().getString(R.string.allData);
		await(() -> footer(list).contains(all));
		PhoneAssistantWebService.setAppComment(110, 7, 80, "评论16");
		// Pausing and resuming the activity reloads the first page, which now starts with 评论16.
		c.pause().resume();
		await(() -> row(list, 0).endsWith("评论16"));
		// After the reload the first page holds 评论16 down to 评论2, so the all-loaded footer must be
		// gone for the next scroll to fetch 评论1 as row 16.
		assertFalse(footer(list).contains(all));
		scrollToEnd(list);
		await(() -> rows(list) == 16);
	}

	/** D3 offline: a later page is not the cached first page again; it says there is no network. */
	@Test
	public void offlineLoadMoreSaysNoNetwork() {
		MyListView list = comments(commentsTab(Details.open(Details.byId(101)).get()), 3);
		// The first page is already shown, so only the load-more request is made without a
		// network.
		Downloads.network(-1);
		scrollToEnd(list);
		String noNet = list.getContext().getString(R.string.no_net);
		await(() -> footer(list).contains(noNet));
		// The three rows stay three: the cached first page is not appended a second time.
		assertEquals(3, rows(list));
	}

	/** D3 errors: no comments → the empty footer; no network (nothing cached) and time-out show in the footer. */
	@Test
	public void commentErrorsShowInTheFooter() {
		// App 104 has no comments, so the first load ends with the error footer shown.
		ActivityController<AppDetailActivity> c = Details.open(Details.byId(104));
		MyListView list = (MyListView) commentsTab(c.get()).findViewById(R.id.app_comment_list);
		await(list::isError_footer_isShow);
		// Offline with nothing cached, the reload puts no_net in the footer.
		Downloads.network(-1);
		c.pause().resume();
		String noNet = list.getContext().getString(R.string.no_net);
		await(() -> footer(list).contains(noNet));
		// Wi-Fi is back but the server is stopped, so the reload's footer shows the timeout text.
		Downloads.network(ConnectivityManager.TYPE_WIFI);
		store.stop();
		c.pause().resume();
		String timeout = list.getContext().getString(R.string.timeout);
		await(() -> footer(list).contains(timeout));
	}

	/** D4: on an installed app 推荐 counts once; then both buttons say it is done. A new screen: 不推荐 once. */
	@Test
	public void recommendAndNotRecommendOnce() {
		// Installing com.example.cleaner is what lets app 101 take votes. App 105 in another test
		// is refused with the same package installed.
		Downloads.install("com.example.cleaner", 32);
		HomeActivity home = Details.home();
		ActivityController<AppDetailActivity> c = Details.fromHome(home, 101);
		View page = commentsTab(c.get());
		View yes = page.findViewById(R.id.tuijiantv);
		View no = page.findViewById(R.id.butuijiantv);
		// The counts come from the server: 48 before the vote and 49 after one successful 推荐.
		assertEquals("推荐：48", text(page, R.id.tuijiantv));
		assertEquals("推荐成功!", tap(yes));
		assertEquals("推荐：49", text(page, R.id.tuijiantv));
		// After one vote both buttons answer recommended_operation, so a second vote of either
		// kind is refused on this screen.
		assertEquals(home.getString(R.string.recommended_operation), tap(yes));
		assertEquals(home.getString(R.string.recommended_operation), tap(no));
		c.pause().stop().destroy();

		// A new detail screen from the same home is not blocked: the count stays 49, and 不推荐 is
		// accepted once, raising its count to 4.
		page = commentsTab(Details.fromHome(home, 101).get());
		yes = page.findViewById(R.id.tuijiantv);
		no = page.findViewById(R.id.butuijiantv);
		assertEquals("推荐：49", text(page, R.id.tuijiantv));
		assertEquals("不推荐成功!", tap(no));
		assertEquals("不推荐：4", text(page, R.id.butuijiantv));
		assertEquals(home.getString(R.string.not_recommended_operation), tap(no));
		assertEquals(home.getString(R.string.not_recommended_operation), tap(yes));
	}

	/** D4/D5 checks: app not installed → uninstall_app_tips, the buttons stay usable; server down → 提交失败!. */
	@Test
	public void votesNeedTheAppInstalled() {
		Downloads.install("com.example.cleaner", 32);
		// App 105 is not the installed package, so 推荐, 不推荐 and 写评论 each answer uninstall_app_tips.
		ActivityController<AppDetailActivity> c = Details.open(Details.byId(105));
		View page = commentsTab(c.get());
		String tips = c.get().getString(R.string.uninstall_app_tips);
		for (int id : new int[] { R.id.tuijiantv, R.id.butuijiantv, R.id.appcommenttv }) {
			View v = page.findViewById(id);
			assertEquals(tips, tap(v));
			// A refusal leaves the button clickable, so the user can try again.
			assertTrue(v.isClickable());
		}
		c.pause().stop().destroy();
		View yes = commentsTab(Details.open(Details.byId(101)).get()).findViewById(R.id.tuijiantv);
		// The server is stopped after the page has loaded, so only the vote request fails; it
		// toasts 提交失败! and leaves the button clickable.
		store.stop();
		assertEquals("提交失败!", tap(yes));
		assertTrue(yes.isClickable());
	}

	/** D4: the screen is closed while the vote's answer waits to be shown: it is dropped. */
	@Test
	public void voteAnsweredAfterTheScreenCloses() throws Exception {
		Downloads.install("com.example.cleaner", 32);
		ActivityController<AppDetailActivity> c = Details.open(Details.byId(101));
		commentsTab(c.get()).findViewById(R.id.tuijiantv).performClick();
		AppContentFragment f = (AppContentFragment) c.get().getSupportFragmentManager().getFragments().stream()
				.filter(AppContentFragment.class::isInstance).findFirst().get();
		// Waits until appCommentHandler has a message with what 2 queued, then destroys the
		// activity before the main looper delivers it.
		Downloads.until(() -> f.appCommentHandler.hasMessages(2));
		c.pause().stop().destroy();
		// Idling delivers the queued message to the destroyed screen; the test passes as long as
		// nothing is thrown.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** D5: 写评论 → grade 0–100 and text checked → sent; back on the detail the comment is first. Server down → fails. */
	@Test
	public void writeComment() {
		Downloads.install("com.example.cleaner", 32);
		ActivityController<AppDetailActivity> c = Details.fromHome(101);
		View page = commentsTab(c.get());
		MyListView list = comments(page, 3);
		SendCommentAvtivity s = write(c.get(), page);
		// Grade 101 is outside 0–100 and is refused with gradevalueerr.
		assertEquals(s.getString(R.string.gradevalueerr), submit(s, "101", "很好用"));
		// Text of two spaces counts as empty and gets commentnull.
		assertEquals(s.getString(R.string.commentnull), submit(s, "90", "  "));
		// tap() is not used here because it waits for a toast. Resetting first makes the null
		// check below see only what the submit itself produced.
		ShadowToast.reset();
		((EditText) s.findViewById(R.id.commentet)).setText("很好用"); // grade 90 as before
		s.findViewById(R.id.submitbt).performClick();
		assertNull(ShadowToast.getTextOfLatestToast()); // the tap does not wait for the answer
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(s.getString(R.string.commentsuccess), ShadowToast.getTextOfLatestToast());
		// A successful send closes the send screen.
		assertTrue(s.isFinishing());
		// Resuming the detail screen reloads the comments; the new anonymous one heads the list as
		// the fourth row.
		c.pause().resume();
		await(() -> rows(list) == 4);
		assertEquals("匿名用户:很好用", row(list, 0));

		s = write(c.get(), page);
		store.stop();
		// With an empty grade and the server stopped the answer is commentfail, not gradevalueerr,
		// so an empty grade passes the grade check.
		assertEquals(s.getString(R.string.commentfail), submit(s, "", "还不错"));
	}

	/**
	 * Tapping 写评论 starts SendCommentAvtivity, which is then built from that same intent. The appid
	 * check is fixed at 101, so this helper serves only app 101.
	 */
	private static SendCommentAvtivity write(AppDetailActivity d, View page) {
		page.findViewById(R.id.appcommenttv).performClick();
		Intent next = shadowOf(d).getNextStartedActivity();
		assertEquals(101, next.getLongExtra("appid", 0));
		return Robolectric.buildActivity(SendCommentAvtivity.class, next).setup().get();
	}

	/**
	 * Fills both fields, taps submit, and returns the first toast shown after the tap.
	 */
	private static String submit(SendCommentAvtivity s, String grade, String comment) {
		((EditText) s.findViewById(R.id.gradeet)).setText(grade);
		((EditText) s.findViewById(R.id.commentet)).setText(comment);
		return tap(s.findViewById(R.id.submitbt));
	}
}
