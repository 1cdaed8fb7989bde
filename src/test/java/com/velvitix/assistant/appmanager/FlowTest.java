/*
 * Robolectric tests of the traffic screen: used and total traffic, the five-day trend, the per-app
 * list, the monthly-plan dialog and the used-traffic correction. UidTraffic shadows TrafficStats
 * so that each app uid reports fixed received and sent byte counts. setUp installs two apps on
 * those uids and sets the mobile counters. The dialog tests open a dialog with its button, type
 * into its single EditText and press the positive button, then read the screen's text views and
 * the phoneassistant shared preferences.
 */
package com.velvitix.assistant.appmanager;

import static com.velvitix.assistant.PhoneFixture.size;
import static com.velvitix.assistant.PhoneFixture.text;
import static com.velvitix.assistant.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.TrafficStats;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.TALREVEL.phoneAssistant.R;
import com.velvitix.assistant.PhoneFixture;
import com.velvitix.assistant.TestSupport;
import com.velvitix.assistant.localdb.DatabaseHelper;
import com.velvitix.assistant.localdb.PhoneAssistantContentProvider;
import com.velvitix.assistant.model.TrafficInfo;
import com.velvitix.assistant.model.TrendInfo;
import com.velvitix.assistant.service.TrafficService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import store.StoreServer;

/** F9–F11: the traffic monitor, the monthly plan and the used-traffic correction. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FlowTest.UidTraffic.class)
public class FlowTest {

	/** The host's per-app counters (Robolectric has none): uid → {rx, tx}. */
	@Implements(TrafficStats.class)
	public static class UidTraffic extends ShadowTrafficStats {
		/**
		 * Static and shared across tests; setUp clears and refills it, so every test starts with
		 * only uids 10070 and 10071.
		 */
		static final Map<Integer, long[]> UIDS = new HashMap<Integer, long[]>();

		@Implementation
		protected static long getUidRxBytes(int uid) {
			// A uid with no entry reports -1, the value TrafficStats uses when a uid's counters
			// are unsupported.
			return UIDS.containsKey(uid) ? UIDS.get(uid)[0] : -1;
		}

		@Implementation
		protected static long getUidTxBytes(int uid) {
			return UIDS.containsKey(uid) ? UIDS.get(uid)[1] : -1;
		}
	}

	private StoreServer store;

	@Before
	public void setUp() throws Exception {
		PhoneFixture.reset();
		store = TestSupport.startStore();
		UidTraffic.UIDS.clear();
		// 甲 totals 5000 + 1000 = 6000 bytes and 乙 100 + 50 = 150, so 甲 ranks first in the per-app
		// list.
		UidTraffic.UIDS.put(10070, new long[] { 5000, 1000 });
		UidTraffic.UIDS.put(10071, new long[] { 100, 50 });
		PhoneFixture.install("com.example.a", "甲", 10070, 0);
		PhoneFixture.install("com.example.b", "乙", 10071, 0);
		// 3 << 20 and 1 << 20 are 3 MB received and 1 MB sent, so the used traffic comes to 4 MB.
		ShadowTrafficStats.setMobileRxBytes(3 << 20);
		ShadowTrafficStats.setMobileTxBytes(1 << 20);
	}

	@After
	public void tearDown() {
		store.stop();
	}

	private static FlowActivity loaded(FlowActivity f) {
		// The pb progress bar is gone once the screen has finished loading.
		await(() -> f.findViewById(R.id.pb).getVisibility() == View.GONE);
		return f;
	}

	/** The dialog that button opens, with text typed into its field. */
	private static AlertDialog dialog(FlowActivity f, int button, String typed) {
		f.findViewById(button).performClick();
		// The latest dialog's custom view is its single EditText, and the typed text goes there.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText(typed);
		return d;
	}

	private static void ok(AlertDialog d) {
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs whatever the click posted, so screen updates can be seen before asserting.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** F9: used traffic from the mobile counters, the five-day trend, per-app lists largest first. */
	@Test
	public void trafficMonitor() {
		FlowActivity f = loaded(PhoneFixture.fromHome(R.id.flow_manager, FlowActivity.class).get());
		// Used traffic is 3 MB + 1 MB; the plan total stays 0 until one is set.
		assertEquals(size(4 << 20), text(f, R.id.use_flow));
		assertEquals(size(0), text(f, R.id.all_flow));
		List<TrendInfo> trend = ReflectionHelpers.getField(f.findViewById(R.id.flow), "list");
		assertEquals(5, trend.size());
		// The fifth trend point equals the 4 MB used.
		assertEquals(4 << 20, trend.get(4).getFlow());
		ListView list = (ListView) f.findViewById(R.id.listviewApp);
		assertEquals(2, list.getAdapter().getCount());
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("甲", ((TextView) first.findViewById(R.id.tvAppLabel)).getText().toString());
		// The row shows rx plus tx for 甲: 5000 + 1000 = 6000 bytes.
		assertEquals(size(6000), ((TextView) first.findViewById(R.id.size)).getText().toString());
		assertEquals("乙", ((TrafficInfo) list.getAdapter().getItem(1)).getAppName());
		// Switching to the month view still lists both apps.
		f.findViewById(R.id.month).performClick();
		assertEquals(2, list.getAdapter().getCount());
	}

	/** F9: an app removed since the service recorded its traffic leaves the lists, and its rows leave the table. */
	@Test
	public void removedAppDropped() throws Exception {
		// 丙 on uid 10072 is recorded when TrafficService is created, then removed from the package
		// manager before the screen opens.
		PhoneFixture.install("com.example.c", "丙", 10072, 0);
		UidTraffic.UIDS.put(10072, new long[] { 700, 0 });
		Robolectric.buildService(TrafficService.class).create();
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage("com.example.c");
		FlowActivity f = loaded(Robolectric.buildActivity(FlowActivity.class).setup().get());
		// Only 甲 and 乙 remain, and the traffic table no longer holds any row for uid 10072.
		assertEquals(2, ((ListView) f.findViewById(R.id.listviewApp)).getAdapter().getCount());
		Cursor c = new PhoneAssistantContentProvider(f).query(DatabaseHelper.TABLE_TRAFFIC, DatabaseHelper.APP_UID + "=10072", null);
		assertEquals(0, c.getCount());
		c.close();
	}

	/** F10: the plan takes digits without a leading 0, then the total and the remainder follow it. */
	@Test
	public void monthlyPlan() {
		FlowActivity f = loaded(Robolectric.buildActivity(FlowActivity.class).setup().get());
		// 0500 begins with 0, so it is refused with a toast and the total stays 0.
		AlertDialog d = dialog(f, R.id.change_flow, "0500");
		assertEquals("流量月套餐", shadowOf(d).getTitle().toString());
		ok(d);
		assertEquals("数字开头不能为'0'", ShadowToast.getTextOfLatestToast());
		assertEquals(size(0), text(f, R.id.all_flow));
		ok(dialog(f, R.id.change_flow, "500"));
		// The plan is saved as the int 500 in MB. The screen shows 500 << 20 bytes, and the
		// remainder 500 MB minus the 4 MB used.
		assertEquals(500, f.getSharedPreferences("phoneassistant", Context.MODE_PRIVATE).getInt("all_flow", 0));
		assertEquals(size(500L << 20), text(f, R.id.all_flow));
		assertEquals(size((500L << 20) - (4 << 20)), text(f, R.id.surplus_flow));
	}

	/** F11: the used traffic is corrected in MB (two decimals at most) and kept as the history. */
	@Test
	public void correctUsedTraffic() {
		FlowActivity f = loaded(Robolectric.buildActivity(FlowActivity.class).setup().get());
		// The field trims input to two decimals while typing, so 1.2345 becomes 1.23.
		AlertDialog d = dialog(f, R.id.change_use_flow, "1.2345");
		assertEquals("1.23", ((EditText) shadowOf(d).getView()).getText().toString());
		((EditText) shadowOf(d).getView()).setText("10.5");
		ok(d);
		// The expected value repeats the float arithmetic: 10.5 × 1024 × 1024 = 11010048 bytes,
		// shown as used and saved as flow_histroy.
		long used = (long) (10.5f * 1024 * 1024);
		assertEquals(size(used), text(f, R.id.use_flow));
		assertEquals(used, f.getSharedPreferences("phoneassistant", Context.MODE_PRIVATE).getLong("flow_histroy", 0));
	}
}
