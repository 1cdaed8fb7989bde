/*
 * Robolectric tests of the rubbish screen and the screens it opens: the scan totals and one-key
 * clean, the per-app cache list, the APK list, and the temp and log path lists. Each test creates
 * files on PhoneFixture's card and installs apps with a cache size through PhoneFixture. It then
 * opens the screen and waits for the clean button to become clickable, which marks the end of the
 * scan. Sub-screens are built from the intent the rubbish screen started, so both the intent and
 * its screen are checked. Cache and empty-file totals live in ConstantUtil statics, and expected
 * texts are computed from them.
 */
package com.velvitix.assistant.appmanager;

import static com.velvitix.assistant.PhoneFixture.size;
import static com.velvitix.assistant.PhoneFixture.text;
import static com.velvitix.assistant.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.TALREVEL.phoneAssistant.R;
import com.velvitix.assistant.PhoneFixture;
import com.velvitix.assistant.TestSupport;
import com.velvitix.assistant.model.ApkInfo;
import com.velvitix.assistant.util.CleanCache;
import com.velvitix.assistant.util.ConstantUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

import store.StoreServer;

/** F2–F5: rubbish scan and clean, per-app caches, the APK list and the path lists. */
@RunWith(RobolectricTestRunner.class)
public class RubbishTest {

	private StoreServer store;

	@Before
	public void setUp() throws Exception {
		PhoneFixture.reset();
		store = TestSupport.startStore();
	}

	@After
	public void tearDown() {
		store.stop();
	}

	/** F2: the screen shows the sizes found on the card and in caches; one-key clean removes them all; back closes it. */
	@Test
	public void scanAndOneKeyClean() throws Exception {
		// The sizes differ so that each row can be told apart: 7000 for packages, 1000 for temp,
		// 300 for logs; e is an empty directory.
		File apk = PhoneFixture.file("dl/x.apk", 7000);
		File tmp = PhoneFixture.file("t.tmp", 1000);
		File log = PhoneFixture.file("z.log", 300);
		File empty = new File(PhoneFixture.sd, "e");
		empty.mkdirs();
		// Other caches can add to this 5000-byte cache, which is why the total is checked with >=.
		PhoneFixture.install("com.example.cache", "缓存", 10050, 5000);
		ActivityController<RubbishActivity> c = PhoneFixture.fromHome(R.id.rubbish_manager, RubbishActivity.class);
		RubbishActivity r = c.get();
		Button clean = (Button) r.findViewById(R.id.clean);
		await(() -> clean.isClickable());
		assertEquals(size(7000), text(r, R.id.rubbish_pkg_count));
		assertEquals(size(1000), text(r, R.id.rubbish_temp_count));
		assertEquals(size(300), text(r, R.id.rubbish_log_count));
		// The empty-file size comes from the screen's own static, not from a fixed number.
		assertEquals(size(ConstantUtil.empty_file_size), text(r, R.id.rubbish_empty_count));
		assertTrue(ConstantUtil.all_cachesize >= 5000);
		assertEquals(size(ConstantUtil.all_cachesize), text(r, R.id.rubbish_memory_count));
		// Total: 7000 + 1000 + 300 = 8300, plus empty files and caches.
		assertEquals(size(8300 + ConstantUtil.empty_file_size + ConstantUtil.all_cachesize), text(r, R.id.rubbish_count));

		clean.performClick();
		// The button is disabled at once and becomes clickable only after cleaning. Waiting for
		// both the apk to be gone and the button to be back avoids reading half-updated counts.
		assertFalse(clean.isClickable());
		await(() -> !apk.exists() && clean.isClickable());
		assertFalse(tmp.exists() || log.exists() || empty.exists());
		assertFalse(PhoneFixture.cacheFile("com.example.cache").exists());
		assertEquals(size(0), text(r, R.id.rubbish_pkg_count));
		assertEquals(size(0), text(r, R.id.rubbish_temp_count));
		assertEquals(size(ConstantUtil.all_cachesize), text(r, R.id.rubbish_memory_count));
		// A finished clean sets isOptimize.
		assertTrue(ConstantUtil.isOptimize);
		r.findViewById(R.id.back).performClick();
		assertTrue(r.isFinishing());
		c.pause().stop().destroy();
	}

	/** F3: the cache list; the icon opens the app's settings page, the return re-measures it; one-key empties the rest. */
	@Test
	public void perAppCache() throws Exception {
		// Two apps with caches of 4000 and 9000 bytes, so each has a row in the cache list.
		PhoneFixture.install("com.example.a", "甲", 10051, 4000);
		PhoneFixture.install("com.example.b", "乙", 10052, 9000);
		RubbishActivity r = PhoneFixture.fromHome(R.id.rubbish_manager, RubbishActivity.class).get();
		await(() -> r.findViewById(R.id.clean).isClickable());
		// The cache row starts CleanActivity, which the test builds from that intent.
		r.findViewById(R.id.layout_clean_rubbish_info).performClick();
		ActivityController<CleanActivity> c = Robolectric.buildActivity(CleanActivity.class,
				shadowOf(r).getNextStartedActivity()).setup();
		ListView list = (ListView) c.get().findViewById(R.id.listviewApp);
		View rowA = row(list, "甲");
		assertEquals("缓存:" + size(4000), ((TextView) rowA.findViewById(R.id.tvSize)).getText().toString());
		assertEquals("缓存:" + size(9000), ((TextView) row(list, "乙").findViewById(R.id.tvSize)).getText().toString());

		// Tapping the icon opens the system app-details settings page for com.example.a.
		rowA.findViewById(R.id.app_icon_clean).performClick();
		Intent settings = shadowOf(c.get()).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		assertEquals("package:com.example.a", settings.getDataString());
		long total = ConstantUtil.all_cachesize;
		// Deleting a's cache file empties its cache as clearing it in settings would. The
		// restart-resume cycle then measures again, lowering the total by 4000 and dropping 甲, and
		// the list size follows CleanCache.appList.
		PhoneFixture.cacheFile("com.example.a").delete();
		c.pause().stop().restart().start().resume();
		await(() -> ConstantUtil.all_cachesize == total - 4000 && list.getAdapter().getCount() == CleanCache.appList.size()
				&& row(list, "甲") == null);

		c.get().findViewById(R.id.oneKey_clean_btn).performClick();
		// One-key clean completes once the main looper is idled; afterwards b's cache is gone and
		// 乙 has left the list.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(PhoneFixture.cacheFile("com.example.b").exists());
		assertEquals(CleanCache.appList.size(), list.getAdapter().getCount());
		assertTrue(row(list, "乙") == null);
	}

	/** RubbishActivity as its right-menu row opens it, once its own scan has finished. */
	private static RubbishActivity rubbish() {
		// Built directly rather than from home, and returned only after the scan, so the
		// sub-screens have data.
		RubbishActivity r = Robolectric.buildActivity(RubbishActivity.class).setup().get();
		await(() -> r.findViewById(R.id.clean).isClickable());
		return r;
	}

	/** F4: the APK list shows each file as installed, not installed (red) or damaged (red); a recycled row loses the red. */
	@Test
	public void apkList() throws Exception {
		// a.apk reads as the installed package and b.apk as one not installed. c.apk has no
		// archive info, so it counts as damaged and is listed by file name.
		PackageInfo inst = PhoneFixture.install("com.example.inst", "已装", 10053, 0);
		File a = PhoneFixture.file("a.apk", 100);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setPackageArchiveInfo(a.getPath(), inst);
		PackageInfo fresh = new PackageInfo();
		fresh.packageName = "com.example.new";
		fresh.applicationInfo = new ApplicationInfo();
		fresh.applicationInfo.packageName = fresh.packageName;
		fresh.applicationInfo.nonLocalizedLabel = "新的";
		File b = PhoneFixture.file("b.apk", 200);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setPackageArchiveInfo(b.getPath(), fresh);
		PhoneFixture.file("c.apk", 300);
		RubbishActivity r = rubbish();
		r.findViewById(R.id.layout_clean_apk).performClick();
		ApkActivity apks = Robolectric.buildActivity(ApkActivity.class, shadowOf(r).getNextStartedActivity()).setup().get();
		ListView list = (ListView) apks.findViewById(R.id.listviewApk);
		assertEquals(3, list.getAdapter().getCount());
		View notInstalled = row(list, "新的");
		assertState(notInstalled, "未安装", 0xffff0000, size(200));
		assertState(row(list, "c.apk"), "已损坏", 0xffff0000, size(300));
		View installed = row(list, "已装");
		// An installed row keeps the label's own colour rather than red, so that colour is the
		// expected one.
		int labelColour = ((TextView) installed.findViewById(R.id.tvAppLabel)).getCurrentTextColor();
		assertState(installed, "已安装", labelColour, size(100));
		// Recycling check: the red not-installed row is passed as convertView for the installed
		// item, and the state text must lose the red.
		for (int i = 0; i < 3; i++) {
			if (((ApkInfo) list.getAdapter().getItem(i)).isState()) {
				assertState(list.getAdapter().getView(i, notInstalled, list), "已安装", labelColour, size(100));
			}
		}
	}

	private static void assertState(View row, String state, int colour, String size) {
		TextView t = (TextView) row.findViewById(R.id.apk_state);
		assertEquals(state, t.getText().toString());
		assertEquals(colour, t.getCurrentTextColor());
		assertEquals(size, ((TextView) row.findViewById(R.id.apk_size)).getText().toString());
	}

	/** F5: the temp row lists the temp files; the log row with no logs shows the head text instead. */
	@Test
	public void pathLists() throws Exception {
		// Both .tmp and .temp count as temp files, one of them in a subdirectory.
		File t1 = PhoneFixture.file("t1.tmp", 10);
		File t2 = PhoneFixture.file("q/t2.temp", 10);
		RubbishActivity r = rubbish();
		r.findViewById(R.id.layout_temp_count).performClick();
		Intent temp = shadowOf(r).getNextStartedActivity();
		// The type extra selects which list PathlistActivity shows.
		assertEquals("rubbish_temp", temp.getStringExtra("type"));
		PathlistActivity p = Robolectric.buildActivity(PathlistActivity.class, temp).setup().get();
		assertEquals("临时文件", text(p, R.id.titletv));
		ListView list = (ListView) p.findViewById(R.id.apklist);
		assertEquals(2, list.getAdapter().getCount());
		// The order is not fixed, so the two paths are compared as a set.
		assertTrue(Arrays.asList(list.getAdapter().getItem(0), list.getAdapter().getItem(1))
				.containsAll(Arrays.asList(t1.getPath(), t2.getPath())));

		r.findViewById(R.id.layout_log_count).performClick();
		PathlistActivity logs = Robolectric.buildActivity(PathlistActivity.class, shadowOf(r).getNextStartedActivity()).setup().get();
		// With no log files the head view shows, and the list gets no adapter at all.
		assertEquals(View.VISIBLE, logs.findViewById(R.id.head).getVisibility());
		assertEquals(null, ((ListView) logs.findViewById(R.id.apklist)).getAdapter());
	}

	/** F3: with no app caches found the cache row only tells so. */
	@Test
	public void noCacheToast() {
		RubbishActivity r = rubbish();
		r.findViewById(R.id.layout_clean_rubbish_info).performClick();
		// With no caches the row only toasts and starts no activity.
		assertEquals("没有需要清理的缓存", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(r).getNextStartedActivity());
	}

	/** The row whose label reads label, or null. */
	private static View row(ListView list, String label) {
		// Builds each row fresh from the adapter, so rows off screen are found too; returns the
		// first label match.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View v = list.getAdapter().getView(i, null, list);
			if (label.equals(((TextView) v.findViewById(R.id.tvAppLabel)).getText().toString())) {
				return v;
			}
		}
		return null;
	}
}
