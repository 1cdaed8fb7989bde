/*
 * Starts app downloads passed in the "AppParse" extra of a start intent, running at most three
 * DownloadAsyncTasks at once and marking the rest as waiting. Each accepted app gets a content
 * provider row and an entry in ConstantUtil.DownloadingList, and its task is kept in
 * ConstantUtil.mapTask by id. Screens learn each new state through
 * FunctionUtil.appStateSynchronization. A "START_NEXT_DOWNLOD" broadcast, received while the
 * service lives, frees one slot and starts the first waiting app in the list.
 */
package com.velvitix.assistant.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.IBinder;
import android.widget.Toast;

import com.TALREVEL.phoneAssistant.R;
import com.velvitix.assistant.localdb.PhoneAssistantContentProvider;
import com.velvitix.assistant.model.AppParse;
import com.velvitix.assistant.net.DownloadAsyncTask;
import com.velvitix.assistant.util.ConstantUtil;
import com.velvitix.assistant.util.FunctionUtil;

import java.io.File;

/**
* @Description: 用于控制下载的服务
*
 */
@SuppressLint("NewApi")
public class DownloadManageService extends Service {
	/**
	 * Count of running tasks, shared by onStart and the receiver; being static, it outlives any
	 * one instance of the service within the process.
	 */
	private static int mDownloadingNum = 0;

	@Override
	public void onCreate() {
		super.onCreate();
		// 注册下次任务广播
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("START_NEXT_DOWNLOD");
		// Registered here and unregistered in onDestroy, so queued apps advance only while the
		// service exists.
		registerReceiver(StartDownloadTaskReceiver, intentFilter);
	}

	@Override
	public void onDestroy() {
		if (StartDownloadTaskReceiver != null)
			unregisterReceiver(StartDownloadTaskReceiver);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		if (intent == null)
			return;
		AppParse item = (AppParse) intent.getExtras().get("AppParse");
		// Requires room for the app plus the fixed reserve in ConstantUtil; otherwise nothing is
		// queued or recorded, and every screen shows the app's state from before the tap again.
		if (FunctionUtil.getAvailableExternalMemorySize() < (ConstantUtil.AvailableExternalMemorySize + item.getAppSize())) {
			Toast.makeText(this, R.string.lessacailalbleexteral, Toast.LENGTH_SHORT).show();
			if (item.getInstallStat() == ConstantUtil.INSTALLSTAT_DOWNLOADING) {// 界面已先显示为下载中：已暂停的(下载目录中有部分文件)回到继续3，未安装的回到0，已安装的回到可更新6
				item.setInstallStat(new File(item.getLocalUrl()).exists() ? ConstantUtil.INSTALLSTAT_PAUSE
						: "".equals(FunctionUtil.getLocalAppVersion(this, item.getPackageName())) ? ConstantUtil.INSTALLSTAT_NOINSTALLSTAT : ConstantUtil.INSTALLSTAT_CANUPDATE);
			}
			FunctionUtil.appStateSynchronization(item, null);
			return;
		}
		PhoneAssistantContentProvider pacp = new PhoneAssistantContentProvider(this);
		// An app that already has a task in mapTask is left as it is, so repeated taps start no
		// second download.
		if (ConstantUtil.mapTask.get(item.getId()) != null) {
			return;
		}
		// 最多同时下载3个
		if (mDownloadingNum < 3) {
			mDownloadingNum++;
			item.setInstallStat(ConstantUtil.INSTALLSTAT_DOWNLOADING);
			pacp.updateDownloadApp(item.getId(), item.getLocalSize(), item.getInstallStat());
			// isRefresh is true only for the duration of this call, and is reset straight after
			// it.
			FunctionUtil.isRefresh = true;
			FunctionUtil.appStateSynchronization(item, null);
			FunctionUtil.isRefresh = false;
			DownloadAsyncTask downloadAsyncTask = new DownloadAsyncTask(item, this);
			// Stored before the task starts, so a repeat request for this id already stops at the
			// mapTask check.
			ConstantUtil.mapTask.put(item.getId(), downloadAsyncTask);
			downloadAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			item.setInstallStat(ConstantUtil.INSTALLSTAT_WAITDOWNLOAD);// 排队
			FunctionUtil.isRefresh = true;
			FunctionUtil.appStateSynchronization(item, null);
			FunctionUtil.isRefresh = false;
			pacp.updateDownloadApp(item.getId(), item.getLocalSize(), ConstantUtil.INSTALLSTAT_WAITDOWNLOAD);
		}
		boolean bn = false;
		// Matches by id, so an app already in DownloadingList (for example, a waiting one started
		// again) keeps its row and local size; only new apps get local size 0 and a new database
		// row.
		for (int i = 0; i < ConstantUtil.DownloadingList.size(); i++) {
			if (ConstantUtil.DownloadingList.get(i).getId() == item.getId()) {
				bn = true;
				break;
			}
		}
		if (!bn) {
			ConstantUtil.DownloadingList.add(item);
			item.setLocalSize(0L);
			pacp.insertDownloadApp(item);
		}

		super.onStart(intent, startId);
	}

	private BroadcastReceiver StartDownloadTaskReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, final Intent intent) {
			if (intent.getAction().equals("START_NEXT_DOWNLOD")) {
				PhoneAssistantContentProvider pacp = new PhoneAssistantContentProvider(DownloadManageService.this);
				// Each broadcast frees one slot; if three are still counted as running, nothing
				// starts.
				mDownloadingNum--;
				if (mDownloadingNum >= 3) {
					return;
				}
				// 取出第一个排队中的任务
				AppParse item = null;
				// Takes the first waiting app in list order, so waiting apps start in the order
				// they were added.
				for (int i = 0; i < ConstantUtil.DownloadingList.size(); i++) {
					if (ConstantUtil.DownloadingList.get(i).getInstallStat() == ConstantUtil.INSTALLSTAT_WAITDOWNLOAD) {
						item = ConstantUtil.DownloadingList.get(i);
						break;
					}
				}
				if (item != null) {
					mDownloadingNum++;
					item.setInstallStat(ConstantUtil.INSTALLSTAT_DOWNLOADING);
					pacp.updateDownloadApp(item.getId(), item.getLocalSize(), item.getInstallStat());
					FunctionUtil.isRefresh = true;
					FunctionUtil.appStateSynchronization(item, null);
					FunctionUtil.isRefresh = false;
					DownloadAsyncTask downloadAsyncTask = new DownloadAsyncTask(item, DownloadManageService.this);
					ConstantUtil.mapTask.put(item.getId(), downloadAsyncTask);
					downloadAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					return;
				}
			}
		}
	};

}
