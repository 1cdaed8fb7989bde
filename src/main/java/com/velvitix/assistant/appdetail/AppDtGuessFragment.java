/*
 * Shows a three-column grid of suggested apps on the app detail screen, and lets each cell open,
 * install, pause or start a download. A tap on the button, or the tab becoming visible, submits
 * loadServerAppData to a shared pool. That method fetches up to number apps from the web service,
 * picks the page to show and posts a message to guessHandler. On the UI thread the handler ends
 * the loading state and, for CHANGE, copies the page into appParseList and merges local download
 * state through compareAppList. The inner adapter registers itself in
 * ConstantUtil.appdtguesslistener, so download and package events update matching rows through
 * updateView.
 */
package com.velvitix.assistant.appdetail;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.TALREVEL.phoneAssistant.R;
import com.velvitix.assistant.MyApplication;
import com.velvitix.assistant.erro.MyException;
import com.velvitix.assistant.event.AppDownloadEvent;
import com.velvitix.assistant.localdb.PhoneAssistantContentProvider;
import com.velvitix.assistant.log.MyLog;
import com.velvitix.assistant.model.AppParse;
import com.velvitix.assistant.net.PhoneAssistantWebService;
import com.velvitix.assistant.service.AppStateListener;
import com.velvitix.assistant.util.Adapterutil;
import com.velvitix.assistant.util.ConstantUtil;
import com.velvitix.assistant.util.FunctionUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.net.SocketTimeoutException;
import java.util.ArrayList;

public class AppDtGuessFragment extends Fragment{

	private AppGuessAdapter adapter;
	private GridView gridView;
	private ProgressBar guess_pb;
	private Button button;
	/**
	 * Holds the page picked out of tempAPPList on the worker thread; it is sent as msg.obj and the
	 * handler copies its contents rather than keeping the reference.
	 */
	private ArrayList<AppParse> tempList = new ArrayList<AppParse>();//中间list
	private ArrayList<AppParse> appParseList = new ArrayList<AppParse>();
	/**
	 * Raw result of the last web call, replaced on each load.
	 */
	private ArrayList<AppParse> tempAPPList = new ArrayList<AppParse>();
	/**
	 * Offset for the next request. It advances by number after a full page and goes back to 0
	 * after a short one, so repeated taps cycle back to the start. Example: 9 results at 0 give 9
	 * next; 4 results give 0 next.
	 */
	private int beginPosition = 0;
	private int number = 9;
	
	/**
	 * Message codes handled by guessHandler, sent only from loadServerAppData.
	 */
	private static final int CHANGE = 1;
	private static final int No_NetWork = 2;
	private static final int TimeOut = 3;
	private static final int No_Data= 4;
	private static final int Button_GONE= 5;
	
	@SuppressLint("HandlerLeak")
	private Handler guessHandler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			// Every message, errors included, ends the loading state that the button's click
			// handler started.
			guess_pb.setVisibility(View.GONE);
			button.setClickable(true);
			switch (msg.what) {
			case CHANGE:
				
				if (appParseList == null) {
					appParseList = new ArrayList<AppParse>();
				}
				// The contents are copied because loadServerAppData clears tempList at the start
				// of the next load.
				appParseList.clear();
				appParseList.addAll((ArrayList<AppParse>) msg.obj);
				
				// compareAppList changes the elements in place and returns the same list object.
				appParseList = compareAppList(appParseList, getActivity());
				
				// adapter is null after onDestroy, and the views may not exist yet when the load
				// came from a visibility hint.
				if(adapter != null && gridView!= null){
					// The grid must be set before any event reaches updateView, which reads
					// visible children from it.
					adapter.setmGridView(gridView);
					adapter.setAppGuessList(appParseList);
					adapter.notifyDataSetChanged();
				}
				break;
			case No_NetWork:
				if (getActivity() != null) {
					Toast.makeText(getActivity(), "网络连接异常，请确认网络连接后重试！",
							Toast.LENGTH_SHORT).show();
				}
				break;
			case TimeOut:
				if (getActivity() != null) {
					Toast.makeText(getActivity(), "网络连接超时，请稍后重试！",
							Toast.LENGTH_SHORT).show();
				}
				break;
			case No_Data:
				if (getActivity() != null) {
					Toast.makeText(getActivity(), "未获取到数据，请重新尝试！",
							Toast.LENGTH_SHORT).show();
				}
				break;
			// This only hides the button; the CHANGE or No_Data message for the same load follows
			// separately.
			case Button_GONE:
				button.setVisibility(View.GONE);
				break;
			}

		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.app_detail_guess, null);
		initLayoutView(view);
		// The adapter shares the appParseList object; later loads pass the list again from the
		// handler.
		adapter.setAppGuessList(appParseList);
		adapter.setmGridView(gridView);
		gridView.setAdapter(adapter);
		return view;
	}

	private void initLayoutView(View view) {
		adapter = new AppGuessAdapter(getActivity());
		gridView = (GridView) view.findViewById(R.id.app_guess);
		gridView.setNumColumns(3);
		gridView.setSelected(false);
		
		guess_pb = (ProgressBar) view.findViewById(R.id.guess_pb);
		button = (Button) view.findViewById(R.id.app_guess_bt);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button stays unclickable until guessHandler processes the result of this
				// load.
				button.setClickable(false);
				guess_pb.setVisibility(View.VISIBLE);
				getAppGuessData();
			}
		});
	}
	
	@Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Each time the tab becomes visible a new load starts. The else branch first swaps in a
        // new empty list, while the adapter keeps the old one until CHANGE arrives.
        if (isVisibleToUser) {
        	if(appParseList != null && appParseList.size() == 0){
        		getAppGuessData();
        	}else{
        		appParseList = new ArrayList<AppParse>();
        		getAppGuessData();
        	}
        	
        }
    }
	
	private void getAppGuessData() {
		// The web call runs on the shared pool. Results come back only through guessHandler.
		ConstantUtil.getWebDataPool.submit(new Runnable() {
			public void run() {
				loadServerAppData();
			}
		});
	}
	
	
	/**
	 * Runs on the pool thread and shares tempList, tempAPPList and beginPosition with earlier
	 * loads. It chooses a slice by the size of the reply and reports the outcome only as a handler
	 * message.
	 */
	public void loadServerAppData() {
		try {
			tempList.clear();
			tempAPPList.clear();
			
			// The application context: the tab can become visible before the pager has attached
			// this fragment, and getActivity() is still null then.
			tempAPPList = PhoneAssistantWebService.getAppList("", ConstantUtil.TYPE_ALL_PARENT, ConstantUtil.TYPE_ALL_ITEM, ConstantUtil.TOP_GUESSLIKE_PARENT,
					ConstantUtil.TOP_GUESSLIKE_ITEM, beginPosition, number,MyApplication.getInstance());
			// A first page shorter than the page size means there is nothing more to page through,
			// so the button is hidden.
			if (beginPosition == 0 && tempAPPList.size() < number) {
				guessHandler.sendEmptyMessage(Button_GONE);
			}
			if (tempAPPList != null&& tempAPPList.size() > 0) {
				// A short page resets the offset so that the next tap starts over from the
				// beginning.
				if (tempAPPList.size() < number) {
					beginPosition = 0;
					tempList.addAll(tempAPPList);
				} else if (tempAPPList.size() == number) {
				
					tempList.addAll(tempAPPList);
					beginPosition += number;
				} else if (tempAPPList.size() > number) {
					for (int i = 0; i < tempAPPList.size(); i++) {
						if (i >= beginPosition
								&& i < (beginPosition + number)) {
							tempList.add(tempAPPList.get(i));
						}
					}
					beginPosition += number;
				}
				// obtainMessage takes a pooled Message that is already bound to guessHandler.
				Message msg = guessHandler.obtainMessage();
				msg.what = CHANGE;
				msg.obj = tempList;
				guessHandler.sendMessage(msg);
			} else {
				// An empty reply shows the no-data toast and still clears the loading state.
				guessHandler.sendEmptyMessage(No_Data);
			}
		} catch (SocketTimeoutException e) {
			// A timeout gets its own toast; MyException from the web layer is reported as a
			// network error.
			guessHandler.sendEmptyMessage(TimeOut);
			e.printStackTrace();
		} catch (MyException e) {
			guessHandler.sendEmptyMessage(No_NetWork);
			e.printStackTrace();
		}catch (Exception e) {
			// Any other failure, such as a null list, is reported as no data, so the progress bar
			// hides and the button works again.
			guessHandler.sendEmptyMessage(No_Data);
			e.printStackTrace();
			MyLog.e("tag", "Exception" + e.toString());
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		// Clearing the adapter also unregisters it from the global listener slot, so download
		// events stop reaching this fragment's rows.
		if (appParseList != null)
			appParseList.clear();
		if (tempAPPList != null)
			tempAPPList = null;
		if (adapter != null) {
			adapter.clearCache();
			adapter = null;
		}
		super.onDestroy();
	}
	
	/**
	 * For each record in the local download table, this finds the first guess app with the same id
	 * and copies its install state and local size. It returns the same list object it was given.
	 * When the table is empty or null, the list is returned unchanged.
	 */
	public static ArrayList<AppParse> compareAppList(ArrayList<AppParse> appParseList,Context context) {
	
		PhoneAssistantContentProvider pacp = new PhoneAssistantContentProvider(context);
		ArrayList<AppParse> appList = pacp.queryDownloadAppInstat();
		
		if(appList != null && appList.size() >0) {
			
			for (AppParse downloadedApp : appList) {
				for (AppParse guessApp : appParseList) {
					if(guessApp.getId() == downloadedApp.getId()) {
				
						guessApp.setInstallStat(downloadedApp.getInstallStat());
						guessApp.setLocalSize(downloadedApp.getLocalSize());
						
						break;
					}
				}
			}
			return appParseList;
		}
			
		return appParseList;
	}
	
	/**
	 * Each instance becomes the single global AppStateListener when it is constructed, replacing
	 * any earlier one.
	 */
	private class AppGuessAdapter extends BaseAdapter implements AppStateListener{
		private Context mContext;
		private ArrayList<AppParse> appGuessList;
		private GridView mListView;

		public AppGuessAdapter(Context context) {
			mContext = context;
			appGuessList = new ArrayList<AppParse>();

			// This is a static slot, so the adapter created last receives all state callbacks.
			ConstantUtil.appdtguesslistener = this;

		}
		
		public void clearCache() {
			if (ConstantUtil.appdtguesslistener != null) {
				ConstantUtil.appdtguesslistener = null;
			}
		}

		@Override
		public int getCount() {

			// A null list is counted as empty, so the grid shows no cells.
			return appGuessList == null ? 0 : appGuessList.size();
		}

		@Override
		public AppParse getItem(int position) {
			return appGuessList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses the holder stored in the view's tag. It binds the state text and progress through
		 * Adapterutil and the icon through ImageLoader, and sets a new click listener so that a
		 * recycled view acts on the app at its current position.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {

			HolderView viewHolder;

			if (convertView == null) {
				viewHolder = new HolderView();

				
				convertView = LayoutInflater.from(getActivity())
						.inflate(R.layout.item_detail_guess, null);
				viewHolder.guess_list_item_layout = (LinearLayout) convertView.findViewById(R.id.guess_list_item_layout);
				
				viewHolder.appIcon = (ImageView) convertView
						.findViewById(R.id.app_guess_appicon);

				viewHolder.appname = (TextView) convertView
						.findViewById(R.id.app_guess_appname);
				viewHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.app_guess_progressBar);
				
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (HolderView) convertView.getTag();

			}

			AppParse appParse = appGuessList.get(position);
			
			Adapterutil.setGuessAppState(viewHolder.appname, viewHolder.progressBar, appParse);
			
			String iconUrl = appParse.getIcon();
			ImageLoader.getInstance().displayImage(iconUrl, viewHolder.appIcon);
			
			viewHolder.guess_list_item_layout.setOnClickListener(new DownloadOnClick(position, viewHolder,appParse));
		
			return convertView;
		}
		
		public ArrayList<AppParse> getAppGuessList() {
			return appGuessList;
		}

		public void setAppGuessList(ArrayList<AppParse> appGuessList) {
			this.appGuessList = appGuessList;
		}
		
		// 下载点击事件处理监听
		private class DownloadOnClick implements View.OnClickListener {

			int index;
			HolderView viewHolder;
			AppParse appParse;

			public DownloadOnClick(int indexs, HolderView vholder,AppParse aParse) {
				this.index = indexs;
				this.viewHolder = vholder;
				this.appParse = aParse;
			}

			@Override
			public void onClick(View v) {

				int states = appParse.getInstallStat();

				if (states == ConstantUtil.INSTALLSTAT_INSTALLFINISH) {// 点击立即打开

					AppDownloadEvent.openApp(mContext, appParse);

				} else if (states == ConstantUtil.INSTALLSTAT_DOWNLOADFINISH) {// 立即安装

					AppDownloadEvent.installApp(mContext, appParse);

				} else {

					// Both a visible bar and the downloading state are required; otherwise the
					// click is treated as a new download.
					if (viewHolder.progressBar.getVisibility() == View.VISIBLE&& states == ConstantUtil.INSTALLSTAT_DOWNLOADING) {

						// The row's own app: appParseList may already be the new empty list of a
						// reload that has not come back yet.
						appParse.setInstallStat(ConstantUtil.INSTALLSTAT_PAUSE);
						
						AppDownloadEvent.pauseGuessDownload(viewHolder.appname, viewHolder.progressBar, appParse);

					} else {

						AppDownloadEvent.judgmentNetwork(mContext);

						int netType = FunctionUtil.getAPNType(mContext);
						// getAPNType -1 shows the no-network tip, 1 starts the download at once,
						// and 2 first asks for confirmation in a traffic dialog.
						if (-1 == netType) {
							Toast.makeText(mContext, R.string.nonet_tips,
									Toast.LENGTH_SHORT).show();

						} else if (1 == netType) {

							Adapterutil.setGuessAppState(viewHolder.appname, viewHolder.progressBar, appParse);

							if (appParse != null) {
								AppDownloadEvent.download(mContext, viewHolder.progressBar, appParse);
							}

						} else if (2 == netType) {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									mContext);
							builder.setTitle(R.string.tips);
							builder.setMessage(R.string.traffic_tips);
							builder.setPositiveButton(R.string.ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											builder.create().dismiss();
											Adapterutil.setGuessAppState(
													viewHolder.appname,
													viewHolder.progressBar,
													appParse);
											if (appParse != null) {
												AppDownloadEvent.download(mContext,viewHolder.progressBar,appParse);
											}
										}
									});
							builder.setNegativeButton(R.string.cancel,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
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
		 * If object is given, its size and state are copied to the row with the same id. Otherwise
		 * a row whose url matches delAppName has its download paused and its local record reset to
		 * size 0 and the no-install state. Only the first match is changed, then redrawn.
		 */
		@Override
		public void keyPressProcess(Object object, String delAppName) {
			
			if(appParseList != null){
				
				if(object != null){
					
					AppParse app = (AppParse) object;
					for (int i = 0; i < appParseList.size(); i++) {
						if (appParseList.get(i).getId() == app.getId()){
							
							appParseList.get(i).setLocalSize(app.getLocalSize());
							appParseList.get(i).setInstallStat(app.getInstallStat());
							
							updateView(i);
							
							break;
						}
					}
					
					
				} else  if(delAppName != null){
					
		
					PhoneAssistantContentProvider pacp = new PhoneAssistantContentProvider(getActivity());
				
					for (int i = 0; i <appParseList.size(); i++) {
						if(FunctionUtil.compareAppName(appParseList.get(i).getUrl(), delAppName)){
							
							AppDownloadEvent.delAppFilepauseDownload(appParseList.get(i));

							
							pacp.updateDownloadApp(appParseList.get(i).getId(), 0L,ConstantUtil.INSTALLSTAT_NOINSTALLSTAT);
							appParseList.get(i).setInstallStat(ConstantUtil.INSTALLSTAT_NOINSTALLSTAT);
							
							updateView(i);
							
							break;
							
						}
					} 
					
				}
			
			}

			
		}

		@Override
		public void keyPressProcessState(String packageName,int processType) {

			if (appParseList != null) {

				for (int i = 0; i < appParseList.size(); i++) {

					if (packageName.equalsIgnoreCase(appParseList.get(i).getPackageName().trim())) {

						appParseList.get(i).setInstallStat(processType);
						updateView(i);
						
						break;
					}
				}
				
			}

		}
		
		private class HolderView {
			LinearLayout guess_list_item_layout;
			ImageView appIcon;
			TextView appname;
			ProgressBar progressBar;
		}

		/**
		 * Does nothing; the grid reacts only to the other two callbacks.
		 */
		@Override
		public void keyPressProcess(Object object, int processType, int position) {
			
		}
		
		public void setmGridView(GridView mListView) {
			this.mListView = mListView;
		}
		
		/**
		 * Redraws a row only while it is on screen; rows off screen pick up the new state in
		 * getView later. The child index is itemIndex minus the first visible position. Example:
		 * with positions 3 to 8 visible, item 5 is child 2.
		 */
		private void updateView(int itemIndex) {
			int firstVisibleP = mListView.getFirstVisiblePosition();
			int lastVisibleP = mListView.getLastVisiblePosition();
			
			int offset= itemIndex - firstVisibleP;
			
			if(offset >= 0 && itemIndex <= lastVisibleP){
				
				Log.d("GuessTrace", "====AppDtGuessFragment==firstVisibleP======"+ firstVisibleP);
				Log.d("GuessTrace", "====AppDtGuessFragment==lastVisibleP======"+ lastVisibleP);
				Log.d("GuessTrace", "====AppDtGuessFragment==offset======"+ offset);
				Log.d("GuessTrace", "====AppDtGuessFragment==itemIndex======"+ itemIndex);
				
				View view = mListView.getChildAt(offset);
				
				AppParse appParse = appParseList.get(itemIndex);
				
				HolderView holderOne = (HolderView) view.getTag();
				
				// The holder's views are looked up again from the child before rebinding, so they
				// match the view being redrawn.
				holderOne.guess_list_item_layout = (LinearLayout) view.findViewById(R.id.guess_list_item_layout);
				holderOne.appIcon = (ImageView) view.findViewById(R.id.app_guess_appicon);
				holderOne.appname = (TextView) view.findViewById(R.id.app_guess_appname);
				holderOne.progressBar = (ProgressBar) view.findViewById(R.id.app_guess_progressBar);
				
				Adapterutil.setGuessAppState(holderOne.appname, holderOne.progressBar, appParse);
				
				String iconUrl = appParse.getIcon();
				ImageLoader.getInstance().displayImage(iconUrl, holderOne.appIcon);
				holderOne.guess_list_item_layout.setOnClickListener(new DownloadOnClick(itemIndex, holderOne, appParse));
				
			}
			
		}
	}
	
	

}
