/*
 * Stateless helpers for downloads and files: turning a URL into a file name, launching the package
 * installer on a file under APK_ROOT, checking storage state and free space, checking
 * connectivity, formatting byte counts, and reading or writing bitmaps. getFileNameFromUrl feeds
 * installAPK, so the installer opens the file whose name the URL yields. checkAvailableStorage
 * relies on getAvailableStorage and treats any failure there as low space. The public static
 * arrays title, url and progress are never read by this class.
 */
package com.velvitix.assistant.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;

import com.velvitix.assistant.log.MyLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.UUID;

public class Utils {
	/**
	 * 10 * 1024 * 1024 = 10,485,760 bytes; checkAvailableStorage requires at least this much free
	 * space.
	 */
	private static final long LOW_STORAGE_THRESHOLD = 1024 * 1024 * 10;
	public static String[] title = new String[] { "name", "supercsman", "simcitydeluxe_na" };
	public static String[] url = new String[] {
			"http://d1.apk8.com:8020/game/fengkuangcaichengyu.apk",
			"http://d.apk8.com:8020/2/APK8anzhuowang_3D%E7%BB%88%E6%9E%81%E7%8B%82%E9%A3%993_0924_4019.apk",
			"http://d.apk8.com:8020/1/DSClient_android_small_longyin_leyiHD_104.apk",
			"http://d.apk8.com:8020/1/YH_HunterV40_5.0.088_sub55.apk" };
	public static String APK_ROOT = "/sdcard/";
	public static int[] progress = new int[3];

	// 根据url获取文件名
	public static String getFileNameFromUrl(String url) {
		// 通过 ‘？’ 和 ‘/’ 判断文件名
		String filename;
		// A '?' at index 0 or 1 is treated as no query. For example, .../dl/b.apk?x=1 gives b.apk,
		// and .../dl/b.apk gives everything after the last slash.
		int index = url.lastIndexOf('?');
		if (index > 1) {
			filename = url.substring(url.lastIndexOf('/') + 1, index);
		} else {
			filename = url.substring(url.lastIndexOf('/') + 1);
		}

		// A URL ending in a slash yields an empty name, which is replaced by a random UUID plus
		// .apk, so two calls on that URL give different names.
		if (filename == null || "".equals(filename.trim())) {// 如果获取不到文件名称
			filename = UUID.randomUUID() + ".apk";// 默认取一个文件名
		}
		return filename;
	}

	public static void installAPK(Context mContext, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Rebuilds the path from the URL alone, so the file must have been saved under APK_ROOT
		// with exactly the name getFileNameFromUrl returns.
		String fileString = APK_ROOT + getFileNameFromUrl(url);
		intent.setDataAndType(Uri.fromFile(new File(fileString)), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		// Names the installer activity explicitly instead of letting the system choose a handler.
		// startActivity throws ActivityNotFoundException if that component is absent.
		intent.setClassName("com.android.packageinstaller",
				"com.android.packageinstaller.PackageInstallerActivity");
		mContext.startActivity(intent);
	}

	// 判断SD卡是否可以被写入，如果只能读，则视为SD不存在
	public static boolean isSdCardWritable() {
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return true;
		}

		return false;
	}

	// 获取SD卡剩余可用空间
	public static long getAvailableStorage() {
		String storageDirectory = null;
		
		storageDirectory = Environment.getExternalStorageDirectory().toString();


		MyLog.d(ConstantUtil.MY_LOG, "getAvailableStorage. storageDirectory : "
				+ storageDirectory);

		try {
			StatFs stat = new StatFs(storageDirectory);
			// Both factors are widened to long before multiplying: 2,000,000 blocks of 4096 bytes
			// is 8,192,000,000, which is beyond int range.
			long availableSize = ((long) stat.getAvailableBlocks() * (long) stat
					.getBlockSize());

			MyLog.d(ConstantUtil.MY_LOG, "getAvailableStorage. availableSize : "
					+ availableSize);

			return availableSize;
		} catch (RuntimeException ex) {
			MyLog.e(ConstantUtil.MY_LOG, "getAvailableStorage - exception. return 0");
			return 0;
		}
	}

	public static boolean checkAvailableStorage() {
		MyLog.d(ConstantUtil.MY_LOG, "checkAvailableStorage E");
		boolean availableStorage = false;
		
		availableStorage = getAvailableStorage() >= LOW_STORAGE_THRESHOLD;
		
		return availableStorage;
	}

	// 判断是否有SD卡
	public static boolean isSDCardPresent() {
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return true;
		}
		return false;
	}

	// 通过一个路径转换成bitmap图片的方法：
	public static Bitmap getLocalBitmap(String url) {
		Bitmap bitmap = null;
		try {
			FileInputStream fis = new FileInputStream(url);
			bitmap = BitmapFactory.decodeStream(fis);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return bitmap;
	}
	
	// 判断网络是否可用的方法：
	public static boolean isNetworkAvailable(Context context) {
		// 获得网络连接服务
		ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connManager == null)
			return false;
		// 判断是否存在网络
		NetworkInfo[] netInfos = connManager.getAllNetworkInfo();
		if (netInfos == null)
			return false;
		// 遍历查看
		for (int i = 0; i < netInfos.length; i++) {
			// CONNECTING counts as available too, so this can return true before any connection is
			// actually usable.
			if (netInfos[i].getState() == NetworkInfo.State.CONNECTED
					|| netInfos[i].getState() == NetworkInfo.State.CONNECTING) {
				// 只要有可用网络就返回真
				return true;
			}
		}
		return false;
	}
	
	// 将字节数格式化为B、KB、MB表示
	public static String size(long file_size) {
		String fileSizeString;
		//大于1M时
		if (file_size/(1024 * 1024) > 0) {
			// For example, 1,572,864 bytes gives 1.5MB, and 1,048,576 gives 1MB because #.## drops
			// trailing zeros. The KB branch uses integer division, so 1536 bytes shows as 1KB;
			// anything under 1024 shows as bytes, e.g. 500B.
			float temp = (float) file_size / (1024 * 1024);   //保留两位小数
			DecimalFormat df = new DecimalFormat("#.##");
			fileSizeString = df.format(temp) + "MB";
		} 
		//大于1K时
		else if (file_size/1024 >0){
			fileSizeString = file_size/1024 + "KB";
		}
		else{
			fileSizeString = file_size + "B";
		}
		return fileSizeString;
	}

	// 判断是否有SD卡
	public static boolean hasSdcard() {
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return true;
		}
		return false;
	}
	
	// 通过capturePath将其保存成图片
	public static void saveBitmap(String capturePath, String fileName,
			Bitmap mBitmap) throws IOException {
		File f = new File(capturePath, fileName);
		Bitmap.CompressFormat format;
		if (fileName.equals(".jpg")) {
			format = Bitmap.CompressFormat.PNG;
		} else if (fileName.equals(".png")) {
			format = Bitmap.CompressFormat.JPEG;
		} else {
			format = Bitmap.CompressFormat.PNG;
		}

		// An existing file is left as it is and nothing is written to it. A new file gets the
		// bitmap compressed at quality 100.
		if (!f.exists()) {
			f.createNewFile();
			FileOutputStream fOut = new FileOutputStream(f);
			mBitmap.compress(format, 100, fOut);
			fOut.flush();
			fOut.close();
		}
	}
}
