/*
 * Shared static helpers for the assistant. They keep screens in step with download and install
 * state, find the download folder and installed apps, check the network and timestamps kept in the
 * phoneassistant preferences, scan storage for junk, score the phone, list and kill background
 * processes, and record traffic and monthly mobile use. Most methods read or write static fields
 * of ConstantUtil, so the results of one call, such as the file scan, cache scan, memory figures
 * or process list, feed later calls like getScore. State-sync calls move to the main thread before
 * touching listeners or views, and the scan and optimize methods are synchronized on the class.
 */
package com.velvitix.assistant.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvitix.assistant.MyApplication;
import com.velvitix.assistant.appdetail.AppDetailActivity;
import com.velvitix.assistant.appmanager.DownloadDialogActivity;
import com.velvitix.assistant.download.ImageDownloadTask;
import com.velvitix.assistant.download.LogoImageBuffer;
import com.velvitix.assistant.download.MemoryCache;
import com.velvitix.assistant.localdb.DatabaseHelper;
import com.velvitix.assistant.localdb.PhoneAssistantContentProvider;
import com.velvitix.assistant.model.ApkInfo;
import com.velvitix.assistant.model.AppInfo;
import com.velvitix.assistant.model.AppParse;
import com.velvitix.assistant.model.ProcessInfo;
import com.velvitix.assistant.model.TrafficInfo;
import com.velvitix.assistant.net.PhoneAssistantWebService;
import com.velvitix.assistant.service.AppStateListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 公共方法
 */
public class FunctionUtil {

	/** 本地app状态更新时置为true，此时不重新扫描本地下载文件列表 */
	public static boolean isRefresh = false;

	/** 接口数据在本地的有效时间：五分钟内读本地数据库 */
	private static long overTime = 1000 * 60 * 5;

	/** 后台进程列表的有效时间（同 SpeedUpActivity） */
	private static long taskTime = 30 * 1000;

	/**
	 * The one preference file for data timestamps, the install flag, recommendation states and the
	 * monthly flow figures.
	 */
	private static final String PREFERENCES = "phoneassistant";

	/** 下载目录中的文件（isRefresh 为true时沿用） */
	private static ArrayList<String> localFileList = null;

	// ======================================================
	// 应用状态同步
	// ======================================================

	/**
	 * 通知各界面的监听者：app不为空时为下载/安装状态变化，为空时fileName是下载目录中被删除的文件名。
	 * 下载中的app：登记的进度文字（列表行、详情页底部）显示百分比。
	 * 不在主线程调用时转到主线程执行。
	 */
	public static void appStateSynchronization(final AppParse app, final String fileName) {
		// Off the main thread, the same call is posted to the main looper and this call returns,
		// because listeners and TextViews must be touched on the UI thread.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					appStateSynchronization(app, fileName);
				}
			});
			return;
		}
		// Each distinct registered listener receives the call once: the fixed slots first, then
		// allAppStateLists.
		for (AppStateListener listener : getListeners()) {
			listener.keyPressProcess(app, fileName);
		}
		// Progress is updated only for a downloading app with a positive size, which also avoids
		// dividing by zero.
		if (app != null && app.getInstallStat() == ConstantUtil.INSTALLSTAT_DOWNLOADING && app.getAppSize() > 0) {
			// Truncated to a whole percent; for example 3500 of 10000 gives 350000 / 10000 = 35%.
			String progress = app.getLocalSize() * 100 / app.getAppSize() + "%";
			// Row text views are looked up by app id; an app with no registered row is skipped.
			TextView text = ConstantUtil.downLoadTextProgress.get(app.getId());
			if (text != null) {
				text.setText(progress);
			}
			// The detail page text changes only when that page is showing this same app.
			if (ConstantUtil.progressView != null && AppDetailActivity.appParse != null
					&& AppDetailActivity.appParse.getId() == app.getId()) {
				ConstantUtil.progressView.setText(progress);
			}
		}
	}

	/**
	 * 通知各界面的监听者：包名为packageName的应用已安装(5)或已卸载(0)
	 */
	public static void appStateSynchronization(final String packageName, final int state) {
		// The same move to the main thread as in the other overload.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					appStateSynchronization(packageName, state);
				}
			});
			return;
		}
		for (AppStateListener listener : getListeners()) {
			listener.keyPressProcessState(packageName, state);
		}
	}

	/** ConstantUtil 中所有已注册的监听者（去重） */
	private static ArrayList<AppStateListener> getListeners() {
		// Several slots may point to the same screen, and that screen may also be in
		// allAppStateLists; the contains checks below keep each listener to one call.
		AppStateListener[] slots = { ConstantUtil.no1listener, ConstantUtil.bibeilistener, ConstantUtil.lastlistener,
				ConstantUtil.guesslistener, ConstantUtil.appdtguesslistener, ConstantUtil.hotsellListener,
				ConstantUtil.fastListener, ConstantUtil.userListener, ConstantUtil.gameListener,
				ConstantUtil.appPageListener, ConstantUtil.appPagejingpin_Listener, ConstantUtil.appPagexinrui_Listener,
				ConstantUtil.applicationall_Listener, ConstantUtil.gamePageListener,
				ConstantUtil.gamePagejingpin_Listener, ConstantUtil.gamePagexinrui_Listener,
				ConstantUtil.bookPagelistener, ConstantUtil.childrenpagelistener, ConstantUtil.searchPageListener,
				ConstantUtil.appDetailListener, ConstantUtil.downloadAppManager, ConstantUtil.downloadDialog,
				ConstantUtil.updateAppListener };
		ArrayList<AppStateListener> listeners = new ArrayList<AppStateListener>();
		for (AppStateListener listener : slots) {
			if (listener != null && !listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
		for (AppStateListener listener : ConstantUtil.allAppStateLists) {
			if (listener != null && !listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
		return listeners;
	}

	// ======================================================
	// 本地文件与已安装应用
	// ======================================================

	/**
	 * 下载文件的本地路径：下载目录 + url中最后一个'/'之后的文件名
	 */
	public static String getLocalUrl(String url, Context context) {
		// Example: "a/b/game.apk" gives the download folder plus "/game.apk"; a url with no '/'
		// keeps the whole string, because lastIndexOf returns -1.
		return getSavePath(context) + "/" + url.substring(url.lastIndexOf('/') + 1);
	}

	/** 交给安装程序的下载文件地址：经 FileProvider 的 content Uri（安装程序不接受 file: Uri），见 res/xml/apk_paths.xml */
	public static Uri getApkUri(Context context, String path) {
		// The authority is the package name plus ".fileprovider" and must match the provider
		// declared for the app, and the file must be under a path that provider shares, or
		// getUriForFile throws IllegalArgumentException.
		return FileProvider.getUriForFile(context, ConstantUtil.MY_APP_PACKAGENAME + ".fileprovider", new File(path));
	}

	/** 下载目录 ConstantUtil.appSavePath；HomeActivity 尚未设置时按它的规则确定并创建 */
	private static String getSavePath(Context context) {
		if (ConstantUtil.appSavePath != null) {
			return ConstantUtil.appSavePath;
		}
		// Without a stored path, the folder goes under external storage when it is mounted,
		// otherwise under this app's cache folder; the result is not stored back, so each call
		// repeats the check.
		File sdDir = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
				? Environment.getExternalStorageDirectory() : context.getCacheDir();
		File file = new File(sdDir.toString() + "/phoneassistant");
		// The result of mkdirs is ignored; it returns false when the folder already exists.
		file.mkdirs();
		return file.getPath();
	}

	/**
	 * url对应的本地文件名是否为fileName
	 */
	public static boolean compareAppName(String url, String fileName) {
		// A null url gives false; the comparison is exact and case sensitive.
		return url != null && url.substring(url.lastIndexOf('/') + 1).equals(fileName);
	}

	/**
	 * 下载目录中所有文件的完整路径；isRefresh 为true时返回上次的结果
	 */
	public static ArrayList<String> refreshFileList(Context context) {
		// While isRefresh is true, the previous list is reused without scanning; the first call
		// always scans because the list starts null.
		if (isRefresh && localFileList != null) {
			return localFileList;
		}
		ArrayList<String> list = new ArrayList<String>();
		File[] files = new File(getSavePath(context)).listFiles();
		if (files != null) {
			for (File f : files) {
				// Only plain files are listed; subfolders are neither listed nor searched.
				if (f.isFile()) {
					list.add(f.getPath());
				}
			}
		}
		localFileList = list;
		return list;
	}

	/**
	 * 已安装的用户应用（不含本应用）
	 */
	public static ArrayList<AppParse> getLocalAppList(Context context) {
		PackageManager pm = context.getPackageManager();
		ArrayList<AppParse> list = new ArrayList<AppParse>();
		for (PackageInfo info : pm.getInstalledPackages(0)) {
			if (isUserApp(context, info.applicationInfo)) {
				list.add(toAppParse(info, pm));
			}
		}
		return list;
	}

	/**
	 * 已安装应用的版本名，未安装时为""
	 */
	public static String getLocalAppVersion(Context context, String packageName) {
		// Only a missing package gives ""; an installed package can still report a null
		// versionName.
		try {
			return context.getPackageManager().getPackageInfo(packageName, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/**
	 * 本应用自己的信息
	 */
	public static AppParse getVelvitixAppInfo(Context context) {
		PackageManager pm = context.getPackageManager();
		try {
			return toAppParse(pm.getPackageInfo(context.getPackageName(), 0), pm);
		} catch (PackageManager.NameNotFoundException e) {
			AppParse app = new AppParse();
			app.setPackageName(context.getPackageName());
			return app;
		}
	}

	private static AppParse toAppParse(PackageInfo info, PackageManager pm) {
		AppParse app = new AppParse();
		app.setName(info.applicationInfo.loadLabel(pm).toString());
		app.setPackageName(info.packageName);
		app.setVersion(info.versionName);
		app.setVersionCode(info.versionCode);
		// The installed APK path goes into localUrl and the state is set to install-finished, so
		// these entries read as installed apps.
		app.setLocalUrl(info.applicationInfo.sourceDir);
		app.setInstallStat(ConstantUtil.INSTALLSTAT_INSTALLFINISH);
		return app;
	}

	/**
	 * 可卸载的已安装应用（不含本应用）
	 */
	public static ArrayList<AppInfo> getLocalUninstallAppList(Context context) {
		PackageManager pm = context.getPackageManager();
		ArrayList<AppInfo> list = new ArrayList<AppInfo>();
		for (ApplicationInfo ai : pm.getInstalledApplications(0)) {
			if (isUserApp(context, ai)) {
				AppInfo info = new AppInfo();
				info.setAppName(ai.loadLabel(pm).toString());
				info.setPackageName(ai.packageName);
				info.setAppIcon(ai.loadIcon(pm));
				list.add(info);
			}
		}
		return list;
	}

	/** 非系统应用（或已更新的系统应用），且不是本应用 */
	private static boolean isUserApp(Context context, ApplicationInfo ai) {
		// Example: a preinstalled app that was updated has both flags and counts as a user app,
		// while an untouched preinstalled app has only FLAG_SYSTEM and is left out.
		return ((ai.flags & ApplicationInfo.FLAG_SYSTEM) == 0 || (ai.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0)
				&& !ai.packageName.equals(context.getPackageName());
	}

	/**
	 * 外部存储的可用空间（字节）
	 */
	public static long getAvailableExternalMemorySize() {
		return Utils.getAvailableStorage();
	}

	// ======================================================
	// 网络
	// ======================================================

	/**
	 * 是否有已连接的网络
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * 网络类型：-1 没有网络，1 WiFi，2 移动网络，0 其他
	 */
	public static int getAPNType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// A network that exists but is not connected counts the same as no network.
		if (info == null || !info.isConnected()) {
			return -1;
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return 1;
		}
		if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
			return 2;
		}
		return 0;
	}

	/**
	 * name 对应的本地数据是否仍在有效期内（由 setOverTime 记录获取时间）
	 */
	public static boolean getOverTime(Context context, String name) {
		// A name that was never stored reads as 0, so it is always expired. Example: stored at t,
		// it is valid until just before t + 300000 ms.
		long time = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getLong(name, 0);
		return System.currentTimeMillis() - time < overTime;
	}

	/**
	 * 记录 name 对应数据的获取时间
	 */
	public static void setOverTime(Context context, String name) {
		// commit writes synchronously, so the new time is stored before this method returns.
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
				.putLong(name, System.currentTimeMillis()).commit();
	}

	/**
	 * 安装量是否已上报成功
	 */
	public static boolean getAppInstallFlag(Context context) {
		// Only the presence of the key matters; the stored text is never compared.
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString("AppInstallFlag", null) != null;
	}

	/**
	 * 记录本机(imei)的安装量已上报
	 */
	public static void setAppInstallFlag(Context context, String imei) {
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
				.putString("AppInstallFlag", String.valueOf(imei)).commit();
	}

	/**
	 * 记录推荐/不推荐的操作状态
	 */
	public static void setTuiJianState(Context context, String key, String value) {
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}

	/**
	 * 上报广告图片点击（在线程池中执行）
	 */
	public static void submitPictureHits(final long pictureID, final long userID) {
		ConstantUtil.getWebDataPool.submit(new Runnable() {
			@Override
			public void run() {
				MyApplication app = MyApplication.getInstance();
				// device_type_flag indexes this array, so it must be 0, 1 or 2; the matching word
				// is sent as the device type.
				String[] types = { "手机", "平板", "机顶盒" };
				try {
					PhoneAssistantWebService.setPictureClick(pictureID, userID, types[app.device_type_flag],
							app.mobile_imei, app.system_version, null, app.number);
				} catch (SocketTimeoutException e) {
					e.printStackTrace();
				}
			}
		});
	}

	// ======================================================
	// 界面
	// ======================================================

	/**
	 * 标题字体
	 */
	public static void setTypeface(TextView textView, Context context) {
		// Every title gets the system default bold face, whatever the context.
		textView.setTypeface(Typeface.DEFAULT_BOLD);
	}

	/**
	 * 以较省内存的方式读取资源图片
	 */
	public static Bitmap readBitMap(Context context, int resId) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// RGB_565 stores 2 bytes per pixel instead of 4 and drops alpha.
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		InputStream is = context.getResources().openRawResource(resId);
		Bitmap bitmap = BitmapFactory.decodeStream(is, null, opt);
		try {
			// The stream is closed after decoding; a failed close is printed and the bitmap is
			// still returned.
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * 异步下载图片并显示
	 */
	public static void imageDownloadTask(ImageView imageView, String url, Context context) {
		new ImageDownloadTask(context).execute(url, imageView);
	}

	/**
	 * 打开下载进度对话框（已打开时不再打开）
	 */
	public static void showDialog(Context context) {
		if (!ConstantUtil.dialog_isShow) {
			// The flag is set before the screen starts so repeated calls don't stack dialogs; it
			// has to be cleared when the dialog closes, or later calls open nothing.
			ConstantUtil.dialog_isShow = true;
			Intent intent = new Intent(context, DownloadDialogActivity.class);
			if (!(context instanceof Activity)) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			context.startActivity(intent);
		}
	}

	/**
	 * 邮箱格式
	 */
	public static boolean checkEmail(String email) {
		// Needs a local part, '@', one or more dot-separated domain labels, and a final part of at
		// least two letters; a null argument throws NullPointerException.
		return email.matches("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");
	}

	/**
	 * 手机号：1开头的11位数字
	 */
	public static boolean checkMobile(String mobile) {
		// Example: "13800000000" passes, while 12 digits or a leading 0 fails; null throws.
		return mobile.matches("^1\\d{10}$");
	}

	/**
	 * 密码：6到16位字母或数字
	 */
	public static boolean checkPassword(String password) {
		// Letters and digits only, 6 to 16 characters; any symbol or space fails.
		return password.matches("^[A-Za-z0-9]{6,16}$");
	}

	/**
	 * 退出时清除图片内存缓存
	 */
	public static void clearAllCache() {
		try {
			// Any exception from either cache is printed, and the second cache is skipped if the
			// first throws.
			MemoryCache.getInstance().clearAllMemoryCache();
			LogoImageBuffer.getInstance().clearAllMemoryCache();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// ======================================================
	// 垃圾清理、手机评分
	// ======================================================

	/**
	 * 递归扫描rootPath，统计安装包、临时文件(.tmp/.temp)、日志文件(.log)和空文件夹到 ConstantUtil，
	 * 每扫完一个顶层目录项向handler发送4。
	 * 
	 * @param hidden 是否扫描隐藏('.'开头)的文件和文件夹
	 * @param depth 递归深度，0为顶层（此时清空上次的结果）
	 */
	public static synchronized void getFiles(Context context, boolean hidden, String rootPath, int depth, Handler handler) {
		// Only the outermost call resets the lists and totals; recursive calls add to them.
		if (depth == 0) {
			ConstantUtil.list_apk.clear();
			ConstantUtil.list_rubbish_tmp.clear();
			ConstantUtil.list_rubbish_log.clear();
			ConstantUtil.list_empty_file.clear();
			ConstantUtil.apk_size = 0;
			ConstantUtil.rubbish_tmp_size = 0;
			ConstantUtil.rubbish_log_size = 0;
			ConstantUtil.empty_file_size = 0;
			ConstantUtil.all_size = 0;
		}
		File[] files = new File(rootPath).listFiles();
		if (files != null) {
			for (File f : files) {
				String name = f.getName().toLowerCase();
				// Unless hidden is true, names starting with '.' are skipped together with
				// everything inside them.
				if (hidden || !name.startsWith(".")) {
					if (f.isDirectory()) {
						// list() returns null for a folder that can't be read; such a folder is
						// still entered, and only a readable folder with no entries counts as
						// empty.
						String[] children = f.list();
						if (children == null || children.length > 0) {
							getFiles(context, hidden, f.getPath(), depth + 1, handler);
						} else if (!f.getPath().equals(ConstantUtil.appSavePath)) {
							ConstantUtil.list_empty_file.add(f.getPath());
							ConstantUtil.empty_file_size += f.length();
						}
					} else if (name.endsWith(".apk")) {
						ConstantUtil.list_apk.add(getApkInfo(context, f));
						ConstantUtil.apk_size += f.length();
					} else if (name.endsWith(".log")) {
						ConstantUtil.list_rubbish_log.add(f.getPath());
						ConstantUtil.rubbish_log_size += f.length();
					} else if (name.endsWith(".tmp") || name.endsWith(".temp")) {
						ConstantUtil.list_rubbish_tmp.add(f.getPath());
						ConstantUtil.rubbish_tmp_size += f.length();
					}
				}
				// all_size is refreshed after each top-level entry, so a listening screen can show
				// a growing total.
				if (depth == 0) {
					ConstantUtil.all_size = ConstantUtil.apk_size + ConstantUtil.rubbish_tmp_size
							+ ConstantUtil.rubbish_log_size + ConstantUtil.empty_file_size;
					if (handler != null) {
						// Message 4 goes out once per top-level entry, hidden or not.
						handler.sendEmptyMessage(4);
					}
				}
			}
		}
		if (depth == 0 && handler != null) {
			// A final 4 is sent even when the root can't be listed, so a waiting screen always
			// gets at least one message.
			handler.sendEmptyMessage(4);
		}
	}

	/** 解析安装包：名称、图标、是否已安装，无法解析时为已损坏 */
	private static ApkInfo getApkInfo(Context context, File file) {
		PackageManager pm = context.getPackageManager();
		ApkInfo apk = new ApkInfo();
		apk.setPath(file.getPath());
		apk.setSize(file.length());
		apk.setTitle(file.getName());
		// getPackageArchiveInfo reads the archive without installing it and returns null when it
		// can't parse it.
		PackageInfo info = pm.getPackageArchiveInfo(file.getPath(), 0);
		if (info == null || info.applicationInfo == null) {
			apk.setDamage(true);
			apk.setIcon(pm.getDefaultActivityIcon());
			return apk;
		}
		// Both paths are pointed at the archive so that loadLabel and loadIcon read its resources.
		info.applicationInfo.sourceDir = file.getPath();
		info.applicationInfo.publicSourceDir = file.getPath();
		apk.setTitle(info.applicationInfo.loadLabel(pm).toString());
		apk.setIcon(info.applicationInfo.loadIcon(pm));
		try {
			// Any installed package with the same name sets state to true; versions are not
			// compared.
			pm.getPackageInfo(info.packageName, 0);
			apk.setState(true);
		} catch (PackageManager.NameNotFoundException e) {
			apk.setState(false);
		}
		return apk;
	}

	/**
	 * 统计评分所需的数据：SD卡垃圾文件、应用缓存、内存、后台进程（30秒内清理过进程时沿用进程列表）
	 */
	public static synchronized void getRubbishInfo(Context context) {
		// getTotalMemory runs first, so the /proc value is used and totalMem from getAvailMemory
		// only fills in when it could not be read.
		getTotalMemory();
		getAvailMemory(context);
		getFiles(context, false, ConstantUtil.SD_filePath, 0, null);
		CleanCache.getCacheInfo(context);
		// Example: processes cleaned at scan_time T; a call before T + 30000 ms keeps the trimmed
		// list, so apps that were just killed don't show up again at once.
		if (System.currentTimeMillis() > ConstantUtil.scan_time + taskTime) {
			getTaskList(context);
		}
	}

	/**
	 * 手机评分(0..100)：从100分中扣除
	 * 垃圾（临时、日志、空文件夹、缓存）：有则扣5分，另每MB扣1分，最多30分；
	 * 内存占用比例 × 30分；后台进程每个扣2分，最多20分。
	 */
	public static int getScore() {
		// Example: 12.5 MB of junk costs min(30, 5 + 12) = 17, 3 GB used of 4 GB costs 3 * 30 / 4
		// = 22 (integer), and 4 processes cost 8, so the score is 100 - 17 - 22 - 8 = 53.
		int score = 100;
		long rubbish = ConstantUtil.rubbish_tmp_size + ConstantUtil.rubbish_log_size
				+ ConstantUtil.empty_file_size + ConstantUtil.all_cachesize;
		if (rubbish > 0) {
			score -= Math.min(30, 5 + rubbish / (1024 * 1024));
		}
		if (ConstantUtil.memory_total > 0) {
			// Math.max(0, ...) keeps an available figure above the total from adding points.
			score -= Math.max(0, (ConstantUtil.memory_total - ConstantUtil.memory_avail) * 30 / ConstantUtil.memory_total);
		}
		score -= Math.min(20, ConstantUtil.processInfos.size() * 2);
		return Math.max(0, Math.min(100, score));
	}

	/**
	 * 一键优化(optimize为true)：删除临时文件、日志文件、空文件夹，清理应用缓存和后台进程，然后重新统计；
	 * optimize为false时只重新统计
	 */
	public static synchronized void clickOptimize(Context context, boolean optimize) {
		if (optimize) {
			// The scan runs first so the deletions use the current lists and not an older scan.
			getFiles(context, false, ConstantUtil.SD_filePath, 0, null);
			// Only temp, log and empty-folder paths are deleted; the packages in list_apk are
			// kept.
			ArrayList<String> paths = new ArrayList<String>(ConstantUtil.list_rubbish_tmp);
			paths.addAll(ConstantUtil.list_rubbish_log);
			paths.addAll(ConstantUtil.list_empty_file);
			for (String path : paths) {
				// A folder is deleted only if it is still empty; the results are ignored.
				new File(path).delete();
			}
			CleanCache.oneKeyClean(context);
			cleanTask(context);
			// Setting scan_time makes getRubbishInfo keep the trimmed process list for 30 s
			// instead of rescanning it.
			ConstantUtil.scan_time = System.currentTimeMillis();
		}
		// Also runs after optimizing, so the figures reflect the deletions.
		getRubbishInfo(context);
	}

	// ======================================================
	// 进程与内存
	// ======================================================

	/**
	 * 重新获取后台进程列表（不含白名单、系统应用和本应用），同时从数据库加载白名单
	 */
	public static void getTaskList(Context context) {
		// The whitelist is loaded first because isWhite below reads ConstantUtil.white_list.
		loadWhiteList(context);
		PackageManager pm = context.getPackageManager();
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ArrayList<ProcessInfo> list = new ArrayList<ProcessInfo>();
		Map<String, ProcessInfo> map = new HashMap<String, ProcessInfo>();
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if (processes != null) {
			for (ActivityManager.RunningAppProcessInfo process : processes) {
				// The process's first package stands for it; the process name is used when the
				// package list is empty.
				String pkg = process.pkgList != null && process.pkgList.length > 0 ? process.pkgList[0] : process.processName;
				if (isWhite(pkg)) {
					continue;
				}
				long memory = 0;
				Debug.MemoryInfo[] mem = am.getProcessMemoryInfo(new int[] { process.pid });
				if (mem != null && mem.length > 0 && mem[0] != null) {
					// getTotalPss is in kilobytes, so 20480 kB becomes 20480 * 1024 = 20971520
					// bytes.
					memory = mem[0].getTotalPss() * 1024L;
				}
				// Only user apps are ever put in map, so a merge never adds memory to an excluded
				// package.
				ProcessInfo info = map.get(pkg);
				if (info != null) {
					// 同一应用的多个进程合并
					info.setMemory(info.getMemory() + memory);
					continue;
				}
				try {
					ApplicationInfo ai = pm.getApplicationInfo(pkg, 0);
					if (!isUserApp(context, ai)) {
						continue;
					}
					info = new ProcessInfo();
					info.setProcessName(pkg);
					info.setAppName(ai.loadLabel(pm).toString());
					info.setIcon(ai.loadIcon(pm));
					info.setMemory(memory);
					// New entries start checked, so cleanTask kills them unless the user unchecks
					// them.
					info.setChecked(true);
					list.add(info);
					map.put(pkg, info);
				} catch (PackageManager.NameNotFoundException e) {
					// 不是已安装的应用
				}
			}
		}
		// The list is replaced as a whole after the loop.
		ConstantUtil.processInfos = list;
	}

	/** 从数据库加载白名单（补上图标） */
	private static void loadWhiteList(Context context) {
		PackageManager pm = context.getPackageManager();
		ArrayList<AppInfo> list = new PhoneAssistantContentProvider(context).getWhiteList();
		for (AppInfo info : list) {
			try {
				// A package that is no longer installed keeps its entry without an icon, so its
				// name is still whitelisted.
				info.setAppIcon(pm.getApplicationIcon(info.getPackageName()));
			} catch (PackageManager.NameNotFoundException e) {
				// 已卸载
			}
		}
		ConstantUtil.white_list = list;
	}

	public static boolean isWhite(String packageName) {
		// Linear search for an exact, case-sensitive package-name match; an empty whitelist
		// matches nothing.
		for (AppInfo info : ConstantUtil.white_list) {
			if (info.getPackageName().equals(packageName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 结束 processInfos 中选中的后台进程（白名单除外），并将其从列表中移除
	 */
	public static void cleanTask(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ArrayList<ProcessInfo> rest = new ArrayList<ProcessInfo>();
		for (ProcessInfo info : ConstantUtil.processInfos) {
			// The whitelist is checked again in case it changed after the list was built.
			if (info.isChecked() && !isWhite(info.getProcessName())) {
				// killBackgroundProcesses ends only background processes of that package and needs
				// the KILL_BACKGROUND_PROCESSES permission.
				am.killBackgroundProcesses(info.getProcessName());
			} else {
				rest.add(info);
			}
		}
		// Unchecked and whitelisted entries stay; killed entries are dropped without a rescan.
		ConstantUtil.processInfos = rest;
	}

	/**
	 * 释放本应用占用的内存：裁剪图片内存缓存并回收
	 */
	public static void cleanMemory(Context context) {
		try {
			MemoryCache.getInstance().clearMemoryCache();
			LogoImageBuffer.getInstance().recycleMemory();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// System.gc only asks the runtime to collect; it does not guarantee that memory is freed.
		System.gc();
	}

	/**
	 * 手机总内存（字节）存入 ConstantUtil.memory_total：读 /proc/meminfo 的 MemTotal，
	 * 读不到时保留 getAvailMemory 从 ActivityManager.MemoryInfo 得到的 totalMem
	 */
	public static long getTotalMemory() {
		try {
			BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"), 1024);
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.startsWith("MemTotal:")) {
					// All non-digits are removed; for example "MemTotal:  3882456 kB" gives
					// 3882456, and times 1024 that is 3975634944 bytes.
					ConstantUtil.memory_total = Long.parseLong(line.replaceAll("\\D+", "")) * 1024;
					break;
				}
			}
			reader.close();
		} catch (IOException e) {
			// On a read error memory_total keeps its previous value, which getAvailMemory can then
			// fill in.
			e.printStackTrace();
		}
		return ConstantUtil.memory_total;
	}

	/**
	 * 可用内存（字节）存入 ConstantUtil.memory_avail
	 */
	public static long getAvailMemory(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mi);
		ConstantUtil.memory_avail = mi.availMem;
		// The total is set here only when nothing has been read before, so the /proc figure is
		// kept.
		if (ConstantUtil.memory_total <= 0) {
			ConstantUtil.memory_total = mi.totalMem;
		}
		return mi.availMem;
	}

	// ======================================================
	// 流量统计
	// ======================================================

	/**
	 * 读取 TrafficStats 计数（uid 1 为汇总行，其余为各应用）写入流量表。
	 * reset 为true表示计数器刚清零（开机/首次运行）；从未记录过清零时间时也按清零处理。
	 */
	public static void queryTrafficInfo(boolean reset, Context context) {
		PhoneAssistantContentProvider pacp = new PhoneAssistantContentProvider(context);
		// Even without a reset request, a table with no uid-1 row carrying a reset time is treated
		// as a reset, so the first run records one.
		if (!reset) {
			Cursor c = pacp.query(DatabaseHelper.TABLE_TRAFFIC,
					DatabaseHelper.RESET_DATE + ">0 and " + DatabaseHelper.APP_UID + "=1", null);
			if (c != null) {
				reset = c.getCount() == 0;
				c.close();
			}
		}
		long now = System.currentTimeMillis();
		ArrayList<TrafficInfo> list = new ArrayList<TrafficInfo>();
		TrafficInfo all = new TrafficInfo();
		all.setUid(1);
		all.setDate(now);
		// reset_date is now for a reset snapshot and 0 otherwise; every per-app row copies it from
		// the summary row.
		all.setReset_date(reset ? now : 0);
		all.setMobilerxbytes(TrafficStats.getMobileRxBytes());
		all.setMobilerxpackets(TrafficStats.getMobileRxPackets());
		all.setMobiletxbytes(TrafficStats.getMobileTxBytes());
		all.setMobiletxpackets(TrafficStats.getMobileTxPackets());
		all.setTotalrxbytes(TrafficStats.getTotalRxBytes());
		all.setTotalrxpackets(TrafficStats.getTotalRxPackets());
		all.setTotaltxbytes(TrafficStats.getTotalTxBytes());
		all.setTotaltxpackets(TrafficStats.getTotalTxPackets());
		list.add(all);
		ArrayList<Integer> uids = new ArrayList<Integer>();
		for (ApplicationInfo ai : context.getPackageManager().getInstalledApplications(0)) {
			long rx = TrafficStats.getUidRxBytes(ai.uid);
			long tx = TrafficStats.getUidTxBytes(ai.uid);
			// Apps that share a uid are recorded once, and uids with no traffic are skipped.
			if (!uids.contains(ai.uid) && rx + tx > 0) {
				uids.add(ai.uid);
				TrafficInfo info = new TrafficInfo();
				info.setUid(ai.uid);
				info.setDate(now);
				info.setReset_date(all.getReset_date());
				info.setUidrxbytes(rx);
				info.setUidtxbytes(tx);
				list.add(info);
			}
		}
		pacp.update_insertTraffic(list);
	}

	/**
	 * 删除上个月的流量记录（汇总后）
	 */
	public static void delTraffic(Context context) {
		new PhoneAssistantContentProvider(context).deleteLastMonth();
	}

	/**
	 * 本月已用的移动流量（字节），含用户的校正值，并保存为 flow_histroy
	 */
	public static long query_use(Context context) {
		SharedPreferences pre = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		long use = queryMonthFlow(context);
		// The correction applies only in the month it was saved. Example: the user entered 1000 MB
		// when the table showed 700 MB, so the adjustment is 300 MB; when the table later shows
		// 800 MB this returns 1100 MB.
		if (pre.getInt("flow_month", -1) == getMonth()) {
			use += pre.getLong("flow_adjust", 0);
		}
		// A large negative correction can push the sum below zero, which is returned as 0.
		use = Math.max(0, use);
		pre.edit().putLong("flow_histroy", use).commit();
		return use;
	}

	/**
	 * 校正本月已用流量（字节）：保存与统计值的差，本月内的 query_use 都按此校正
	 */
	public static void setUseFlow(Context context, long use) {
		// Storing the difference, not the figure itself, lets later counts keep growing from the
		// user's value.
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
				.putLong("flow_adjust", use - queryMonthFlow(context))
				.putInt("flow_month", getMonth())
				.putLong("flow_histroy", use).commit();
	}

	/** 流量表中本月的移动流量 */
	private static long queryMonthFlow(Context context) {
		long use = 0;
		ArrayList<TrafficInfo> list = new PhoneAssistantContentProvider(context).queryMonth();
		if (list != null) {
			for (TrafficInfo info : list) {
				// Only summary rows count; mobile bytes received and sent are summed over all of
				// this month's rows.
				if (info.getUid() == 1) {
					use += info.getMobilerxbytes() + info.getMobiletxbytes();
				}
			}
		}
		return use;
	}

	private static int getMonth() {
		Calendar c = Calendar.getInstance();
		// Year times 12 plus the zero-based month, so adjacent months always differ by 1, even
		// across a year change.
		return c.get(Calendar.YEAR) * 12 + c.get(Calendar.MONTH);
	}
}
