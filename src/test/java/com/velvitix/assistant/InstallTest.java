/*
 * Exercises the install-related states of app rows on a tall screen. The Downloads helpers start
 * the store, fake installed packages, create downloaded apks and send package broadcasts. Each
 * test prepares the package manager and the download table first, then builds the home screen and
 * finds a row by app name. It then checks the app_price label, the intent started by download_img,
 * the toasts, the update badge and the records the content provider returns. The store's request
 * log confirms the install report.
 */
package com.velvitix.assistant;

import static com.velvitix.assistant.Downloads.label;
import static com.velvitix.assistant.Downloads.position;
import static com.velvitix.assistant.Downloads.row;
import static com.velvitix.assistant.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ListView;
import android.widget.TextView;

import com.TALREVEL.phoneAssistant.R;
import com.velvitix.assistant.appmanager.DownloadAppManagerActivity;
import com.velvitix.assistant.localdb.PhoneAssistantContentProvider;
import com.velvitix.assistant.model.AppParse;
import com.velvitix.assistant.util.FunctionUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Map;

import store.StoreServer;

/**
 * E6 open an installed app, E7 install a downloaded apk, H7 package broadcasts, H8 a deleted apk, H3 install report.
 * A tall screen keeps every row of a list on screen (updateView redraws only those).
 */
@Config(qualifiers = "w480dp-h4000dp")
@RunWith(RobolectricTestRunner.class)
public class InstallTest {

	private StoreServer store;

	@Before
	public void setUp() throws Exception {
		store = Downloads.start();
	}

	@After
	public void tearDown() {
		Downloads.stop(store);
	}

	/** E6: an installed app's row offers 打开 and launches it; one that cannot be launched → open_app_tips, 下载 again. */
	@Test
	public void openLaunchesTheInstalledApp() {
		// The cleaner is installed at version 32 with a launcher activity, so it can be started;
		// the player at version 41 gets none.
		Downloads.install("com.example.cleaner", 32);
		ComponentName main = new ComponentName("com.example.cleaner", "com.example.cleaner.Main");
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(main);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(main, launcher);
		Downloads.install("com.example.player", 41);
		HomeActivity home = Downloads.home();
		ListView list = (ListView) home.findViewById(R.id.listview);
		int cleaner = position(list, "超级清理"), player = position(list, "极速播放器");
		assertEquals("打开", label(list, cleaner, R.id.app_price));
		row(list, cleaner).findViewById(R.id.download_img).performClick();
		// The tap must start exactly the cleaner's launcher component.
		assertEquals(main, shadowOf(home).getNextStartedActivity().getComponent());

		assertEquals("打开", label(list, player, R.id.app_price));
		row(list, player).findViewById(R.id.download_img).performClick();
		// Without a launcher entry the player's tap shows open_app_tips, and its row then falls
		// back to 下载.
		assertEquals(home.getString(R.string.open_app_tips), ShadowToast.getTextOfLatestToast());
		await(() -> "下载".equals(label(list, player, R.id.app_price)));
	}

	/** E7: a downloaded app's row offers 安装 and opens the installer on the file; when that fails → install_app_tips. */
	@Test
	public void installOpensTheInstallerOnTheFile() throws Exception {
		// Gives app 101 a downloaded apk of 412000 bytes with record state 4, which the row shows
		// as 安装.
		AppParse app = Downloads.downloaded(store, 101, 412000, 4);
		HomeActivity home = Downloads.home();
		ListView list = (ListView) home.findViewById(R.id.listview);
		int pos = position(list, "超级清理");
		assertEquals("安装", label(list, pos, R.id.app_price));
		row(list, pos).findViewById(R.id.download_img).performClick();
		Intent installer = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		// opens checks that the installer intent points at that apk file with the expected size.
		Downloads.opens(installer, new File(app.getLocalUrl()), 412000);

		// With checkActivities on, starting an intent that no activity resolves fails, so the
		// second tap takes the failure path.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		row(list, pos).findViewById(R.id.download_img).performClick();
		assertEquals(home.getString(R.string.install_app_tips), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * H7: the downloaded update installed (PACKAGE_REPLACED): 打开 on the list, 已安装 in the download manager, the
	 * update gone from the badge and the table; then uninstalled (PACKAGE_REMOVED) with the apk still in the
	 * folder: 安装 on the list and in the download manager, its record kept as downloaded (4).
	 */
	@Test
	public void packageBroadcastsUpdateTheStates() throws Exception {
		// Version 1 is installed while the downloaded 101 apk is newer, so the badge counts 2
		// updates and the download manager lists 2 rows.
		Downloads.install("com.example.cleaner", 1);
		Downloads.downloaded(store, 101, 412000, 4);
		HomeActivity home = Downloads.home();
		ListView list = (ListView) home.findViewById(R.id.listview);
		TextView badge = (TextView) home.findViewById(R.id.update_numbers);
		await(() -> "2".equals(badge.getText().toString()));
		MyApplication.getInstance().getSlidingMenu().showSecondaryMenu();
		home.findViewById(R.id.download_manager).performClick();
		// The download manager is built from the intent the menu row started, as the app would
		// show it.
		ListView manager = (ListView) Robolectric.buildActivity(DownloadAppManagerActivity.class, shadowOf(home).getNextStartedActivity())
				.setup().get().findViewById(R.id.listview_downloading);
		await(() -> manager.getCount() == 2);
		PhoneAssistantContentProvider db = new PhoneAssistantContentProvider(home);

		// Version 32 replaces it: the record must move to state 5, app 101 must leave
		// queryCanUpdateApp(6) and the badge must drop to 1.
		Downloads.install("com.example.cleaner", 32);
		Downloads.packageBroadcast(Intent.ACTION_PACKAGE_REPLACED, "com.example.cleaner");
		int pos = position(list, "超级清理");
		await(() -> "1".equals(badge.getText().toString()) && "已安装".equals(label(manager, 1, R.id.dowanload_item_textView)));
		assertEquals("打开", label(list, pos, R.id.app_price));
		assertEquals(5, db.queryDownloadAppInstat().get(0).getInstallStat());
		assertTrue(db.queryCanUpdateApp(6).stream().noneMatch(a -> a.getId() == 101));

		// The package is removed before PACKAGE_REMOVED is sent, with the apk left in place, so
		// the record returns to state 4.
		shadowOf(home.getPackageManager()).removePackage("com.example.cleaner");
		Downloads.packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.cleaner");
		await(() -> "安装".equals(label(list, pos, R.id.app_price))
				&& "安装".equals(label(manager, 1, R.id.dowanload_item_textView)));
		assertEquals(4, db.queryDownloadAppInstat().get(0).getInstallStat());
	}

	/** H8: the downloaded apk deleted from the download folder → its row goes back to 下载 and its record to 0. */
	@Test
	public void deletedApkResetsItsApp() throws Exception {
		AppParse app = Downloads.downloaded(store, 101, 412000, 4);
		HomeActivity home = Downloads.home();
		ListView list = (ListView) home.findViewById(R.id.listview);
		int pos = position(list, "超级清理");
		assertEquals("安装", label(list, pos, R.id.app_price));
		// Only the file is deleted, with no call into the app. Its row must still go back to 下载
		// and its record's state and local size to 0.
		assertTrue(new File(app.getLocalUrl()).delete());
		await(() -> "下载".equals(label(list, pos, R.id.app_price)));
		AppParse row = new PhoneAssistantContentProvider(home).queryDownloadAppInstat().get(0);
		assertEquals(0, row.getInstallStat());
		assertEquals(0, row.getLocalSize());
	}

	/** H3: the first start reports the install (setInstallLog) and keeps a flag; the next start sends nothing. */
	@Test
	public void installIsReportedOnce() {
		HomeActivity home = Downloads.home();
		// The flag is set once the report has been sent, so waiting on it also waits for the
		// setInstallLog request.
		await(() -> FunctionUtil.getAppInstallFlag(home));
		assertEquals(1, store.log("setInstallLog").size());
		Map<String, String> log = store.log("setInstallLog").get(0);
		assertEquals("PC软件下载", log.get("frommarket"));
		assertEquals("1.0", log.get("version"));
		// A second start must leave the store's log at one setInstallLog request.
		Downloads.home();
		assertEquals(1, store.log("setInstallLog").size());
	}

	/** The finished-download table is read whole (the package-removed check looks up every finished apk). */
	@Test
	public void finishedDownloadsAreAllRead() throws Exception {
		// Three downloads, two in state 4 and one in state 3; only the two in state 4 are expected
		// as finished.
		Downloads.downloaded(store, 101, 412000, 4);
		Downloads.downloaded(store, 105, 100000, 3);
		Downloads.downloaded(store, 111, 260000, 4);
		assertEquals(2, new PhoneAssistantContentProvider(RuntimeEnvironment.getApplication()).queryDownloadApp().size());
	}
}
