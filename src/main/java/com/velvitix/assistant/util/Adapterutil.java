/*
 * Turns an AppParse's install state, one of the INSTALLSTAT codes in ConstantUtil, into the label
 * and the button or progress-bar look of a list row, and lists the files kept in the assistant's
 * download folder. setAppState and setGuessAppState both run a state switch first and then a
 * package check, so a row for the assistant's own package always ends up showing the installed
 * label, whatever its state code was. setMyAppState applies that package check alone. getFile uses
 * external storage when it is mounted, otherwise the app cache directory, and returns only plain
 * files from a phoneassistant folder beneath it.
 */
package com.velvitix.assistant.util;

import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.TALREVEL.phoneAssistant.R;
import com.velvitix.assistant.model.AppParse;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Adapterutil {

	/**
	 * Sets the label and background of one row's download button. IGNORE, and any code outside 0
	 * to 6, changes neither, so the row keeps whatever a previously bound item left on it. A null
	 * detailAppInfo leaves all the views untouched.
	 */
	public static void setAppState(Context context,
			TextView downloadProgressView, Button btnDownload,
			AppParse detailAppInfo) {
		if (detailAppInfo != null) {
			switch (detailAppInfo.getInstallStat()) {
			case ConstantUtil.INSTALLSTAT_NOINSTALLSTAT:
				downloadProgressView.setText(R.string.download);
				btnDownload.setBackgroundResource(R.drawable.download_ic);
				break;
			case ConstantUtil.INSTALLSTAT_DOWNLOADING:
				downloadProgressView.setText(R.string.downloading);
				btnDownload.setBackgroundResource(R.drawable.dowloading_ic);
				break;
			case ConstantUtil.INSTALLSTAT_WAITDOWNLOAD:
				downloadProgressView.setText(R.string.wait);
				btnDownload.setBackgroundResource(R.drawable.dowloading_ic);
				break;
			case ConstantUtil.INSTALLSTAT_PAUSE:
				downloadProgressView.setText(R.string.continuedownload);
				btnDownload.setBackgroundResource(R.drawable.download_ic);
				break;
			case ConstantUtil.INSTALLSTAT_DOWNLOADFINISH:
				downloadProgressView.setText(R.string.install);
				btnDownload.setBackgroundResource(R.drawable.install_ic);
				break;
			case ConstantUtil.INSTALLSTAT_INSTALLFINISH:
				downloadProgressView.setText(R.string.open);
				btnDownload.setBackgroundResource(R.drawable.open_icon);
				break;
			case ConstantUtil.INSTALLSTAT_CANUPDATE:
				downloadProgressView.setText(R.string.update);
				btnDownload.setBackgroundResource(R.drawable.update_ic);
				break;
			case ConstantUtil.INSTALLSTAT_IGNORE:
				break;	
			}
			// Enabled first: a recycled row may come from this app's own row, whose button is disabled.
			btnDownload.setEnabled(true);
			// Null or empty package names skip the override. Only an exact match on
			// MY_APP_PACKAGENAME replaces the state label and disables the button; the enable call
			// above undoes that disable for every other app.
			String packagename = detailAppInfo.getPackageName();
			if (packagename == null || "".equals(packagename)) {

			} else if (ConstantUtil.MY_APP_PACKAGENAME.equals(packagename)) {
				downloadProgressView.setText(R.string.installed);
				btnDownload.setEnabled(false);
			}
		}
	}
	
	
	/**
	 * Variant for rows with a progress bar instead of a button. The label shows the app name when
	 * the app is not installed. Bar visibility is decided twice, first from the downloaded size
	 * and then by the state switch, and the switch wins.
	 */
	public static void setGuessAppState(TextView downloadProgressView, ProgressBar downloadProgress,AppParse detailAppInfo){
		if (detailAppInfo != null) {
			if (0 != detailAppInfo.getLocalSize()){
				// Multiplies before dividing so that integer division still yields whole percents:
				// 512 of 2048 bytes gives 51200 / 2048 = 25.
				int progress = (int) (detailAppInfo.getLocalSize() * 100 / detailAppInfo.getAppSize());
				downloadProgress.setProgress(progress);
				downloadProgress.setVisibility(View.VISIBLE);
			}else{
				downloadProgress.setVisibility(View.INVISIBLE);
				downloadProgress.setProgress(0);	
			}
			// The switch overrides the visibility set above: NOINSTALLSTAT hides the bar even with
			// bytes already on disk, while WAITDOWNLOAD and PAUSE show it even at 0.
			switch (detailAppInfo.getInstallStat()) {
			case ConstantUtil.INSTALLSTAT_NOINSTALLSTAT:
				downloadProgressView.setText(detailAppInfo.getName());
				downloadProgress.setVisibility(View.INVISIBLE);
				break;
			case ConstantUtil.INSTALLSTAT_DOWNLOADING:
				downloadProgressView.setText(R.string.downloading);
				downloadProgress.setVisibility(View.VISIBLE);
				break;
			case ConstantUtil.INSTALLSTAT_WAITDOWNLOAD:
				downloadProgressView.setText(R.string.downloading);
				downloadProgress.setVisibility(View.VISIBLE);
				break;
			case ConstantUtil.INSTALLSTAT_PAUSE:
				downloadProgressView.setText(R.string.continuedownload);
				downloadProgress.setVisibility(View.VISIBLE);
				break;
			case ConstantUtil.INSTALLSTAT_DOWNLOADFINISH:
				downloadProgressView.setText(R.string.install);
				downloadProgress.setVisibility(View.INVISIBLE);
				break;
			case ConstantUtil.INSTALLSTAT_INSTALLFINISH:
				downloadProgressView.setText(R.string.open);
				downloadProgress.setVisibility(View.INVISIBLE);
				break;
			case ConstantUtil.INSTALLSTAT_CANUPDATE:
				downloadProgressView.setText(R.string.update);
				downloadProgress.setVisibility(View.INVISIBLE);
				break;
			case ConstantUtil.INSTALLSTAT_IGNORE:
				break;	
			}
			String packagename = detailAppInfo.getPackageName();
			if (packagename == null || "".equals(packagename)) {

			} else if (ConstantUtil.MY_APP_PACKAGENAME.equals(packagename)) {
				downloadProgressView.setText(R.string.installed);
				downloadProgress.setVisibility(View.INVISIBLE);
			}
		}
	
	}

	/**
	 * Only the entries directly inside the folder are returned, in the order listFiles gives them,
	 * which is unspecified. An empty list means either no files or a folder that could not be
	 * listed.
	 */
	public static List<File> getFile(Context mcontext) {
		List<File> mFileList = new ArrayList<File>();
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED);
		File SDIR = null;
		if (sdCardExist) {
			SDIR = Environment.getExternalStorageDirectory();
		} else {
			SDIR = mcontext.getCacheDir();
		}
		// Both roots get the same phoneassistant subfolder, created on first use. The mkdirs
		// result is not checked because a failure surfaces as a null listing below.
		SDIR = new File(SDIR.toString() + "/" + "phoneassistant" + "/");
		if (!SDIR.exists()) {
			SDIR.mkdirs();
		}
		File[] files = SDIR.listFiles();
		// null when the folder cannot be made or read: no files
		if (files == null)
			return mFileList;
		for (File f : files) {
			// 去除目录
			if (f.isFile()) {
				mFileList.add(f);

			}

		}
		return mFileList;

	}
	
	/**
	 * Applies only the own-package override from setAppState. For every other package, including
	 * null or empty names, it leaves the label and button alone.
	 */
	public static void setMyAppState(AppParse detailAppInfo,TextView downloadProgressView,Button btnDownload){
		if (detailAppInfo != null) {
			String packagename = detailAppInfo.getPackageName();
			if (packagename == null || "".equals(packagename)) {

			} else if (ConstantUtil.MY_APP_PACKAGENAME.equals(packagename)) {
				downloadProgressView.setText(R.string.installed);
				btnDownload.setEnabled(false);
			}
		}
	}
}
