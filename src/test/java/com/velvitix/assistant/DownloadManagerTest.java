/*
 * Drives the download manager screen under Robolectric on a very tall screen, with downloads
 * prepared in the store server and the app's database by the Downloads helpers before the home
 * screen opens. manager follows the user's path from the right menu to the 下载管理 item, then starts
 * the activity that click asked for and waits for the expected rows. Each test then taps row
 * buttons, confirms dialogs and checks row labels, the database and the files on disk. The H6 test
 * also checks the NO.1 and 必备 lists, which follow the same downloads.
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

import android.content.Intent;
import android.os.FileObserver;
import android.widget.ImageView;
import android.widget.ListView;

import com.TALREVEL.phoneAssistant.R;
import com.velvitix.assistant.appmanager.DownloadAppManagerActivity;
import com.velvitix.assistant.fragment.FragmentTwo;
import com.velvitix.assistant.localdb.PhoneAssistantContentProvider;
import com.velvitix.assistant.model.AppParse;
import com.velvitix.assistant.service.SDCardListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

import store.StoreServer;

/**
 * E3 running and E4 finished downloads in the download manager; H6 state changes reaching every screen.
 * A tall screen keeps every row of a list on screen (updateView redraws only those).
 */
@Config(qualifiers = "w480dp-h4000dp")
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

	/**
	 * The store server that Downloads.start brings up before each test and Downloads.stop ends
	 * after it.
	 */
	private StoreServer store;

	@Before
	public void setUp() throws Exception {
		store = Downloads.start();
	}

	@After
	public void tearDown() {
		Downloads.stop(store);
	}

	/** Right menu → 下载管理, with the list loaded. */
	private DownloadAppManagerActivity manager(HomeActivity home, int rows) {
		// Opens the right menu first, as a user would, then clicks its 下载管理 item.
		MyApplication.getInstance().getSlidingMenu().showSecondaryMenu();
		home.findViewById(R.id.download_manager).performClick();
		// The activity is built from the intent the click started, as returned by
		// Downloads.nextActivity.
		DownloadAppManagerActivity m = Robolectric.buildActivity(DownloadAppManagerActivity.class, Downloads.nextActivity(home)).setup().get();
		ListView list = (ListView) m.findViewById(R.id.listview_downloading);
		// In every test here the row count is one more than the downloads in the database, e.g.
		// four downloads give 5 rows.
		await(() -> list.getCount() == rows);
		return m;
	}

	/**
	 * E3 + H4 + H5: four paused downloads continued: three run on from where they stopped (Range) and the fourth
	 * waits; one paused again lets the waiting one start; the rest finish and move down; the paused one is cancelled.
	 */
	@Test
	public void runningDownloadsContinuePauseAndCancel() throws Exception {
		// Four downloads paused at 100000 bytes in state 3; 101 is the one that is paused again
		// later.
		long[] ids = { 101, 105, 111, 201 };
		for (long id : ids) {
			Downloads.downloaded(store, id, 100000, 3);
		}
		DownloadAppManagerActivity m = manager(Downloads.home(), 5);
		ListView list = (ListView) m.findViewById(R.id.listview_downloading);
		// Every row offers 继续, and tapping all four asks the service to start four times.
		for (int p = 0; p < 4; p++) {
			assertEquals("继续", label(list, p, R.id.app_state));
			row(list, p).findViewById(R.id.pause).performClick();
		}
		assertEquals(4, Downloads.followServiceStarts());
		// Only three run at once: the third row shows 暂停, the action for a running download, and
		// the fourth waits.
		assertEquals("暂停", label(list, 2, R.id.app_state));
		assertEquals("等待", label(list, 3, R.id.app_state));
		ImageView waiting = (ImageView) row(list, 3).findViewById(R.id.state_img);
		assertEquals(R.drawable.dowloading_ic, shadowOf(waiting.getDrawable()).getCreatedFromResId());
		// Pausing the first row frees a place for the waiting one.
		row(list, 0).findViewById(R.id.pause).performClick();
		assertEquals("继续", label(list, 0, R.id.app_state));

		PhoneAssistantContentProvider db = new PhoneAssistantContentProvider(m);
		// Waits until the three others reach state 4 while the row count stays at 5.
		await(() -> db.queryDownloadApp(4).size() == 3 && list.getCount() == 5);
		assertEquals("超级清理", label(list, 0, R.id.app_name));
		assertEquals(3, db.queryDownloadApp(1).get(0).getInstallStat());
		for (int i = 1; i < 4; i++) {
			AppParse app = Downloads.app(store, ids[i]);
			// Each finished file equals the whole apk the server serves, so the resumed part was
			// joined to the first 100000 bytes without gaps or repeats.
			assertArrayEquals(Downloads.apk(app, (int) app.getAppSize()), Files.readAllBytes(new File(app.getLocalUrl()).toPath()));
		}
		File paused = new File(Downloads.app(store, 101).getLocalUrl());
		// The paused file holds at least the 100000 bytes it started with and less than 412000,
		// the size this app is given in the next test.
		assertTrue(paused.length() >= 100000 && paused.length() < 412000);

		// After the confirm dialog, cancelling drops the row, the partial file and its record.
		row(list, 0).findViewById(R.id.cancel).performClick();
		Downloads.confirm();
		assertEquals(4, list.getCount());
		assertFalse(paused.exists());
		assertTrue(db.queryDownloadApp(1).isEmpty());
	}

	/** E4: finished rows: 安装 opens the installer, 已安装 for an installed app, 删除 and 清除记录 remove rows and files. */
	@Test
	public void finishedDownloadsInstallDeleteAndClear() throws Exception {
		AppParse cleaner = Downloads.downloaded(store, 101, 412000, 4);
		AppParse player = Downloads.downloaded(store, 105, 730000, 4);
		Downloads.downloaded(store, 111, 260000, 4);
		// Installing com.example.weather at version 30 makes its finished row read 已安装.
		Downloads.install("com.example.weather", 30);
		DownloadAppManagerActivity m = manager(Downloads.home(), 4);
		ListView list = (ListView) m.findViewById(R.id.listview_downloading);
		// Rows are found by name, so the test does not depend on the order of the finished rows.
		int c = position(list, "超级清理");
		assertEquals("已安装", label(list, position(list, "天气预报"), R.id.dowanload_item_textView));
		assertEquals("安装", label(list, c, R.id.dowanload_item_textView));
		row(list, c).findViewById(R.id.install).performClick();
		Intent installer = shadowOf(m).getNextStartedActivity();
		// The install button must start an intent that opens the cleaner's 412000-byte file.
		Downloads.opens(installer, new File(cleaner.getLocalUrl()), 412000);

		// 删除 asks first; confirming removes one row, its file and its record, leaving two finished
		// records.
		row(list, c).findViewById(R.id.delete).performClick();
		assertEquals("删除本条记录以及源文件", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		Downloads.confirm();
		assertEquals(3, list.getCount());
		assertFalse(new File(cleaner.getLocalUrl()).exists());
		PhoneAssistantContentProvider db = new PhoneAssistantContentProvider(m);
		assertEquals(2, db.queryDownloadApp(4).size());

		// 清除记录 clears every finished download at once, leaving only the one extra row.
		row(list, 0).findViewById(R.id.clean_record).performClick();
		assertEquals("确实要清空下载记录以及其文件吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		Downloads.confirm();
		assertEquals(1, list.getCount());
		assertFalse(new File(player.getLocalUrl()).exists());
		assertTrue(db.queryDownloadApp(4).isEmpty());
	}

	/** E3: a waiting download whose size is not known yet shows 0%. */
	@Test
	public void waitingDownloadOfUnknownSize() {
		AppParse app = Downloads.app(store, 105);
		// Size 0 and state 2 make a waiting download with no known length, and its progress must
		// still read 0%.
		app.setAppSize(0);
		app.setInstallStat(2);
		new PhoneAssistantContentProvider(RuntimeEnvironment.getApplication()).insertDownloadApp(app);
		ListView list = (ListView) manager(Downloads.home(), 2).findViewById(R.id.listview_downloading);
		assertEquals("0%", label(list, 0, R.id.progress_state));
	}

	/** E4: a finished download's file deleted outside the app (the download folder's observer): its row goes. */
	@Test
	public void finishedFileDeletedOutside() throws Exception {
		AppParse cleaner = Downloads.downloaded(store, 101, 412000, 4);
		ListView list = (ListView) manager(Downloads.home(), 2).findViewById(R.id.listview_downloading);
		File apk = new File(cleaner.getLocalUrl());
		// The file is deleted first; then the folder observer is told of it by calling onEvent
		// with DELETE and the file name.
		apk.delete();
		new SDCardListener(apk.getParent()).onEvent(FileObserver.DELETE, apk.getName());
		assertEquals(1, list.getCount());
	}

	/** E4: a download installed before the manager opens (package broadcast) is listed as 已安装, and 清除记录 removes it. */
	@Test
	public void installedDownloadIsListedAndCleared() throws Exception {
		AppParse cleaner = Downloads.downloaded(store, 101, 412000, 4);
		HomeActivity home = Downloads.home();
		// The package is installed and its added broadcast sent after the home screen exists but
		// before the manager opens.
		Downloads.install("com.example.cleaner", 32);
		Downloads.packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.cleaner");
		ListView list = (ListView) manager(home, 2).findViewById(R.id.listview_downloading);
		assertEquals("已安装", label(list, 1, R.id.dowanload_item_textView));
		row(list, 0).findViewById(R.id.clean_record).performClick();
		Downloads.confirm();
		assertEquals(1, list.getCount());
		assertFalse(new File(cleaner.getLocalUrl()).exists());
		// Nothing remains for queryDownloadAppInstat once the record is cleared.
		assertTrue(new PhoneAssistantContentProvider(home).queryDownloadAppInstat().isEmpty());
	}

	/**
	 * H6: a download continued in the download manager shows on the NO.1 and 必备 lists (progress, then 安装), and
	 * the install that follows (package broadcast) shows 打开 on both.
	 */
	@Test
	public void stateChangesReachEveryList() throws Exception {
		Downloads.downloaded(store, 101, 100000, 3);
		HomeActivity home = Downloads.home();
		ListView no1 = (ListView) home.findViewById(R.id.listview);
		ListView must = Downloads.tab(home, 1, FragmentTwo.class);
		// The same app is looked up on both lists, each with its own position.
		int a = position(no1, "超级清理"), b = position(must, "超级清理");
		assertEquals("继续", label(no1, a, R.id.app_price));
		assertEquals("继续", label(must, b, R.id.app_state_text));
		DownloadAppManagerActivity m = manager(home, 2);
		row((ListView) m.findViewById(R.id.listview_downloading), 0).findViewById(R.id.pause).performClick();
		// Follows the service start so the download runs; both lists show 下载中 at once, then 安装
		// when it finishes.
		Downloads.followServiceStarts();
		assertEquals("下载中", label(no1, a, R.id.app_price));
		assertEquals("下载中", label(must, b, R.id.app_state_text));
		await(() -> "安装".equals(label(no1, a, R.id.app_price)) && "安装".equals(label(must, b, R.id.app_state_text)));

		// Installing the package and sending its added broadcast turns both labels to 打开.
		Downloads.install("com.example.cleaner", 32);
		Downloads.packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.cleaner");
		await(() -> "打开".equals(label(no1, a, R.id.app_price)) && "打开".equals(label(must, b, R.id.app_state_text)));
	}
}
