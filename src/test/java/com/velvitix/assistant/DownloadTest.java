/*
 * Robolectric tests that drive the app's download features through its screens: the row buttons of
 * the home lists, the one-key mode, the detail button, the download dialog and the queue inside
 * DownloadManageService. Each test begins with Downloads.start, which clears the download statics
 * and starts the local store server, and ends with Downloads.stop, which cancels every download
 * task and waits for it so no thread outlives its test. A tap only queues a service start, so a
 * test calls Downloads.followServiceStarts after it to hand the start to the one service instance.
 * await then polls row labels until the download threads and the main looper produce the expected
 * text. Rows are read through Downloads.row, which lays a list out at the tall screen size set in
 * @Config.
 */
package com.velvitix.assistant;

import static com.velvitix.assistant.Downloads.label;
import static com.velvitix.assistant.Downloads.position;
import static com.velvitix.assistant.Downloads.row;
import static com.velvitix.assistant.TestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.TALREVEL.phoneAssistant.R;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpServer;
import com.velvitix.assistant.appdetail.AppDetailActivity;
import com.velvitix.assistant.appdetail.Details;
import com.velvitix.assistant.appmanager.DownloadAppManagerActivity;
import com.velvitix.assistant.appmanager.DownloadDialogActivity;
import com.velvitix.assistant.fragment.RankingFragment;
import com.velvitix.assistant.fragment.FragmentTwo;
import com.velvitix.assistant.localdb.PhoneAssistantContentProvider;
import com.velvitix.assistant.model.AppParse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import store.StoreServer;

/**
 * E1 the row's download button, E2 one-key download, E5 the download dialog, H4 the download queue, H5 the engine.
 * A tall screen keeps every row of a list on screen (updateView redraws only those).
 */
@Config(qualifiers = "w480dp-h4000dp")
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	/**
	 * Tests that restart the server on the same port assign the new instance here, so tearDown
	 * stops the one that is running.
	 */
	private StoreServer store;

	@Before
	public void setUp() throws Exception {
		// The statics are cleared before any screen of the app reads them, and only then is the
		// server started.
		store = Downloads.start();
	}

	@After
	public void tearDown() {
		// Every started task must finish before the server stops; otherwise a download thread
		// could still write files or records during the next test.
		Downloads.stop(store);
	}

	/** E1: NO.1 lists the assistant itself (已安装, its button disabled); its row view reused for 极速播放器 can be tapped. */
	@Test
	public void reusedOwnRowCanBeTapped() throws Exception {
		// The first entry of list "1" in the store JSON is set to 1; the test then finds that
		// entry as the row 第一特助.
		JsonObject data = JsonParser.parseString(Files.readString(Paths.get("stubs/server/store.json"))).getAsJsonObject();
		data.getAsJsonObject("lists").getAsJsonArray("1").set(0, new JsonPrimitive(1));
		// The placeholder image and the edited store.json go side by side into a temporary folder,
		// and the server is restarted with that file.
		Path dir = Files.createTempDirectory("store");
		Files.copy(Paths.get("stubs/server/placeholder.png"), dir.resolve("placeholder.png"));
		Path file = Files.writeString(dir.resolve("store.json"), data.toString());
		// Stopping the server first frees the port, and the new server binds the same port so the
		// URLs the app builds still reach it.
		store.stop();
		store = new StoreServer(file.toString(), store.getPort()).start();
		HomeActivity home = Downloads.home();
		ListView list = (ListView) home.findViewById(R.id.listview);
		int self = position(list, "第一特助");
		View own = row(list, self);
		assertEquals("已安装", label(list, self, R.id.app_price));
		assertFalse(own.findViewById(R.id.download_img).isEnabled());
		// This binds the 极速播放器 item into the very view that showed the disabled own row, as
		// scrolling would. The button must come back enabled, so the adapter has to set the
		// enabled state on every bind, not only disable it.
		list.getAdapter().getView(position(list, "极速播放器"), own, list);
		assertTrue(own.findViewById(R.id.download_img).isEnabled());
	}

	/** E1 + H5: NO.1 list, tap 超级清理's button → downloaded → the installer opens (it may read the apk), the row offers 安装, the log is sent. */
	@Test
	public void rowButtonDownloadsTheApk() throws Exception {
		HomeActivity home = Downloads.home();
		ListView list = (ListView) home.findViewById(R.id.listview);
		int pos = position(list, "超级清理");
		// The tap queues exactly one start of DownloadManageService, and nothing runs until
		// followServiceStarts hands it over.
		row(list, pos).findViewById(R.id.download_img).performClick();
		assertEquals(1, Downloads.followServiceStarts());
		// Right after the start, and before the task reports any progress, the row shows 0%.
		assertEquals("0%", label(list, pos, R.id.app_price));
		await(() -> "安装".equals(label(list, pos, R.id.app_price)));
		// app() gives id 101 a size of 412000 bytes, and apk() fills that length with its
		// repeating pattern, so the byte-for-byte comparison checks that the whole file arrived.
		AppParse app = Downloads.app(store, 101);
		assertArrayEquals(Downloads.apk(app, 412000), Files.readAllBytes(new File(app.getLocalUrl()).toPath()));
		// started() drains the application's queue of started activities until it reaches the
		// ACTION_VIEW intent of the installer.
		Intent installer = Downloads.started(Intent.ACTION_VIEW);
		Downloads.opens(installer, new File(app.getLocalUrl()), 412000);
		// One statistic row for 101, and one setSoftLog1 request carrying appid "101", show that
		// the finished download was recorded locally once and reported to the server once.
		await(() -> new PhoneAssistantContentProvider(home).queryDownloadStatistic(101).size() == 1);
		assertEquals(1, store.log("setSoftLog1").size());
		assertEquals("101", store.log("setSoftLog1").get(0).get("appid"));
	}

	/**
	 * E1 + H5: the row shows the progress (N%) while the file grows, and a tap on it then opens the download dialog;
	 * the detail's bar shows the progress of the detail's download.
	 */
	@Test
	public void rowAndDetailShowTheProgress() {
		HomeActivity home = Downloads.home();
		ListView list = (ListView) home.findViewById(R.id.listview);
		int pos = position(list, "超级清理");
		row(list, pos).findViewById(R.id.download_img).performClick();
		Downloads.followServiceStarts();
		// The pattern accepts 1% to 99% only, so the wait ends while the file is partly written,
		// never at 0% and never on 安装.
		await(() -> label(list, pos, R.id.app_price).matches("[1-9][0-9]?%"));
		// A second tap on a running row queues no service start; it starts DownloadDialogActivity
		// instead.
		row(list, pos).findViewById(R.id.download_img).performClick();
		assertEquals(DownloadDialogActivity.class.getName(), Downloads.nextActivity(home).getComponent().getClassName());

		// The detail screen of 105 starts a second, separate download, and its own progress text
		// must also reach 1% to 99%.
		AppDetailActivity d = Details.fromHome(home, 105).get();
		d.findViewById(R.id.bt_free_down).performClick();
		Downloads.followServiceStarts();
		TextView bar = (TextView) d.findViewById(R.id.textView_progressBar);
		await(() -> bar.getText().toString().matches("[1-9][0-9]?%"));
	}

	/** E1 checks: no network → nonet_tips; mobile network → traffic_tips first; too little space → lessacailalbleexteral. */
	@Test
	public void rowButtonChecksNetworkAndSpace() {
		HomeActivity home = Downloads.home();
		ListView list = (ListView) home.findViewById(R.id.listview);
		View button = row(list, position(list, "超级清理")).findViewById(R.id.download_img);
		// With -1 no network is active, so the tap only shows the nonet_tips toast and queues no
		// service start.
		Downloads.network(-1);
		button.performClick();
		assertEquals(home.getString(R.string.nonet_tips), ShadowToast.getTextOfLatestToast());
		assertEquals(0, Downloads.followServiceStarts());

		// On a mobile network with 50 MB free, the tap first asks through a traffic_tips dialog
		// instead of starting at once.
		Downloads.network(ConnectivityManager.TYPE_MOBILE);
		Downloads.freeMegabytes(50);
		button.performClick();
		int started = 0;
		// The traffic_tips dialog may be shown up to twice; each pass checks that the latest
		// dialog carries that text, taps its positive button and idles the main looper so the
		// posted work runs. The loop ends as soon as a confirm leads to a service start.
		for (int i = 0; i < 2 && started == 0; i++) {
			AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(home.getString(R.string.traffic_tips), shadowOf(dialog).getMessage().toString());
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			started = Downloads.followServiceStarts();
		}
		// The start reaches the service, which finds 50 MB too little: it shows
		// lessacailalbleexteral and leaves queryDownloadApp(1) empty.
		assertEquals(1, started);
		assertEquals(home.getString(R.string.lessacailalbleexteral), ShadowToast.getTextOfLatestToast());
		assertTrue(new PhoneAssistantContentProvider(home).queryDownloadApp(1).isEmpty());
	}

	/**
	 * E1 check on the detail: too little space → the toast, and the detail button and the row show 免费下载 / 下载 again;
	 * for a paused download (its part on disk) they show 继续 again.
	 */
	@Test
	public void detailButtonWithTooLittleSpaceGoesBack() throws Exception {
		// 105 gets 204800 bytes on disk and a download record with state 3, so its detail and row
		// offer 继续.
		Downloads.downloaded(store, 105, 204800, 3);
		HomeActivity home = Downloads.home();
		ListView list = (ListView) home.findViewById(R.id.listview);
		int pos = position(list, "超级清理");
		AppDetailActivity d = Details.fromHome(home, 101).get();
		// Space is lowered only after home is up. The refusal happens inside the service, which is
		// why one start is still counted.
		Downloads.freeMegabytes(50);
		d.findViewById(R.id.bt_free_down).performClick();
		assertEquals(1, Downloads.followServiceStarts());
		assertEquals(home.getString(R.string.lessacailalbleexteral), ShadowToast.getTextOfLatestToast());
		// After the refusal, both the detail button and the NO.1 row of 超级清理 go back to the labels
		// they showed before the tap.
		assertEquals(d.getString(R.string.free_download), ((TextView) d.findViewById(R.id.bt_free_down)).getText().toString());
		assertEquals("下载", label(list, pos, R.id.app_price));

		// For 105, whose partial file and record stay, the same refusal brings back 继续 rather than
		// 免费下载.
		AppDetailActivity paused = Details.fromHome(home, 105).get();
		paused.findViewById(R.id.bt_free_down).performClick();
		assertEquals(1, Downloads.followServiceStarts());
		assertEquals(home.getString(R.string.lessacailalbleexteral), ShadowToast.getTextOfLatestToast());
		assertEquals("继续", ((TextView) paused.findViewById(R.id.bt_free_down)).getText().toString());
		assertEquals("继续", label(list, position(list, "极速播放器"), R.id.app_price));
	}

	/** E2: 一键 shows boxes on the rows not yet downloaded; the ticked apps are downloaded, and the label is 一键 again. */
	@Test
	public void oneKeyDownloadsTheTickedApps() throws Exception {
		// 105 is written whole (730000 bytes, its full size) with state 4, so one-key gives its
		// row no box.
		Downloads.downloaded(store, 105, 730000, 4);
		HomeActivity home = Downloads.home();
		ListView list = (ListView) home.findViewById(R.id.listview);
		TextView oneKey = (TextView) ((View) list.getParent()).findViewById(R.id.one_key_text);
		// The first tap enters select mode: the label turns to 安装 and boxes appear on rows that
		// are not downloaded.
		oneKey.performClick();
		assertEquals("安装", oneKey.getText().toString());
		assertEquals(View.GONE, row(list, position(list, "极速播放器")).findViewById(R.id.checkBoxSelect).getVisibility());
		int cleaner = position(list, "超级清理"), weather = position(list, "天气预报");
		row(list, cleaner).findViewById(R.id.checkBoxSelect).performClick();
		row(list, weather).findViewById(R.id.checkBoxSelect).performClick();
		// The second tap starts only the ticked apps, one service start each, and puts 一键 back on
		// the label.
		oneKey.performClick();
		assertEquals("一键", oneKey.getText().toString());
		assertEquals(2, Downloads.followServiceStarts());
		await(() -> "安装".equals(label(list, cleaner, R.id.app_price)) && "安装".equals(label(list, weather, R.id.app_price)));
	}

	/** E2 on 必备: a ticked row stays ticked when the list reuses its view for a section's first row, so it is downloaded. */
	@Test
	public void mustHaveOneKeyKeepsTheTickOnAReusedRow() {
		HomeActivity home = Downloads.home();
		ListView list = Downloads.tab(home, 1, FragmentTwo.class);
		TextView oneKey = (TextView) ((View) list.getParent()).findViewById(R.id.one_key_text);
		oneKey.performClick();
		// From the row below 超级清理, the search looks for the first row whose section title
		// class_part_name is visible, which is the first row of a section.
		int cleaner = position(list, "超级清理"), top = cleaner + 1;
		while (row(list, top).findViewById(R.id.class_part_name).getVisibility() != View.VISIBLE) {
			top++;
		}
		View ticked = row(list, cleaner);
		ticked.findViewById(R.id.checkBoxSelect).performClick();
		list.getAdapter().getView(top, ticked, list); // scrolling: the list binds that row into the ticked view
		// Rebinding the section row into the ticked view must not move the tick onto that row's
		// app, so the single start has to queue app 101 alone.
		oneKey.performClick();
		assertEquals(1, Downloads.followServiceStarts());
		assertEquals(101, new PhoneAssistantContentProvider(home).queryDownloadApp(1).get(0).getId());
	}

	/** H5 error path: the store cannot be reached when a download continues → it stays paused (继续) and continues later. */
	@Test
	public void failedDownloadCanBeContinuedLater() throws Exception {
		// 101 is left at 100000 of its 412000 bytes with state 3, which shows as 继续.
		Downloads.downloaded(store, 101, 100000, 3);
		HomeActivity home = Downloads.home();
		ListView list = (ListView) home.findViewById(R.id.listview);
		int pos = position(list, "超级清理");
		ListView rows = dialogRows(home, list, pos);
		// With the server stopped, tapping the dialog row's pause button continues the download,
		// and its connection fails.
		store.stop();
		row(rows, 0).findViewById(R.id.pause).performClick();
		assertEquals(1, Downloads.followServiceStarts());
		// The failure must return both the dialog row and the NO.1 row to 继续.
		await(() -> "继续".equals(label(rows, 0, R.id.app_state)) && "继续".equals(label(list, pos, R.id.app_price)));
		// A new server on the same port, using the original store file, lets a second tap continue
		// from the file on disk through to 安装.
		store = new StoreServer("stubs/server/store.json", store.getPort()).start();
		row(rows, 0).findViewById(R.id.pause).performClick();
		assertEquals(1, Downloads.followServiceStarts());
		await(() -> "安装".equals(label(list, pos, R.id.app_price)));
	}

	/** H5 against a server that gives no length and ignores the range: the paused download starts over and ends whole. */
	@Test
	public void downloadFromAServerWithoutLengthOrRange() throws Exception {
		AppParse app = Downloads.app(store, 101);
		// The response carries all 412000 bytes with no length and no range handling. The file
		// must equal the full apk, so the old 100000 bytes cannot stay in front of the new body:
		// the download has to start over.
		continueWith("安装", () -> plain(Downloads.apk(app, 412000)));
		assertArrayEquals(Downloads.apk(app, 412000), Files.readAllBytes(new File(app.getLocalUrl()).toPath()));
	}

	/** H5 against a server that gives length 0: the download ends (安装) without a crash. */
	@Test
	public void downloadOfLengthZeroEnds() throws Exception {
		// An empty body makes plain() send a response of length zero, and the download still has
		// to reach 安装.
		continueWith("安装", () -> plain(new byte[0]));
	}

	/** H5 against a server that never answers: the download gives up after the time-out and shows 继续 again. */
	@Test
	public void stalledDownloadShowsContinueAgain() throws Exception {
		// The bare ServerSocket lets connections complete through its backlog of 50, but it never
		// reads or answers. The download therefore hangs until its own time-out, and the socket is
		// closed when the try block ends.
		continueWith("继续", () -> new ServerSocket(store.getPort(), 50, InetAddress.getByName("127.0.0.1")));
	}

	/** 超级清理, paused at 100000 bytes, continued from the download dialog (the manager open too) once 'server' holds the store's port; waits for 'label' on NO.1. */
	private void continueWith(String label, Callable<Closeable> server) throws Exception {
		// All three callers share this start: 101 is paused at 100000 bytes and the dialog shows
		// its one row.
		Downloads.downloaded(store, 101, 100000, 3);
		HomeActivity home = Downloads.home();
		ListView list = (ListView) home.findViewById(R.id.listview);
		int pos = position(list, "超级清理");
		Robolectric.buildActivity(DownloadAppManagerActivity.class).setup(); // both screens of running downloads open
		ListView rows = dialogRows(home, list, pos);
		// The store must release its port before server.call() binds the same one.
		store.stop();
		try (Closeable s = server.call()) {
			row(rows, 0).findViewById(R.id.pause).performClick();
			assertEquals(1, Downloads.followServiceStarts());
			// Checking right after the start that the target label is not shown yet keeps a stale
			// label from satisfying the wait.
			assertFalse(label.equals(label(list, pos, R.id.app_price)));
			await(() -> label.equals(label(list, pos, R.id.app_price)));
		}
	}

	/** The download dialog that the paused row at pos of NO.1 opens, with that one row. */
	private static ListView dialogRows(HomeActivity home, ListView list, int pos) {
		// On a paused row the button starts DownloadDialogActivity instead of the service, so that
		// intent is taken from home and built into a running activity.
		row(list, pos).findViewById(R.id.download_img).performClick();
		DownloadDialogActivity dialog = Robolectric.buildActivity(DownloadDialogActivity.class, Downloads.nextActivity(home)).setup().get();
		ListView rows = (ListView) dialog.findViewById(R.id.listview_downloading);
		// The dialog loads its download records asynchronously, so the test waits until exactly
		// the one row is present.
		await(() -> rows.getCount() == 1);
		return rows;
	}

	/** A server on the store's port that answers every GET with 'body' and ignores the range: no length (chunked), or length 0 for no body. */
	private Closeable plain(byte[] body) throws IOException {
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", store.getPort()), 0);
		s.createContext("/", ex -> {
			// For HttpServer, -1 means no body and 0 means chunked with no Content-Length. An
			// empty body therefore gives a length-zero response, and any other body gives a
			// chunked one. Every path gets 200, range requests included.
			ex.sendResponseHeaders(200, body.length == 0 ? -1 : 0);
			ex.getResponseBody().write(body);
			ex.close();
		});
		s.start();
		// The returned Closeable stops the server with no delay, which frees the port right away.
		return () -> s.stop(0);
	}

	/**
	 * H4: 排行/用户推荐, four rows tapped: three download at once and the fourth waits (等待; a tap on it opens the
	 * download dialog); it starts when one ends, and all four finish.
	 */
	@Test
	public void queueRunsThreeAndStartsTheNextWhenOneEnds() {
		HomeActivity home = Downloads.home();
		// Home tab 2 holds RankingFragment, whose list uses hot_selling_fragment_listview.
		ListView list = Downloads.tab(home, 2, RankingFragment.class);
		((View) list.getParent()).findViewById(R.id.userRecommentation).performClick();
		// The wait ends once the user-recommendation data fills the list: more than 8 rows, with a
		// recommNum view in the first item row below the headers.
		await(() -> list.getCount() > 8 && row(list, list.getHeaderViewsCount()).findViewById(R.id.recommNum) != null);
		// a late reply of the tab's own first load must not change the rows between the taps
		Browse.settle();
		int first = list.getHeaderViewsCount();
		// Taps the first four item rows; each tap queues one service start.
		for (int p = first; p < first + 4; p++) {
			row(list, p).findViewById(R.id.download_img).performClick();
		}
		// All four starts reach the service, yet only three run: the third row shows 0% while the
		// fourth shows 等待.
		assertEquals(4, Downloads.followServiceStarts());
		assertEquals("0%", label(list, first + 2, R.id.app_price));
		assertEquals("等待", label(list, first + 3, R.id.app_price));
		// A tap on the waiting row opens the dialog and queues no further start.
		row(list, first + 3).findViewById(R.id.download_img).performClick();
		assertEquals(0, Downloads.followServiceStarts());
		assertEquals(DownloadDialogActivity.class.getName(), Downloads.nextActivity(home).getComponent().getClassName());
		// Once one of the three downloads ends, the service starts the waiting one and its label
		// turns to a percentage.
		await(() -> label(list, first + 3, R.id.app_price).endsWith("%"));
		for (int p = first; p < first + 4; p++) {
			// The lambda needs an effectively final copy of p.
			int q = p;
			await(() -> "安装".equals(label(list, q, R.id.app_price)));
		}
	}

	/**
	 * E5: a paused row (继续) opens the download dialog; there four downloads continue (three run, one waits), one is
	 * paused, a running one is cancelled (record and file gone), the rest finish; cancelling the last closes the dialog.
	 */
	@Test
	public void downloadDialogControlsTheRunningDownloads() throws Exception {
		// Four paused downloads of 100000 bytes each with state 3; the row of 超级清理 therefore shows
		// 继续.
		for (long id : new long[] { 101, 105, 111, 201 }) {
			Downloads.downloaded(store, id, 100000, 3);
		}
		HomeActivity home = Downloads.home();
		ListView list = (ListView) home.findViewById(R.id.listview);
		int pos = position(list, "超级清理");
		assertEquals("继续", label(list, pos, R.id.app_price));
		row(list, pos).findViewById(R.id.download_img).performClick();
		// The dialog opened from a paused row lists all four records, not only the tapped one.
		DownloadDialogActivity dialog = Robolectric.buildActivity(DownloadDialogActivity.class, Downloads.nextActivity(home)).setup().get();
		ListView rows = (ListView) dialog.findViewById(R.id.listview_downloading);
		await(() -> rows.getCount() == 4);
		// Each 继续 tap continues one download, and followServiceStarts then delivers the four
		// starts.
		for (int p = 0; p < 4; p++) {
			assertEquals("继续", label(rows, p, R.id.app_state));
			row(rows, p).findViewById(R.id.pause).performClick();
		}
		assertEquals(4, Downloads.followServiceStarts());
		// Row 0 is running, so its button offers 暂停; row 3 waits with 等待 and the dowloading_ic
		// image.
		assertEquals("暂停", label(rows, 0, R.id.app_state));
		assertEquals("等待", label(rows, 3, R.id.app_state));
		ImageView waiting = (ImageView) row(rows, 3).findViewById(R.id.state_img);
		assertEquals(R.drawable.dowloading_ic, shadowOf(waiting.getDrawable()).getCreatedFromResId());
		// Pausing row 0 turns its label back to 继续 at once, with no service start.
		row(rows, 0).findViewById(R.id.pause).performClick();
		assertEquals("继续", label(rows, 0, R.id.app_state));
		// The cancel must hit a running download: once the 105 file has grown past its old 100000
		// bytes, its task is writing. until polls without idling the main looper.
		File player = new File(Downloads.app(store, 105).getLocalUrl());
		Downloads.until(() -> player.length() > 100000);
		// Cancel first asks for confirmation; confirm taps the positive button and idles the
		// looper.
		row(rows, 1).findViewById(R.id.cancel).performClick();
		Downloads.confirm();

		PhoneAssistantContentProvider db = new PhoneAssistantContentProvider(home);
		// After the cancel, queryDownloadApp(4) holds two records, the dialog keeps one row, and
		// the player file is deleted.
		await(() -> db.queryDownloadApp(4).size() == 2 && rows.getCount() == 1);
		assertFalse(player.exists());
		assertEquals(1, db.queryDownloadApp(1).size());
		// Cancelling the last row finishes the dialog, and the NO.1 row falls back to 下载.
		row(rows, 0).findViewById(R.id.cancel).performClick();
		Downloads.confirm();
		assertTrue(dialog.isFinishing());
		assertEquals("下载", label(list, pos, R.id.app_price));
	}
}
