/*
 * Shared helpers that bring the app's download code into a known state and drive it under
 * Robolectric. reset clears the static lists, maps, listener fields and caches held by
 * ConstantUtil and other classes, which outlive each test, and sets Wi-Fi with 1 GB free; start
 * and stop pair this with the local store server. followServiceStarts delivers the service starts
 * the app queues to one DownloadManageService, built on first use. It collects the tasks this
 * creates in tasks, so stopAll can cancel them and wait for them to end. The remaining helpers
 * build screens, find rows and labels, write partial apk files with matching records, and check
 * started intents.
 */
package com.velvitix.assistant;

import static com.velvitix.assistant.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.provider.OpenableColumns;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.TALREVEL.phoneAssistant.R;
import com.velvitix.assistant.fragment.RankingFragment;
import com.velvitix.assistant.localdb.DatabaseHelper;
import com.velvitix.assistant.localdb.PhoneAssistantContentProvider;
import com.velvitix.assistant.model.AppParse;
import com.velvitix.assistant.net.DownloadAsyncTask;
import com.velvitix.assistant.service.AppStateListener;
import com.velvitix.assistant.service.DownloadManageService;
import com.velvitix.assistant.util.ConstantUtil;
import com.velvitix.assistant.util.FunctionUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import store.StoreServer;

/** Shared steps of the download, install, update and uninstall tests. */
public final class Downloads {

	/** The one running DownloadManageService, as the system keeps one instance for every startService. */
	private static ServiceController<DownloadManageService> service;
	/** Every download task started in this test. */
	private static final List<DownloadAsyncTask> tasks = new ArrayList<>();

	private Downloads() {
	}

	/** Clears the statics the download code keeps; Wi-Fi on and 1 GB free unless a test says otherwise. */
	public static void reset() throws Exception {
		// Nulling the service makes the next followServiceStarts build a fresh one instead of
		// reusing the previous test's instance.
		service = null;
		tasks.clear();
		ConstantUtil.DownloadingList = new ArrayList<>();
		ConstantUtil.DownloadedFinishList = new ArrayList<>();
		ConstantUtil.mapTask.clear();
		ConstantUtil.mapPosition.clear();
		ConstantUtil.downLoadTextProgress = new HashMap<>();
		ConstantUtil.shengjiAppList = null;
		ConstantUtil.installedAppList = null;
		ConstantUtil.update_num = 0;
		ConstantUtil.dialog_isShow = false;
		ConstantUtil.appSavePath = null;
		// Every public static field of type AppStateListener is set to null through reflection, so
		// no listener of a previous test's screen is called.
		for (Field f : ConstantUtil.class.getFields()) { // the screens' listener slots
			if (f.getType() == AppStateListener.class) {
				f.set(null, null);
			}
		}
		ConstantUtil.allAppStateLists.clear();
		ConstantUtil.downloadListView = null;
		FunctionUtil.isRefresh = false;
		// Private statics without setters are reset through ReflectionHelpers: the refresh times
		// go to 0 and the cached objects to null.
		ReflectionHelpers.setStaticField(ConstantUtil.class, "refreshTime", 0L);
		ReflectionHelpers.setStaticField(ConstantUtil.class, "refreshTime_download", 0L);
		ReflectionHelpers.setStaticField(ConstantUtil.class, "refreshUpdateTime", 0L);
		ReflectionHelpers.setStaticField(ConstantUtil.class, "velvitixAppInfo", null);
		ReflectionHelpers.setStaticField(DownloadManageService.class, "mDownloadingNum", 0);
		ReflectionHelpers.setStaticField(FunctionUtil.class, "localFileList", null);
		ReflectionHelpers.setStaticField(DatabaseHelper.class, "databaseHelper", null);
		((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear(); // its roots are this test's folders
		// Each test starts with these defaults, and tests lower them afterwards as needed.
		network(ConnectivityManager.TYPE_WIFI);
		freeMegabytes(1024);
	}

	/** The download tests' set-up: the statics cleared, then the store stand-in started. */
	public static StoreServer start() throws Exception {
		reset();
		return TestSupport.startStore();
	}

	/** The download tests' tear-down: the downloads ended, then the store stopped. */
	public static void stop(StoreServer store) {
		// Downloads are ended before the server stops, while their connections can still complete
		// or fail normally.
		stopAll();
		store.stop();
	}

	/** Stops the downloads a test leaves running and lets every one end here (not in the next test). */
	public static void stopAll() {
		// await repeats the block. Each pass cancels every task still in mapTask, including tasks
		// the queue started since the last pass, and adds it to tasks. The wait ends once every
		// collected task has status FINISHED.
		await(() -> {
			for (DownloadAsyncTask task : ConstantUtil.mapTask.values()) {
				task.setCanceled(true);
				if (!tasks.contains(task)) {
					tasks.add(task);
				}
			}
			return tasks.stream().allMatch(t -> t.getStatus() == AsyncTask.Status.FINISHED);
		});
	}

	/** ConnectivityManager.TYPE_WIFI or TYPE_MOBILE, or -1 for no network. */
	public static void network(int type) {
		// For a negative type the active network info is null, which the app treats as no network.
		ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		shadowOf(cm).setActiveNetworkInfo(type < 0 ? null
				: ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Free space of the external storage, which the download queue checks. */
	public static void freeMegabytes(int mb) {
		// blocks = mb × (1048576 / BLOCK_SIZE); for example, with a 4096-byte block, 50 MB gives
		// 50 × 256 = 12800 blocks. The same count is used for total, free and available.
		int blocks = mb * (1024 * 1024 / ShadowStatFs.BLOCK_SIZE);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks, blocks, blocks);
	}

	/** Installs a user app (versionName "0.versionCode"). */
	public static void install(String pkg, int versionCode) {
		// For example, versionCode 32 gives versionName "0.32".
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.versionCode = versionCode;
		info.versionName = "0." + versionCode;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	/** Hands every DownloadManageService start so far to the one service (the main looper not run); returns how many. */
	public static int followServiceStarts() {
		Application app = RuntimeEnvironment.getApplication();
		int n = 0;
		Intent next;
		// Drains the application's queue of started services and skips starts aimed at any other
		// service.
		while ((next = shadowOf(app).getNextStartedService()) != null) {
			if (!next.getComponent().getClassName().equals(DownloadManageService.class.getName())) {
				continue;
			}
			if (service == null) {
				// The service is built and created on the first start only; every later start goes
				// to the same instance, as the system would do.
				service = Robolectric.buildService(DownloadManageService.class, next).create();
			}
			// the system hands the service a copy of the extras, as a parcel
			Parcel parcel = Parcel.obtain();
			next.writeToParcel(parcel, 0);
			parcel.setDataPosition(0);
			// startId counts 1, 2, … within this call. onStartCommand runs directly on the test
			// thread, and the main looper is not idled.
			service.get().onStartCommand(Intent.CREATOR.createFromParcel(parcel), 0, ++n);
			parcel.recycle();
			// Each new task in mapTask is remembered after the start, so stopAll can still wait
			// for it after it has left the map.
			for (DownloadAsyncTask task : ConstantUtil.mapTask.values()) {
				if (!tasks.contains(task)) {
					tasks.add(task);
				}
			}
		}
		return n;
	}

	/** Starts the app (HomeActivity) and waits for the NO.1 list. */
	public static HomeActivity home() {
		// setup runs the activity through create, start and resume.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ListView list = (ListView) home.findViewById(R.id.listview);
		// The wait needs at least two item rows beyond the headers, so that list data has arrived
		// and not only the header.
		await(() -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount() + 1);
		return home;
	}

	/** Shows home tab 'tab' and returns the list of the page of class 'page' once it holds rows. */
	public static ListView tab(HomeActivity home, int tab, Class<? extends Fragment> page) {
		((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(tab);
		// Pages live in the child fragment manager of the home fragment tagged HOME_FRAGMENT_TAB,
		// and the list id depends on the page class.
		Fragment host = home.getSupportFragmentManager().findFragmentByTag("HOME_FRAGMENT_TAB");
		for (Fragment f : host.getChildFragmentManager().getFragments()) {
			if (page.isInstance(f)) {
				ListView list = (ListView) f.getView().findViewById(page == RankingFragment.class ? R.id.hot_selling_fragment_listview : R.id.listview);
				// The wait needs at least two item rows beyond the headers and footers.
				await(() -> list.getAdapter() != null && list.getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount() + 1);
				return list;
			}
		}
		throw new AssertionError("no page " + page);
	}

	/** The list position of the row whose app_name is 'name'. */
	public static int position(ListView list, String name) {
		// getView with a null convertView inflates a fresh row for each position, so rows off
		// screen are found too; rows without app_name, such as headers, are skipped.
		for (int i = 0; i < list.getCount(); i++) {
			TextView t = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.app_name);
			if (t != null && name.equals(t.getText().toString())) {
				return i;
			}
		}
		throw new AssertionError("no row " + name);
	}

	/** The text of view 'id' in the row at 'position'. */
	public static String label(ListView list, int position, int id) {
		// The row must be attached and the view must be a TextView, or this throws.
		return ((TextView) row(list, position).findViewById(id)).getText().toString();
	}

	/** An app of the stand-in as the client holds it (ids 101, 105, 111 and 201). */
	public static AppParse app(StoreServer store, long id) {
		// Each id maps to name, package, versionCode and size; any id other than 101, 105 and 111
		// gets the 连连看 data, which is meant for 201.
		Object[] a = id == 101 ? new Object[] { "超级清理", "com.example.cleaner", 32, 412000 }
				: id == 105 ? new Object[] { "极速播放器", "com.example.player", 41, 730000 }
				: id == 111 ? new Object[] { "天气预报", "com.example.weather", 30, 260000 }
				: new Object[] { "连连看", "com.example.game.linkup", 20, 380000 };
		AppParse app = new AppParse();
		app.setId(id);
		app.setName((String) a[0]);
		app.setPackageName((String) a[1]);
		app.setVersionCode((Integer) a[2]);
		app.setAppSize((Integer) a[3]);
		// For example, 101 gives …/phoneAssistant/apk/com.example.cleaner-32.apk on the server's
		// port. The local path comes from the app's own FunctionUtil.getLocalUrl, so tests read
		// the same file the app writes.
		app.setUrl("http://127.0.0.1:" + store.getPort() + "/phoneAssistant/apk/" + a[1] + "-" + a[2] + ".apk");
		app.setLocalUrl(FunctionUtil.getLocalUrl(app.getUrl(), RuntimeEnvironment.getApplication()));
		return app;
	}

	/** The stand-in's apk of 'app' (its first 'length' bytes). */
	public static byte[] apk(AppParse app, int length) {
		// Byte i is seed[i % seed.length], so apk(app, n) is always the first n bytes of apk(app,
		// m) for m ≥ n. This lets a partial file be a true prefix of the full download.
		byte[] seed = (app.getPackageName() + " " + app.getVersionCode() + "\n").getBytes();
		byte[] body = new byte[length];
		for (int i = 0; i < length; i++) {
			body[i] = seed[i % seed.length];
		}
		return body;
	}

	/** A download left from before: its first 'bytes' on disk and its row in the download table with 'state'. */
	public static AppParse downloaded(StoreServer store, long id, int bytes, int state) throws IOException {
		AppParse app = app(store, id);
		// The file is written before the record, and localSize matches the bytes written, so
		// record and disk agree.
		Files.write(new File(app.getLocalUrl()).toPath(), apk(app, bytes));
		app.setLocalSize(bytes);
		app.setInstallStat(state);
		new PhoneAssistantContentProvider(RuntimeEnvironment.getApplication()).insertDownloadApp(app);
		return app;
	}

	/** Delivers a package broadcast (data package:pkg) to the receiver the manifest registers for it, as the system does. */
	public static void packageBroadcast(String action, String pkg) {
		Application app = RuntimeEnvironment.getApplication();
		// The first registered receiver that is an AllAppStateListener and lists the action gets
		// onReceive directly, on the test thread.
		for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
			if (w.getBroadcastReceiver() instanceof AllAppStateListener && w.getIntentFilter().hasAction(action)) {
				w.getBroadcastReceiver().onReceive(app, new Intent(action, Uri.parse("package:" + pkg)));
				return;
			}
		}
		throw new AssertionError("no receiver for " + action);
	}

	/** Waits (at most 10 s) for a download thread to bring cond about, without running the main looper. */
	public static void until(BooleanSupplier cond) throws InterruptedException {
		// Polls every 5 ms and fails after 10000 ms.
		long end = System.currentTimeMillis() + 10000;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(5);
		}
	}

	/** Taps the positive button of the latest dialog. */
	public static void confirm() {
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs the work the click posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The activity started last from 'from' (or from the application when from is null). */
	public static Intent nextActivity(Activity from) {
		// A null argument reads the application's queue instead of an activity's.
		return from == null ? shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
				: shadowOf(from).getNextStartedActivity();
	}

	/** Waits for the next activity started with this action (from the application or any activity). */
	public static Intent started(String action) {
		// The one-element array lets the lambda hand back the intent it found. Intents with other
		// actions are taken off the queue and dropped.
		Intent[] found = new Intent[1];
		await(() -> {
			for (Intent next; (next = nextActivity(null)) != null;) {
				if (action.equals(next.getAction())) {
					found[0] = next;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	/** 'installer' opens 'apk' ('bytes' long) as a content URI of the FileProvider that the installer may read. */
	public static void opens(Intent installer, File apk, long bytes) {
		// The installer must get a content URI with read permission granted.
		assertEquals("content", installer.getData().getScheme());
		assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		// Querying the URI through the FileProvider has to give the apk's file name and its size
		// on disk.
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(installer.getData(), null, null, null, null)) {
			assertTrue(c.moveToFirst());
			assertEquals(apk.getName(), c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
			assertEquals(bytes, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
		}
		assertEquals("application/vnd.android.package-archive", installer.getType());
	}

	/** The list row (attached view) at an item position; a pending layout is done first, at the list's own size. */
	public static View row(ListView list, int position) {
		// Lays the list out when it has no height yet or a layout is pending. It uses the list's
		// own size, or 480 by 4000 when that size is zero, so every row is attached.
		if (list.getHeight() == 0 || list.isLayoutRequested()) {
			int w = list.getWidth() > 0 ? list.getWidth() : 480, h = list.getHeight() > 0 ? list.getHeight() : 4000;
			list.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
			list.layout(list.getLeft(), list.getTop(), list.getLeft() + w, list.getTop() + h);
		}
		// getChildAt takes an index among attached children, so the item position is shifted by
		// the first visible position; a row that is not attached gives null.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}
}
