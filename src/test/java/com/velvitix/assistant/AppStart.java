/*
 * Starts the store server, launches HomeActivity under Robolectric, waits for the first list to
 * fill and prints the title, the tab labels and up to eight list rows; it asserts nothing.
 */
package com.velvitix.assistant;

import static com.velvitix.assistant.TestSupport.await;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.TALREVEL.phoneAssistant.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import store.StoreServer;

/**
 * The README's start command: launches HomeActivity under Robolectric against the store stand-in and
 * prints what the home screen shows (not a test: surefire runs it only when named).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		StoreServer store = TestSupport.startStore();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ListView list = (ListView) home.findViewById(R.id.listview);
		// Header rows are there before any data, so the list counts as loaded only once it has
		// more rows than headers.
		await(() -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount());
		StringBuilder out = new StringBuilder("\n=== ").append(home.getString(R.string.app_title)).append(" ===\n");
		// The indicator's first child holds one TextView per tab, in tab order.
		ViewGroup tabs = (ViewGroup) ((ViewGroup) home.findViewById(R.id.indicator)).getChildAt(0);
		for (int i = 0; i < tabs.getChildCount(); i++) {
			out.append(i == 0 ? "tabs: " : " | ").append(((TextView) tabs.getChildAt(i)).getText());
		}
		out.append("\n");
		int first = list.getHeaderViewsCount();
		// Rows start after the headers; at most eight are printed, or fewer when the adapter has
		// fewer.
		for (int i = first; i < Math.min(first + 8, list.getAdapter().getCount()); i++) {
			out.append("  ").append(describe(list.getAdapter().getView(i, null, list))).append("\n");
		}
		System.out.println(out);
		store.stop();
	}

	/** The texts that a list row shows, in tree order. */
	private static String describe(View v) {
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			// Hidden and empty texts add nothing, so a row's line lists only what shows on screen.
			return v.getVisibility() == View.VISIBLE && t.length() > 0 ? t + "  " : "";
		}
		StringBuilder s = new StringBuilder();
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				s.append(describe(((ViewGroup) v).getChildAt(i)));
			}
		}
		return s.toString();
	}
}
