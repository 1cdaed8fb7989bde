/*
 * Every minute, from second 30 of the next minute on, an alarm broadcasts START_TRAFFICSERVICE.
 * The receiver then starts TrafficService if TrafficService.open is true. The service unregisters
 * its receiver at shutdown and starts itself again from onDestroy.
 */
package com.velvitix.assistant.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import java.util.Calendar;

public class WatchService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		/** 注册广播 */
		IntentFilter myFilter = new IntentFilter();
		myFilter.addAction(START_TRAFFICSERVICE);
		myFilter.addAction(SHUTDOWN);
		registerReceiver(myBroadcastReceiver, myFilter);
		Calendar c = Calendar.getInstance();
		// First alarm falls at second 30 of the next minute: created at 10:15:42, it fires at
		// 10:16:30.
		c.add(Calendar.MINUTE, 1);
		c.set(Calendar.SECOND, 30); // 秒置30
		setAlarmTime(this, c.getTimeInMillis());

	}

	private static String START_TRAFFICSERVICE = "com.velvitix.start_trafficservice";
	private static String SHUTDOWN = "android.intent.action.ACTION_SHUTDOWN";
	private BroadcastReceiver myBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(SHUTDOWN)) {
				unregisterReceiver(myBroadcastReceiver);
			} else if (intent.getAction().equals(START_TRAFFICSERVICE)) {
				// While open is false, the tick does nothing.
				if (TrafficService.open) {
					Intent it = new Intent(context, TrafficService.class);
					context.startService(it);
				}
			}
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, Service.START_STICKY, startId);
	}

	@Override
	public void onDestroy() {
		// Starting itself again keeps the minute check running after this service is destroyed.
		Intent localIntent = new Intent(this, WatchService.class);
		startService(localIntent);
		super.onDestroy();
	}

	/**
	 * 设置定时查询速度时间间隔
	 * 
	 * @param context
	 * @param timeInMillis
	 */
	@SuppressWarnings("deprecation")
	private void setAlarmTime(Context context, long timeInMillis) {
		AlarmManager am = (AlarmManager) context.getSystemService(ALARM_SERVICE);
		Intent intent = new Intent(START_TRAFFICSERVICE);
		// FLAG_CANCEL_CURRENT replaces any earlier pending intent for this action, so each
		// creation resets a single repeating alarm.
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		int interval = 1000 * 60;// 60 秒
		am.setRepeating(AlarmManager.RTC_WAKEUP, timeInMillis, interval, sender);
	}
}
