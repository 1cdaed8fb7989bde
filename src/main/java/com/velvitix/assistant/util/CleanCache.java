/*
 * Measures and clears app caches. getCacheInfo walks every installed app, sums the files under the
 * cache folder in its data directory, keeps only apps with a nonzero total in appList and stores
 * the grand total in ConstantUtil.all_cachesize. oneKeyClean deletes what is inside every cache
 * folder. queryPackageSize rescans one app, for example after the user returns from the system
 * details screen that showInstalledAppDetails opens. All of them rely on the recursive getSize and
 * delete helpers.
 */
package com.velvitix.assistant.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import com.velvitix.assistant.model.CacheInfo;

import java.io.File;
import java.util.ArrayList;

/**
 * 应用缓存的统计与清理。
 * 每个已安装应用的缓存取其 ApplicationInfo.dataDir 下的 cache 目录（即该应用 Context.getCacheDir() 的位置）。
 */
public class CleanCache {

	/** 有缓存数据的应用 */
	public static ArrayList<CacheInfo> appList = new ArrayList<CacheInfo>();

	/** 打开了系统应用详情的条目，返回时重新统计 */
	public static CacheInfo select_cache = null;

	/**
	 * 重新统计所有应用的缓存，更新 appList 和 ConstantUtil.all_cachesize
	 */
	public static void getCacheInfo(Context context) {
		PackageManager pm = context.getPackageManager();
		// A new list is built and assigned to appList at the end, so appList is never filled in
		// place during a scan.
		ArrayList<CacheInfo> list = new ArrayList<CacheInfo>();
		long total = 0;
		for (ApplicationInfo ai : pm.getInstalledApplications(0)) {
			long size = getSize(getCacheDir(ai));
			// Apps whose cache folder is missing, empty or unreadable get 0 from getSize and are
			// left out.
			if (size > 0) {
				CacheInfo info = new CacheInfo();
				info.setAppIcon(ai.loadIcon(pm));
				info.setAppLabel(ai.loadLabel(pm).toString());
				info.setPkgName(ai.packageName);
				info.setCachesize(size);
				list.add(info);
				total += size;
			}
		}
		appList = list;
		ConstantUtil.all_cachesize = total;
	}

	/**
	 * 一键清理：删除所有应用缓存目录中的内容
	 */
	public static void oneKeyClean(Context context) {
		for (ApplicationInfo ai : context.getPackageManager().getInstalledApplications(0)) {
			File cacheDir = getCacheDir(ai);
			// A null listing, for a missing or unreadable folder, skips the app; the cache folder
			// itself is kept and only its contents are deleted.
			File[] files = cacheDir == null ? null : cacheDir.listFiles();
			if (files != null) {
				for (File f : files) {
					delete(f);
				}
			}
		}
	}

	/**
	 * 重新统计一个应用的缓存，并把新的大小加回 ConstantUtil.all_cachesize（调用者已减去旧的大小）
	 */
	public static void queryPackageSize(CacheInfo cacheInfo, Context context) {
		long size = 0;
		try {
			// If the package is gone, the size stays 0 and the entry is removed below.
			size = getSize(getCacheDir(context.getPackageManager().getApplicationInfo(cacheInfo.getPkgName(), 0)));
		} catch (PackageManager.NameNotFoundException e) {
			// 应用已被卸载
		}
		cacheInfo.setCachesize(size);
		// Only the new size is added. Example: the total is 10 MB and this app had 4 MB and now
		// has 1 MB; the caller subtracts 4 to get 6, and this adds 1 to give 7. Without that
		// subtraction the total grows with every rescan.
		ConstantUtil.all_cachesize += size;
		if (size == 0) {
			// CacheInfo does not override equals, so remove matches by identity and needs the same
			// object that appList holds.
			appList.remove(cacheInfo);
		}
	}

	/**
	 * 打开系统的应用详情界面（用户在此手动清除缓存）
	 */
	public static void showInstalledAppDetails(String pkgName, Context context) {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", pkgName, null));
		// Starting an activity from a context that is not an Activity requires
		// FLAG_ACTIVITY_NEW_TASK.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/** 应用的缓存目录；没有数据目录的应用为null，不统计也不清理 */
	private static File getCacheDir(ApplicationInfo ai) {
		// The path is dataDir plus "cache"; it is not checked for existence here.
		return ai.dataDir == null ? null : new File(ai.dataDir, "cache");
	}

	/**
	 * Recursive: a folder counts the sum of its children, a plain file counts its length, and
	 * anything that can't be listed and isn't a file counts 0. Example: a cache folder holding a
	 * 300-byte file and a subfolder with a 200-byte file gives 500.
	 */
	private static long getSize(File file) {
		if (file == null) {
			return 0;
		}
		File[] files = file.listFiles();
		if (files == null) {
			return file.isFile() ? file.length() : 0;
		}
		long size = 0;
		for (File f : files) {
			size += getSize(f);
		}
		return size;
	}

	/**
	 * Depth first, because File.delete fails on a folder that still has contents; the results of
	 * the deletes are ignored.
	 */
	private static void delete(File file) {
		File[] files = file.listFiles();
		if (files != null) {
			for (File f : files) {
				delete(f);
			}
		}
		file.delete();
	}
}
