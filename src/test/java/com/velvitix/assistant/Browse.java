/*
 * Helpers that act as a user on the store lists inside Robolectric: start resets the app's static
 * state and brings up the store server, and home launches the main screen. loadMore and pull act
 * on a list, while names, rows and footer read back what it shows. Calls that start network work
 * in the app's pool are followed by settle, which waits for that pool and then runs the main
 * looper so the replies reach the lists.
 */
package com.velvitix.assistant;

import static com.velvitix.assistant.TestSupport.await;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvitix.assistant.localdb.DatabaseHelper;
import com.velvitix.assistant.model.AppParse;
import com.velvitix.assistant.net.PhoneAssistantWebService;
import com.velvitix.assistant.util.ConstantUtil;
import com.velvitix.assistant.view.MyListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import store.StoreServer;

/** Shared steps of the store browsing tests: the user's gestures on the lists and what the lists show. */
public final class Browse {

	private Browse() {
	}

	/**
	 * Clears the statics the browsing screens keep; Wi-Fi on; touch mode, as on a phone; starts the store stand-in.
	 * The banner pictures are read once from it into ConstantUtil.pictureList, where the app keeps them, so the
	 * banner timers (which run while their screens stay open, past their tests) make no store calls that race with
	 * the test's.
	 */
	static StoreServer start() throws Exception {
		// These statics outlive each test in the same JVM, so every run starts from the values a
		// fresh launch would have.
		ConstantUtil.picture_flag = true;
		ConstantUtil.isHomePage = true;
		ConstantUtil.shengjiAppList = null;
		ConstantUtil.installedAppList = null;
		ConstantUtil.update_num = 0;
		ConstantUtil.userID = 0;
		ConstantUtil.personParse = null;
		MyApplication.fragments = new ArrayList<>();
		MyApplication.activitys = new ArrayList<>();
		// a static singleton: a fresh one, on this test's empty database
		ReflectionHelpers.setStaticField(DatabaseHelper.class, "databaseHelper", null);
		Downloads.network(ConnectivityManager.TYPE_WIFI);
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
		StoreServer store = TestSupport.startStore();
		// Comes after the store server starts, since the pictures are fetched from it.
		ConstantUtil.pictureList = PhoneAssistantWebService.getPictureList(RuntimeEnvironment.getApplication());
		return store;
	}

	/** The launcher starts HomeActivity. */
	static HomeActivity home() {
		return Robolectric.buildActivity(HomeActivity.class).setup().get();
	}

	/** The list of a fragment's page (id listview). */
	static MyListView list(Fragment f, int id) {
		return (MyListView) f.getView().findViewById(id);
	}

	/** The names of the apps the list shows. */
	static List<String> names(ListView list) {
		List<String> names = new ArrayList<>();
		// Headers come before the data rows and footers after them, so only the items between the
		// two are AppParse rows.
		int end = list.getCount() - list.getFooterViewsCount();
		for (int i = list.getHeaderViewsCount(); i < end; i++) {
			names.add(((AppParse) list.getItemAtPosition(i)).getName());
		}
		return names;
	}

	static int rows(ListView list) {
		// Without an adapter the list has no rows; otherwise headers and footers are not counted.
		return list.getAdapter() == null ? 0 : list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** The texts the footers show. */
	public static String footer(ListView list) {
		StringBuilder s = new StringBuilder();
		// Footers take the last getFooterViewsCount positions; each view is built fresh from the
		// adapter and read as text.
		for (int i = list.getCount() - list.getFooterViewsCount(); i < list.getCount(); i++) {
			s.append(text(list.getAdapter().getView(i, null, list)));
		}
		return s.toString();
	}

	static String text(View v) {
		if (v instanceof TextView) {
			// Hidden TextViews are skipped; visible ones add their text and a space, even when the
			// text is empty.
			return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText() + " " : "";
		}
		StringBuilder s = new StringBuilder();
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				s.append(text(((ViewGroup) v).getChildAt(i)));
			}
		}
		return s.toString();
	}

	/** The user flings to the end of the list; it stops there. */
	public static void loadMore(MyListView list) {
		// Moves to the last position and lets the main looper lay out the list before the scroll
		// state change is reported.
		list.setSelection(list.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		// The idle scroll state is reported by calling the list's listener method directly, as the
		// end of a fling would.
		list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** The user, at the top of the list, pulls it down and lets go. */
	static void pull(MyListView list) {
		list.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		// One time base keeps the events a single gesture, and each move's time grows with its y.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 200, 0));
		// Down at y 200, then moves in 20 pixel steps to 1200, a 1000 pixel pull, then up at 1200.
		for (int y = 220; y <= 1200; y += 20) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1300, MotionEvent.ACTION_UP, 100, 1200, 0));
	}

	/** Waits until the app's pool has no work left and the replies have reached the screen. */
	static void settle() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) ConstantUtil.getWebDataPool;
		// Both an idle pool and an empty queue are required, because a task just taken from the
		// queue already counts as active.
		await(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
		// Results posted to the main thread only run when its looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
