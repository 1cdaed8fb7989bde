/*
 * Lists installed apps with checkboxes and uninstalls them through the system uninstall screen.
 * The app list loads on an AsyncTask and is written into mProcessData in onPostExecute. Until then
 * the adapter sees a placeholder empty list. Each row's check state lives in its AppInfo and is
 * updated by SelectOnCheckedChangeListener. Every uninstall uses request code 0, and
 * onActivityResult reloads the whole list and resets the batch button label.
 */
package com.velvitix.assistant.appmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.TALREVEL.phoneAssistant.R;
import com.velvitix.assistant.model.AppInfo;
import com.velvitix.assistant.util.FunctionUtil;

import java.util.ArrayList;

/**
 * 卸载应用管理界面
 */

public class UninstallAppManagerActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.uninstall_manager_layout);

		mPartsUninstall = (TextView) findViewById(R.id.parts_uninstall);
		mListView = (ListView) findViewById(R.id.listview);
		appLoaderWaiting = (ProgressBar) findViewById(R.id.appLoaderWaiting);

		// 获取手机中已安装的应用程序列表
		mProcessData = loadInstalledAppList();

		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		titletv = (TextView) findViewById(R.id.titletv);
		titletv.setText(R.string.uninstallmanager);
		FunctionUtil.setTypeface(titletv, this);
		uninstallAdapter = new uninstallListViewAdapter(this);
		mListView.setAdapter(uninstallAdapter);

		mPartsUninstall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				boolean flag = true;
				// Each checked row starts its own uninstall screen. flag stays true only when no
				// row is checked, which triggers the centered toast.
				for (int i = 0; i < mProcessData.size(); i++) {
					if (mProcessData.get(i).isChecked()) {
						UnInstall(i);
						flag = false;
					}
				}
				if (flag) {
					Toast toast = Toast.makeText(UninstallAppManagerActivity.this, "请选择要卸载的程序！", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
			}
		});
	}

	private ArrayList<AppInfo> appList;

	/**
	 * 在后台加载已安装应用列表，加载结果写入 mProcessData；返回一个新的空列表。
	 */
	private ArrayList<AppInfo> loadInstalledAppList() {
		// A fresh empty list is returned right away. The loaded result never goes into it and is
		// assigned to mProcessData directly instead.
		appList = new ArrayList<AppInfo>();
		new AsyncTask<Void, Void, ArrayList<AppInfo>>() {
			@Override
			protected ArrayList<AppInfo> doInBackground(Void... params) {
				// Runs off the main thread, so building the app list does not block the UI.
				return FunctionUtil.getLocalUninstallAppList(UninstallAppManagerActivity.this);
			}

			@Override
			protected void onPostExecute(ArrayList<AppInfo> result) {
				// Assigned on the main thread, after the caller has stored the returned empty list.
				mProcessData = result;
				// A null result leaves the spinner visible and shows no dialog. An empty result
				// hides the spinner and offers a reload.
				if (mProcessData != null) {
					if (mProcessData.size() > 0) {
						appLoaderWaiting.setVisibility(View.GONE);
						uninstallAdapter.notifyDataSetChanged();
					} else {
						appLoaderWaiting.setVisibility(View.GONE);
						new AlertDialog.Builder(UninstallAppManagerActivity.this).setTitle("提示")
								.setMessage("未加载到已安装应用程序信息，是否重新加载？")
								.setPositiveButton("是", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										appLoaderWaiting.setVisibility(View.VISIBLE);
										// The returned placeholder is discarded here; the reloaded
										// list still reaches mProcessData through onPostExecute.
										loadInstalledAppList();
									}
								}).setNegativeButton("否", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {

									}
								}).show();
					}
				}

			};

		}.execute(new Void[] { null, null, null });

		return appList;
	}

	/**
	 * 实现卸载程序的方法
	 * @param i
	 *            列表位置
	 */

	public void UnInstall(int i) {
		String name = mProcessData.get(i).getPackageName();
		// ACTION_DELETE with a "package:" URI opens the system uninstall prompt for that package.
		Uri packageURI = Uri.parse("package:" + name);
		Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
		// Request code 0 is what onActivityResult checks. It fires whether the user confirmed or
		// cancelled.
		startActivityForResult(uninstallIntent, 0);
	}

	/**
	 * 卸载完某一个应用后重新加载剩余的信息
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 0) {
			appLoaderWaiting.setVisibility(View.VISIBLE);
			// The list is first swapped for the empty placeholder, so the adapter shows no rows
			// and the button reads "批量卸载" until the reload finishes.
			mProcessData = loadInstalledAppList();
			uninstallAdapter.notifyDataSetChanged();
			setButtonText();
		}
	}

	/**
	 * 根据选中数量更新批量卸载按钮的文字
	 */
	private void setButtonText() {
		// Counts checked items: three checked apps give "批量卸载（3）", and zero or a null list gives
		// the plain label.
		int num = 0;
		if (mProcessData != null) {
			for (int j = 0; j < mProcessData.size(); j++) {
				if (mProcessData.get(j).isChecked()) {
					num++;
				}
			}
		}
		if (num > 0) {
			mPartsUninstall.setText("批量卸载（" + num + "）");
		} else {
			mPartsUninstall.setText("批量卸载");
		}
	}

	private ProgressBar appLoaderWaiting;
	private uninstallListViewAdapter uninstallAdapter;
	private TextView titletv;
	private ImageView back;
	private TextView mPartsUninstall;
	private ListView mListView;
	private ArrayList<AppInfo> mProcessData = null;

	private class uninstallListViewAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public uninstallListViewAdapter(Context ctx) {
			mInflater = LayoutInflater.from(ctx);
		}

		@Override
		public int getCount() {
			return mProcessData == null ? 0 : mProcessData.size();
		}

		@Override
		public Object getItem(int arg0) {
			// Returns null; row data is always read from mProcessData by position instead.
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup arg2) {
			final ListViewHolder viewHolder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_for_uninstall_listview, null);
				viewHolder = new ListViewHolder();
				viewHolder.appIcon = (ImageView) convertView.findViewById(R.id.app_icon);
				viewHolder.appName = (TextView) convertView.findViewById(R.id.app_name);
				viewHolder.selectCheckBox = (CheckBox) convertView.findViewById(R.id.uninstallCB);
				viewHolder.state = (TextView) convertView.findViewById(R.id.app_state);
				viewHolder.rl = (RelativeLayout) convertView.findViewById(R.id.itam_detail);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ListViewHolder) convertView.getTag();
			}

			Drawable drawable = mProcessData.get(position).getAppIcon();
			viewHolder.appIcon.setImageDrawable(drawable);
			viewHolder.appName.setText(mProcessData.get(position).getAppName());
			// A new listener is set before setChecked, so the recycled row's old listener, bound
			// to another position, cannot write this row's state into the wrong AppInfo.
			viewHolder.selectCheckBox.setOnCheckedChangeListener(new SelectOnCheckedChangeListener(position));
			viewHolder.selectCheckBox.setChecked(mProcessData.get(position).isChecked());
			viewHolder.rl.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Toggling the box fires SelectOnCheckedChangeListener, which stores the new
					// state in mProcessData.
					if (viewHolder.selectCheckBox.isChecked()) {
						viewHolder.selectCheckBox.setChecked(false);
					} else {
						viewHolder.selectCheckBox.setChecked(true);
					}
					notifyDataSetChanged();
					setButtonText();
				}
			});
			// The state text acts as a single-app uninstall button for this row only.
			viewHolder.state.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					UnInstall(position);
				}
			});
			return convertView;
		}

	}

	private class ListViewHolder {
		public ImageView appIcon; // appIcon
		public TextView appName; // appName
		public CheckBox selectCheckBox;// CheckBox
		public RelativeLayout rl;
		public TextView state;
	}

	private class SelectOnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

		private int position;

		public SelectOnCheckedChangeListener(int position) {
			// The position is fixed when the row is bound; the row gets a new listener each time
			// getView rebinds it.
			this.position = position;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			mProcessData.get(position).setChecked(isChecked);
			setButtonText();
		}
	}

}
