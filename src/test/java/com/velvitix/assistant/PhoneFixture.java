/*
 * Prepares host-side state for the phone-manager tests under Robolectric. reset() clears the
 * ConstantUtil and CleanCache statics, points the scan root at the test's external storage and
 * fixes the free memory. file and install then create sized files under that root and user apps
 * with a cache file of known size, registered with the shadow package manager. fromHome builds the
 * home screen, waits for its start scan and an idle shared pool, and opens the right menu. It then
 * returns a controller for the screen a menu row starts. reset() must run first, since the other
 * helpers read sd.
 */
package com.velvitix.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.text.format.Formatter;
import android.widget.Button;
import android.widget.TextView;

import com.TALREVEL.phoneAssistant.R;
import com.velvitix.assistant.localdb.DatabaseHelper;
import com.velvitix.assistant.model.AppInfo;
import com.velvitix.assistant.model.ProcessInfo;
import com.velvitix.assistant.util.CleanCache;
import com.velvitix.assistant.util.ConstantUtil;
import com.velvitix.assistant.util.FunctionUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ThreadPoolExecutor;

/** Host state for the phone-manager tests: files on the SD card, installed apps with caches, memory. */
public final class PhoneFixture {

	/** This test's external storage, the root that the rubbish scan reads. */
	public static File sd;

	private PhoneFixture() {
	}

	/** Resets the phone-manager statics, points the scan at this test's SD card and sets the free memory. */
	public static void reset() {
		// The helper is a static singleton: drop the last test's database.
		ReflectionHelpers.setStaticField(DatabaseHelper.class, "databaseHelper", null);
		// Each test gets its own external storage directory; mkdirs makes sure it exists before
		// files go under it.
		sd = Environment.getExternalStorageDirectory();
		sd.mkdirs();
		ConstantUtil.SD_filePath = sd.getPath();
		ConstantUtil.processInfos = new ArrayList<ProcessInfo>();
		ConstantUtil.task_map = new HashMap<String, ProcessInfo>();
		ConstantUtil.white_list = new ArrayList<AppInfo>();
		ConstantUtil.scan_time = 0;
		ConstantUtil.isOptimize = false;
		ConstantUtil.memory_avail = 0;
		ConstantUtil.memory_progress = 0;
		ConstantUtil.all_cachesize = 0;
		CleanCache.appList = new ArrayList<>();
		CleanCache.select_cache = null;
		// Half of the total that the code reads (from /proc/meminfo, else from the memory info) is free.
		ConstantUtil.memory_total = 0;
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		// memory_total is zeroed so getTotalMemory reads the total afresh, and the value it leaves
		// there is used. When it reports nothing positive, 1 << 30 = 1073741824 bytes is used
		// instead.
		mi.totalMem = FunctionUtil.getTotalMemory() > 0 ? ConstantUtil.memory_total : 1L << 30;
		// With the 1 GiB fallback the free memory is 536870912 bytes.
		mi.availMem = mi.totalMem / 2;
		shadowOf(am()).setMemoryInfo(mi);
		// Zeroed again so the code under test reads the total itself instead of finding it already
		// set.
		ConstantUtil.memory_total = 0;
	}

	public static ActivityManager am() {
		return (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
	}

	/** A file of the given size under the SD card (parents created). */
	public static File file(String path, int bytes) throws IOException {
		File f = new File(sd, path);
		f.getParentFile().mkdirs();
		RandomAccessFile raf = new RandomAccessFile(f, "rw");
		// setLength gives the file exactly that size without writing any data, shrinking or
		// growing a file that already exists.
		raf.setLength(bytes);
		raf.close();
		return f;
	}

	/** Installs a user app with its own data folder, holding cacheBytes in its cache folder. */
	public static PackageInfo install(String pkg, String label, int uid, int cacheBytes) throws IOException {
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pkg;
		pi.applicationInfo.nonLocalizedLabel = label;
		pi.applicationInfo.uid = uid;
		// The data folder is named after the package and sits two levels above this app's files
		// folder.
		File data = data(pkg);
		pi.applicationInfo.dataDir = data.getPath();
		// With cacheBytes 0 or less no cache file is made, so the app has nothing to clean.
		if (cacheBytes > 0) {
			File c = cacheFile(pkg);
			c.getParentFile().mkdirs();
			RandomAccessFile raf = new RandomAccessFile(c, "rw");
			raf.setLength(cacheBytes);
			raf.close();
		}
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
		return pi;
	}

	private static File data(String pkg) {
		return new File(RuntimeEnvironment.getApplication().getFilesDir().getParentFile().getParentFile(), pkg);
	}

	/** The file that install put in the app's cache folder. */
	public static File cacheFile(String pkg) {
		return new File(data(pkg), "cache/img/c.bin");
	}

	/** Starts HomeActivity, waits for the start scan, opens the right menu, taps its row and builds the screen it starts. */
	public static <T extends Activity> ActivityController<T> fromHome(int row, Class<T> cls) {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		Button click = (Button) home.findViewById(R.id.clickImageView);
		// Both the button text 点击优化 and an idle pool are awaited, so no scan or refresh is still
		// running when the menu opens.
		TestSupport.await(() -> "点击优化".equals(click.getText().toString()) && idle());
		home.findViewById(R.id.person).performClick();
		assertTrue(MyApplication.getInstance().getSlidingMenu().isSecondaryMenuShowing());
		home.findViewById(row).performClick();
		Intent next = shadowOf(home).getNextStartedActivity();
		// The row's started intent must target the expected screen before that screen is built
		// from it.
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(cls, next).setup();
	}

	/** Whether the shared pool has finished its work (the start scan and the onStart refresh both use it). */
	public static boolean idle() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) ConstantUtil.getWebDataPool;
		// Any running or queued task makes this false.
		return pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
	}

	/** A running process of an app. */
	public static ActivityManager.RunningAppProcessInfo process(String pkg, int pid) {
		return new ActivityManager.RunningAppProcessInfo(pkg, pid, new String[] { pkg });
	}

	/** A size as the screens show it. */
	public static String size(long bytes) {
		// Uses the platform formatter with the app's context, so expected sizes match the screens'
		// wording.
		return Formatter.formatFileSize(RuntimeEnvironment.getApplication(), bytes);
	}

	/** The text of the TextView id. */
	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
