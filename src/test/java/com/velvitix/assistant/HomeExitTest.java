/*
 * Checks the home screen's exit flow against the local store. setUp empties the static download
 * list and task map, marks the home page and starts the store. The test then sets up one app as a
 * table row, an in-memory object and a running task. Back must raise the exit dialog. The negative
 * button leaves the screen and the task alone. The positive button must pause the task, set state
 * 3 in memory and in the table, drop the task, finish the activity and null the shared pool and
 * the logged-in person.
 */
package com.velvitix.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.velvitix.assistant.localdb.PhoneAssistantContentProvider;
import com.velvitix.assistant.model.AppParse;
import com.velvitix.assistant.net.DownloadAsyncTask;
import com.velvitix.assistant.net.PhoneAssistantWebService;
import com.velvitix.assistant.util.ConstantUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

import store.StoreServer;

/** A6: back on the home page asks to exit; 确定 pauses the downloads and closes the app. */
@RunWith(RobolectricTestRunner.class)
public class HomeExitTest {

	private StoreServer store;

	@Before
	public void setUp() throws Exception {
		// These are static fields that keep their values across tests in the same JVM, so each run
		// starts from an empty list and map.
		ConstantUtil.DownloadingList = new ArrayList<AppParse>();
		ConstantUtil.mapTask.clear();
		ConstantUtil.isHomePage = true;
		store = TestSupport.startStore();
	}

	@After
	public void tearDown() {
		store.stop();
	}

	@Test
	public void backAsksThenExitPausesDownloads() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// Logging in fills personParse first, so the final assertNull shows the exit cleared it
		// rather than it never having been set.
		ConstantUtil.personParse = PhoneAssistantWebService.login("13800000001", "123456");
		AppParse app = new AppParse();
		app.setId(101);
		app.setName("超级清理");
		app.setInstallStat(1);
		// App 101 is recorded everywhere the test later checks: the download table with state 1,
		// the downloading list and the task map under the long key 101.
		PhoneAssistantContentProvider db = new PhoneAssistantContentProvider(home);
		db.insertDownloadApp(app);
		DownloadAsyncTask task = new DownloadAsyncTask(app, home);
		ConstantUtil.DownloadingList.add(app);
		ConstantUtil.mapTask.put(101L, task);

		home.onBackPressed();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定退出吗？", shadowOf(dialog).getTitle());
		// Idling the main looper runs whatever the click posted before the screen and the task are
		// checked.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(home.isFinishing());
		assertFalse(task.isPaused());

		home.onBackPressed();
		// A second back press makes a new dialog, so the latest dialog is read again.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(task.isPaused());
		assertEquals(3, app.getInstallStat());
		// State 3 is expected on the object and on the row read back with queryDownloadApp(3), so
		// the pause must reach the database too.
		assertEquals(3, db.queryDownloadApp(3).get(0).getInstallStat());
		assertFalse(ConstantUtil.mapTask.containsKey(101L));
		assertTrue(home.isFinishing());
		assertNull(ConstantUtil.getWebDataPool);
		assertNull(ConstantUtil.personParse);
	}
}
