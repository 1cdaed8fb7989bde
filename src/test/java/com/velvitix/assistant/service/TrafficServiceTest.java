/*
 * Robolectric tests of the traffic service, the watch service and the boot receiver. The tests
 * drive them through the shadowed alarm manager, broadcasts and traffic counters, and check
 * results in the phoneassistant preferences, the monthly traffic rows and the queue of started
 * services. monthMobile sums this month's mobile bytes for uid 1, the rows the service writes.
 * Set-up starts each test with 1000 bytes received and 500 sent on mobile.
 */
package com.velvitix.assistant.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.velvitix.assistant.PhoneFixture;
import com.velvitix.assistant.localdb.PhoneAssistantContentProvider;
import com.velvitix.assistant.model.TrafficInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowTrafficStats;

import java.util.Calendar;

/** H9–H11: the traffic service, its watcher and the boot receiver, driven by the host's alarms and broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class TrafficServiceTest {

	private Application app;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		PhoneFixture.reset();
		app = RuntimeEnvironment.getApplication();
		prefs = app.getSharedPreferences("phoneassistant", Context.MODE_PRIVATE);
		// 1000 received plus 500 sent is the 1500 the first run records.
		ShadowTrafficStats.setMobileRxBytes(1000);
		ShadowTrafficStats.setMobileTxBytes(500);
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	/** The class of the next service started, or null. */
	private String nextService() {
		Intent i = shadowOf(app).getNextStartedService();
		return i == null ? null : i.getComponent().getClassName();
	}

	/**
	 * Only rows with uid 1 are summed, adding received and sent bytes; rows with any other uid add
	 * 0.
	 */
	private long monthMobile() {
		long sum = 0;
		for (TrafficInfo t : new PhoneAssistantContentProvider(app).queryMonth()) {
			sum += t.getUid() == 1 ? t.getMobilerxbytes() + t.getMobiletxbytes() : 0;
		}
		return sum;
	}

	/** The app starts both services at launch. */
	@Test
	public void appStartsServices() {
		// The application has already started both services by the time the test runs; the
		// started-service queue holds TrafficService, then WatchService.
		assertTrue(TrafficService.open);
		assertEquals(TrafficService.class.getName(), nextService());
		assertEquals(WatchService.class.getName(), nextService());
	}

	/** H9: the first run records the counters; the hourly alarm at :59 re-reads them and keeps the month's use; a boot start records afresh. */
	@Test
	public void trafficService() {
		// Creates the service and delivers one start command with flags 0 and start id 1.
		ServiceController<TrafficService> sc = Robolectric.buildService(TrafficService.class).create().startCommand(0, 1);
		assertFalse(prefs.getBoolean("FirstRun", true));
		assertEquals(1500, monthMobile());
		ShadowAlarmManager.ScheduledAlarm hourly = alarms().peekNextScheduledAlarm();
		// The alarm repeats every hour, and its first trigger falls at minute 59.
		assertEquals(AlarmManager.INTERVAL_HOUR, hourly.getIntervalMs());
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(hourly.getTriggerAtMs());
		assertEquals(59, at.get(Calendar.MINUTE));

		// Received bytes rise to 3000 while sent bytes stay 500, so the re-read stores 3500 under
		// flow_histroy.
		ShadowTrafficStats.setMobileRxBytes(3000);
		alarms().fireAlarm(hourly);
		// Runs the work the alarm delivered on the main looper before the preference is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3500, prefs.getLong("flow_histroy", 0));

		// The counters drop to 200 + 0, as after a reboot. A start with the boot extra records
		// them on top of the earlier 3500, giving 3700.
		ShadowTrafficStats.setMobileRxBytes(200);
		ShadowTrafficStats.setMobileTxBytes(0);
		sc.withIntent(new Intent(app, TrafficService.class).putExtra("BOOT_COMPLETED", true)).startCommand(0, 2);
		assertEquals(3700, monthMobile());
		// Clears the queue so the check below sees only the start that destroy triggers.
		shadowOf(app).clearStartedServices();
		sc.destroy();
		assertEquals(TrafficService.class.getName(), nextService());
	}

	/** H9 after the 5th: the hourly alarm rolls last month's rows up once, so this month's use keeps counting from them. */
	@Test
	public void lastMonthIsRolledUpOnce() {
		ShadowTrafficStats.setTotalRxBytes(10);
		prefs.edit().putBoolean("FirstRun", false).commit();
		Calendar c = Calendar.getInstance();
		// Day 1 of this month moved back three days always lands in last month.
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.add(Calendar.DAY_OF_MONTH, -3);
		TrafficInfo reset = new TrafficInfo(); // a boot three days before the 1st, 600 bytes since
		reset.setUid(1);
		reset.setDate(c.getTimeInMillis());
		reset.setReset_date(c.getTimeInMillis());
		reset.setMobilerxbytes(600);
		new PhoneAssistantContentProvider(app).insertTraffic(reset);
		// FirstRun is already false, so creating the service does not record a first run.
		Robolectric.buildService(TrafficService.class).create();
		// Three hourly alarms fire, and the counters change only before the third: received
		// becomes 1300, sent stays 500 from set-up.
		for (int i = 0; i < 3; i++) {
			if (i == 2) {
				ShadowTrafficStats.setMobileRxBytes(1300);
			}
			alarms().fireAlarm(alarms().peekNextScheduledAlarm());
			shadowOf(Looper.getMainLooper()).idle();
		}
		// 1300 received minus the 600 already counted last month, plus 500 sent, is 1200. A
		// roll-up on every alarm would not give this.
		assertEquals(1300 - 600 + 500, monthMobile());
	}

	/** H10: each minute alarm starts TrafficService while it is open. */
	@Test
	public void watchService() {
		Robolectric.buildService(WatchService.class).create();
		ShadowAlarmManager.ScheduledAlarm minute = alarms().peekNextScheduledAlarm();
		// The watch alarm repeats every 60,000 ms.
		assertEquals(60 * 1000, minute.getIntervalMs());
		shadowOf(app).clearStartedServices();
		alarms().fireAlarm(minute);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(TrafficService.class.getName(), nextService());
		// With open false, the next alarm must start no service at all.
		TrafficService.open = false;
		alarms().fireAlarm(alarms().peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(null, nextService());
	}

	/** H11: boot starts the service with the boot extra; a network change adds it only when the counters restarted; unlocking never does. */
	@Test
	public void bootReceiver() {
		// Clears the starts made at launch so booted reads only the receiver's start.
		shadowOf(app).clearStartedServices();
		assertTrue(booted(Intent.ACTION_BOOT_COMPLETED));
		// The counters are still nonzero from set-up, so a network change starts the service
		// without the boot extra.
		assertFalse(booted(ConnectivityManager.CONNECTIVITY_ACTION));
		ShadowTrafficStats.setMobileRxBytes(0);
		ShadowTrafficStats.setMobileTxBytes(0);
		ShadowTrafficStats.setMobileRxPackets(0);
		ShadowTrafficStats.setMobileTxPackets(0);
		// All counters at zero with a stored history of 100 is the case treated as restarted, so
		// the network change now adds the boot extra.
		prefs.edit().putLong("flow_histroy", 100).commit();
		assertTrue(booted(ConnectivityManager.CONNECTIVITY_ACTION));
		// Unlocking still starts the service, as booted asserts, but never with the boot extra.
		assertFalse(booted(Intent.ACTION_USER_PRESENT));
	}

	/** Sends the host broadcast; whether the TrafficService it starts carries the boot extra. */
	private boolean booted(String action) {
		app.sendBroadcast(new Intent(action));
		shadowOf(Looper.getMainLooper()).idle();
		Intent i = shadowOf(app).getNextStartedService();
		// Every broadcast sent here must start TrafficService; if none started, i is null and this
		// line throws.
		assertEquals(TrafficService.class.getName(), i.getComponent().getClassName());
		return i.getBooleanExtra("BOOT_COMPLETED", false);
	}
}
