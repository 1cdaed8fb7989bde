/*
 * Static helpers behind an app download button that launch or install an app, pause its download,
 * and start a download through DownloadManageService. Starting a download registers the caller's
 * TextView or ProgressBar in a shared static map in ConstantUtil, keyed by app id, then sends the
 * AppParse serialized in an Intent to the service. Pausing flags the DownloadAsyncTask found under
 * that id in ConstantUtil.mapTask and drops the id from the maps so the views stop getting
 * progress. downloadApp checks the network type first and asks for confirmation on mobile data.
 */
package com.velvitix.assistant.event;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.TALREVEL.phoneAssistant.R;
import com.velvitix.assistant.localdb.PhoneAssistantContentProvider;
import com.velvitix.assistant.model.AppParse;
import com.velvitix.assistant.net.DownloadAsyncTask;
import com.velvitix.assistant.service.DownloadManageService;
import com.velvitix.assistant.util.ConstantUtil;
import com.velvitix.assistant.util.FunctionUtil;

import java.util.HashMap;

/**
 * app下载事件类
 */
public class AppDownloadEvent {
	
	/**
	 * 启动应用
	 * 
	 * @param context 调用类对象
	 * @param appParse 要更新的APP对象
	 */
	public static void openApp(Context context, AppParse appParse) {
		// If the launch fails for any reason, the catch treats the app as not installed and shows
		// a tip.
		try{
			Intent intent = context.getPackageManager().getLaunchIntentForPackage(appParse.getPackageName());
			context.startActivity(intent);
			
		}catch (Exception e) {//应用无法启动
			Toast.makeText(context, R.string.open_app_tips, Toast.LENGTH_SHORT).show();
			appParse.setInstallStat(ConstantUtil.INSTALLSTAT_NOINSTALLSTAT);
			// isRefresh is raised only around appStateSynchronization and reset right after, so
			// later callers see it false again.
			FunctionUtil.isRefresh = true;
			FunctionUtil.appStateSynchronization(appParse, null);
			FunctionUtil.isRefresh = false;
			PhoneAssistantContentProvider pacp=new PhoneAssistantContentProvider(context);
			// Persist the not-installed state in the local database by package name, not just on
			// this in-memory AppParse.
			pacp.updateDownloadAppByPackage(appParse.getPackageName(),ConstantUtil.INSTALLSTAT_NOINSTALLSTAT);
			e.printStackTrace();
		}
		
	}
	/**
	 * 安装应用
	 * 
	 * @param context 调用类对象
	 * @param appParse 要更新的APP对象
	 */
	public static void installApp(Context context,AppParse appParse){
		try {
			Intent i = new Intent();
			// NEW_TASK is needed because the context passed in need not be an Activity.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.setAction(Intent.ACTION_VIEW);
			// A content URI to the local copy with the APK MIME type hands the file to the system
			// package installer.
			i.setDataAndType(FunctionUtil.getApkUri(context, FunctionUtil.getLocalUrl(appParse.getUrl(),context)),"application/vnd.android.package-archive");
			// Without read permission the package installer could not open the content URI built
			// above.
			i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			context.startActivity(i);
		} catch (Exception e) {
			Toast.makeText(context, R.string.install_app_tips, Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	}
	/**
	 * 暂停正在下载的应用
	 * 
	 * @param appParse 要更新的APP对象
	 * @param text 更新应用下载状态文字
	 * @param button 应用下载状态按钮
	 */
	public static void pauseDownload(AppParse appParse,TextView text,Button button){
		// Nothing changes unless this id has an entry in mapTask; removing the entry means a later
		// download registers afresh.
		if (ConstantUtil.mapTask.containsKey(appParse.getId())) {
			DownloadAsyncTask pauseTask = ConstantUtil.mapTask.get(appParse.getId());
			if (pauseTask != null) {
				appParse.setInstallStat(ConstantUtil.INSTALLSTAT_PAUSE);
				pauseTask.setPaused(true);
				ConstantUtil.mapTask.remove(appParse.getId());
			}
			if (ConstantUtil.downLoadTextProgress != null) {// 暂停下载的应用从Map中删除，使其不更新下载进度
				if (ConstantUtil.downLoadTextProgress.containsKey(appParse.getId())) {
					ConstantUtil.downLoadTextProgress.remove(appParse.getId());
				}
			}
			// The label switches to the resume text so the next tap restarts the download.
			text.setText("继续");
			button.setBackgroundResource(R.drawable.download_ic);
		}
	}
	/**
	 * 暂停下载并从进度Map中移除该应用
	 * 
	 * @param appParse 要更新的APP对象
	 */
	public static void delAppFilepauseDownload(AppParse appParse){
		// Same pause steps as pauseDownload but no view is touched, and the id is also removed
		// from the progress-bar map.
		if (ConstantUtil.mapTask.containsKey(appParse.getId())) {
			DownloadAsyncTask pauseTask = ConstantUtil.mapTask.get(appParse.getId());
			if (pauseTask != null) {
				appParse.setInstallStat(ConstantUtil.INSTALLSTAT_PAUSE);
				pauseTask.setPaused(true);
				ConstantUtil.mapTask.remove(appParse.getId());
			}
			if (ConstantUtil.downLoadTextProgress != null) {// 暂停下载的应用从Map中删除，使其不更新下载进度
				if (ConstantUtil.downLoadTextProgress.containsKey(appParse.getId())) {
					ConstantUtil.downLoadTextProgress.remove(appParse.getId());
				}
			}
			if (ConstantUtil.downLoadProgressBar != null) {
				if (ConstantUtil.downLoadProgressBar.containsKey(appParse.getId())) {
					ConstantUtil.downLoadProgressBar.remove(appParse.getId());
				}
			}
			
		}
	}
	/**
	 * 暂停正在下载的应用
	 * 
	 * @param text 更新应用下载状态文字
	 * @param progressBar 应用下载进度条对象
	 * @param appParse 要更新的APP对象
	 */
	public static void pauseGuessDownload(TextView text,ProgressBar progressBar,AppParse appParse){
		int progress;
		if (0 != appParse.getLocalSize()) {
			// Multiplying before dividing keeps integer precision; with localSize 2,500,000 and
			// appSize 10,000,000 the bar shows 25.
			progress = (int) (appParse.getLocalSize() * 100 / appParse.getAppSize());
			progressBar.setProgress(progress);
			progressBar.setVisibility(View.VISIBLE);
		}else{
			progressBar.setVisibility(View.VISIBLE);
			progressBar.setProgress(0);
		}
		// Unlike pauseDownload, only the progress-bar map is cleared here; the text map is left as
		// is.
		if (ConstantUtil.mapTask.containsKey(appParse.getId())) {
			DownloadAsyncTask pauseTask = ConstantUtil.mapTask.get(appParse.getId());
			if (pauseTask != null) {
				appParse.setInstallStat(ConstantUtil.INSTALLSTAT_PAUSE);
				pauseTask.setPaused(true);
				ConstantUtil.mapTask.remove(appParse.getId());
			}
			if (ConstantUtil.downLoadProgressBar != null) {// 暂停下载的应用从Map中删除，使其不更新下载进度
				if (ConstantUtil.downLoadProgressBar.containsKey(appParse.getId())) {
					ConstantUtil.downLoadProgressBar.remove(appParse.getId());
				}
			}
			text.setText("继续");
		}
	}
	
	/**
	 * 下载应用
	 * 
	 * @param mContext 调用类对象
	 * @param text 更新应用下载状态文字
	 * @param button 应用下载状态按钮
	 * @param appParse 要更新的APP对象
	 */
	public static void downloadApp(Context mContext,TextView text,Button button,AppParse appParse){
		// Per the branch comments, -1 means no network, 1 WiFi and 2 mobile data; any other value
		// does nothing.
		int netType = FunctionUtil.getAPNType(mContext);
		if (-1 == netType) {//未连接上网络
			Toast.makeText(mContext, R.string.nonet_tips, Toast.LENGTH_SHORT).show();
		}else if (1 == netType) {//连接WiFi
			download(mContext,text,button,appParse);
		}else if (2 == netType) {//连接移动网络
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(R.string.tips);
			builder.setMessage(R.string.traffic_tips);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					builder.create().dismiss();
					// The download starts only after the user accepts the traffic warning.
					download(mContext,text,button,appParse);
				}
			});
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					builder.create().dismiss();
				}
			});
			builder.create().show();
		}
	}
	
	/**
	 * 竞猜功能下载应用
	 * 
	 * @param mContext 调用类对象
	 * @param progressBar 应用下载进度条显示
	 * @param appParse 要更新的APP对象
	 */
	public static void download(Context mContext,ProgressBar progressBar,AppParse appParse){
		progressBar.setVisibility(View.VISIBLE);
		if (0 != appParse.getLocalSize()) {
			int progress = (int) (appParse.getLocalSize() * 100 / appParse.getAppSize());
			progressBar.setProgress(progress);
		}else{
			progressBar.setProgress(0);
		}
		// The map is created lazily on first use; putting the same id again replaces the earlier
		// progress bar.
		if (ConstantUtil.downLoadProgressBar != null) {
			ConstantUtil.downLoadProgressBar.put(appParse.getId(), progressBar);
		}else{
			ConstantUtil.downLoadProgressBar = new HashMap<Long, ProgressBar>();
			ConstantUtil.downLoadProgressBar.put(appParse.getId(), progressBar);
		}
		Intent intent = new Intent();
		Bundle b = new Bundle();
		// The local path is stored on the AppParse before serialization so the service receives it
		// with the rest of the object.
		appParse.setLocalUrl(FunctionUtil.getLocalUrl(appParse.getUrl(),mContext));
		b.putSerializable("AppParse", appParse);
		intent.putExtras(b);
		intent.setClass(mContext, DownloadManageService.class);
		mContext.startService(intent);
	}
	
	/**
	 * 启动下载服务进行下载
	 * 
	 * @param mContext 调用类对象
	 * @param text 更新应用下载状态文字
	 * @param button 应用下载状态按钮
	 * @param appParse 要更新的APP对象
	 */
	private static void download( final Context mContext,final TextView text,final Button button,AppParse appParse) {
		// Unlike the public overload, this one registers the TextView in downLoadTextProgress and
		// sets no progress bar.
		final AppParse a = appParse;
		if (ConstantUtil.downLoadTextProgress != null) {
			ConstantUtil.downLoadTextProgress.put(a.getId(), text);
		}else{
			ConstantUtil.downLoadTextProgress = new HashMap<Long, TextView>();
			ConstantUtil.downLoadTextProgress.put(a.getId(), text);
		}
		Intent intent = new Intent();
		Bundle b = new Bundle();
		a.setLocalUrl(FunctionUtil.getLocalUrl(a.getUrl(),mContext));
		b.putSerializable("AppParse", a);
		intent.putExtras(b);
		intent.setClass(mContext, DownloadManageService.class);
		mContext.startService(intent);
	}
	
	/**
	 * 判断网络连接状况
	 * 
	 * @param mContext 调用类对象
	 */
	public static void judgmentNetwork(Context mContext){
		// Only shows a toast when offline; the result is not returned, so callers cannot branch on
		// it.
		boolean isNetwork = FunctionUtil.isNetworkAvailable(mContext);
		if(!isNetwork){
			Toast.makeText(mContext, R.string.nonet_tips, Toast.LENGTH_SHORT).show();
		}
	}
}
