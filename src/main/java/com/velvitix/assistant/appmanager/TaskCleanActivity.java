/*
 * Lists the shared ConstantUtil.processInfos with a checkbox on each row, kills the checked
 * processes that are not whitelisted, and shows memory use before and after. onCreate wires the
 * views, installs TaskAdapter and calls showMemory. cleanChecked removes killed entries from the
 * shared list itself, then notifies the adapter and re-reads memory. The adapter never copies the
 * list: every getCount and getView reads ConstantUtil.processInfos directly, so any change to it
 * must be followed by notifyDataSetChanged on the main thread.
 */
package com.velvitix.assistant.appmanager;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.TALREVEL.phoneAssistant.R;
import com.velvitix.assistant.SuperActivity;
import com.velvitix.assistant.model.ProcessInfo;
import com.velvitix.assistant.util.ConstantUtil;
import com.velvitix.assistant.util.FunctionUtil;

/**
 * 后台进程清理：列出 ConstantUtil.processInfos，一键结束勾选的进程（白名单中的不结束）
 */
public class TaskCleanActivity extends SuperActivity {
	private ImageView back;
	private TextView titletv;
	private TextView memory_usage;
	private TextView current_memory;
	private ProgressBar memory_progressbar;
	private ListView listView;
	private Button onekey;
	/**
	 * Reads ConstantUtil.processInfos on every call rather than holding a copy, so cleanChecked
	 * only needs to notify it after removing entries.
	 */
	private TaskAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.taskclearing);
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
		titletv = (TextView) findViewById(R.id.titletv);
		titletv.setText(R.string.clean_task);
		FunctionUtil.setTypeface(titletv, this);

		memory_usage = (TextView) findViewById(R.id.memory_usage);
		current_memory = (TextView) findViewById(R.id.current_memory);
		memory_progressbar = (ProgressBar) findViewById(R.id.memory_progressbar);
		listView = (ListView) findViewById(R.id.tast_clean_listView);
		adapter = new TaskAdapter(this);
		listView.setAdapter(adapter);
		onekey = (Button) findViewById(R.id.task_clean_onekey);
		onekey.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				cleanChecked();
			}
		});
		// Runs last, after memory_usage, current_memory and memory_progressbar are assigned, since
		// showMemory writes to all three.
		showMemory();
	}

	/**
	 * 显示内存使用情况：已用百分比、可用/总内存
	 */
	private void showMemory() {
		FunctionUtil.getTotalMemory();
		FunctionUtil.getAvailMemory(this);
		long total = ConstantUtil.memory_total;
		long avail = ConstantUtil.memory_avail;
		// Used percentage with integer division, e.g. total 4000 and avail 1500 give 2500 * 100 /
		// 4000 = 62. The 100L keeps the product in long, and total must be nonzero.
		int percent = (int) ((total - avail) * 100L / total);
		memory_usage.setText(percent + "%");
		current_memory.setText("可用" + Formatter.formatFileSize(this, avail) + "/共"
				+ Formatter.formatFileSize(this, total));
		memory_progressbar.setProgress(percent);
	}

	/**
	 * 结束勾选的进程，并从进程列表中移除
	 */
	private void cleanChecked() {
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		int count = 0;
		// Walks from the end because remove(i) shifts later items down; with items A B C and B
		// removed at index 1, A stays at index 0 and is still visited next.
		for (int i = ConstantUtil.processInfos.size() - 1; i >= 0; i--) {
			ProcessInfo info = ConstantUtil.processInfos.get(i);
			// A checked whitelisted process is neither killed nor removed nor counted, so it stays
			// listed and stays checked.
			if (info.isChecked() && !FunctionUtil.isWhite(info.getProcessName())) {
				// killBackgroundProcesses asks the system to end that package's background
				// processes and requires the KILL_BACKGROUND_PROCESSES permission.
				am.killBackgroundProcesses(info.getProcessName());
				ConstantUtil.processInfos.remove(i);
				count++;
			}
		}
		// Zero covers both nothing checked and only whitelisted entries checked; in either case
		// the list and the memory readout are left as they were.
		if (count == 0) {
			Toast.makeText(this, "请选择要清理的进程！", Toast.LENGTH_SHORT).show();
			return;
		}
		Toast.makeText(this, "已清理" + count + "个进程", Toast.LENGTH_SHORT).show();
		// Needed because the adapter reads the shared list that was just shortened.
		adapter.notifyDataSetChanged();
		showMemory();
	}

	private class TaskAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public TaskAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return ConstantUtil.processInfos.size();
		}

		@Override
		public Object getItem(int position) {
			return ConstantUtil.processInfos.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is only the position, so it changes for every row after a removed one.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			// A recycled row already carries its ViewHolder as its tag, so the findViewById
			// lookups run only for newly inflated rows.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_task_cleaning, null);
				holder = new ViewHolder();
				holder.icon = (ImageView) convertView.findViewById(R.id.item_task_clean_icon);
				holder.appName = (TextView) convertView.findViewById(R.id.item_task_clean_appname);
				holder.memory = (TextView) convertView.findViewById(R.id.item_task_clean_memory);
				holder.checkBox = (CheckBox) convertView.findViewById(R.id.item_task_clean_checkbox);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final ProcessInfo info = ConstantUtil.processInfos.get(position);
			holder.icon.setImageDrawable(info.getIcon());
			holder.appName.setText(info.getAppName());
			// formatFileSize takes bytes, so getMemory must report bytes.
			holder.memory.setText(Formatter.formatFileSize(TaskCleanActivity.this, info.getMemory()));
			// 先换监听再 setChecked，复用的行只改本行的数据
			holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					info.setChecked(isChecked);
				}
			});
			// This setChecked fires the listener that was just set, which writes the same value
			// back into info.
			holder.checkBox.setChecked(info.isChecked());
			// Tapping anywhere on the row flips the checkbox, and the change reaches info through
			// the checkbox listener.
			convertView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					holder.checkBox.setChecked(!holder.checkBox.isChecked());
				}
			});
			return convertView;
		}
	}

	/**
	 * Holds a row's child views, stored as the row's tag so recycled rows skip the lookups.
	 */
	private static class ViewHolder {
		ImageView icon;
		TextView appName, memory;
		CheckBox checkBox;
	}
}
