/*
 * Shows the apps that have a newer version, lets the user update, install or ignore each one, and
 * keeps the rows in step with download and install events. onCreate registers the list broadcast,
 * builds the adapter, which makes itself ConstantUtil.updateAppListener, and starts GetDataThread.
 * That thread reads the ignored and the updatable apps, drops ignored ids from the updatable list,
 * then posts the list build and message 0 to the main-thread handler, which hands mUpdateList to
 * the adapter or shows a toast when it is empty. Later the broadcast can swap in
 * ConstantUtil.shengjiAppList, the ignore label moves rows to the bottom, and the AppStateListener
 * callbacks patch or remove single entries. Row taps install, open the download dialog or start
 * DownloadManageService, chosen by the row's current state label.
 */
package com.velvitix.assistant.appmanager;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.TALREVEL.phoneAssistant.R;
import com.velvitix.assistant.event.AppDownloadEvent;
import com.velvitix.assistant.localdb.PhoneAssistantContentProvider;
import com.velvitix.assistant.log.MyLog;
import com.velvitix.assistant.model.AppParse;
import com.velvitix.assistant.service.AppStateListener;
import com.velvitix.assistant.service.DownloadManageService;
import com.velvitix.assistant.util.ConstantUtil;
import com.velvitix.assistant.util.FunctionUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

public class UpdateAppManagerActivity extends Activity {

	private ImageView back;
	private TextView titletv;
	private ListView mListView;
	private UpdateListViewAdapter mUpdateListViewAdapter;
	/**
	 * The list the screen shows. After setAppList the adapter holds this same object, so changes
	 * here reach the adapter's rows, though notifyDataSetChanged is still needed to redraw them.
	 */
	private ArrayList<AppParse> mUpdateList = new ArrayList<AppParse>();// 更新列表
	private int height = 0;
	
	/**
	 * Created in onCreate before GetDataThread starts, since that thread and the ignore handler
	 * both use it.
	 */
	PhoneAssistantContentProvider pacp = null;


	/**
	 * Runs from a row's ignore label; the tag holds the row position, which getView sets only
	 * while the label reads 忽略. Example: with rows A, B, C and a tap on B, the list becomes A, C,
	 * B with B stored as ignored, and the redraw gives every row its new position tag.
	 */
	private View.OnClickListener ignoreOnClick=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int position=(Integer)v.getTag();
			AppParse appParse=mUpdateList.get(position);
			if(appParse!=null){
				// Moves the ignored app to the end of the list and stores INSTALLSTAT_IGNORE, the same state
				// queryCanUpdateApp(INSTALLSTAT_IGNORE) reads back on the next load.
				mUpdateList.remove(mUpdateList.get(position));
				appParse.setInstallStat(ConstantUtil.INSTALLSTAT_IGNORE);
				mUpdateList.add(appParse);
				pacp.updateAppState(appParse.getId(), ConstantUtil.INSTALLSTAT_IGNORE);
				mUpdateListViewAdapter.setAppList(mUpdateList);
				mUpdateListViewAdapter.setmListView(mListView);
				mUpdateListViewAdapter.notifyDataSetChanged();
			}
		}
	};
	
	private ProgressBar pb;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_manager_layout);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("UPDATE_ISUPDATE_LIST_VIEW");
		// Registered here and unregistered in onDestroy. Its callbacks run on the main thread, so
		// none can arrive before onCreate has built the adapter below.
		registerReceiver(UpdateViewReceive, intentFilter);

		pb = (ProgressBar) findViewById(R.id.pb);
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UpdateAppManagerActivity.this.onBackPressed();
			}
		});
		titletv = (TextView) findViewById(R.id.titletv);
		titletv.setText(R.string.updatemanager);
		FunctionUtil.setTypeface(titletv, this);
		mListView = (ListView) findViewById(R.id.listview);
		mUpdateListViewAdapter = new UpdateListViewAdapter(this);
		mListView.setAdapter(mUpdateListViewAdapter);
		mUpdateListViewAdapter.setmListView(mListView);
		mUpdateListViewAdapter.setIgnoreOnClick(ignoreOnClick);
		pacp = new PhoneAssistantContentProvider(this);
		// pacp must exist before this starts, because GetDataThread reads the ignored apps through
		// it. GetDataThread serves only as the Runnable of this new thread.
		new Thread(new GetDataThread()).start();
		
	}

	@Override
	protected void onDestroy() {
		if (UpdateViewReceive != null)
			unregisterReceiver(UpdateViewReceive);
		super.onDestroy();
	}
	

	/**
	 * Created with the activity on the main thread, so its messages and posted Runnables run there
	 * in the order they are sent; GetDataThread relies on the posted list build running before
	 * message 0.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			// Sent once by GetDataThread when loading ends, whether it succeeded or not. Until
			// this or the broadcast sets a list, the adapter's list is null and getCount reports
			// no rows.
			case 0:
				pb.setVisibility(View.GONE);
				if(!mUpdateList.isEmpty()){
					mUpdateListViewAdapter.setAppList(mUpdateList);
					mUpdateListViewAdapter.setmListView(mListView);
					mUpdateListViewAdapter.notifyDataSetChanged();
				}else{
					Toast.makeText(UpdateAppManagerActivity.this, "当前没有可升级应用", Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}

	};
	private BroadcastReceiver UpdateViewReceive = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, Intent intent) {
			if (intent.getAction().equals(
					"UPDATE_ISUPDATE_LIST_VIEW")) {
				// Takes the shared list object itself, not a copy, and replaces whatever
				// GetDataThread built; later ignore moves therefore reorder
				// ConstantUtil.shengjiAppList as well.
				mUpdateList = ConstantUtil.shengjiAppList;
				mUpdateListViewAdapter.setAppList(mUpdateList);
				mUpdateListViewAdapter.setmListView(mListView);
				mUpdateListViewAdapter.notifyDataSetChanged();
			}

		}
	};
	
	
	class GetDataThread extends Thread {

		@Override
		public void run() {

			
			// Both start null so the finally block can tell which lists were actually read.
			ArrayList<AppParse> updatelists = null;
			ArrayList<AppParse> ignorelists = null;
			try {
				ignorelists=pacp.queryCanUpdateApp(ConstantUtil.INSTALLSTAT_IGNORE);
				updatelists = ConstantUtil.getUpdateAppList(UpdateAppManagerActivity.this, null);//获取后台检测 可升级应用
					// With no updatable apps or no ignored apps there is nothing to filter, so it
					// returns at once; the finally block still builds the list.
					if (updatelists == null||updatelists.isEmpty()||ignorelists==null||ignorelists.isEmpty()) {
						 return;
					}
		
					// Removes each updatable app whose id also appears among the ignored apps, so
					// an ignored app shows once, in the ignored part. After remove(i) the next
					// entry slides into index i, and i-- makes the loop check it: ids [1,2,3] with
					// ignored [2] remove index 1, i drops to 0 and then rises to 1, which now
					// holds id 3.
					for (int i = 0; i < updatelists.size(); i++) {
						
						for(int j=0;j<ignorelists.size();j++){
							if(updatelists.get(i).getId()==ignorelists.get(j).getId()){
								updatelists.remove(i);
								i--;
								break;
							}
						}
					}

				
			} catch (Exception e) {
				// On failure the updatable list is dropped, so the finally block shows only the
				// ignored apps if they were read, and otherwise leaves mUpdateList as it was.
				e.printStackTrace();
				if (updatelists != null) {
					updatelists.clear();
					updatelists = null;
				}
			} finally {

				// This block runs even after the early return and after an exception, so message 0
				// is always sent and the progress bar always hides. Updatable apps go first and
				// ignored apps are appended after them, so ignored rows sit at the bottom.
				// mUpdateList is read on the main thread (the adapter may already show it), so it
				// is filled there, before message 0.
				final ArrayList<AppParse> updates = updatelists, ignores = ignorelists;
				handler.post(new Runnable() {
					@Override
					public void run() {
						// After the update broadcast mUpdateList is the shared list, which updates
						// may be too: clearing it would empty updates, so it gets a list of its own.
						if (mUpdateList == updates) {
							mUpdateList = new ArrayList<AppParse>();
						}
						// Three cases: with both lists, updatable rows come first and ignored rows
						// after; with one list, only that list is used. When both are null nothing
						// changes, so message 0 shows the toast if the list is still empty.
						if (updates != null && ignores != null) {
							if (!mUpdateList.isEmpty()) {
								mUpdateList.clear();
							}
							mUpdateList.addAll(updates);
							mUpdateList.addAll(ignores);

						}else if (updates != null && ignores == null) {
							if (!mUpdateList.isEmpty()) {
								mUpdateList.clear();
							}
							mUpdateList.addAll(updates);
						}else if ( ignores != null) {
							if (!mUpdateList.isEmpty()) {
								mUpdateList.clear();
							}
							mUpdateList.addAll(ignores);
						}
					}
				});

				handler.sendEmptyMessage(0);

			}
		}
	};

	/**
	 * Binds AppParse rows to item_for_update_listview and, as the shared listener, receives
	 * download and install changes. The click handlers choose their action from the labels
	 * setAppState writes, so labels and branches must change together.
	 */
	private class UpdateListViewAdapter extends BaseAdapter implements AppStateListener {

		private Context mContext;
		private ArrayList<AppParse> appParseList = null;
		private LayoutInflater mInflater;
		private ListView mListView;
		private View.OnClickListener ignoreOnClick;

		public UpdateListViewAdapter(Context ctx) {
			mContext = ctx;
			mInflater = LayoutInflater.from(ctx);
			// Replaces any listener set before, so the adapter created last receives the
			// callbacks.
			ConstantUtil.updateAppListener=this;
		}
		
		public void setmListView(ListView mListView) {
			this.mListView = mListView;
		}

		@Override
		public int getCount() {
			// appParseList stays null until setAppList is first called, which counts as no rows.
			return appParseList != null ? appParseList.size() : 0;
		}

		public void setAppList(ArrayList<AppParse> appList) {
			appParseList = appList;
		}

		public ArrayList<AppParse> getAppList() {
			return appParseList;
		}

		@Override
		public Object getItem(int arg0) {
			// Rows are read straight from appParseList by position, so no item object is returned
			// here.
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		 @Override
		    public View getView(final int position, View convertView, ViewGroup arg2) {
		        ListViewHolder viewHolder;
		        // Each inflated row keeps its ListViewHolder in the tag; updateView reads the same
		        // tag to reach a visible row's views.
		        if (convertView == null) {
		            convertView = mInflater.inflate(R.layout.item_for_update_listview,null);
		            viewHolder = new ListViewHolder();
		                  viewHolder.appIcon = (ImageView)convertView.findViewById(R.id.app_icon);//图标
		                  viewHolder.currentVersion = (TextView)convertView.findViewById(R.id.current_version);//当前版本
		                  viewHolder.latestVersion = (TextView) convertView.findViewById(R.id.latest_version);//最新版本
		                  viewHolder.appName = (TextView) convertView.findViewById(R.id.app_name);//应用名
		                  viewHolder.appSize = (TextView) convertView.findViewById(R.id.app_size);//应用大小
		                  viewHolder.update = (LinearLayout) convertView.findViewById(R.id.update);//更新
		                  viewHolder.updateiv = (Button) convertView.findViewById(R.id.updateiv);//更新
		                  viewHolder.appstate = (TextView) convertView.findViewById(R.id.app_state);//文字更新
		                  viewHolder.ignore = (TextView) convertView.findViewById(R.id.ignore);//忽略
		                  viewHolder.prompt=(TextView)convertView.findViewById(R.id.prompt);//提示
		                  viewHolder.prompt_ic=(ImageView)convertView.findViewById(R.id.prompt_ic);//提示图标
		                  viewHolder.setHeight=(RelativeLayout)convertView.findViewById(R.id.set_height);//父布局
		                  viewHolder.moreInfo=(LinearLayout)convertView.findViewById(R.id.more_info);//更多信息
		                  viewHolder.appContent=(TextView)convertView.findViewById(R.id.app_content);//更新简介
		                  convertView.setTag(viewHolder);
		              } else {
		                  viewHolder = (ListViewHolder) convertView.getTag();
		              }

		              final AppParse item = appParseList.get(position);
		              if (item != null) {
		            	  viewHolder.appstate.setTag("text"+item.getId());
		            	  
		            	  // Sets the label and button icon from the install state; the click
		            	  // handlers below read this label back.
		            	  setAppState(mContext, viewHolder.appstate, viewHolder.updateiv, viewHolder.ignore, item);
		            	  
		                  viewHolder.appName.setText(item.getName());//软件名称
		                  viewHolder.appSize.setText(Formatter.formatFileSize(UpdateAppManagerActivity.this, item.getAppSize()));//大小
		                  viewHolder.currentVersion.setText(item.getCurrentVersion());//本地版本
		                  viewHolder.latestVersion.setText(item.getVersion());//版本
		                  
		                  String content="";
		                  if(!TextUtils.isEmpty(item.getUpdateRemark())){
		                	  content=item.getUpdateRemark();
		                	  viewHolder.moreInfo.setVisibility(View.VISIBLE);
		                  }else{
		                	  content="暂无更新简介";
		                	  viewHolder.moreInfo.setVisibility(View.GONE);
		                  }
		                  
		                  viewHolder.appContent.setText(content);
		                  // Each bind collapses the text to two lines, so a recycled row does not
		                  // keep another app's expanded text.
		                  viewHolder.appContent.setLines(2);
		                  
		                  // The more-info area and the prompt both toggle the same expand state.
		                  viewHolder.moreInfo.setOnClickListener(new MoreInfoOnClick(viewHolder,item));
		                  viewHolder.prompt.setOnClickListener(new MoreInfoOnClick(viewHolder,item));
		                  
		                  String iconUrl = item.getIcon();
		                  ImageLoader.getInstance().displayImage(iconUrl, viewHolder.appIcon);
		              }
		              
		           // Reads the label setAppState just wrote. Only the CANUPDATE and IGNORE states
		           // set it, so other states keep whatever the recycled view or the layout held.
		           // The position tag and handler are attached only for 忽略, while 已忽略 rows are
		           // made not clickable.
		           String ignoreLabel=viewHolder.ignore.getText().toString().trim();
		           if(!TextUtils.isEmpty(ignoreLabel)){
		        	   if(ignoreLabel.equals("忽略")){
		        		   viewHolder.ignore.setTag(position);
		        		   viewHolder.ignore.setOnClickListener(ignoreOnClick);
		        	   }else if(ignoreLabel.equals("已忽略")){
		        		   viewHolder.ignore.setClickable(false);
		        		   
		        	   }
		           }
		              
		              // Both the row area and the button share one handler, built with this row's
		              // holder so it reads the label shown at click time.
		              viewHolder.update.setOnClickListener(new updateOnClick(item,viewHolder));
		              viewHolder.updateiv.setOnClickListener(new updateOnClick(item,viewHolder));
		              
	
		              return convertView;
		          }

		private final class ListViewHolder {
			 public ImageView appIcon;
			 public TextView currentVersion;
			 public TextView latestVersion;
			 public TextView appName;
			 public TextView appSize;
			 public LinearLayout update;
			 public Button updateiv;
			 public TextView appstate;
			 public TextView ignore;
			 public TextView prompt;
			 public ImageView prompt_ic;
			 public RelativeLayout setHeight;
			 public LinearLayout moreInfo;
			 public TextView appContent; 
		}
		
		
		
		private class MoreInfoOnClick implements View.OnClickListener{
			ListViewHolder viewHolder;
			AppParse appParse;
			public MoreInfoOnClick(ListViewHolder viewHolder,AppParse appParse){
				this.appParse=appParse;
				this.viewHolder=viewHolder;
			}

			@Override
			public void onClick(View v) {
				// The full text is set in the OnGlobalLayoutList constructor, and its line count
				// is known only after the next layout, so the toggle finishes in the layout
				// callback.
				ViewTreeObserver observer=viewHolder.moreInfo.getViewTreeObserver();
				observer.addOnGlobalLayoutListener(new OnGlobalLayoutList(viewHolder,appParse));
				
				
			}
		}

		    /**
		     * Runs once per click: it detaches itself on the first layout, then switches between
		     * the full remark and two lines depending on the prompt label.
		     */
		    class OnGlobalLayoutList implements ViewTreeObserver.OnGlobalLayoutListener {
		    	ListViewHolder viewHolder;
		    	private AppParse appParse;
		    	public OnGlobalLayoutList(ListViewHolder viewHolder,AppParse appParse) { 
		    		this.viewHolder=viewHolder;
		    		this.appParse=appParse;
		    		viewHolder.appContent.setText(appParse.getUpdateRemark());
		    	}
		    	@Override
		    	public void onGlobalLayout() {
		    		ViewTreeObserver obs = viewHolder.appContent.getViewTreeObserver();
		    		obs.removeGlobalOnLayoutListener(this);
		    		System.out.println("textAbstract.getLineCount()=="+viewHolder.appContent.getLineCount());
		    		// Measured while the full remark is set, so expanding shows every line; a
		    		// remark that wraps to five lines gets setLines(5).
		    		int textLine=viewHolder.appContent.getLineCount();
		    		String text=viewHolder.prompt.getText().toString().trim();
		    		if("查看更多".equals(text)){
		    			
		    		// 按文字实际行数显示全部内容
		    		viewHolder.appContent.setLines(textLine);
		    		
		    		//把提示文本变为另一个“收起”按钮
		    		viewHolder.prompt.setText("收起");
		    		//修改按钮提示图标变为向上的图标
		    		viewHolder.prompt_ic.setBackgroundDrawable(getResources().getDrawable(R.drawable.up_ic));
		    		}else if("收起".equals(text)){
		    			//当点了收起时，文字恢复为两行哦
		    			viewHolder.appContent.setLines(2);
		    			//并把提示文本恢复
		    			viewHolder.prompt.setText("查看更多");
		    			//修改按钮提示图标变为向下的图标
		    			viewHolder.prompt_ic.setBackgroundDrawable(getResources().getDrawable(R.drawable.down_ic));
		    		}
		    		
		    	}
		    	}

		private class updateOnClick implements View.OnClickListener{

			AppParse parse;
			ListViewHolder viewHolder;
			

			public updateOnClick(AppParse appParse,ListViewHolder viewHolder) {
				this.parse=appParse;
				this.viewHolder=viewHolder;
				
			}
			
			@Override
			public void onClick(View v) {
				// The label decides the action: the install label opens the installer; a percent
				// value, 下载中 or 等待 opens the download dialog; every other label starts a download.
				String textContent = viewHolder.appstate.getText().toString().trim();
				if (textContent == null || "".equals(textContent)) {
					textContent = "";
				} 
				
				// Opens the downloaded APK at its local path with the system installer; the read
				// grant lets the installer read that Uri.
				if (mContext.getString(R.string.install).equals(textContent)) {
					Intent i=new Intent();
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);					
					i.setAction(Intent.ACTION_VIEW);
					i.setDataAndType(FunctionUtil.getApkUri(mContext, FunctionUtil.getLocalUrl(parse.getUrl(), mContext)),
							"application/vnd.android.package-archive");
					i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					mContext.startActivity(i);
				}else if (textContent.substring(textContent.length() - 1, textContent.length()).equalsIgnoreCase("%")
						|| textContent.equals("下载中") || textContent.equals("等待")) {
					 Intent intent=new Intent(mContext,DownloadDialogActivity.class);
			         mContext.startActivity(intent);
				} else {
					// Shows the downloading icon at once and puts this row's state label into the
					// shared map under the app id, replacing any label stored there before; the
					// map is created on first use.
					viewHolder.updateiv.setBackgroundResource(R.drawable.dowloading_ic);
					if(ConstantUtil.downLoadTextProgress!=null){
						ConstantUtil.downLoadTextProgress.put(parse.getId(), viewHolder.appstate);
					}else{
						ConstantUtil.downLoadTextProgress= new HashMap<>();
						ConstantUtil.downLoadTextProgress.put(parse.getId(), viewHolder.appstate);
					}
					
					Intent intent = new Intent();
					Bundle b = new Bundle();
					
					// The local path is set on the AppParse before it is serialized, so the
					// service receives it in the extra named AppParse.
					parse.setLocalUrl(FunctionUtil.getLocalUrl(parse.getUrl(),
							mContext));
					b.putSerializable("AppParse", parse);
					intent.putExtras(b);
					intent.setClass(mContext, DownloadManageService.class);
					mContext.startService(intent);
				}
			
			}
			
			
			
		}

		 /**
		  * Only CANUPDATE and IGNORE touch the ignore label; a state not listed leaves the label
		  * and icon as they were.
		  */
		 public void setAppState(Context context,TextView text,Button button,TextView ignoreText,AppParse app){
			 
			 if(app!=null){
					int state=app.getInstallStat();
					switch (state) {
					case ConstantUtil.INSTALLSTAT_NOINSTALLSTAT:
						text.setText(R.string.update);
						button.setBackgroundResource(R.drawable.update_ic);
						break;
					case ConstantUtil.INSTALLSTAT_DOWNLOADING:
						text.setText(R.string.downloading);
						button.setBackgroundResource(R.drawable.dowloading_ic);
						break;
					case ConstantUtil.INSTALLSTAT_WAITDOWNLOAD:
						text.setText(R.string.wait);
						button.setBackgroundResource(R.drawable.dowloading_ic);
						break;
					case ConstantUtil.INSTALLSTAT_PAUSE:
						text.setText(R.string.continuedownload);
						button.setBackgroundResource(R.drawable.download_ic);
						break;
					case ConstantUtil.INSTALLSTAT_DOWNLOADFINISH:
						text.setText(R.string.install);
						button.setBackgroundResource(R.drawable.install_ic);
						break;
					case ConstantUtil.INSTALLSTAT_INSTALLFINISH:
						text.setText(R.string.open);
						button.setBackgroundResource(R.drawable.open_icon);
						break;
					case ConstantUtil.INSTALLSTAT_CANUPDATE:
						ignoreText.setText("忽略");
						text.setText(R.string.update);
						button.setBackgroundResource(R.drawable.update_ic);
						break;
					case ConstantUtil.INSTALLSTAT_IGNORE:
						ignoreText.setText("已忽略");
						text.setText(R.string.update);
						button.setBackgroundResource(R.drawable.update_ic);
						break;
					}
					
					// Enabled first: a recycled row may come from this app's own row, whose button is disabled.
					button.setEnabled(true);
					String packageName=app.getPackageName();
					// Only the exact package com.TALREVEL.phoneAssistant reaches this branch; the null
					// and empty checks do not change the outcome.
					if((packageName!=null|| !"".equals(packageName))&&"com.TALREVEL.phoneAssistant".equals(packageName)){	
						//本应用自身显示为已安装，不可更新
						text.setText(R.string.installed);
						button.setEnabled(false);
						
					}
				}
		 }

		public void setIgnoreOnClick(View.OnClickListener ignoreOnClick) {
			this.ignoreOnClick = ignoreOnClick;
		}

		/**
		 * Handles two kinds of event. A non-null object is an AppParse whose local size and state
		 * are copied into the entry with the same id. Otherwise delAppName names a deleted file
		 * and the matching entry is reset. Only the first match changes, and its row is redrawn
		 * only if on screen.
		 */
		@Override
		public void keyPressProcess(Object object, String delAppName) {
			if (mListView == null
					|| appParseList == null )
				return;
			if (object != null) {
				AppParse app = (AppParse) object;
				if (app == null)
					return;
				for (int i = 0; i < appParseList.size(); i++) {
					if (appParseList.get(i).getId() == app.getId()) {

						appParseList.get(i).setLocalSize(app.getLocalSize());
						appParseList.get(i).setInstallStat(
								app.getInstallStat());
						updateView(i);
						return;
					}
				}
			} else if (delAppName != null) {

				PhoneAssistantContentProvider pacp = new PhoneAssistantContentProvider(
						UpdateAppManagerActivity.this);
				for (int i = 0; i < appParseList.size(); i++) {
					if (FunctionUtil.compareAppName(
							appParseList.get(i).getUrl(), delAppName)) {
						// Pauses the download for the deleted file and stores size 0 with the
						// not-installed state, so setAppState shows the update label again for
						// this row.
						AppDownloadEvent.delAppFilepauseDownload(appParseList
								.get(i));
						pacp.updateDownloadApp(appParseList.get(i).getId(),
								0L, ConstantUtil.INSTALLSTAT_NOINSTALLSTAT);
						appParseList.get(i).setInstallStat(ConstantUtil.INSTALLSTAT_NOINSTALLSTAT);
						updateView(i);
						return;
					}

				}
			}
			
		}

		/**
		 * Removes the first entry whose trimmed package name equals packageName, redraws the whole
		 * list and deletes the app's can-update record. appParseList is the activity's
		 * mUpdateList, so the row leaves that list too.
		 */
		@Override
		public void keyPressProcessState(String packageName, int processType) {
			// appParseList is null until the load or the update broadcast sets it.
			if (mListView == null || appParseList == null)
				return;
			PhoneAssistantContentProvider pa = new PhoneAssistantContentProvider(mContext);
			for (int i = 0; i < appParseList.size(); i++) {
				if (packageName.equals(appParseList.get(i).getPackageName().trim())) {
					long appID = appParseList.get(i).getId();
					appParseList.remove(i);
					notifyDataSetChanged();
					pa.deleteCanUpdateApp(appID);
					i--;
					return;
				}
			}
		}

		 /**
		  * 更新列表信息
		  * 
		  * @param itemIndex
		  */
		 private void updateView(int itemIndex) {
			 // Rows off screen are skipped, since getView rebinds them when they scroll in.
			 // Example: with positions 5 to 12 visible, index 7 maps to child 2, while index 3
			 // gives offset -2 and returns. Only the state label and button are refreshed.
			 int firstVisibleP=mListView.getFirstVisiblePosition(), lastVisibleP=mListView.getLastVisiblePosition();
			 int offset=itemIndex-firstVisibleP;
			 if( offset< 0 || itemIndex > lastVisibleP){
				return;
			 }
			 MyLog.d("tyl8080", "====UpdateAppManagerAdapter==itemIndex======"+itemIndex);
			 View view=mListView.getChildAt(offset);
			AppParse item = appParseList.get(itemIndex);
			ListViewHolder viewHolder = (ListViewHolder) view.getTag();
			setAppState(mContext, viewHolder.appstate,viewHolder.updateiv,viewHolder.ignore, item);
		}
			
		@Override
		public void keyPressProcess(Object object, int processType, int position) {
			
		}
		
}
	
}
