/*
 * Keeps the app's stored and in-memory app lists in step with the system's package install,
 * replace and remove broadcasts. onReceive takes the package name from the intent data. For an
 * install or replace it marks the app installed (state 5) in the synchronisation helper and in the
 * download table. For a removal it chooses state 4 when the downloaded apk is still on disk,
 * otherwise 0, then updates or deletes the download record and drops the package from the shared
 * ConstantUtil lists. Each branch then starts a MyAppListener thread that finishes the upgrade and
 * downloaded-list work and sends the UPDATE_* broadcasts that make list views redraw.
 */
package com.velvitix.assistant;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velvitix.assistant.localdb.PhoneAssistantContentProvider;
import com.velvitix.assistant.log.MyLog;
import com.velvitix.assistant.model.AppParse;
import com.velvitix.assistant.util.ConstantUtil;
import com.velvitix.assistant.util.FunctionUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

// 监听app安装、替换、卸载广播，同步各列表中的app状态
public class AllAppStateListener extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {

		String packageName;
		PhoneAssistantContentProvider pacp = new PhoneAssistantContentProvider(
				context);
		packageName = intent.getDataString();// 得到app名称
		// getDataString returns a URI such as "package:com.example.app"; cutting the
		// eight-character "package:" prefix leaves "com.example.app". A null or empty string skips
		// all work.
		if (null != packageName && !"".equals(packageName)) {
			// 去掉 "package:" 前缀
			packageName = packageName.substring(8, packageName.length());
			// 安装新的app包
			if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)
					|| intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)
					 ) { // app安装的状态
				MyLog.e("velvitix_log", " install packageName -------->"
						+ packageName);
				// In this branch the flag is still true after synchronisation; only the removal
				// branch sets it back to false.
				FunctionUtil.isRefresh = true;// 添加 本地app名称更新时，不刷新本地文件列表，将其置为true
				FunctionUtil.appStateSynchronization(packageName, 5);// app安装完成
				FunctionUtil.isRefresh = true;
				pacp.updateDownloadAppByPackage(packageName,
						5);
				// The installed list is reloaded from the device only when it is already loaded
				// and lacks the package; a null list is left unbuilt.
				if (ConstantUtil.installedAppList != null) {
					boolean isAdd = false;
					for (int i = 0; i < ConstantUtil.installedAppList.size(); i++) {
						if (packageName
								.equals(ConstantUtil.installedAppList.get(i)
										.getPackageName())) {
							isAdd = true;
						}
					}
					if (!isAdd) {
						ConstantUtil.installedAppList = FunctionUtil
								.getLocalAppList(context);
					}
				}
				// Type 1 runs the install follow-up off the broadcast thread: it drops the
				// can-update record and marks the downloaded entry as installed.
				new Thread(new MyAppListener(context,
						1, packageName)).start();// 更新我的应用
			}
			if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
				// 下载完成的安装包还在时，保留下载记录并置为未安装(4)，否则删除下载记录
				int state = 0;
				// Worked case: a record for this package with installStat 5 whose localUrl file
				// exists gives state 4. A stat of 3 or a missing file leaves state 0.
				for (AppParse app : pacp.queryDownloadAppInstat()) {
					if (packageName.equals(app.getPackageName()) && app.getInstallStat() >= 4
							&& new File(app.getLocalUrl()).exists()) {
						state = 4;
					}
				}
				// 更新下载表中的app状态
				pacp.updateAppStateByPackageName(packageName, 0);
				// The general state is reset to 0 first. The download record then either keeps
				// state 4, so the apk can be installed again, or is deleted when no file backs it.
				if (state == 4) {
					pacp.updateDownloadAppByPackage(packageName, 4);
				} else {
					pacp.deleteDownloadAppBypkg(packageName);
				}
				// The downloaded entry is removed only when no apk remains; with state 4 it stays,
				// and the type 2 thread sets its state.
				if(state == 0 && ConstantUtil.DownloadedFinishList != null){
					// 移除 下载完成 的app
					for (int i = 0; i < ConstantUtil.DownloadedFinishList.size(); i++) {
						if (packageName.equals(ConstantUtil.DownloadedFinishList
								.get(i).getPackageName())) {
							ConstantUtil.DownloadedFinishList.remove(i);
							break;
						}
					}
				}
				

				// 移除已安装列表中的app
				if(ConstantUtil.installedAppList != null){
					// The break after remove ends the index loop once the list has shrunk, so only
					// the first match is removed.
					for (int i = 0; i < ConstantUtil.installedAppList.size(); i++) {
						if (packageName.equals(ConstantUtil.installedAppList
								.get(i).getPackageName())) {
							ConstantUtil.installedAppList.remove(i);
							break;
						}
					}
				}
				// 移除可升级的app list
				if(ConstantUtil.shengjiAppList != null){
					for (int i = 0; i < ConstantUtil.shengjiAppList.size(); i++) {
						if (packageName.equals(ConstantUtil.shengjiAppList
								.get(i).getPackageName())) {
							ConstantUtil.shengjiAppList.remove(i);
							// 刷新可升级列表
							Intent inte = new Intent();
							inte.setAction("UPDATE_ISUPDATE_LIST_VIEW");
							context.sendBroadcast(inte);
							break;
						}
					}
				}
				
				// Type 2 sets the downloaded entry to 4 or 0, depending on whether its apk is
				// still found locally.
				new Thread(new MyAppListener(context,
						2, packageName)).start();// 更新我的应用
				FunctionUtil.isRefresh = true;// 添加 本地app名称更新时，不刷新本地文件列表，将其置为true
				// The synchronisation gets the state chosen above, 0 or 4, while isRefresh is
				// raised.
				FunctionUtil.appStateSynchronization(packageName, state);
				FunctionUtil.isRefresh = false;
			}
		}
	}

	/**
	 * 获取本地apk文件
	 * 
	 * @return pkgNameList
	 */
	private ArrayList<String> getLocalApkFiles(Context context) {
		// Combines the file names returned by refreshFileList with the localUrl of every download
		// record.
		ArrayList<String> localApkFiles = FunctionUtil.refreshFileList(context);
		PhoneAssistantContentProvider pa = new PhoneAssistantContentProvider(
				context);
		ArrayList<AppParse> localAppList = pa.queryDownloadApp();
		Map<String, Integer> map = new HashMap<String, Integer>(
				localApkFiles.size() + localAppList.size());
		ArrayList<String> differentList = new ArrayList<String>();
		ArrayList<String> pkgNameList = new ArrayList<String>();
		for (String string : localApkFiles) {
			if (".apk".equals(string.substring(string.length() - 4))) {
				map.put(string, 1);
			}
		}
		for (AppParse appParse : localAppList) {
			String apkName = appParse.getLocalUrl();
			map.put(apkName, 1);
		}

		// Every value put into the map is 1, so this collects each distinct key: the .apk file
		// names plus the records' localUrl values.
		for (Map.Entry<String, Integer> entry : map.entrySet()) {
			if (entry.getValue() == 1) {
				differentList.add(entry.getKey());
			}
		}

		// A package name is added for each download record whose localUrl equals a collected key,
		// and a record's own localUrl is always among the keys.
		for (String string : differentList) {
			for (AppParse appParse : localAppList) {
				String localUrl = appParse.getLocalUrl();
				if (string.equals(localUrl)) {
					String pkgName = appParse.getPackageName();
					pkgNameList.add(pkgName);
				}
			}
		}
		return pkgNameList;
	}

	// 异步操作 更新 升级列表、我的应用
	class MyAppListener implements Runnable {
		private int type = 0;
		private String packageName;
		private Context context;
		/**
		 * Set true by the constructor and false in run's finally blocks, so an instance does its
		 * work at most once.
		 */
		private boolean isExecute = false;

		/**
		 * 
		 * @param context
		 * @param type
		 *            安装、卸载状态
		 * @param packageName
		 */
		public MyAppListener(Context context, int type, String packageName) {
			this.type = type;
			this.context = context;
			this.packageName = packageName;
			isExecute = true;
		}

		@Override
		public void run() {
			if (isExecute) {
				switch (type) {
				case 1: // 安装
					// Case 1 deletes the can-update database record for the newly installed
					// package.
					try {
						// 线程中操作 可以更新
						PhoneAssistantContentProvider pa = new PhoneAssistantContentProvider(
								context);
						ArrayList<AppParse> listString = pa
								.queryCanUpdateApp(ConstantUtil.INSTALLSTAT_CANUPDATE);
						if (listString != null) {
							for (AppParse appParse : listString) {
								if (appParse.getPackageName() != null
										|| !"".equals(appParse.getPackageName())) {
									if (packageName.equals(appParse
											.getPackageName())) {
										pa.deleteCanUpdateApp(packageName);
									}
								}
							}
						}
						// Marks the matching downloaded entry install-finished. It then removes
						// the upgrade entry with the same id, decrements update_num and sends
						// UPDATE_APP_NUM and UPDATE_ISUPDATE_LIST_VIEW. The break right after
						// remove leaves the for-each before its iterator moves on over the changed
						// list.
						if (ConstantUtil.DownloadedFinishList != null) {
							for (AppParse app : ConstantUtil.DownloadedFinishList) {
								if (packageName
										.equalsIgnoreCase(app.getPackageName())) {
									app.setInstallStat(ConstantUtil.INSTALLSTAT_INSTALLFINISH);
									
									// 并 移除升级列表中的该App
									if (ConstantUtil.shengjiAppList != null
											&& ConstantUtil.shengjiAppList
													.size() > 0) {
										for (AppParse appParse : ConstantUtil.shengjiAppList) {
											if (appParse.getId() == app.getId()) {
												ConstantUtil.shengjiAppList
														.remove(appParse);
												ConstantUtil.update_num -= 1;
												Intent intent = new Intent();
												intent.setAction("UPDATE_APP_NUM");
												context.sendBroadcast(intent);
												// 刷新升级列表
												Intent inte = new Intent();
												inte.setAction("UPDATE_ISUPDATE_LIST_VIEW");
												context.sendBroadcast(inte);
												break;
											}
										}
									}
									try {
										Intent it = new Intent();
										it.setAction("UPDATE_DOWNLOAD_LIST_VIEW");
										context.sendBroadcast(it);
									} catch (Exception e) {
										e.printStackTrace();
									}
									break;
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						isExecute = false;
					}
					break;
				case 2: // 卸载
					try {
						// 处理 更新 下载我的应用列表问题
						boolean isFlag = true;
						// Example: if getLocalApkFiles yields "com.a" and packageName is "com.a",
						// the downloaded entry is set to 4 and isFlag becomes false. With no
						// match, isFlag stays true and the entry is set to 0 below.
						ArrayList<String> packageNames = getLocalApkFiles(context);
						for (String mPackage : packageNames) {
							if (packageName.equals(mPackage)) {
								isFlag = false;
								// 本地存在安装包时，更新下载我的应用中的状态
								if ( ConstantUtil.DownloadedFinishList != null ) {
									for (int i = 0; i < ConstantUtil.DownloadedFinishList.size(); i++) {
										if (packageName.equalsIgnoreCase(ConstantUtil.DownloadedFinishList
												.get(i).getPackageName())) {
											ConstantUtil.DownloadedFinishList.get(i).setInstallStat(
													4);
											try {
												Intent it = new Intent();
												it.setAction("UPDATE_DOWNLOAD_LIST_VIEW");
												context.sendBroadcast(it);
											} catch (Exception e) {
												e.printStackTrace();
											}
											break;
										}
									}
								}

							}
						}
						// 本地没有安装包时，将下载我的应用中的状态置为未安装
						if (isFlag && ConstantUtil.DownloadedFinishList != null) {
							for (int i = 0; i < ConstantUtil.DownloadedFinishList.size(); i++) {
								if (packageName.equalsIgnoreCase(ConstantUtil.DownloadedFinishList
										.get(i).getPackageName())) {
									ConstantUtil.DownloadedFinishList.get(i).setInstallStat(
											0);
									try {
										Intent it = new Intent();
										it.setAction("UPDATE_DOWNLOAD_LIST_VIEW");
										context.sendBroadcast(it);
									} catch (Exception e) {
										e.printStackTrace();
									}
									break;
								}
							}
						}

					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						isExecute = false;
					}
					break;
				default:
					break;
				}
			}
		}
	}
}
