/*
 * Shows a list of apps, one row per AppParse, with optional type headings, and keeps each row's
 * state label and action button in step with download and install progress. getView binds rows
 * through a cached ViewHolder and attaches listeners that open a detail screen, start an open,
 * install or download action chosen from the label text, or write checkbox ticks back into the
 * model. Progress arrives through the AppStateListener callbacks, which update the matching
 * AppParse and then redraw only that row with updateView. setmListView must be called before any
 * callback arrives, because updateView reads rows from that ListView.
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

public class InstallMustAdapter extends BaseAdapter implements AppStateListener
{

	private List<AppParse> appParseList;
	private Context context;
	private LayoutInflater layoutInflater;
	private PhoneAssistantContentProvider pacp;
	/**
	 * Overwritten with the type name of each row that is bound, so it only holds the value for the
	 * row bound most recently.
	 */
	private String lastType = "";
	/**
	 * When true, rows whose install state is 0 or 6 show a checkbox in place of the state label
	 * and button.
	 */
	private Boolean isShowCheckBox = false;
	/**
	 * getmSelectList returns this same instance and clears it on every call, so a caller's earlier
	 * result changes when the method is called again.
	 */
	private ArrayList<AppParse> mSelectList = new ArrayList<AppParse>();
	/**
	 * updateView reads child rows from this view, so it must be set before any state callback is
	 * delivered.
	 */
	private ListView mListView;

	public void setmListView(ListView mListView) 
	{
		this.mListView = mListView;
	}

	/**
	 * Empties the static listener slot whether or not it currently holds this adapter.
	 */
	public void clearCache() 
	{
		if (ConstantUtil.bibeilistener != null) 
		{
			ConstantUtil.bibeilistener = null;
		}
	}

	public InstallMustAdapter(Context context)
	{
		super();
		this.context = context;
		layoutInflater = LayoutInflater.from(context);
		pacp = new PhoneAssistantContentProvider(context);
		// Registers this adapter in a static slot, so only the most recently constructed adapter
		// receives download and install callbacks. clearCache empties the slot.
		ConstantUtil.bibeilistener = this;
	}

	public InstallMustAdapter(Context context, List<AppParse> appParseList)
	{
		this(context);
		this.appParseList = appParseList;
	}

	public List<AppParse> getAppParseList() 
	{
		return appParseList;
	}

	public void setAppParseList(List<AppParse> appParseList) 
	{
		this.appParseList = appParseList;
	}

	/**
	 * Rebuilds the selection from the model's checked flags rather than from the checkboxes. For
	 * example, if rows 0 and 2 are checked with states 0 and 3, only row 0 is returned, because
	 * only states 0 and 6 qualify. The list must be non-null here, unlike in getCount.
	 */
	public ArrayList<AppParse> getmSelectList() 
	{
		if (mSelectList != null && !mSelectList.isEmpty()) 
		{
			mSelectList.clear();
		}
		for (int i = 0; i < appParseList.size(); i++) 
		{
			int state = appParseList.get(i).getInstallStat();
			if (appParseList.get(i).isChecked()
					&& (state == 0 || 6 == state)) 
			{
				mSelectList.add(appParseList.get(i));
			}
		}
		return mSelectList;
	}

	public void setmSelectList(ArrayList<AppParse> mSelectList) 
	{
		this.mSelectList = mSelectList;
	}

	public Boolean getIsShowCheckBox() 
	{
		return isShowCheckBox;
	}

	public void setIsShowCheckBox(Boolean isShowCheckBox) 
	{
		this.isShowCheckBox = isShowCheckBox;
	}

	@Override
	public int getCount() 
	{
		int count = 0;
		// With no list set, the view shows zero rows instead of failing.
		if (appParseList != null)
		{
			count = appParseList.size();
		}
		return count;
	}

	@Override
	public Object getItem(int position) 
	{
		return appParseList.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		// Ids are row positions, so they change whenever the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		final int index = position;
		ViewHolder viewholder = null;
		// Views are looked up once per inflated row and cached in the tag; recycled rows reuse
		// that holder.
		if (convertView == null) 
		{
			convertView = layoutInflater.inflate(R.layout.item_bibei_listview,
					null);
			viewholder = new ViewHolder();

			viewholder.imageViewIcon = (ImageView) convertView
					.findViewById(R.id.app_icon);
			viewholder.appName = (TextView) convertView
					.findViewById(R.id.app_name);
			viewholder.appSize = (TextView) convertView
					.findViewById(R.id.app_size);
			viewholder.appPrice = (TextView) convertView
					.findViewById(R.id.app_state_text);
			viewholder.download_button = (Button) convertView
					.findViewById(R.id.app_state_icon);
			viewholder.download = (LinearLayout) convertView
					.findViewById(R.id.download_layout);
			viewholder.itemLayout = (RelativeLayout) convertView
					.findViewById(R.id.softwarn_item);
			viewholder.checkBox = (CheckBox) convertView
					.findViewById(R.id.checkBoxSelect);
			viewholder.partName = (TextView) convertView
					.findViewById(R.id.class_part_name);
			convertView.setTag(viewholder);
		}
		else 
		{
			viewholder = (ViewHolder) convertView.getTag();
		}
		if (appParseList != null) 
		{
			final AppParse appParse = appParseList.get(position);
			if (appParse != null) 
			{
				// Tags join a prefix with the app id, so an app with id 42 gives "text42" and
				// "button42".
				viewholder.appPrice.setTag("text" + appParse.getId());
				viewholder.download_button.setTag("button" + appParse.getId());
				// Both branches set the same texts. Only the heading's visibility depends on
				// isShowTop.
				if (appParse.isShowTop()) 
				{
					lastType = appParse.getTypeName();
					viewholder.partName.setVisibility(View.VISIBLE);
					viewholder.partName.setText(lastType);
					viewholder.appName.setText(appParse.getName());
					viewholder.appSize.setText(Formatter
							.formatFileSize(context, appParse.getAppSize()));

				} 
				else 
				{
					lastType = appParse.getTypeName();
					viewholder.partName.setVisibility(View.GONE);
					viewholder.partName.setText(lastType);
					viewholder.appName.setText(appParse.getName());
					viewholder.appSize.setText(Formatter
							.formatFileSize(context, appParse.getAppSize()));
				}

				if (isShowCheckBox)
				{
					final int state = appParse.getInstallStat();
					if (state == 0
							|| 6 == state) 
					{
						viewholder.checkBox.setVisibility(View.VISIBLE);
						viewholder.appPrice.setVisibility(View.GONE);
						viewholder.download_button.setVisibility(View.GONE);

						// The listener for this position is attached before setChecked. setChecked
						// fires the listener, so on a recycled row the value goes to this item
						// instead of to the item the row showed before.
						viewholder.checkBox
								.setOnCheckedChangeListener(new SelectOnCheckedChangeListener(index));
						viewholder.checkBox.setChecked(appParse.isChecked());

					}
					else 
					{
						viewholder.checkBox.setVisibility(View.GONE);
						viewholder.appPrice.setVisibility(View.VISIBLE);
						viewholder.download_button.setVisibility(View.VISIBLE);
					}

				} 
				else 
				{
					viewholder.checkBox.setVisibility(View.GONE);
					viewholder.appPrice.setVisibility(View.VISIBLE);
					viewholder.download_button.setVisibility(View.VISIBLE);
				}

				viewholder.imageViewIcon
						.setTag("InstallMustAdapter:" + appParse.getName());
				ImageLoader.getInstance().displayImage(appParse.getIcon(),
						viewholder.imageViewIcon);

				// Sets the label text and the button to match the app's current install state. The
				// click handler later reads that label text.
				Adapterutil.setAppState(context, viewholder.appPrice,
						viewholder.download_button, appParse);

				// New listener objects are made on every bind, so each one holds the position the
				// row shows now.
				viewholder.itemLayout
						.setOnClickListener(new itemLayoutOnClick(position));
				viewholder.download.setOnClickListener(new download_buttonOnClick(
						position, viewholder));
				viewholder.download_button.setOnClickListener(new download_buttonOnClick(
						position, viewholder));

			}

		}

		return convertView;
	}

	/**
	 * Picks the action from the label text, so the label that Adapterutil.setAppState wrote
	 * decides what a click does.
	 */
	private class download_buttonOnClick implements View.OnClickListener
	{
		int index;
		ViewHolder viewholder;

		public download_buttonOnClick(int indexs, ViewHolder viewholders) 
		{
			this.index = indexs;
			this.viewholder = viewholders;
		}

		@Override
		public void onClick(View v) 
		{
			  
			String textContent = viewholder.appPrice.getText().toString()
					.trim();
			if (textContent == null || "".equals(textContent)) 
			{
				textContent = "";
			}
			// The open and install labels are checked first. Any other label that is neither a
			// percentage nor one of the listed progress words starts a download.
			if (context.getString(R.string.open).equals(textContent)) // 如果是打开
			{
				AppDownloadEvent.openApp(context,
						appParseList.get(index));
			} 
			else if (context.getString(R.string.install).equals(textContent))// 如果是未安装
			{
				AppDownloadEvent.installApp(context,
						appParseList.get(index));
			} 
			else if (!textContent.endsWith("%")
					&& !textContent.equals("下载中")
					&& !textContent.equals("等待") && !textContent.equals("继续")) 
			{
				AppDownloadEvent.judgmentNetwork(context);
				// Type -1 shows a no-network toast, type 1 starts the download at once, and type 2
				// first asks for confirmation with a traffic warning. Any other value does
				// nothing.
				int netType = FunctionUtil.getAPNType(context);
				if (-1 == netType)
				{
					Toast.makeText(context, R.string.nonet_tips, Toast.LENGTH_SHORT)
							.show();
				}
				else if (1 == netType) 
				{
					// The model is marked as downloading before the download starts, so a later
					// rebind or getmSelectList sees the row as busy.
					appParseList.get(index).setInstallStat(ConstantUtil.INSTALLSTAT_DOWNLOADING);
					AppDownloadEvent.downloadApp(context,
							viewholder.appPrice, viewholder.download_button,
							appParseList.get(index));
				}
				else if (2 == netType) 
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(
							context);
					builder.setTitle(R.string.tips);
					builder.setMessage(R.string.traffic_tips);
					builder.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener()
							{

								@Override
								public void onClick(
										DialogInterface dialog,
										int which)
								{
									builder.create().dismiss();
									appParseList.get(index)
											.setInstallStat(ConstantUtil.INSTALLSTAT_DOWNLOADING);
									AppDownloadEvent.downloadApp(context,
											viewholder.appPrice,
											viewholder.download_button,
											appParseList.get(index));
								}
							});
					builder.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener()
							{

								@Override
								public void onClick(
										DialogInterface dialog,
										int which)
								{
									builder.create().dismiss();
								}
							});
					builder.create().show();
				}
			}
			else
			{
				// Labels that show a percentage or one of the listed progress words open
				// FunctionUtil's dialog instead of starting anything.
				FunctionUtil.showDialog(context);
			}

		}

	}

	/**
	 * Opens AppDetailActivity and passes the row's AppParse as the "AppParse" extra.
	 */
	private class itemLayoutOnClick implements View.OnClickListener 
	{
		int index;

		public itemLayoutOnClick(int indexs) 
		{
			this.index = indexs;
		}

		@Override
		public void onClick(View v) 
		{
			Intent intent = new Intent();
			intent.setClass(context, AppDetailActivity.class);
			// 将数据实例传过去
			AppParse apparse = appParseList.get(index);
			intent.putExtra("AppParse", apparse);
			context.startActivity(intent);
		}
	}

	/**
	 * Only records the tick in the model. getmSelectList later reads these flags.
	 */
	private class SelectOnCheckedChangeListener implements
			CompoundButton.OnCheckedChangeListener 
	{
		private int position;

		public SelectOnCheckedChangeListener(int position) 
		{
			super();
			this.position = position;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
		{
			appParseList.get(position).setChecked(isChecked);
		}

	}

	static class ViewHolder
	{
		TextView appName;
		TextView appSize;
		TextView appType;
		TextView appPrice;
		Button download_button;
		ImageView imageViewIcon;
		ImageView downloadiv;
		ImageView imgSplit;
		ImageView imgDownLoad;
		LinearLayout download;
		TextView partName;
		RelativeLayout itemLayout;
		CheckBox checkBox;
	}

	/**
	 * Redraws one row in place without notifying the whole adapter. The child index is the item's
	 * offset from the first visible position plus 2. For example, with first visible 3, last
	 * visible 10 and item 5, the offset is 4 and 7 <= 10, so child 4 is refreshed. Items that fail
	 * the check are left unchanged.
	 */
	private void updateView(int itemIndex) 
	{

		int firstVisibleP = mListView.getFirstVisiblePosition();
		int lastVisibleP = mListView.getLastVisiblePosition();
		int offset = itemIndex - firstVisibleP;
		offset += 2;
		if ((offset >= 0) && (itemIndex + 2 <= lastVisibleP )) 
		{
			MyLog.d("tyl8080","====InstallMustAdapter==itemIndex======" +itemIndex);
			View view = mListView.getChildAt(offset);
			AppParse appParse = this.appParseList.get(itemIndex);
			// Relies on the ViewHolder that getView stored as the row's tag.
			ViewHolder viewholder = (ViewHolder) view.getTag();
			Adapterutil.setAppState(context,viewholder.appPrice,viewholder.download_button,appParse);
		}
	}

	/**
	 * Handles two kinds of update. A non-null object is a progress update for an app matched by
	 * id. Otherwise a non-null name marks a deleted download.
	 */
	@Override
	public void keyPressProcess(Object object, String delAppName) 
	{
		if (appParseList != null)
		{
			if (object != null)
			{
				 AppParse app = (AppParse)object;
				 for (int i = 0; i < appParseList.size(); i++)
				 {
					 // Only the first row with the same id is updated: its local size and install
					 // state are copied over, and then the row is redrawn.
					 if (appParseList.get(i).getId() == app.getId()) 
					{
						 appParseList.get(i).setLocalSize(app.getLocalSize());
						 appParseList.get(i).setInstallStat(app.getInstallStat());
						 updateView(i);
						 break;
					 }
				 }
			}else if (delAppName != null)
			{
	
	        // Recreated if missing, because it is needed below to save the reset state.
	        if (null == pacp)
	        {
	            pacp = new PhoneAssistantContentProvider(context);
	        }
	         for (int i = 0; i < appParseList.size(); i++)
	         {
	             // For the first app whose url matches the name, the file is deleted and the
	             // download paused, size 0 and the no-install state are saved, and then the row is
	             // redrawn.
	             if(FunctionUtil.compareAppName(appParseList.get(i).getUrl(), delAppName)) 
	            {
	            	AppDownloadEvent.delAppFilepauseDownload(appParseList.get(i));
	            	pacp.updateDownloadApp(appParseList.get(i).getId(), 0L, ConstantUtil.INSTALLSTAT_NOINSTALLSTAT);
	            	appParseList.get(i).setInstallStat(ConstantUtil.INSTALLSTAT_NOINSTALLSTAT);
	           	   	updateView(i);
	                break;
	            }
	       }
			}

		}

	}
	
	@Override
	public void keyPressProcess(Object object, int processType, int position) 
	{

	}

	/**
	 * Matches the package name against each row's trimmed package name without regard to case. The
	 * first match takes processType as its install state and is redrawn.
	 */
	@Override
	public void keyPressProcessState(String packageName, int processType) 
	{
		if (appParseList != null) 
		{
			for (int i = 0; i < appParseList.size(); i++)
			{
				if (packageName.equalsIgnoreCase(appParseList.get(i)
						.getPackageName().trim()))
				{
					appParseList.get(i).setInstallStat(processType);
					updateView(i) ;
					break;

				}
			}
		}
	}

}
