/*
 * Drives the assistant's self-update dialog, the update manager and the uninstall manager against
 * a store server that Downloads starts and stops. Downloads also sets installed packages, the
 * network type and package broadcasts, and reports service starts. Robolectric shadows capture
 * dialogs, toasts and started activities. Downloads and store queries run off the main thread and
 * post back to it, so the tests wait with await. The tall screen qualifier keeps every row
 * attached, so label and row can read each one.
 */
package com.velvitix.assistant;

import static com.velvitix.assistant.Downloads.label;
import static com.velvitix.assistant.Downloads.position;
import static com.velvitix.assistant.Downloads.row;
import static com.velvitix.assistant.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.TALREVEL.phoneAssistant.R;
import com.velvitix.assistant.appmanager.DownloadDialogActivity;
import com.velvitix.assistant.appmanager.UninstallAppManagerActivity;
import com.velvitix.assistant.appmanager.UpdateAppManagerActivity;
import com.velvitix.assistant.localdb.PhoneAssistantContentProvider;
import com.velvitix.assistant.util.ConstantUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import store.StoreServer;

/**
 * H2 the self-update at start, E8 update apps, E9 ignore an update, E10 uninstall apps.
 * A tall screen keeps every row of a list on screen (updateView redraws only those).
 */
@Config(qualifiers = "w480dp-h4000dp")
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

	private StoreServer store;

	@Before
	public void setUp() throws Exception {
		store = Downloads.start();
	}

	@After
	public void tearDown() {
		Downloads.stop(store);
	}

	/** Right menu → entry 'id' → the activity it starts. */
	private static <T extends Activity> T open(HomeActivity home, int id, Class<T> type) {
		// The secondary menu is shown first so its entries can take the click. The activity is
		// built from the intent HomeActivity started, so the new screen gets the same extras.
		MyApplication.getInstance().getSlidingMenu().showSecondaryMenu();
		home.findViewById(id).performClick();
		return Robolectric.buildActivity(type, shadowOf(home).getNextStartedActivity()).setup().get();
	}

	private static AlertDialog upgradeDialog() {
		// The wait requires the dowanload button inside the dialog, so an unrelated dialog shown
		// earlier does not satisfy it.
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dowanload) != null);
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	/** H2: the start finds a newer version of the assistant → dialog; 下载安装 downloads it, then 安装 opens the installer. */
	@Test
	public void startOffersTheNewVersion() {
		HomeActivity home = Downloads.home();
		AlertDialog dialog = upgradeDialog();
		assertEquals("当前版本: v1.0", ((TextView) dialog.findViewById(R.id.old_version)).getText().toString());
		assertEquals("最新版本 v1.1", ((TextView) dialog.findViewById(R.id.app_version)).getText().toString());
		Button ok = (Button) dialog.findViewById(R.id.dowanload);
		ok.performClick();
		await(() -> "安装".equals(ok.getText().toString()));
		// The saved file must reach 524,288 bytes (512 KiB) before the second tap.
		File apk = new File(ConstantUtil.appSavePath, "com.TALREVEL.phoneAssistant-2.apk");
		await(() -> apk.length() == 524288);
		// The same button, now labelled 安装, must close the dialog and start an ACTION_VIEW intent.
		// Downloads.opens checks that intent against the apk and its size.
		ok.performClick();
		await(() -> !dialog.isShowing());
		Intent installer = Downloads.started(Intent.ACTION_VIEW);
		Downloads.opens(installer, apk, 524288);
	}

	/** H2 error path: the download fails → the button offers 重新下载. */
	@Test
	public void failedSelfUpdateOffersRetry() {
		Downloads.home();
		Button ok = (Button) upgradeDialog().findViewById(R.id.dowanload);
		// Stopping the server before the tap makes the download request fail.
		store.stop();
		ok.performClick();
		await(() -> "重新下载".equals(ok.getText().toString()));
	}

	/**
	 * E8: the badge counts the updates and hides on tap; the update manager lists them with both versions (the
	 * assistant itself as 已安装); 更新 downloads, a tap while it runs opens the download dialog, then 安装.
	 */
	@Test
	public void updateManagerUpdatesAnApp() {
		// Two apps installed at version 1, plus the assistant's own row, make the badge count and
		// the row count 3.
		Downloads.install("com.example.cleaner", 1);
		Downloads.install("com.example.player", 1);
		HomeActivity home = Downloads.home();
		TextView badge = (TextView) home.findViewById(R.id.update_numbers);
		await(() -> badge.getVisibility() == View.VISIBLE && "3".equals(badge.getText().toString()));
		UpdateAppManagerActivity m = open(home, R.id.update_manager, UpdateAppManagerActivity.class);
		assertEquals(View.GONE, badge.getVisibility());
		ListView list = (ListView) m.findViewById(R.id.listview);
		await(() -> list.getCount() == 3);
		int c = position(list, "超级清理");
		assertEquals("0.1", label(list, c, R.id.current_version));
		assertEquals("3.2", label(list, c, R.id.latest_version));
		assertEquals("忽略", label(list, c, R.id.ignore));
		assertEquals("更新", label(list, c, R.id.app_state));
		int self = position(list, "第一特助");
		assertEquals("已安装", label(list, self, R.id.app_state));
		assertFalse(row(list, self).findViewById(R.id.updateiv).isEnabled());

		// The update click must cause exactly one service start, and the row's state label drops
		// to 0%.
		row(list, c).findViewById(R.id.updateiv).performClick();
		assertEquals(1, Downloads.followServiceStarts());
		assertEquals("0%", label(list, c, R.id.app_state));
		// A tap on the row while it downloads must open DownloadDialogActivity rather than start
		// another download.
		row(list, c).findViewById(R.id.update).performClick();
		assertEquals(DownloadDialogActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
		await(() -> "安装".equals(label(list, c, R.id.app_state)));
		// The finished download must have started an ACTION_VIEW intent before the row offers 安装.
		Downloads.started(Intent.ACTION_VIEW);
		row(list, c).findViewById(R.id.update).performClick();
		// The installer must be pointed at app 101's local file, expected to hold 412,000 bytes.
		Downloads.opens(shadowOf(m).getNextStartedActivity(), new File(Downloads.app(store, 101).getLocalUrl()), 412000);

		// Reinstalling the cleaner at version 32 and broadcasting PACKAGE_REPLACED must drop its
		// row and lower the badge from 3 to 2.
		Downloads.install("com.example.cleaner", 32);
		Downloads.packageBroadcast(Intent.ACTION_PACKAGE_REPLACED, "com.example.cleaner");
		await(() -> list.getCount() == 2 && "2".equals(badge.getText().toString()));
		assertFalse("超级清理".equals(label(list, 0, R.id.app_name)) || "超级清理".equals(label(list, 1, R.id.app_name)));
	}

	/** E8: after 忽略 redraws the list, only the assistant's own row has its button disabled (not a row reusing its view). */
	@Test
	public void onlyTheAssistantsOwnButtonIsDisabled() {
		Downloads.install("com.example.cleaner", 1);
		Downloads.install("com.example.player", 1);
		UpdateAppManagerActivity m = open(Downloads.home(), R.id.update_manager, UpdateAppManagerActivity.class);
		ListView list = (ListView) m.findViewById(R.id.listview);
		await(() -> list.getCount() == 3);
		// Ignoring row 0 reorders and redraws the list. The loop then checks each row's button
		// against that row's own name, so a recycled view that kept the disabled state fails.
		row(list, 0).findViewById(R.id.ignore).performClick();
		for (int p = 0; p < 3; p++) {
			assertEquals(!"第一特助".equals(label(list, p, R.id.app_name)), row(list, p).findViewById(R.id.updateiv).isEnabled());
		}
	}

	/** E8: the app of the last row installed while the update manager is open → the row goes (opened later, no own row). */
	@Test
	public void installedUpdateLeavesTheList() {
		Downloads.install("com.example.cleaner", 1);
		// Built directly rather than from the menu. Only the cleaner is outdated, so exactly one
		// row is expected.
		ListView list = (ListView) Robolectric.buildActivity(UpdateAppManagerActivity.class).setup().get().findViewById(R.id.listview);
		await(() -> list.getCount() == 1);
		Downloads.install("com.example.cleaner", 32);
		Downloads.packageBroadcast(Intent.ACTION_PACKAGE_REPLACED, "com.example.cleaner");
		await(() -> list.getCount() == 0);
	}

	/** E8 check: nothing to update → "当前没有可升级应用"; an app installed then leaves the empty list as it is. */
	@Test
	public void updateManagerSaysWhenThereIsNothing() {
		// Nothing is outdated here, so the manager reports it with a toast. The later
		// PACKAGE_ADDED broadcast is checked at once and must leave 0 rows.
		ListView list = (ListView) Robolectric.buildActivity(UpdateAppManagerActivity.class).setup().get().findViewById(R.id.listview);
		await(() -> "当前没有可升级应用".equals(ShadowToast.getTextOfLatestToast()));
		Downloads.install("com.example.cleaner", 32);
		Downloads.packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.cleaner");
		assertEquals(0, list.getCount());
	}

	/**
	 * E9: 忽略 moves the row to the end as 已忽略 (state 7); two ignored apps stay at the end when the list is opened
	 * again, from memory and later from the store, and the other updates are listed once.
	 */
	@Test
	public void ignoredUpdatesStayAtTheEnd() throws Exception {
		Downloads.install("com.example.cleaner", 1);
		Downloads.install("com.example.player", 1);
		Downloads.install("com.example.game.landlord", 1);
		HomeActivity home = Downloads.home();
		// Three outdated apps plus the assistant give a badge of 4.
		await(() -> "4".equals(((TextView) home.findViewById(R.id.update_numbers)).getText().toString()));
		UpdateAppManagerActivity m = open(home, R.id.update_manager, UpdateAppManagerActivity.class);
		ListView list = (ListView) m.findViewById(R.id.listview);
		await(() -> list.getCount() == 4);
		String first = label(list, 0, R.id.app_name), second = label(list, 1, R.id.app_name), third = label(list, 2, R.id.app_name);
		// Rows start as first, second, third and a fourth. Ignoring row 0 gives second, third,
		// fourth, first, with first marked 已忽略 at index 3. The next ignore then takes second,
		// which ends up last.
		row(list, 0).findViewById(R.id.ignore).performClick();
		assertEquals(first, label(list, 3, R.id.app_name));
		assertEquals("已忽略", label(list, 3, R.id.ignore));
		row(list, 0).findViewById(R.id.ignore).performClick();
		PhoneAssistantContentProvider db = new PhoneAssistantContentProvider(m);
		// Both ignored apps must be stored with state 7.
		assertEquals(2, db.queryCanUpdateApp(7).size());

		// Round 0 reopens the manager as is. Round 1 first zeroes the static refreshUpdateTime and
		// the appcanupdate preference, so the list is fetched again.
		for (int again = 0; again < 2; again++) {
			if (again == 1) { // later: the memo and the cached reply have expired
				ReflectionHelpers.setStaticField(ConstantUtil.class, "refreshUpdateTime", 0L);
				m.getSharedPreferences("phoneassistant", 0).edit().putLong("appcanupdate", 0).commit();
			}
			ListView l = (ListView) open(home, R.id.update_manager, UpdateAppManagerActivity.class).findViewById(R.id.listview);
			// The wait needs at least 3 rows and an ignored last row, so the ignored rows are
			// already placed when the names are read.
			await(() -> l.getCount() >= 3 && "已忽略".equals(label(l, l.getCount() - 1, R.id.ignore)));
			int n = l.getCount();
			assertEquals(third, label(l, 0, R.id.app_name));
			// The list has 3 rows, or 4 when the assistant's own row is present, and that row then
			// sits at index 1.
			assertTrue(n == 3 || "第一特助".equals(label(l, 1, R.id.app_name)));
			assertEquals(first, label(l, n - 2, R.id.app_name));
			assertEquals("已忽略", label(l, n - 2, R.id.ignore));
			assertEquals(second, label(l, n - 1, R.id.app_name));
		}
		// Reloading must leave exactly one state-6 row named third, not a second copy.
		assertEquals(1, db.queryCanUpdateApp(6).stream().filter(a -> third.equals(a.getName())).count());
	}

	/**
	 * E10: the uninstall manager lists the user apps; nothing picked → "请选择要卸载的程序！"; the batch button counts
	 * the picks and asks the system to uninstall each; the list reloads when the uninstaller returns.
	 */
	@Test
	public void uninstallPickedApps() {
		Downloads.install("com.example.cleaner", 1);
		Downloads.install("com.example.player", 1);
		UninstallAppManagerActivity u = open(Downloads.home(), R.id.uninstall_manager, UninstallAppManagerActivity.class);
		ListView list = (ListView) u.findViewById(R.id.listview);
		TextView batch = (TextView) u.findViewById(R.id.parts_uninstall);
		await(() -> list.getCount() == 2);
		batch.performClick();
		// With nothing picked, the batch button must only show a centred toast.
		assertEquals("请选择要卸载的程序！", ShadowToast.getTextOfLatestToast());
		assertEquals(Gravity.CENTER, ShadowToast.getLatestToast().getGravity());
		row(list, 0).findViewById(R.id.itam_detail).performClick();
		assertEquals("批量卸载（1）", batch.getText().toString());
		row(list, 1).findViewById(R.id.itam_detail).performClick();
		assertEquals("批量卸载（2）", batch.getText().toString());
		// With two picks, the button starts one ACTION_DELETE request for result per pick, and
		// both are taken from the shadow in start order.
		batch.performClick();
		ShadowActivity.IntentForResult first = shadowOf(u).getNextStartedActivityForResult();
		ShadowActivity.IntentForResult second = shadowOf(u).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_DELETE, second.intent.getAction());
		assertNotEquals(first.intent.getData(), second.intent.getData());
		String gone = first.intent.getData().getSchemeSpecificPart(); // package:<name>
		// The first package is removed from the package manager before its result arrives, so the
		// reload can no longer find it.
		shadowOf(u.getPackageManager()).removePackage(gone);
		// RESULT_OK for the first request must trigger the reload, which leaves one row and resets
		// the label to no count.
		shadowOf(u).receiveResult(first.intent, Activity.RESULT_OK, null);
		await(() -> list.getCount() == 1);
		assertNotEquals(gone, label(list, 0, R.id.app_name));
		assertEquals("批量卸载", batch.getText().toString());
	}

	/** E10 check: no user app found → the dialog offers to load again. */
	@Test
	public void uninstallManagerOffersReloadWhenEmpty() {
		// No app is installed through Downloads here, so the manager finds no user app and asks
		// whether to load again.
		Robolectric.buildActivity(UninstallAppManagerActivity.class).setup();
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("未加载到已安装应用程序信息，是否重新加载？",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
