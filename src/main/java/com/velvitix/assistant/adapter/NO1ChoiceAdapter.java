/*
 * Backs a list of recommended apps by binding each AppParse to a row with icon, name, size, type
 * and a state label and button, plus an optional checkbox for batch selection. The constructor
 * registers the adapter in ConstantUtil.no1listener, so download and install callbacks arrive
 * through the AppStateListener methods. Each callback updates the matching item and then redraws
 * only that visible row through updateView. setmListView must be called before any callback
 * reaches updateView, because updateView reads mListView. Row clicks open the detail screen, while
 * download clicks act on whatever label Adapterutil.setAppState last wrote into the price text.
 */
package com.velvitix.assistant.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.TALREVEL.phoneAssistant.R;
import com.velvitix.assistant.appdetail.AppDetailActivity;
import com.velvitix.assistant.event.AppDownloadEvent;
import com.velvitix.assistant.localdb.PhoneAssistantContentProvider;
import com.velvitix.assistant.log.MyLog;
import com.velvitix.assistant.model.AppParse;
import com.velvitix.assistant.service.AppStateListener;
import com.velvitix.assistant.util.Adapterutil;
import com.velvitix.assistant.util.ConstantUtil;
import com.velvitix.assistant.util.FunctionUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class NO1ChoiceAdapter extends BaseAdapter implements AppStateListener {

	private LayoutInflater layoutInflater;
	private Context context;
	private ListView mListView;
	private PhoneAssistantContentProvider pacp;
	/**
	 * When true, rows whose install state is 0 or 6 swap the price label and download button for a
	 * checkbox.
	 */
	private Boolean isShowCheckBox=false;
	/**
	 * Reused buffer returned by getmSelectList; it is refilled on each call, so a caller holding
	 * it sees it change.
	 */
	private ArrayList<AppParse> mSelectList=new ArrayList<AppParse>();
	private List<AppParse> appParseList;

	public NO1ChoiceAdapter(Context mContext) {
		super();
		this.context = mContext;
		layoutInflater = LayoutInflater.from(mContext);
		pacp = new PhoneAssistantContentProvider(context);
		ConstantUtil.no1listener = this;
	}

	public void setmListView(ListView list) {
		mListView = list;
	}

	public List<AppParse> getAppParseList() {
		return appParseList;
	}

	public void setAppParseList(List<AppParse> list) {
		this.appParseList = list;
	}

	/**
	 * Rebuilds the selection from scratch: each item that is checked and in state 0 or 6 is
	 * collected, in list order. Checked items in other states are left out, which matches getView,
	 * where only those two states show a checkbox.
	 */
	public ArrayList<AppParse> getmSelectList() {
		if (mSelectList != null && !mSelectList.isEmpty()) {
			mSelectList.clear();
		}
		int state = 0;
		for (int i = 0; i < appParseList.size(); i++) {
			state = appParseList.get(i).getInstallStat();
			if (appParseList.get(i).isChecked()
					&& (0 == state
							|| 6 == state)) {
				mSelectList.add(appParseList.get(i));
			}
		}
		return mSelectList;
	}

	public void setmSelectList(ArrayList<AppParse> mSelectList) {
		this.mSelectList = mSelectList;
	}

	public Boolean getIsShowCheckBox() {
		return isShowCheckBox;
	}

	public void setIsShowCheckBox(Boolean isShowCheckBox) {
		this.isShowCheckBox = isShowCheckBox;
	}

	@Override
	public int getCount() {
		// Returns 0 before setAppParseList has supplied a list, so the adapter can be attached to
		// the list view early.
		int size = 0;
		if (null != appParseList) {
			size = appParseList.size();
		}
		return size;
	}

	@Override
	public Object getItem(int position) {
		return appParseList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// A row is inflated once and its child lookups are cached in a ViewHolder tag; recycled
		// rows reuse that holder instead of searching again.
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.item_no1_listview,
					null);
			viewHolder = new ViewHolder();
			viewHolder.itemLayout = (RelativeLayout) convertView
					.findViewById(R.id.itam_detail);
			viewHolder.download = (LinearLayout) convertView
					.findViewById(R.id.linearlayout_out_3);
			viewHolder.appIcon = (ImageView) convertView
					.findViewById(R.id.app_icon);
			viewHolder.appName = (TextView) convertView
					.findViewById(R.id.app_name);
			viewHolder.appSize = (TextView) convertView
					.findViewById(R.id.app_size);
			viewHolder.appType = (TextView) convertView
					.findViewById(R.id.app_type);
			viewHolder.appPrice = (TextView) convertView
					.findViewById(R.id.app_price);
			viewHolder.downloadicon = (Button) convertView
					.findViewById(R.id.download_img);
			viewHolder.checkBox = (CheckBox) convertView
					.findViewById(R.id.checkBoxSelect);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		if (appParseList != null) {
			AppParse appParse = appParseList.get(position);
			if (appParse != null) {
				// Tags carry the app id, so the label and button of one app can be told apart from
				// those of other rows.
				viewHolder.appPrice.setTag("text" + appParse.getId());

				viewHolder.downloadicon.setTag("button" + appParse.getId());

				viewHolder.appType.setText(appParse.getTypeName());

				viewHolder.appName.setText(appParse.getName());

				viewHolder.appSize.setText(Formatter.formatFileSize(context,
						appParse.getAppSize()));
				
				if (isShowCheckBox) {
					int state = appParse.getInstallStat();
					if (0 == state
							|| 6 == state) {
						viewHolder.checkBox.setVisibility(View.VISIBLE);
						viewHolder.appPrice.setVisibility(View.GONE);
						viewHolder.downloadicon.setVisibility(View.GONE);
						// The listener is replaced before setChecked, so the change event fired
						// for a recycled row writes into this position's item rather than into the
						// item the row showed before.
						viewHolder.checkBox
								.setOnCheckedChangeListener(new SelectOnCheckedChangeListener(
										position));
						viewHolder.checkBox.setChecked(appParse.isChecked());
					} else {
						viewHolder.checkBox.setVisibility(View.GONE);
						viewHolder.appPrice.setVisibility(View.VISIBLE);
						viewHolder.downloadicon.setVisibility(View.VISIBLE);
					}
				} else {
					viewHolder.checkBox.setVisibility(View.GONE);
					viewHolder.appPrice.setVisibility(View.VISIBLE);
					viewHolder.downloadicon.setVisibility(View.VISIBLE);
				}
				viewHolder.appIcon.setTag("精选：" + appParse.getName());
				ImageLoader.getInstance().displayImage(appParse.getIcon(),
						viewHolder.appIcon);
				
				// Sets the label text and button look from the app's install state;
				// DownloadOnClick later reads that label to decide what a click does.
				Adapterutil.setAppState(context, viewHolder.appPrice,
						viewHolder.downloadicon, appParse);
				
				viewHolder.itemLayout
				.setOnClickListener(new AppDetailOnClick(position));
		// The outer download area and the button itself both start the same action.
		viewHolder.download.setOnClickListener(new DownloadOnClick(
				position, viewHolder, appParse));
		viewHolder.downloadicon.setOnClickListener(new DownloadOnClick(
				position, viewHolder, appParse));
			}

		}
		return convertView;
	}

	/**
	 * Redraws one row in place without notifyDataSetChanged. The child index is the item index
	 * minus the first visible position, plus two; for example, with first visible 3, item 5 maps
	 * to child 4. An item whose index plus two is past the last visible position is skipped.
	 */
	private void updateView(int index) {
		int firstVisible = mListView.getFirstVisiblePosition();
		int lastVisible = mListView.getLastVisiblePosition();
		int itemIndex = index - firstVisible+2;
		if (itemIndex < 0 || index+2>lastVisible) {
			return;
		}
		MyLog.d("tyl8080", "====NO1ChoiceAdapter==itemIndex======" + index);
		View itemView = mListView.getChildAt(itemIndex);
		AppParse mAppParse = appParseList.get(index);
		
		ViewHolder holder = (ViewHolder)itemView.getTag();
		
		Adapterutil.setAppState(context, holder.appPrice,
				holder.downloadicon, mAppParse);
	
		
	}

	private class ViewHolder {
		RelativeLayout itemLayout;
		LinearLayout download;
		ImageView appIcon;
		Button downloadicon;
		public CheckBox checkBox;
		TextView appName, appSize, appType, appPrice;
	}

	/**
	 * Writes checkbox changes straight into the item, where getmSelectList picks them up later.
	 */
	private class SelectOnCheckedChangeListener implements
			CompoundButton.OnCheckedChangeListener {
		private int position;

		public SelectOnCheckedChangeListener(int position) {
			this.position = position;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			appParseList.get(position).setChecked(isChecked);
		}

	}

	private class AppDetailOnClick implements View.OnClickListener {
		int index;

		public AppDetailOnClick(int indexs) {
			this.index = indexs;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(context, AppDetailActivity.class);
			AppParse apparse=appParseList.get(index);
			// The whole AppParse is passed to the detail screen under the extra key "AppParse".
			intent.putExtra("AppParse", apparse);
			context.startActivity(intent);

		}

	}

	private class DownloadOnClick implements View.OnClickListener {
		int index;

		ViewHolder viewHolder;
		AppParse appParse;

		public DownloadOnClick(int indexs, ViewHolder vholder, AppParse aParse) {
			this.index = indexs;
			this.viewHolder = vholder;
			this.appParse = aParse;
		}

		@Override
		public void onClick(View v) {
			// The action follows the visible label: open and install labels launch or install the
			// app, while a percentage or one of three fixed in-progress words shows a dialog. Any
			// other text starts a download.
			String textContent = viewHolder.appPrice.getText().toString()
					.trim();
			if (null == textContent || "".equals(textContent)) {
				textContent = "";
			}
			if (context.getString(R.string.open).equals(textContent)) {
				AppDownloadEvent.openApp(context, appParse);
			} else if (context.getString(R.string.install).equals(textContent)) {
				AppDownloadEvent.installApp(context, appParse);
			} else if (textContent.endsWith("%")
					|| textContent.equals("下载中")
					|| textContent.equals("等待")
					|| textContent.equals("继续")) {
				FunctionUtil.showDialog(context);
			} else { // 从网络下载时，判断下载时的网络情况
				AppDownloadEvent.judgmentNetwork(context);
				// A type of -1 shows a no-network toast, 1 downloads at once, and 2 asks for
				// confirmation first; any other value does nothing.
				int net = FunctionUtil.getAPNType(context);
				if (-1 == net) {
					Toast.makeText(context, R.string.nonet_tips,
							Toast.LENGTH_SHORT).show();
				} else if (1 == net) {
					AppDownloadEvent.downloadApp(context, viewHolder.appPrice,
							viewHolder.downloadicon, appParse);
				} else if (2 == net) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							context);
					builder.setTitle(R.string.tips);
					builder.setMessage(R.string.traffic_tips);
					builder.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									builder.create().dismiss();
									AppDownloadEvent.downloadApp(context,
											viewHolder.appPrice,
											viewHolder.downloadicon, appParse);
								}
							});
					builder.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									builder.create().dismiss();
								}
							});
					builder.create().show();
				}
			}
		}

	}

	@Override
	public void keyPressProcess(Object obj, String str) {
		if (null != appParseList) { // obj != null 时同步下载进度和状态，str != null 时删除对应文件并重置状态
			if (null != obj) {
				// Items are matched by id, and only the first match is updated, taking the event's
				// local size and install state.
				AppParse app = (AppParse) obj;
				for (int i = 0; i < appParseList.size(); i++) {
					if (appParseList.get(i).getId() == app.getId()) {
						appParseList.get(i).setLocalSize(app.getLocalSize());
						appParseList.get(i).setInstallStat(app.getInstallStat());
						updateView(i);
						break;
					}
				}
			} else if (null != str) {
				// The provider is recreated if it is null, so the database reset below has one to
				// use.
				if (null == pacp) {
					pacp = new PhoneAssistantContentProvider(context);
				}
				for (int i = 0; i < appParseList.size(); i++) {
					if (FunctionUtil.compareAppName(appParseList.get(i).getUrl(), str)) {
						AppDownloadEvent.delAppFilepauseDownload(appParseList
								.get(i));
						// Both the stored record and the in-memory item are reset, with download
						// size 0 and state 0, so the row and the database agree.
						pacp.updateDownloadApp(appParseList.get(i).getId(), 0L,
								ConstantUtil.INSTALLSTAT_NOINSTALLSTAT);
						appParseList.get(i).setInstallStat(
								0);
						updateView(i);
						break;
					}
				}

			}
		}
	}

	@Override
	public void keyPressProcessState(String packageName, int state) {
		if (null != appParseList) {
			for (int i = 0; i < appParseList.size(); i++) {
				if (packageName.equalsIgnoreCase(appParseList.get(i)
						.getPackageName().trim())) {
					appParseList.get(i).setInstallStat(state);
					updateView(i);
					break;
				}

			}

		}

	}

	/**
	 * This callback takes no action in this adapter.
	 */
	@Override
	public void keyPressProcess(Object obj, int operation, int category_id) {
	}

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
		};
	};

}
