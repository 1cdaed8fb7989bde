/*
 * Feeds a ListView with AppParse rows, each showing name, formatted size, icon and an
 * install-state label and button drawn by Adapterutil.setAppState. In selection mode, rows in
 * install state 0 or 6 show a checkbox instead, whose value is stored on the AppParse and gathered
 * by getmSelectList. Clicking a row opens AppDetailActivity, and clicking the download area acts
 * on the label's current text to open, install or start a download. As the shared AppStateListener
 * it takes progress, delete and package-state callbacks, updates the matching item and redraws
 * only that row through updateView, which needs the ListView passed to setmListView.
 */
package com.velvitix.assistant.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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

public class LastNewAppAdapter extends BaseAdapter implements AppStateListener {

	private LayoutInflater layoutInflater;
	private List<AppParse> appParseList;
	private Context context;
	private PhoneAssistantContentProvider pacp;
	private ListView mListView;
	/**
	 * Selection-mode flag read by getView; the setter does not redraw anything, so a change shows
	 * only as rows are bound again.
	 */
	private Boolean isShowCheckBox = false;

	/**
	 * Must be called before any state callback arrives, since updateView reads visible positions
	 * and children from this list with no null check.
	 */
	public void setmListView(ListView mListView) {
		this.mListView = mListView;
	}

	/**
	 * Reused by getmSelectList, which clears and refills this same instance on each call.
	 */
	private ArrayList<AppParse> mSelectList = new ArrayList<AppParse>();

	public LastNewAppAdapter(Context context) {
		this.context = context;
		layoutInflater = LayoutInflater.from(context);
		pacp = new PhoneAssistantContentProvider(context);
		// Registers this instance as the single shared listener. A newer adapter replaces it, and
		// clearCache drops whichever adapter is registered.
		ConstantUtil.lastlistener = this;
		
	}
	public void clearCache() {
		if(ConstantUtil.lastlistener != null)
		{
			ConstantUtil.lastlistener = null;
		}	
	}

	public List<AppParse> getAppParseList() {
		return appParseList;
	}

	public void setAppParseList(List<AppParse> appParseList) {
		this.appParseList = appParseList;
	}
	
	/**
	 * Keeps only checked items whose state is still 0 or 6, the states that get a checkbox in
	 * getView; for example states [0 checked, 1 checked, 6 unchecked] give just the first item.
	 * The field itself is returned, so a reference from an earlier call is emptied and refilled by
	 * the next one. appParseList must already be set.
	 */
	public ArrayList<AppParse> getmSelectList() {
		if(mSelectList != null && !mSelectList.isEmpty())
		{
			mSelectList.clear();
		}
		for(int i = 0; i < appParseList.size(); i ++) {
			int state = appParseList.get(i).getInstallStat();
			if(appParseList.get(i).isChecked() && (state == 0 || 6 == state))
			{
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
		// A null list counts as empty, so the ListView can be attached before setAppParseList is
		// called.
		int count = 0;
		if (appParseList != null) {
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
		// The position doubles as the id, so ids shift when items are added or removed.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final int index = position;
		Viewholder viewholder = null;
		// Rows are recycled: a fresh view is inflated and its children looked up once, while a
		// recycled view brings back its holder from the tag.
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.item_general_software, null);
			viewholder = new Viewholder();
			viewholder.app_icon_imageView = (ImageView) convertView.findViewById(R.id.app_icon);
			viewholder.app_name = (TextView) convertView.findViewById(R.id.app_name);
			viewholder.app_size = (TextView) convertView.findViewById(R.id.app_size);
			viewholder.app_state = (TextView) convertView.findViewById(R.id.app_state_text);
			viewholder.download_button = (Button) convertView.findViewById(R.id.app_state_icon);
			viewholder.download = (LinearLayout) convertView.findViewById(R.id.download_layout);
			viewholder.appdetail = (RelativeLayout) convertView.findViewById(R.id.softwarn_item);
			viewholder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBoxSelect);
			convertView.setTag(viewholder);
		} else {
			viewholder = (Viewholder) convertView.getTag();
		}

		if (appParseList != null) {
			AppParse appParse = appParseList.get(position);
			if (appParse != null) {
				// Both tags are set again on every bind because a recycled row may have shown
				// another item.
				viewholder.app_state.setTag("text" + appParse.getId());
				viewholder.download_button.setTag("button" + appParse.getId());
				viewholder.app_name.setText(appParse.getName());
				viewholder.app_size.setText(Formatter.formatFileSize(context, appParse.getAppSize()));
				if(isShowCheckBox) {
					int state = appParse.getInstallStat();	
					if(state == 0 || 6 == state)
					{
						viewholder.checkBox.setVisibility(View.VISIBLE);
						viewholder.app_state.setVisibility(View.GONE);
						viewholder.download_button.setVisibility(View.GONE);	
						// The new listener is attached before setChecked, so setting this item's
						// value fires the listener for this position rather than the one left from
						// the recycled row's previous item.
						viewholder.checkBox.setOnCheckedChangeListener(new SelectOnCheckedChangeListener(index));
						viewholder.checkBox.setChecked(appParse.isChecked());
						
					} else {
						// Rows in other states keep the label and button even in selection mode.
						viewholder.checkBox.setVisibility(View.GONE);
						viewholder.app_state.setVisibility(View.VISIBLE);
						viewholder.download_button.setVisibility(View.VISIBLE);
					}
				} else {
					viewholder.checkBox.setVisibility(View.GONE);
					viewholder.app_state.setVisibility(View.VISIBLE);
					viewholder.download_button.setVisibility(View.VISIBLE);
				}
				
				viewholder.app_icon_imageView.setTag("FragmentFour:" + appParse.getName());
				ImageLoader.getInstance().displayImage(appParse.getIcon(), viewholder.app_icon_imageView);
				Adapterutil.setAppState(context, viewholder.app_state, viewholder.download_button, appParse);
				// Listeners are recreated on each bind so they capture the current position and
				// holder.
				viewholder.appdetail.setOnClickListener(new appdetailOnClick(position));
				viewholder.download.setOnClickListener(new download_buttonOnClick(position, viewholder));
				viewholder.download_button.setOnClickListener(new download_buttonOnClick(position, viewholder));
			}

		}

		return convertView;
	}

	@Override
	public void keyPressProcess(Object object, String delAppName) {
		if (appParseList != null && !appParseList.isEmpty()) { // if appParselist is not null
			if (object != null) { // if the object is not null
				// The first item with the same id takes the reported local size and install state;
				// later duplicates are not touched.
				AppParse app = (AppParse) object;
				for (int i = 0; i < appParseList.size(); i++) { // the "for" loop

					if (appParseList.get(i).getId() == app.getId()) {
						appParseList.get(i).setLocalSize(app.getLocalSize());
						appParseList.get(i).setInstallStat(app.getInstallStat());
						updateView(i);
						return;
					}
				} // the "for" loop
			} else { // if the object is null
				if (delAppName != null) { // delete app according to the delAppName
					if (pacp == null)
						pacp = new PhoneAssistantContentProvider(context);

					for (int i = 0; i < appParseList.size(); i++) {

						// The deleted name is matched against the item's URL, not its package
						// name. The database record is then reset to size 0L and
						// INSTALLSTAT_NOINSTALLSTAT, and the in-memory item gets the same state so
						// the redrawn row matches the store.
						if (FunctionUtil.compareAppName(appParseList.get(i).getUrl(), delAppName)) {
							AppDownloadEvent.delAppFilepauseDownload(appParseList.get(i));
							pacp.updateDownloadApp(appParseList.get(i).getId(), 0L, ConstantUtil.INSTALLSTAT_NOINSTALLSTAT);// update and reset the database value
							appParseList.get(i).setInstallStat(ConstantUtil.INSTALLSTAT_NOINSTALLSTAT);
							updateView(i);
							return;
						}
					} // the "for" loop

				} // end if (delAppName != null)
			} // end if (object != null) else
		}// end if (appParseList != null && !appParseList.isEmpty()) //

	}// the method keyPressProcess

	@Override
	public void keyPressProcess(Object object, int processType, int position) {

	}

	/**
	 * Holds a row's child views so getView and updateView skip repeated lookups.
	 */
	static class Viewholder {
		ImageView app_icon_imageView;
		TextView app_name;
		TextView app_size;
		TextView app_state;
		Button download_button;
		LinearLayout download;
		RelativeLayout appdetail;
		CheckBox checkBox;
	}

	// 应用详情点击事件
	private class appdetailOnClick implements View.OnClickListener {
		int index;

		/**
		 * The item is read at click time, so the activity gets whatever AppParse sits at the
		 * captured position, sent as the "AppParse" extra.
		 */
		public appdetailOnClick(int indexs) {
			index = indexs;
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

	// 下载事件
	private class download_buttonOnClick implements View.OnClickListener {
		int index;
		Viewholder viewholder;

		public download_buttonOnClick(int indexs, Viewholder viewholders) {
			index = indexs;
			viewholder = viewholders;
		}

		@Override
		public void onClick(View v) {	
			// The action is chosen from the label text last set by Adapterutil.setAppState,
			// compared against the localized open and install strings.
			String textContent = viewholder.app_state.getText().toString().trim();
			if (textContent == null || "".equals(textContent))
				textContent = "";
			if(context.getString(R.string.open).equals(textContent)) { // if the text is open
				AppDownloadEvent.openApp(context, appParseList.get(index)); // open the app
			} else if(context.getString(R.string.install).equals(textContent)) { // if the text is install
				AppDownloadEvent.installApp(context, appParseList.get(index));// install the app
			} else if (!textContent.endsWith("%") && !textContent.equals("下载中") && !textContent.equals("等待") && !textContent.equals("继续")) { //such as "1%"
			AppDownloadEvent.judgmentNetwork(context);
			// Following the comments below, -1 shows the no-network toast, 1 downloads at once and
			// 2 asks first; any other value does nothing.
			final int state = FunctionUtil.getAPNType(context);
			//no network
			if (-1 == state)
			{
			
				Toast.makeText(context, R.string.nonet_tips, Toast.LENGTH_SHORT).show();
			}
			else if (1 == state) { // it may be connected to the internet							
						
				appParseList.get(index).setInstallStat(ConstantUtil.INSTALLSTAT_DOWNLOADING); //set 1
				AppDownloadEvent.downloadApp(context, viewholder.app_state, viewholder.download_button, appParseList.get(index));
			
				
			} else if (2 == state)
				{ // if the state isn't connected to wifi
				
					// On this network type the download waits for confirmation. The positive
					// button repeats the same two steps as the direct case, and cancel leaves the
					// item unchanged.
					final AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle(R.string.tips);
					builder.setMessage(R.string.traffic_tips);

					builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							builder.create().dismiss();
							appParseList.get(index).setInstallStat(ConstantUtil.INSTALLSTAT_DOWNLOADING);
							AppDownloadEvent.downloadApp(context, viewholder.app_state, viewholder.download_button, appParseList.get(index));
							
						}
					});
					builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							builder.create().dismiss();
						}
					});
					builder.create().show();
				}
			} else {
				FunctionUtil.showDialog(context);
			}

		}
	}
	
	/**
	 * Writes the checkbox value onto the item at a fixed position; getmSelectList later reads
	 * these flags.
	 */
	private class SelectOnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener{

		private int position;
		public SelectOnCheckedChangeListener(int position) {
			this.position = position;
		}
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			appParseList.get(position).setChecked(isChecked);				
		}
		
	}

	@Override
	public void keyPressProcessState(String packageName, int processType) {
		if (appParseList != null && !appParseList.isEmpty()) { // if appParselist is not null
			for (int i = 0; i < appParseList.size(); i++) {
				// Only the item's package name is trimmed before a case-insensitive compare, so a
				// stored "com.example.app " matches "COM.EXAMPLE.APP". Only the first match is
				// updated.
				if (packageName.equalsIgnoreCase(appParseList.get(i).getPackageName().trim())) { // if the package name is equal to the keywords
					appParseList.get(i).setInstallStat(processType);
					updateView(i);
					return;
				} // end if the package name is equal to the keywords
			} // the "for" loop

		}//end if (appParseList != null && !appParseList.isEmpty())
		
	}

	
	// Refreshes the state of a single row, only if it is currently visible
	private void updateView(int itemIndex) {
		 // The row's child index is the item's offset from the first visible position plus two.
		 // For example, with first visible 3 and last visible 10, itemIndex 5 maps to child 4 and
		 // is redrawn, while itemIndex 9 gives 9 + 2 = 11 > 10 and returns early. An item more
		 // than two places above the first visible position also returns.
		 int firstVisibleP = mListView.getFirstVisiblePosition();
		 int lastVisibleP = mListView.getLastVisiblePosition();
		 int offset = itemIndex - firstVisibleP;
		 offset = offset + 2;
		if(offset < 0 || (itemIndex + 2) > lastVisibleP) {
			return;
		} else {
			MyLog.d("tyl8080", "====LastNewAppAdapter==itemIndex======" + itemIndex);
			// The holder comes from the tag set in getView, and only the state label and button
			// are redrawn, leaving name, size and icon as they are.
			View view = mListView.getChildAt(offset);
			AppParse appParse = appParseList.get(itemIndex);
			Viewholder viewholder = (Viewholder) view.getTag();
			Adapterutil.setAppState(context, viewholder.app_state, viewholder.download_button, appParse);
		}
		
	}

}
