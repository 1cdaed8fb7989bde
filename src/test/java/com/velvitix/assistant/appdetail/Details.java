/*
 * Shared steps for the app-detail tests: resetting the static state the detail screen keeps,
 * opening that screen as the home list or a banner does, and reading views and toasts from it.
 * fromHome and byId produce the intent, open builds the activity from it and waits for loading to
 * end, and page, text and tap then work on the loaded screen. reset belongs before a test and
 * unregister after it, because the fields they clear are statics that outlive every activity.
 */
package com.velvitix.assistant.appdetail;

import static com.velvitix.assistant.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.TALREVEL.phoneAssistant.R;
import com.velvitix.assistant.Downloads;
import com.velvitix.assistant.HomeActivity;
import com.velvitix.assistant.localdb.DatabaseHelper;
import com.velvitix.assistant.model.AppParse;
import com.velvitix.assistant.service.DownloadManageService;
import com.velvitix.assistant.util.ConstantUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Shared steps of the app-detail tests. */
public final class Details {

	private Details() {
	}

	/** Clears the statics the detail screen and the lists keep; Wi-Fi on. */
	static void reset() throws Exception {
		Downloads.reset();
		// the helper is a static singleton: a fresh one, on this test's empty database
		ReflectionHelpers.setStaticField(DatabaseHelper.class, "databaseHelper", null);
		// These statics outlive the activity, so values from one test would still be set when the
		// next test opens its screen.
		AppDetailActivity.appParse = null;
		AppDetailActivity.appDetailParse = null;
		AppDetailActivity.isInstalled = false;
		ConstantUtil.appDetailListener = ConstantUtil.appdtguesslistener = null;
		ShadowToast.reset();
	}

	/** Drops the listeners the detail and search screens left, so later tests' state changes do not reach them. */
	static void unregister() {
		ConstantUtil.appDetailListener = ConstantUtil.appdtguesslistener = ConstantUtil.searchPageListener = null;
	}

	/** Launcher → home, with the NO.1 list loaded. */
	static HomeActivity home() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ListView list = (ListView) home.findViewById(R.id.listview);
		// The list counts as loaded once it has more positions than the header count plus 5; for
		// example, with 1 header the adapter needs at least 7.
		await(() -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount() + 5);
		return home;
	}

	/** Launcher → home; taps the NO.1 row of app id and builds the detail screen it starts, loaded. */
	static ActivityController<AppDetailActivity> fromHome(long id) {
		return fromHome(home(), id);
	}

	public static ActivityController<AppDetailActivity> fromHome(HomeActivity home, long id) {
		ListView list = (ListView) home.findViewById(R.id.listview);
		// Walks from the first data row past the headers until the id matches. An id missing from
		// the list runs the loop past the end and ends in an exception instead of a return.
		int pos = list.getHeaderViewsCount();
		while (((AppParse) list.getItemAtPosition(pos)).getId() != id) {
			pos++;
		}
		// The click goes to the itam_detail view inside the row, not to the row itself.
		Downloads.row(list, pos).findViewById(R.id.itam_detail).performClick();
		Intent next = Downloads.nextActivity(home);
		// The started intent must carry the same app as its AppParse extra, so a tap that landed
		// on the wrong row fails here.
		assertEquals(id, ((AppParse) next.getSerializableExtra("AppParse")).getId());
		return open(next);
	}

	/** Builds the detail screen for intent and waits until it has loaded (or closed). */
	static ActivityController<AppDetailActivity> open(Intent intent) {
		ActivityController<AppDetailActivity> c = Robolectric.buildActivity(AppDetailActivity.class, intent).setup();
		AppDetailActivity d = c.get();
		// isFinishing covers a screen that closes itself while loading; otherwise a hidden
		// detail_progressbar marks the end of loading.
		await(() -> d.isFinishing() || d.findViewById(R.id.detail_progressbar).getVisibility() == View.GONE);
		return c;
	}

	/** The detail screen as a banner opens it: an AppParse holding only the id. */
	static Intent byId(long id) {
		// Every field except the id keeps its default, so the screen has only the id to load from.
		AppParse app = new AppParse();
		app.setId(id);
		return new Intent(RuntimeEnvironment.getApplication(), AppDetailActivity.class).putExtra("AppParse", app);
	}

	/** The fragment of the detail screen's pager of type c, its view. */
	static View page(AppDetailActivity d, Class<?> c) {
		// Returns the first attached fragment of the class and throws AssertionError when there is
		// none.
		for (android.support.v4.app.Fragment f : d.getSupportFragmentManager().getFragments()) {
			if (c.isInstance(f)) {
				return f.getView();
			}
		}
		throw new AssertionError("no " + c.getSimpleName());
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static String text(AppDetailActivity d, int id) {
		// Searches the whole window, starting from the decor view.
		return text(d.getWindow().getDecorView(), id);
	}

	/** The id of the app the last DownloadManageService start was for, or -1. */
	static long downloadStarted() {
		Intent i, last = null;
		// Drains every started service and keeps the last DownloadManageService start. The queue
		// is left empty, so a second call returns -1 unless a new start happened in between.
		while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (i.getComponent().getClassName().equals(DownloadManageService.class.getName())) {
				last = i;
			}
		}
		return last == null ? -1 : ((AppParse) last.getSerializableExtra("AppParse")).getId();
	}

	/** Taps view v (cleared toast first) and waits for a toast. */
	static String tap(View v) {
		// Resetting first stops an older toast from satisfying the await; a tap that never toasts
		// leaves await polling.
		ShadowToast.reset();
		v.performClick();
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}
}
