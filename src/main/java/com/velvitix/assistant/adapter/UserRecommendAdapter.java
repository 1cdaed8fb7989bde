/*
 * Shows a list of AppParse items as rows with an icon, name, size and a state label and button,
 * and can switch eligible rows to checkboxes for multi-select. The constructor registers the
 * adapter in ConstantUtil.hotsellListener, so the state callbacks (keyPressProcess,
 * keyPressProcessState) update the matching item and then refresh its visible row through
 * updateView. updateView reads mListView, so setmListView must run before any callback arrives.
 * Tapping a row opens AppDetailActivity. Tapping the download area acts on the label text that
 * Adapterutil.setAppState wrote: open, install, show a dialog, or start a download depending on
 * the network type.
 */
package com.velvitix.assistant.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.TALREVEL.phoneAssistant.R;
import com.velvitix.assistant.appdetail.AppDetailActivity;
import com.velvitix.assistant.event.AppDownloadEvent;
import com.velvitix.assistant.localdb.PhoneAssistantContentProvider;
import com.velvitix.assistant.model.AppParse;
import com.velvitix.assistant.service.AppStateListener;
import com.velvitix.assistant.util.Adapterutil;
import com.velvitix.assistant.util.ConstantUtil;
import com.velvitix.assistant.util.FunctionUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class UserRecommendAdapter extends BaseAdapter implements
		AppStateListener {
	private Context context;
	private LayoutInflater layoutInflater;
	/**
	 * Built in the constructor and rebuilt in keyPressProcess if it is null; used only to reset an
	 * item's download record after a delete.
	 */
	private PhoneAssistantContentProvider pacp;
	/** 是否显示多选，默认不显示 */
	private Boolean isShowCheckBox = false;
	/**
	 * Must be set before a state callback reaches updateView, which reads its visible positions
	 * and children.
	 */
	private ListView mListView;

	/** 已经被选中 的app */
	private ArrayList<AppParse> mSelectList = new ArrayList<AppParse>();

	/**
	 * The assignment to the static hotsellListener means the most recently constructed adapter
	 * replaces any earlier one as the callback target.
	 */
	public UserRecommendAdapter(Context context) {
		this.context = context;
		layoutInflater = LayoutInflater.from(context);
		pacp = new PhoneAssistantContentProvider(context);
		ConstantUtil.hotsellListener = this;
	}

	public void setmListView(ListView mListView) {
		this.mListView = mListView;
	}

	/**
	 * Chains to the one-argument constructor, so listener registration happens on this path too.
	 */
	public UserRecommendAdapter(Context context, List<AppParse> appParseList) {
		this(context);
		this.appParseList = appParseList;
	}

	/**
	 * getCount treats null as an empty list; getItem, getmSelectList and the click listeners index
	 * into it without a null check.
	 */
	private List<AppParse> appParseList;

	public List<AppParse> getAppParseList() {
		return appParseList;
	}

	public void setAppParseList(List<AppParse> appParseList) {
		this.appParseList = appParseList;
	}

	/**
	 * Clears and refills the same list instance, so a list returned earlier changes on the next
	 * call. Only checked items in state 0 or 6 are kept, which are the states that get a checkbox
	 * in getView; for example, checked items in states 0, 3 and 6 give two entries.
	 */
	public ArrayList<AppParse> getmSelectList() {

		if (mSelectList != null && !mSelectList.isEmpty()) {
			mSelectList.clear();
		}
		for (int i = 0; i < appParseList.size(); i++) {
			int state = appParseList.get(i).getInstallStat();
			if (appParseList.get(i).isChecked()
					&& (state == 0 || 6 == state)) {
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
		int count = 0;
		if (null != appParseList) {
			count = appParseList.size();
		}
		return count;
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

		// Captured for the checkbox listener created below.
		final int index = position;
		ViewHolder viewHolder = null;
		// A new row inflates once and caches its views in a ViewHolder tag; a recycled row reuses
		// that holder and skips the lookups.
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.item_user_recommendation_listview, null);
			viewHolder = new ViewHolder();
			viewHolder.itemLayout = (RelativeLayout) convertView
					.findViewById(R.id.itam_detail);
			viewHolder.download = (RelativeLayout) convertView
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
			viewHolder.recommNum = (TextView) convertView
					.findViewById(R.id.recommNum);
			viewHolder.unRecommNum = (TextView) convertView
					.findViewById(R.id.unRecommNum);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		if (null != appParseList) {
			final AppParse appParse = appParseList.get(position);
			if (appParse != null) {

				// Each widget's tag carries the item id with a prefix, so id 42 gives "text42" and
				// "button42".
				viewHolder.appPrice.setTag("text" + appParse.getId());
				viewHolder.downloadicon.setTag("button" + appParse.getId());
				if (isShowCheckBox) {
					int state = appParse.getInstallStat();
					if (state == 0 || 6 == state) {
						viewHolder.checkBox.setVisibility(View.VISIBLE);
						viewHolder.appPrice.setVisibility(View.GONE);
						viewHolder.downloadicon.setVisibility(View.GONE);
						// The new listener is bound before setChecked, so the recycled view's old
						// listener, which points at another position, never receives this row's
						// value; the listener writes the same value back to the same item, leaving
						// it unchanged.
						viewHolder.checkBox
								.setOnCheckedChangeListener(new SelectOnCheckedChangeListener(
										index));
						viewHolder.checkBox.setChecked(appParse.isChecked());
					} else {
						// No listener, so the setChecked below writes into no other row's item.
						viewHolder.checkBox.setOnCheckedChangeListener(null);
						viewHolder.checkBox.setVisibility(View.GONE);
						viewHolder.appPrice.setVisibility(View.VISIBLE);
						viewHolder.downloadicon.setVisibility(View.VISIBLE);
					}
					viewHolder.appName.setText(appParse.getName());
					viewHolder.appSize.setText(Formatter.formatFileSize(
							context, appParse.getAppSize()));
					// Runs for every row in checkbox mode. On eligible rows it repeats the earlier
					// call, and on the other rows no listener is attached, so only the widget
					// changes.
					viewHolder.checkBox.setChecked(appParse.isChecked());

				} else {

					viewHolder.checkBox.setVisibility(View.GONE);
					viewHolder.appPrice.setVisibility(View.VISIBLE);
					viewHolder.downloadicon.setVisibility(View.VISIBLE);

					viewHolder.appName.setText(appParse.getName());
					viewHolder.appSize.setText(Formatter.formatFileSize(
							context, appParse.getAppSize()));
				}

				// ImageLoader loads the icon asynchronously into the recycled ImageView.
				ImageLoader.getInstance().displayImage(appParse.getIcon(),
						viewHolder.appIcon);
				// Writes the state label and button from the item's install state;
				// downloadiconOnClick later branches on this label text.
				Adapterutil.setAppState(context, viewHolder.appPrice,viewHolder.downloadicon, appParse);
				// New listeners are created on every bind so they carry the current position,
				// replacing whatever a recycled view held.
				viewHolder.itemLayout
						.setOnClickListener(new appdetailOnClick(position));
				viewHolder.download.setOnClickListener(new downloadiconOnClick(
						position, viewHolder));
				viewHolder.downloadicon.setOnClickListener(new downloadiconOnClick(
						position, viewHolder));
			}
		}
		return convertView;
	}

	@Override
	public void keyPressProcess(Object object, String delAppName) {

		if (appParseList != null && !appParseList.isEmpty()) {
			if (object != null) {
				AppParse app = (AppParse) object;
				for (int i = 0; i < appParseList.size(); i++) {
					if (appParseList.get(i).getId() == app.getId()) {

						appParseList.get(i).setLocalSize(app.getLocalSize());
						appParseList.get(i).setInstallStat(
								app.getInstallStat());
						updateView(i);
						break;
					}
				}
			} else {
				if (delAppName != null) {
					if (pacp == null) {
						pacp = new PhoneAssistantContentProvider(context);
					}
					// 根据url来删除数据库里的信息和下载文件
					for (int i = 0; i < appParseList.size(); i++) {
						if (FunctionUtil.compareAppName(
								appParseList.get(i).getUrl(), delAppName)) {
							AppDownloadEvent.delAppFilepauseDownload(appParseList
									.get(i));
							pacp.updateDownloadApp(appParseList.get(i)
									.getId(), 0l, 0);
							appParseList.get(i).setInstallStat(ConstantUtil.INSTALLSTAT_NOINSTALLSTAT);
							updateView(i);
							break;
						}
					}
				}
			}
		}

	}

	private void updateView(int itemIndex) {

		// Turns an adapter index into a ListView child index. With first visible 10 and item 11,
		// offset is 11 - 10 + 2 = 3, and the row refreshes only if 13 <= last visible. Only the
		// state label and button are redrawn, not the whole row.
		int firstVisibleP = mListView.getFirstVisiblePosition();

		int lastVisibleP = mListView.getLastVisiblePosition();

		int offset = itemIndex - firstVisibleP;
		offset = offset + 2;
		if (offset >= 0 && (itemIndex + 2) <= lastVisibleP) {
			Log.d("tyl8080", "====UserRecommendAdapter==itemIndex======"
					+ itemIndex);
			View view = mListView.getChildAt(offset);
			AppParse appParse = appParseList.get(itemIndex);
			// The tag is the ViewHolder that getView attached.
			ViewHolder viewHolder = (ViewHolder) view.getTag();
			Adapterutil.setAppState(context, viewHolder.appPrice,
					viewHolder.downloadicon, appParse);
		}

	}

	@Override
	public void keyPressProcessState(String packageName, int processType) {

		if (appParseList != null && !appParseList.isEmpty()) {
			for (int i = 0; i < appParseList.size(); i++) {
				if (packageName.equalsIgnoreCase((appParseList.get(i)
						.getPackageName()).trim())) {
					appParseList.get(i).setInstallStat(processType);
					updateView(i);
					break;
				}
			}

		}
	}

	/**
	 * This overload is a no-op in this adapter.
	 */
	@Override
	public void keyPressProcess(Object object, int processType, int position) {
	}

	static class ViewHolder {
		RelativeLayout itemLayout;
		RelativeLayout download;
		ImageView appIcon;
		TextView appName;
		TextView appSize;
		TextView appType;
		TextView appPrice;
		Button downloadicon;
		CheckBox checkBox;
		TextView recommNum;
		TextView unRecommNum;
	}

	/**
	 * Starts the detail screen with the tapped item as the "AppParse" extra, read from the list at
	 * click time by the captured index.
	 */
	private class appdetailOnClick implements View.OnClickListener {
		int index;

		public appdetailOnClick(int indexs) {
			this.index = indexs;
		}

		@Override
		public void onClick(View v) {

			Intent intent = new Intent();
			intent.setClass(context, AppDetailActivity.class);
			AppParse apparse = appParseList.get(index);
			intent.putExtra("AppParse", apparse);
			context.startActivity(intent);
		}
	}

	/**
	 * Shared by the download layout and the button. It reads the holder captured at bind time, so
	 * it acts on whatever label that row currently shows.
	 */
	private class downloadiconOnClick implements View.OnClickListener {
		int index;
		ViewHolder viewholder;

		public downloadiconOnClick(int indexs, ViewHolder viewholders) {
			this.index = indexs;
			this.viewholder = viewholders;
		}

		@Override
		public void onClick(final View v) {

			String textContent = viewholder.appPrice.getText().toString().trim();
			if(textContent ==null || "".equals(textContent)){
				textContent = "";
			}
			// Compares the label with localized resource strings, so the branch chosen follows the
			// device language that setAppState used.
			if (context.getString(R.string.open).equals(textContent)) {
				AppDownloadEvent.openApp(context,
						appParseList.get(index));
			} else if (context.getString(R.string.install).equals(textContent)) {
				AppDownloadEvent.installApp(context,
						appParseList.get(index));
			} else {
				// A final "%" marks a progress label.
				// 下载中、等待或暂停时只提示
				if (textContent.endsWith("%")
						|| textContent.equals("\u7b49\u5f85")
						|| textContent.equals("\u7ee7\u7eed")
						|| textContent.equals("\u4e0b\u8f7d\u4e2d")) {
					// Nothing is started here; the dialog is the only effect.
					FunctionUtil.showDialog(context);
				} else {
					// 判断网络是否连接
					AppDownloadEvent.judgmentNetwork(context);
					// 判断网络状态
					int netType = FunctionUtil.getAPNType(context);
					// 无网络
					if (-1 == netType) {
						// A netType of -1 only shows a toast. Values other than -1, 1 and 2 do
						// nothing.
						Toast.makeText(context, R.string.nonet_tips,
								Toast.LENGTH_SHORT).show();
					} else if (1 == netType) {
						// The item is marked as downloading before downloadApp runs, so a rebind
						// or callback during the download sees the new state.
						appParseList.get(index).setInstallStat(ConstantUtil.INSTALLSTAT_DOWNLOADING);
						AppDownloadEvent.downloadApp(context,
								viewholder.appPrice, viewholder.downloadicon,
								appParseList.get(index));
					} else if (2 == netType) {
						// On netType 2 the download waits for confirmation; the positive button
						// repeats the same steps as the netType 1 branch.
						final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
								context);
						builder.setTitle(R.string.tips);
						builder.setMessage(R.string.traffic_tips);
						builder.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {

										builder.create().dismiss();
										appParseList.get(index)
												.setInstallStat(ConstantUtil.INSTALLSTAT_DOWNLOADING);
										AppDownloadEvent
												.downloadApp(
														context,
														viewholder.appPrice,
														viewholder.downloadicon,
														appParseList
																.get(index));

									}
								});
						builder.setNegativeButton(R.string.cancel,
								new DialogInterface.OnClickListener() {

									@Override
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
	}

	/**
	 * Stores the box's checked flag in the item at the captured position; getmSelectList later
	 * builds the selection from these flags.
	 */
	private class SelectOnCheckedChangeListener implements
			CompoundButton.OnCheckedChangeListener {

		private int position = 0;

		public SelectOnCheckedChangeListener(int position) {
			super();
			this.position = position;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {

			appParseList.get(position).setChecked(isChecked);
		}
	}
}
