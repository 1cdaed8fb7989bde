/*
 * Covers the app detail screen: its info page, the bottom download button and the 猜你喜欢 grid.
 * Details helpers open it against a store server started per test. setUp starts the server before
 * Details.reset, and tearDown stops it and then calls Details.unregister. Downloads and Details
 * set the network type and installed packages and report download starts. await pumps the main
 * looper while the loads run in the background.
 */
package com.velvitix.assistant.appdetail;

import static com.velvitix.assistant.TestSupport.await;
import static com.velvitix.assistant.appdetail.Details.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RatingBar;

import com.TALREVEL.phoneAssistant.R;
import com.velvitix.assistant.Downloads;
import com.velvitix.assistant.HomeActivity;
import com.velvitix.assistant.TestSupport;
import com.velvitix.assistant.localdb.PhoneAssistantContentProvider;
import com.velvitix.assistant.model.AppParse;
import com.velvitix.assistant.util.ConstantUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.ThreadPoolExecutor;

import store.StoreServer;

/** D1 app detail, D2 the bottom button, D6 guess-you-like. */
@RunWith(RobolectricTestRunner.class)
public class AppDetailTest {

	private StoreServer store;

	@Before
	public void setUp() throws Exception {
		store = TestSupport.startStore();
		Details.reset();
	}

	@After
	public void tearDown() {
		store.stop();
		Details.unregister();
	}

	/** D1: a NO.1 row → detail: title, facts, description toggle, 3 screenshots, the tabs. */
	@Test
	public void rowOpensDetail() {
		AppDetailActivity d = Details.fromHome(101).get();
		assertEquals("超级清理", text(d, R.id.titletv));
		View page = Details.page(d, AppDetailFragment.class);
		assertEquals("超级清理", text(page, R.id.app_detail_info_name));
		assertEquals("3.2", text(page, R.id.appversiontv));
		assertEquals("系统工具", text(page, R.id.apptypenametv));
		assertEquals("5200+", text(page, R.id.downloadtimestv));
		assertEquals("2014-06-12", text(page, R.id.updatedatetv));
		assertEquals("清风工作室", text(page, R.id.authortv));
		assertEquals(10, ((RatingBar) page.findViewById(R.id.small_ratingbar)).getProgress());
		View toggle = page.findViewById(R.id.app_detail_miaoshu_bt);
		View remark = page.findViewById(R.id.app_detail_jieshao_content);
		// The toggle alternates. The first tap shows the description and relabels the button
		// 收起..., and the second tap hides the description again.
		toggle.performClick();
		assertEquals(View.VISIBLE, remark.getVisibility());
		assertEquals("收起...", text(page, R.id.app_detail_miaoshu_bt));
		toggle.performClick();
		assertEquals(View.GONE, remark.getVisibility());
		ImageView shot3 = (ImageView) page.findViewById(R.id.fragment_appdetail_image3);
		// Screenshots load in the background. Three are expected, so slot 3 gets a drawable and
		// slot 4 stays gone.
		await(() -> shot3.getDrawable() != null);
		assertEquals(View.GONE, page.findViewById(R.id.fragment_appdetail_image4).getVisibility());
		// The download bar must hide on the 猜你喜欢 tab and reappear on the reviews tab.
		d.findViewById(R.id.tv_tab_guess).performClick();
		assertEquals(View.GONE, d.findViewById(R.id.download_layout).getVisibility());
		d.findViewById(R.id.tv_tab_reviews).performClick();
		assertEquals(View.VISIBLE, d.findViewById(R.id.download_layout).getVisibility());
	}

	/** D1: an app without screenshots shows the placeholder; a banner's app with no cached row opens a second time. */
	@Test
	public void placeholderAndNoCachedRow() {
		// App 104 has no screenshots, so slot 1 gets the placeholder from appPictureUrl, set in
		// startStore, and slot 2 is gone.
		AppDetailActivity d = Details.open(Details.byId(104)).get();
		View page = Details.page(d, AppDetailFragment.class);
		ImageView shot1 = (ImageView) page.findViewById(R.id.fragment_appdetail_image1);
		await(() -> shot1.getDrawable() != null);
		assertEquals(View.GONE, page.findViewById(R.id.fragment_appdetail_image2).getVisibility());
		// a banner's app opened again within 5 minutes: the cache is asked first and has no row
		Details.open(Details.byId(305)).pause().stop().destroy();
		AppDetailActivity again = Details.open(Details.byId(305)).get();
		assertFalse(again.isFinishing());
		assertEquals("史记选读", text(again, R.id.titletv));
	}

	/** D1: the screen left before the detail came and opened again: the detail is shown. */
	@Test
	public void detailShownAfterComingBack() {
		ActivityController<AppDetailActivity> c;
		synchronized (ConstantUtil.class) { // the load waits here (installed apps) until the screen has stopped
			c = Robolectric.buildActivity(AppDetailActivity.class, Details.byId(101)).setup().pause().stop();
		}
		// Casting to ThreadPoolExecutor lets the test wait until no load task is still running
		// before the screen comes back.
		ThreadPoolExecutor pool = (ThreadPoolExecutor) ConstantUtil.getWebDataPool;
		await(() -> pool.getActiveCount() == 0);
		// The detail that arrived while the screen was stopped must show after restart and resume,
		// and the hidden progress bar marks that.
		AppDetailActivity d = c.restart().resume().get();
		await(() -> d.findViewById(R.id.detail_progressbar).getVisibility() == View.GONE);
		assertEquals("超级清理", text(d, R.id.titletv));
	}

	/** D1 failures close the screen with a toast: unknown app, no network (nothing cached), server not answering. */
	@Test
	public void failuresCloseTheScreen() {
		// Three causes in turn: unknown id 999, no network (-1) with nothing cached for 101, and a
		// stopped server for 105. Wi-Fi is restored before the last case, so only the server
		// fails.
		closes(999);
		Downloads.network(-1);
		closes(101);
		Downloads.network(ConnectivityManager.TYPE_WIFI);
		store.stop();
		closes(105);
	}

	private static void closes(long id) {
		// Clearing earlier toasts ensures the text checked comes from this opening.
		ShadowToast.reset();
		assertTrue(Details.open(Details.byId(id)).get().isFinishing());
		assertEquals("未获取到数据，请检查网络，重新尝试！", ShadowToast.getTextOfLatestToast());
	}

	/** D2: the label follows the app's state: installed → 打开; else 免费下载, tapped on Wi-Fi → 下载中 (service started), tapped → 继续. */
	@Test
	public void bottomButtonFollowsState() {
		// With the cleaner installed at version 32, detail 101 must offer the open label.
		Downloads.install("com.example.cleaner", 32);
		HomeActivity home = Details.home();
		ActivityController<AppDetailActivity> c = Details.fromHome(home, 101);
		assertEquals(home.getString(R.string.open), text(c.get(), R.id.bt_free_down));
		c.pause().stop().destroy();
		AppDetailActivity d = Details.fromHome(home, 105).get();
		View button = d.findViewById(R.id.bt_free_down);
		assertEquals(d.getString(R.string.free_download), text(d, R.id.bt_free_down));
		// The first tap on Wi-Fi must start the download for 105 and show downloading. The second
		// tap must show continuedownload.
		button.performClick();
		assertEquals(d.getString(R.string.downloading), text(d, R.id.bt_free_down));
		assertEquals(105, Details.downloadStarted());
		button.performClick();
		assertEquals(d.getString(R.string.continuedownload), text(d, R.id.bt_free_down));
	}

	/** D2 checks: no network → nonet_tips; mobile data → the traffic dialog first. */
	@Test
	public void bottomButtonChecksTheNetwork() {
		AppDetailActivity d = Details.open(Details.byId(105)).get();
		Downloads.network(-1);
		assertEquals(d.getString(R.string.nonet_tips), Details.tap(d.findViewById(R.id.bt_free_down)));
		Downloads.network(ConnectivityManager.TYPE_MOBILE);
		// On mobile data the first tap only raises the traffic dialog. The label stays
		// free_download until the positive button is pressed and the looper is idled.
		d.findViewById(R.id.bt_free_down).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(d.getString(R.string.traffic_tips), shadowOf(dialog).getMessage().toString());
		assertEquals(d.getString(R.string.free_download), text(d, R.id.bt_free_down));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(d.getString(R.string.downloading), text(d, R.id.bt_free_down));
	}

	/** D6: 猜你喜欢 shows 9 in a grid; the button brings the next 9, then the last one; a cell tap downloads. */
	@Test
	public void guessYouLikePages() {
		// The grid pages by 9. The first page starts with 美食菜谱, the second starts with id 110, and
		// the third holds a single cell, with the button still visible.
		View page = guessTab(Details.fromHome(101).get(), 9);
		GridView grid = (GridView) page.findViewById(R.id.app_guess);
		assertEquals("美食菜谱", ((AppParse) grid.getAdapter().getItem(0)).getName());
		page.findViewById(R.id.app_guess_bt).performClick();
		await(() -> ((AppParse) grid.getAdapter().getItem(0)).getId() == 110);
		page.findViewById(R.id.app_guess_bt).performClick();
		await(() -> grid.getAdapter().getCount() == 1);
		assertEquals(View.VISIBLE, page.findViewById(R.id.app_guess_bt).getVisibility());
		// A fresh view for cell 0 is clicked, which must start the download of app 304 and show
		// the cell's progress bar.
		View cell = grid.getAdapter().getView(0, null, grid);
		cell.performClick();
		assertEquals(304, Details.downloadStarted());
		assertEquals(View.VISIBLE, cell.findViewById(R.id.app_guess_progressBar).getVisibility());
	}

	/** D6: a downloading cell paused while the tab, shown again, reloads: the cell is paused. */
	@Test
	public void guessPausedWhileReloading() {
		// Seeds a download row for app 113, at 1000 of 470,000 bytes with install state 1, before
		// the detail opens.
		AppParse app = new AppParse();
		app.setId(113);
		app.setAppSize(470000);
		app.setLocalSize(1000);
		app.setInstallStat(1);
		new PhoneAssistantContentProvider(RuntimeEnvironment.getApplication()).insertDownloadApp(app);
		AppDetailActivity d = Details.open(Details.byId(101)).get();
		GridView grid = (GridView) guessTab(d, 9).findViewById(R.id.app_guess);
		// Switching to reviews and back shows the guess tab again. A tap on the first cell must
		// then leave its state at 3.
		d.findViewById(R.id.tv_tab_reviews).performClick();
		d.findViewById(R.id.tv_tab_guess).performClick();
		grid.getAdapter().getView(0, null, grid).performClick();
		assertEquals(3, ((AppParse) grid.getAdapter().getItem(0)).getInstallStat());
	}

	/** D6: offline with 4 guess rows cached, they show and the button hides; later pages fail with their toasts. */
	@Test
	public void guessYouLikeShortPageAndErrors() {
		PhoneAssistantContentProvider db = new PhoneAssistantContentProvider(RuntimeEnvironment.getApplication());
		// Four apps are cached through insertApp with the arguments 0, 0, 5, 8. Offline, the tab
		// must show exactly these 4 cells and hide the button.
		for (long id : new long[] { 101, 113, 202, 116 }) {
			AppParse app = new AppParse();
			app.setId(id);
			app.setName("app" + id);
			app.setPackageName("com.example.app" + id);
			db.insertApp(app, 0, 0, 5, 8);
		}
		Downloads.network(-1);
		ActivityController<AppDetailActivity> c = Details.open(Details.byId(101));
		View page = guessTab(c.get(), 4);
		assertEquals(View.GONE, page.findViewById(R.id.app_guess_bt).getVisibility());
		c.pause().stop().destroy();

		// Back online, a new screen gets 9 cells and the button. Each later failure is then read
		// from its toast: first offline, then with the server stopped.
		Downloads.network(ConnectivityManager.TYPE_WIFI);
		page = guessTab(Details.open(Details.byId(101)).get(), 9);
		assertEquals(View.VISIBLE, page.findViewById(R.id.app_guess_bt).getVisibility());
		Downloads.network(-1);
		assertEquals("网络连接异常，请确认网络连接后重试！", Details.tap(page.findViewById(R.id.app_guess_bt)));
		Downloads.network(ConnectivityManager.TYPE_WIFI);
		store.stop();
		assertEquals("网络连接超时，请稍后重试！", Details.tap(page.findViewById(R.id.app_guess_bt)));
	}

	/** Taps the 猜你喜欢 tab and waits for n cells. */
	private static View guessTab(AppDetailActivity d, int n) {
		// The grid adapter must already be set when the tab shows. Otherwise getCount throws
		// inside await, which does not catch it.
		d.findViewById(R.id.tv_tab_guess).performClick();
		View page = Details.page(d, AppDtGuessFragment.class);
		GridView grid = (GridView) page.findViewById(R.id.app_guess);
		await(() -> grid.getAdapter().getCount() == n);
		return page;
	}
}
