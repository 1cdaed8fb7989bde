/*
 * Shows how much junk the phone holds, broken into cache, APK, temp, log and empty-file sizes, and
 * lets the user scan or clean it. All sizes are static totals in ConstantUtil. A worker task on
 * ConstantUtil.getWebDataPool does the scanning or cleaning. It posts numeric message codes to a
 * main-thread Handler, which updates the text views. The task reads the mode from the shared
 * query_delete field. Controls are disabled and the wave animation runs from the start of a task
 * until code 5 arrives.
 */
package com.velvitix.assistant.appmanager;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.TALREVEL.phoneAssistant.R;
import com.velvitix.assistant.SuperActivity;
import com.velvitix.assistant.model.ApkInfo;
import com.velvitix.assistant.util.CleanCache;
import com.velvitix.assistant.util.ConstantUtil;
import com.velvitix.assistant.util.FunctionUtil;
import com.velvitix.assistant.view.BillowView;

import java.io.File;

/**
 * 垃圾清理界面
 */
public class RubbishActivity extends SuperActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.rubbish_clean);

		// 获取布局控件
		billowview = (BillowView) this.findViewById(R.id.billowview);

		// 获取垃圾文件总大小
		rubbish_count = (TextView) this.findViewById(R.id.rubbish_count);
		rubbish_memory_count = (TextView) this.findViewById(R.id.rubbish_memory_count);
		rubbish_apk_count = (TextView) this.findViewById(R.id.rubbish_pkg_count);
		rubbish_temp_count = (TextView) this.findViewById(R.id.rubbish_temp_count);
		rubbish_log_count = (TextView) this.findViewById(R.id.rubbish_log_count);
		rubbish_empty_count = (TextView) this.findViewById(R.id.rubbish_empty_count);
		back = (ImageView) this.findViewById(R.id.back);
		back.setOnClickListener(this);
		clean = (Button) this.findViewById(R.id.clean);
		clean.setOnClickListener(this);

		// 垃圾信息
		layout_clean_rubbish_info = (RelativeLayout) this.findViewById(R.id.layout_clean_rubbish_info);
		layout_clean_rubbish_info.setOnClickListener(this);

		// 安装包
		layout_clean_apk = (RelativeLayout) this.findViewById(R.id.layout_clean_apk);
		layout_clean_apk.setOnClickListener(this);

		// 临时文件
		layout_temp_count = (RelativeLayout) this.findViewById(R.id.layout_temp_count);
		layout_temp_count.setOnClickListener(this);

		// 日志文件
		layout_log_count = (RelativeLayout) this.findViewById(R.id.layout_log_count);
		layout_log_count.setOnClickListener(this);

		// 空文件
		layout_rubbish_empty = (RelativeLayout) this.findViewById(R.id.layout_rubbish_empty);
		layout_rubbish_empty.setOnClickListener(this);

		// 设置内存缓存总大小
		cachesize = Formatter.formatFileSize(RubbishActivity.this, ConstantUtil.all_cachesize);
		rubbish_memory_count.setText(cachesize);

		// 设置垃圾文件总大小
		all_rubbish = ConstantUtil.all_size + ConstantUtil.all_cachesize;
		file_rubbishsize = Formatter.formatFileSize(RubbishActivity.this, all_rubbish);
		rubbish_count.setText(file_rubbishsize);

		// Created on the main thread in onCreate, so handleMessage runs on the UI thread even
		// though every code is posted from the pool worker.
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				// Code 1 is posted when a scan starts.
				case 1:

					clean.setText("正在扫描");
					break;
				// This activity never posts code 4 itself; the handler is passed into
				// FunctionUtil.getFiles. This case re-reads all four category sizes and the
				// overall total from ConstantUtil.
				case 4:
					apksize = Formatter.formatFileSize(RubbishActivity.this, ConstantUtil.apk_size);
					rubbish_apk_count.setText(apksize);
					tempsize = Formatter.formatFileSize(RubbishActivity.this, ConstantUtil.rubbish_tmp_size);
					rubbish_temp_count.setText(tempsize);
					logsize = Formatter.formatFileSize(RubbishActivity.this, ConstantUtil.rubbish_log_size);
					rubbish_log_count.setText(logsize);
					emptysize = Formatter.formatFileSize(RubbishActivity.this, ConstantUtil.empty_file_size);
					rubbish_empty_count.setText(emptysize);

					// 设置垃圾文件总大小
					all_rubbish = ConstantUtil.all_size + ConstantUtil.all_cachesize;
					file_rubbishsize = Formatter.formatFileSize(RubbishActivity.this, all_rubbish);
					rubbish_count.setText(file_rubbishsize);
					break;

				// Code 2 is posted after cleaning, once CleanCache.getCacheInfo has refreshed the
				// cache size, so the cache row and the total show post-clean values.
				case 2:
					cachesize = Formatter.formatFileSize(RubbishActivity.this, ConstantUtil.all_cachesize);
					rubbish_memory_count.setText(cachesize);

					// 设置垃圾文件总大小
					all_rubbish = ConstantUtil.all_size + ConstantUtil.all_cachesize;
					file_rubbishsize = Formatter.formatFileSize(RubbishActivity.this, all_rubbish);
					rubbish_count.setText(file_rubbishsize);

					// 判断扫描还是清理的消息
					ConstantUtil.isOptimize = true;
					break;
				// Code 5 is posted at the end of both the scan and the clean path. It restores the
				// button label, re-enables the controls and stops the animation.
				case 5:
					clean.setText("一键清理");
					setClick(true);
					billowview.stop_out();
					cachesize = Formatter.formatFileSize(RubbishActivity.this, ConstantUtil.all_cachesize);
					rubbish_memory_count.setText(cachesize);
					break;
				// Code 6 marks the start of cleaning.
				case 6:
					clean.setText("正在清理");
					break;
				default:
					break;
				}
			}
		};
		// Controls stay unclickable until code 5, so cleaning or opening a detail list cannot
		// start during the initial scan.
		setClick(false);
		billowview.start_out();

		getRubbish(0);
	}

	/**
	 * 查询（0）或清理（1）垃圾
	 * 
	 * @param i
	 */
	private void getRubbish(int i) {
		// The runnable reads this field when it executes, not the argument. Any value other than 0
		// or 1 skips both branches and only posts code 5.
		query_delete = i;
		ConstantUtil.getWebDataPool.submit(new Runnable() {
			@Override
			public void run() {
				if (query_delete == 0) {
					handler.sendEmptyMessage(1);
					FunctionUtil.getFiles(RubbishActivity.this, false, ConstantUtil.SD_filePath, 0, handler);

				} else if (query_delete == 1) {
					// The clean steps run in order: the cache clean, then file deletion, then
					// re-reading the cache info before posting 2. Finally a full rescan recomputes
					// the file sizes from scratch.
					handler.sendEmptyMessage(6);
					// 清理垃圾
					CleanCache.oneKeyClean(RubbishActivity.this);

					// 清理垃圾文件 调用方法，传入各个list集合中数据
					deleteRubbish();

					// 重新获取缓存信息
					CleanCache.getCacheInfo(RubbishActivity.this);

					handler.sendEmptyMessage(2);

					// 重头扫描
					FunctionUtil.getFiles(RubbishActivity.this, false, ConstantUtil.SD_filePath, 0, handler);
				}
				// Posted after whichever branch ran, which ends the busy state set up by
				// setClick(false) and start_out.
				handler.sendEmptyMessage(5);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			this.finish();
			break;

		case R.id.clean:
			// Disabling first stops a second tap from queuing another clean task while this one
			// runs.
			setClick(false);
			billowview.start_out();
			getRubbish(1);
			break;

		case R.id.layout_clean_rubbish_info:
			// If CleanCache.appList is null or empty, a toast is shown instead of opening the
			// cache detail screen.
			if (CleanCache.appList != null && CleanCache.appList.size() > 0) {
				Intent intent = new Intent(this, CleanActivity.class);
				startActivity(intent);
			} else {
				Toast.makeText(this, "没有需要清理的缓存", Toast.LENGTH_LONG).show();
			}
			break;

		case R.id.layout_clean_apk:
			startActivity(new Intent(this, ApkActivity.class));
			break;
		case R.id.layout_temp_count:
			// PathlistActivity gets a "type" extra that selects which path list it shows; the log
			// and empty-file rows below use the same screen with other values.
			Intent intent_temp = new Intent(this, PathlistActivity.class);
			intent_temp.putExtra("type", "rubbish_temp");
			startActivity(intent_temp);
			break;

		case R.id.layout_log_count:
			Intent intent_log = new Intent(this, PathlistActivity.class);
			intent_log.putExtra("type", "rubbish_log");
			startActivity(intent_log);
			break;

		case R.id.layout_rubbish_empty:
			Intent intent_empty = new Intent(this, PathlistActivity.class);
			intent_empty.putExtra("type", "empty_file");
			startActivity(intent_empty);

			break;
		}

	}

	/**
	 * 设置控件是否可点击
	 * 
	 * @param b
	 */

	public void setClick(boolean b) {
		// The back button is not included, so the user can always leave while a task runs.
		clean.setClickable(b);
		layout_clean_rubbish_info.setClickable(b);
		layout_clean_apk.setClickable(b);
		layout_temp_count.setClickable(b);
		layout_log_count.setClickable(b);
		layout_rubbish_empty.setClickable(b);
	}

	/**
	 * 删除垃圾文件
	 */
	public void deleteRubbish() {

		// Runs on the worker thread. It deletes every path in the empty, log, temp and APK lists.
		// File.delete results are ignored, so a file that survives is picked up again by the
		// rescan that follows.
		for (String path : ConstantUtil.list_empty_file) {
			File f = new File(path);
			f.delete();
		}
		for (String path : ConstantUtil.list_rubbish_log) {
			File f = new File(path);
			f.delete();
		}
		for (String path : ConstantUtil.list_rubbish_tmp) {
			File f = new File(path);
			f.delete();
		}
		for (ApkInfo apk : ConstantUtil.list_apk) {
			File f = new File(apk.getPath());
			f.delete();
		}

	}

	private RelativeLayout layout_rubbish_empty;
	private RelativeLayout layout_log_count;
	private RelativeLayout layout_temp_count;
	private TextView rubbish_memory_count;
	private RelativeLayout layout_clean_apk;
	private RelativeLayout layout_clean_rubbish_info;
	/**
	 * Byte count of file junk plus cache, recomputed each time a size message arrives.
	 */
	private long all_rubbish;
	/**
	 * 0 means scan and 1 means clean; it is written on the main thread and read by the worker.
	 */
	private int query_delete;
	private TextView rubbish_apk_count;
	private TextView rubbish_temp_count;
	private TextView rubbish_log_count;
	private TextView rubbish_empty_count;
	private String logsize;
	private String tempsize;
	private String emptysize;
	private Button clean;
	private String file_rubbishsize;
	private ImageView back;
	private Handler handler;
	private TextView rubbish_count;
	private BillowView billowview;
	private String cachesize;
	private String apksize;
}
