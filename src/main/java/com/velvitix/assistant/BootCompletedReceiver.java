/*
 * Starts TrafficService after boot, after a connectivity change or when the user unlocks the
 * screen, but only while the static TrafficService.open flag is set. The boot path and a detected
 * counter reset pass the BOOT_COMPLETED extra, while a plain unlock does not.
 */
package com.velvitix.assistant;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.TrafficStats;

import com.velvitix.assistant.service.TrafficService;

public class BootCompletedReceiver extends BroadcastReceiver{
	@Override
	public void onReceive(Context context, Intent intent) {

		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {

			if (TrafficService.open) {

				Intent it = new Intent(context, TrafficService.class);
				it.putExtra("BOOT_COMPLETED", true);
				context.startService(it);
			}
		} else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			
			if (TrafficService.open) {

				start_service(context);
			}
		
			/**
			 * 用户解锁屏幕时 开启流量服务
			 */
		} else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {

			if (TrafficService.open) {

				Intent it = new Intent(context, TrafficService.class);
				context.startService(it);
			}

		}

	}

	public void start_service(Context context) {
		// Bytes and packets are summed only to test for zero. TrafficStats counts since device
		// boot, so a zero total together with a saved history above 0 under "flow_histroy" means
		// the counters were reset. The service is then told to treat the start as a boot.
		long trafficStats = TrafficStats.getMobileRxBytes()+TrafficStats.getMobileRxPackets()+TrafficStats.getMobileTxBytes()+TrafficStats.getMobileTxPackets();
		SharedPreferences pre = context.getSharedPreferences("phoneassistant", Context.MODE_PRIVATE);
		long history = pre.getLong("flow_histroy", 0);
		Intent intent_start_service = new Intent(context,
				TrafficService.class);
		if(trafficStats == 0 && history > 0){
			intent_start_service.putExtra("BOOT_COMPLETED", true);		
		}
		context.startService(intent_start_service);

	}
}
