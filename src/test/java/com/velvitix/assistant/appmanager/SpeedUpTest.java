/*
 * Robolectric tests for the speed-up screen, the process list and the white-list screens, all run
 * against one fixed phone. Set-up installs three apps, puts com.example.keep into the local
 * white-list table, and gives the activity manager four running processes with pids 101, 202, 303
 * and 404. The ProcessMemory shadow turns each pid into that process's memory use, so the expected
 * sizes follow from the pids. Each test opens the screens through clicks and the intents those
 * clicks start, then checks text views, list adapters, the table and ConstantUtil's statics.
 */
package com.velvitix.assistant.appmanager;

import static com.velvitix.assistant.PhoneFixture.size;
import static com.velvitix.assistant.PhoneFixture.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Debug;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.TALREVEL.phoneAssistant.R;
import com.velvitix.assistant.PhoneFixture;
import com.velvitix.assistant.TestSupport;
import com.velvitix.assistant.localdb.PhoneAssistantContentProvider;
import com.velvitix.assistant.model.AppInfo;
import com.velvitix.assistant.util.ConstantUtil;
import com.velvitix.assistant.view.PanelView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import store.StoreServer;

/** F6–F8: speed-up, the process list, the white list. Processes use pid KB of memory. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SpeedUpTest.ProcessMemory.class)
public class SpeedUpTest {

	/** The host's per-process memory: each process uses as many KB as its pid. */
	@Implements(ActivityManager.class)
	public static class ProcessMemory extends ShadowActivityManager {
		/**
		 * Returns one MemoryInfo per pid, in the order given. Only otherPss is set, so a process's
		 * total PSS equals its pid in KB: pid 202 reports 202 KB, which taskClean expects as
		 * size(202 * 1024).
		 */
		@Implementation
		protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
			Debug.MemoryInfo[] m = new Debug.MemoryInfo[pids.length];
			for (int i = 0; i < pids.length; i++) {
				m[i] = new Debug.MemoryInfo();
				m[i].otherPss = pids[i];
			}
			return m;
		}
	}

	private StoreServer store;
	private PhoneAssistantContentProvider db;

	@Before
	public void setUp() throws Exception {
		// Runs before any install so the apps and processes below are the only fixture state.
		PhoneFixture.reset();
		store = TestSupport.startStore();
		PhoneFixture.install("com.example.run1", "运行一", 10060, 0);
		PhoneFixture.install("com.example.run2", "运行二", 10061, 0);
		PhoneFixture.install("com.example.keep", "保留", 10062, 0);
		AppInfo keep = new AppInfo();
		keep.setPackageName("com.example.keep");
		keep.setAppName("保留");
		db = new PhoneAssistantContentProvider(RuntimeEnvironment.getApplication());
		// With keep in the table, speed-up counts only run1 and run2. The counts in
		// removeFromWhiteList show that android.process.media is never counted, even once keep has
		// left the list.
		db.insertWhite(keep);
		// These pids are also the memory in KB that ProcessMemory reports for each process.
		shadowOf(PhoneFixture.am()).setProcesses(Arrays.asList(PhoneFixture.process("com.example.run1", 101),
				PhoneFixture.process("com.example.run2", 202), PhoneFixture.process("com.example.keep", 303),
				PhoneFixture.process("android.process.media", 404)));
	}

	@After
	public void tearDown() {
		store.stop();
	}

	/** Draws the gauge frame by frame, as the screen would, until its needle stops. */
	private static void settle(PanelView panel) {
		// An 8x8 bitmap is enough, because the canvas is only a target for draw calls.
		Canvas canvas = new Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		// The 1000-frame cap stops the loop even if the needle never settles. At 10 ms of
		// main-looper time per frame, that is at most 10 s of simulated time.
		for (int i = 0; i < 1000 && panel.isOnwheel(); i++) {
			panel.draw(canvas);
			ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
		}
	}

	/** F6: counts of background processes and white-listed apps; speed kills the processes and the gauge never drops. */
	@Test
	public void speedUp() {
		SpeedUpActivity s = PhoneFixture.fromHome(R.id.speedup_manager, SpeedUpActivity.class).get();
		assertEquals("2个", text(s, R.id.clean_task_info));
		assertEquals("1款", text(s, R.id.whitelist_task_info));
		// The free percentage uses integer arithmetic, multiplying before dividing. For example,
		// avail 3 and total 8 give 300 / 8 = 37.
		int free = (int) (ConstantUtil.memory_avail * 100 / ConstantUtil.memory_total);
		assertEquals(free, ConstantUtil.memory_progress);
		// The opening animation is settled first so the click below starts from a still gauge.
		settle((PanelView) s.findViewById(R.id.panel));
		s.findViewById(R.id.speed).performClick();
		assertEquals("0个", text(s, R.id.clean_task_info));
		// After the kill, the progress must be exactly five points above the starting free
		// percentage, not below it.
		assertEquals(free + 5, ConstantUtil.memory_progress);
		assertTrue(ConstantUtil.isOptimize);
	}

	/** The process list: memory per app, a check each; one-key kills only the checked ones, never the white list. */
	@Test
	public void taskClean() {
		SpeedUpActivity s = PhoneFixture.fromHome(R.id.speedup_manager, SpeedUpActivity.class).get();
		s.findViewById(R.id.layout_clean_task_info).performClick();
		// The activity is built from the intent SpeedUpActivity actually started, so any extras it
		// set are present.
		TaskCleanActivity t = Robolectric.buildActivity(TaskCleanActivity.class, shadowOf(s).getNextStartedActivity()).setup().get();
		long total = ConstantUtil.memory_total;
		// Usage is the integer percentage of used memory followed by "%". For example, total 8 and
		// avail 3 give 500 / 8 = 62, shown as "62%".
		assertEquals((total - ConstantUtil.memory_avail) * 100 / total + "%", text(t, R.id.memory_usage));
		ListView list = (ListView) t.findViewById(R.id.tast_clean_listView);
		// Only run1 and run2 are listed; the white-listed keep and android.process.media have no
		// rows.
		assertEquals(2, list.getAdapter().getCount());
		View run2 = row(list, "运行二", R.id.item_task_clean_appname);
		assertEquals(size(202 * 1024), ((TextView) run2.findViewById(R.id.item_task_clean_memory)).getText().toString());
		// Rows start checked, so this click unchecks run2 and leaves only run1 to be killed.
		run2.performClick();
		t.findViewById(R.id.task_clean_onekey).performClick();
		assertEquals("已清理1个进程", ShadowToast.getTextOfLatestToast());
		// The last package passed to killBackgroundProcesses is run1, which shows run2 was spared.
		assertEquals("com.example.run1", shadowOf(PhoneFixture.am()).getBackgroundPackage());
		assertEquals(1, list.getAdapter().getCount());
		// Run2 is still unchecked, so with nothing checked the second one-key click only shows the
		// prompt toast.
		t.findViewById(R.id.task_clean_onekey).performClick();
		assertEquals("请选择要清理的进程！", ShadowToast.getTextOfLatestToast());
	}

	/** F7: the white list; removing asks first, then the app leaves the list and the table, and speed-up counts it again. */
	@Test
	public void removeFromWhiteList() {
		ActivityController<SpeedUpActivity> sc = PhoneFixture.fromHome(R.id.speedup_manager, SpeedUpActivity.class);
		sc.get().findViewById(R.id.layout_whitelist_task).performClick();
		WhiteListActivity w = Robolectric.buildActivity(WhiteListActivity.class, shadowOf(sc.get()).getNextStartedActivity()).setup().get();
		ListView list = (ListView) w.findViewById(R.id.whiteview);
		assertEquals(1, list.getAdapter().getCount());
		// The row is found by its name view; the click goes to its state view, which asks before
		// removing.
		row(list, "保留", R.id.wall_name).findViewById(R.id.wall_state).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定将保留移除白名单？", shadowOf(d).getTitle().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the main-looper work the positive button posted before the adapter and table are
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(0, db.getWhiteList().size());
		// Cycles the speed-up screen back to the front so it counts again: keep's process now
		// counts (3) and the white list is empty.
		sc.pause().stop().restart().start().resume();
		assertEquals("3个", text(sc.get(), R.id.clean_task_info));
		assertEquals("0款", text(sc.get(), R.id.whitelist_task_info));
	}

	/** F8: the add screen lists the other installed apps; the checked one is saved and leaves the list. */
	@Test
	public void addToWhiteList() {
		SpeedUpActivity s = PhoneFixture.fromHome(R.id.speedup_manager, SpeedUpActivity.class).get();
		s.findViewById(R.id.layout_whitelist_task).performClick();
		ActivityController<WhiteListActivity> wc = Robolectric.buildActivity(WhiteListActivity.class,
				shadowOf(s).getNextStartedActivity()).setup();
		wc.get().findViewById(R.id.parts_whitelist).performClick();
		AddWhiteListActivity a = Robolectric.buildActivity(AddWhiteListActivity.class,
				shadowOf(wc.get()).getNextStartedActivity()).setup().get();
		ListView list = (ListView) a.findViewById(R.id.addwhiteview);
		// The two other installed apps, run1 and run2, are listed; keep is already white-listed.
		assertEquals(2, list.getAdapter().getCount());
		row(list, "运行一", R.id.white_appname).findViewById(R.id.addwhite_detail).performClick();
		a.findViewById(R.id.parts_addwhitelist).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, list.getAdapter().getCount());
		// row returns null when no row has that label, which is how the removal is shown.
		assertTrue(row(list, "运行一", R.id.white_appname) == null);
		// The table now holds keep and run1.
		assertEquals(2, db.getWhiteList().size());
		// Restarting the white-list screen makes it read the table again, so it shows both
		// entries.
		wc.pause().stop().restart().start().resume();
		assertEquals(2, ((ListView) wc.get().findViewById(R.id.whiteview)).getAdapter().getCount());
	}

	/** The row whose text view id reads label, or null. */
	private static View row(ListView list, String label, int id) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Passing a null convertView builds a fresh row each time. Clicks on that row still
			// reach the adapter's listeners.
			View v = list.getAdapter().getView(i, null, list);
			// This assumes every row has a TextView with the given id; a row without one throws
			// instead of being skipped.
			if (label.equals(((TextView) v.findViewById(id)).getText().toString())) {
				return v;
			}
		}
		return null;
	}
}
