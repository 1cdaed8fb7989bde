/*
 * Shows memory usage on an animated PanelView and the number of background processes and
 * whitelisted apps. Its "speed" button kills tasks and frees memory. upPage derives a percentage
 * from ConstantUtil memory figures and, in some cases, nudges it upward before animating the
 * panel. Process info is re-fetched only when the last scan is more than 30 seconds old.
 * ConstantUtil.scan_time is shared with other code and reset when this screen is destroyed.
 */
package com.velvitix.assistant.appmanager;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.TALREVEL.phoneAssistant.R;
import com.velvitix.assistant.SuperActivity;
import com.velvitix.assistant.util.ConstantUtil;
import com.velvitix.assistant.util.FunctionUtil;
import com.velvitix.assistant.view.PanelView;

/**
 * 一键加速的界面
 */
public class SpeedUpActivity extends SuperActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.speed_up);

		// 获取清理后台进程个数
		clean_task_info = (TextView) this.findViewById(R.id.clean_task_info);
		// 获取白名单个数
		whitelist_task_info = (TextView) this.findViewById(R.id.whitelist_task_info);

		// 手机顶部部分
		back = (ImageView) this.findViewById(R.id.back);
		back.setOnClickListener(this);

		speed = (Button) this.findViewById(R.id.speed);
		speed.setOnClickListener(this);

		layout_clean_task_info = (RelativeLayout) this.findViewById(R.id.layout_clean_task_info);
		layout_clean_task_info.setOnClickListener(this);

		layout_whitelist_task = (RelativeLayout) this.findViewById(R.id.layout_whitelist_task);
		layout_whitelist_task.setOnClickListener(this);
		panel = (PanelView) this.findViewById(R.id.panel);

		// 更新界面
		upPage();
	}

	/**
	 * 更新界面
	 */
	public void upPage() {

		// Remembers the previously shown score so the new reading can be compared with it.
		old_score = ConstantUtil.memory_progress;

		// 设置进度条
		ConstantUtil.memory_progress = (int) ((ConstantUtil.memory_avail * 100L) / ConstantUtil.memory_total);
		// If the real value dropped and the old score is under 80, the old score plus 5 is shown.
		// If the values are equal, 5 is added. If the value rose, it is shown as is. Otherwise the
		// old score is drawn but memory_progress keeps the new reading: old 85 and new 70 shows 85
		// and stores 70.
		if (old_score > ConstantUtil.memory_progress && old_score < 80) {
			ConstantUtil.memory_progress = old_score + false_score;
			panel.wheel(ConstantUtil.memory_progress);
		} else if (old_score == ConstantUtil.memory_progress) {
			ConstantUtil.memory_progress = ConstantUtil.memory_progress + false_score;
			panel.wheel(ConstantUtil.memory_progress);
		} else if (old_score < ConstantUtil.memory_progress) {
			panel.wheel(ConstantUtil.memory_progress);
		} else {
			panel.wheel(old_score);
		}
		// The task list is refreshed only if scan_time is more than 30,000 ms in the past. Setting
		// scan_time to 0 forces a refresh.
		if (System.currentTimeMillis() > ConstantUtil.scan_time + 30 * 1000) {
			FunctionUtil.getTaskList(this);
		}

		// 显示后台进程个数和白名单个数
		clean_task_info.setText(new StringBuilder(String.valueOf(ConstantUtil.processInfos.size())).append("个").toString());
		whitelist_task_info.setText(new StringBuilder(String.valueOf(ConstantUtil.white_list.size())).append("款").toString());

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			this.finish();
			break;

		case R.id.speed:
			// 一键加速
			FunctionUtil.cleanTask(this);
			FunctionUtil.cleanMemory(this);

			// 设置进度
			FunctionUtil.getTotalMemory();
			FunctionUtil.getAvailMemory(this);

			// 设置扫描时间
			ConstantUtil.scan_time = System.currentTimeMillis();

			// 判断扫描还是清理的消息
			ConstantUtil.isOptimize = true;
			// The panel is only redrawn when it is not already animating, so a tap during the
			// wheel animation frees memory without restarting it.
			if (!panel.isOnwheel()) {
				upPage();
			}
			break;

		case R.id.layout_clean_task_info:
			Intent intent = new Intent();
			intent.setClass(SpeedUpActivity.this, TaskCleanActivity.class);
			startActivity(intent);
			break;

		case R.id.layout_whitelist_task:
			Intent white = new Intent();
			white.setClass(SpeedUpActivity.this, WhiteListActivity.class);
			startActivity(white);
			break;
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		upPage();
	}

	/**
	 * 销毁
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Resetting to 0 makes the next upPage call, from any screen, re-fetch the task list.
		ConstantUtil.scan_time = 0;
	}

	private TextView clean_task_info;
	private TextView whitelist_task_info;
	private PanelView panel;
	private ImageView back;
	private Button speed;
	private int old_score = 0;
	private RelativeLayout layout_clean_task_info;
	private RelativeLayout layout_whitelist_task;
	/**
	 * Amount added to the displayed score in the two nudge cases of upPage.
	 */
	private int false_score = 5;
}
