/*
 * Keeps traffic data up to date. The first creation ever runs FunctionUtil.queryTrafficInfo(true),
 * recorded through "FirstRun" in the "phoneassistant" preferences. An hourly alarm broadcasts
 * UPDATE, which the receiver turns into queryTrafficInfo(false), delTraffic and query_use. A start
 * intent whose "BOOT_COMPLETED" extra is true runs a full query again. The service also starts
 * itself again from onDestroy.
 */
package com.velvitix.assistant.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.velvitix.assistant.util.FunctionUtil;

import java.util.Calendar;

public class TrafficService extends Service {
	private SharedPreferences preferences;
	private boolean firstRun;
	/**
	 * WatchService starts this service on its one-minute tick only while open is true.
	 */
	public static boolean open = false;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		preferences = getSharedPreferences("phoneassistant", Context.MODE_PRIVATE);
		firstRun = preferences.getBoolean("FirstRun", true);
		if (firstRun) {
			FunctionUtil.queryTrafficInfo(true, this);
			// Stored so that later creations skip this first full query.
			preferences.edit().putBoolean("FirstRun", false).commit();
		}

		/** 注册广播 */
		IntentFilter myFilter = new IntentFilter();
		myFilter.addAction(UPDATE);
		myFilter.addAction(SHUTDOWN);
		registerReceiver(myBroadcastReceiver, myFilter);
		Calendar c = Calendar.getInstance();
		// First alarm falls at minute 59 of the next hour: created at 14:20:35, it fires at
		// 15:59:00 and then hourly.
		c.add(Calendar.HOUR_OF_DAY, 1); // 小时+1
		c.set(Calendar.MINUTE, 59); // 分钟置59
		c.set(Calendar.SECOND, 0); // 秒置0
		setAlarmTime(this, c.getTimeInMillis(), UPDATE);

	}

	private static String UPDATE = "com.velvitix.updata_traffic";
	private static String SHUTDOWN = "android.intent.action.ACTION_SHUTDOWN";

	private BroadcastReceiver myBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(SHUTDOWN)) {
				// At shutdown the receiver is removed, so no later UPDATE broadcast is handled.
				unregisterReceiver(myBroadcastReceiver);
			} else if (intent.getAction().equals(UPDATE)) {
				FunctionUtil.queryTrafficInfo(false, context);
				FunctionUtil.delTraffic(context);
				FunctionUtil.query_use(context);
			}
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// On the first start after a first-ever creation, onCreate has just queried, so the
			// boot query is skipped and the flag is cleared for later starts.
			if (!firstRun) {
				boolean boot_flag = intent.getBooleanExtra("BOOT_COMPLETED", false);
				if (boot_flag) {
					FunctionUtil.queryTrafficInfo(true, this);
				}
			} else {
				firstRun = false;
			}
		}
		return super.onStartCommand(intent, Service.START_STICKY, startId);
	}

	@Override
	public void onDestroy() {
		Intent localIntent = new Intent(this, TrafficService.class);
		// Starting itself again from onDestroy brings the service back right after it is stopped.
		startService(localIntent);
		super.onDestroy();
	}

	/**
	 * 设置定时查询速度时间间隔
	 * 
	 * @param context
	 * @param timeInMillis
	 * @param type
	 */
	@SuppressWarnings("deprecation")
	private void setAlarmTime(Context context, long timeInMillis, String type) {
		AlarmManager am = (AlarmManager) context.getSystemService(ALARM_SERVICE);
		if (type.endsWith(UPDATE)) {
			Intent intent = new Intent(UPDATE);
			// FLAG_CANCEL_CURRENT replaces any earlier pending intent for UPDATE, so creating the
			// service again resets one alarm rather than adding another.
			PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
			int interval = 1000 * 60 * 60;// 60 分钟
			am.setRepeating(AlarmManager.RTC_WAKEUP, timeInMillis, interval, sender);
		}
	}
}
