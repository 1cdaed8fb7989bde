/*
 * Shows a paged list of apps fetched from the web service, with pull-to-refresh, load-more and a
 * one-key batch download. Each fetch runs on the shared pool, calls the web service with the
 * current offset and advances the offset by the rows received. It then hands the rows to the main
 * thread through the handler. On the main thread, tempLists collects the pages and updateData
 * copies it into the adapter's list. The handler message also sets the list footers. The one-key
 * text switches between a checkbox mode and starting DownloadManageService for each checked app.
 */
package com.velvitix.assistant.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.TALREVEL.phoneAssistant.R;
import com.velvitix.assistant.adapter.NO1ChoiceAdapter;
import com.velvitix.assistant.erro.MyException;
import com.velvitix.assistant.log.MyLog;
import com.velvitix.assistant.model.AppParse;
import com.velvitix.assistant.net.PhoneAssistantWebService;
import com.velvitix.assistant.service.DownloadManageService;
import com.velvitix.assistant.util.ConstantUtil;
import com.velvitix.assistant.util.FunctionUtil;
import com.velvitix.assistant.view.MyAdView;
import com.velvitix.assistant.view.MyListView;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint("NewApi")
public class FragmentOne extends Fragment {
	private MyListView listView;
	private NO1ChoiceAdapter choiceAdapter;
	private ProgressBar pb;
	/**
	 * Adapter-side copy of the rows; replaced as a whole by updateData on every successful load.
	 */
	private ArrayList<AppParse> appParsesLists = null;
	/**
	 * Rows gathered from every page fetched since the last offset-0 load; changed only on the main
	 * thread.
	 */
	private ArrayList<AppParse> tempLists = null;
	private TextView oneKeyText;
	/**
	 * Offset the next request starts from; reset to 0 by a refresh and advanced by the worker
	 * after each non-empty page.
	 */
	private int beginPosition = 0;
	/**
	 * Snapshot of beginPosition taken by onLoad, compared with beginPosition after the load to
	 * detect the end; set to -1 by a timeout or no-network failure.
	 */
	private int endingPosition = 0;
	private int nowBeginPosition = 0;
	/**
	 * 0 for the first load, 1 for load-more, 2 for refresh; picks which footer work follows a
	 * successful load.
	 */
	private int eventFlag = 0;
	private boolean isSwitchPage;
	private final static int LOAD_SUCCESS = 1;
	private final static int TimeOut = 3;
	private final static int No_NetWork = 2;
	private final static int NORMAL_MODE = 1025;
	private final static int SELECTING_MODE = 1026;
	/**
	 * Decides whether a tap on oneKeyText starts downloads or turns on checkboxes.
	 */
	private int displayMode_no1 = NORMAL_MODE;//默认为普通模式
	private MyAdView myadView;
	private LinearLayout adViewLayout;

	/**
	 * Runs after onCreateView, so listView already exists here; the first fetch starts as soon as
	 * the adapter is attached.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		tempLists = new ArrayList<AppParse>();
		appParsesLists = new ArrayList<AppParse>();
		choiceAdapter = new NO1ChoiceAdapter(getActivity());
		choiceAdapter.setmListView(listView);
		listView.setAdapter(choiceAdapter);
		choiceAdapter.notifyDataSetChanged();
		beginPosition = 0;
		loadServerData();// 从服务器中取数据
	}

	/**
	 * Created while the fragment is built, so it is bound to the main looper and every UI change
	 * here runs on the main thread.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Every result, success or failure, stops the progress bar and both the refresh and
			// load-more indicators.
			pb.setVisibility(View.GONE);
			listView.onLoadComplete();
			listView.onRefreshComplete();
			switch (msg.what) {
			case LOAD_SUCCESS:
				updateData(msg);
				// A successful request can still leave no rows, for example a first page that
				// comes back empty; that case shows the error footer and keeps the one-key text
				// hidden.
				if (appParsesLists == null) {
					listView.showError_Footer();
				} else if (appParsesLists.isEmpty()) {
					listView.showError_Footer();
				} else {
					oneKeyText.setVisibility(View.VISIBLE);
					if (eventFlag == 1) {// 表示加载更多操作
						// This is how the end of the data is detected. onLoad stored the old
						// offset, and beginPosition only moves when rows arrive. If the page at
						// offset 40 comes back empty, both stay 40 and the end text is shown.
						// After an error endingPosition is -1, which never matches.
						if (endingPosition == beginPosition) {// 判断数据是否到达底部
							listView.setEnd(R.string.allData);
						}
					} else if (eventFlag == 2) {
						// A refresh that succeeds removes an error footer left by an earlier
						// failed load; a first load (eventFlag 0) touches no footer.
						if (listView.isError_footer_isShow()) {
							listView.remove_Error_Footer();
						}
					}
				}
				break;
			case No_NetWork:// 无网络
				// The error footer appears only when nothing has loaded yet; rows already shown
				// stay, and the end text reports the failure.
				if (appParsesLists == null) {
					listView.showError_Footer();
				} else if (appParsesLists.isEmpty()) {
					listView.showError_Footer();
				}
				listView.setEnd(R.string.no_net);
				break;
			case TimeOut:// 连接超时
				if (appParsesLists == null) {
					listView.showError_Footer();
				} else if (appParsesLists.isEmpty()) {
					listView.showError_Footer();
				}
				listView.setEnd(R.string.timeout);
				break;
			default:
				break;
			}
		}

	};

	/**
	 * Copies the worker's tempLists into the list the adapter holds. This keeps the adapter off
	 * the list that later pages are appended to.
	 */
	private synchronized void updateData(Message msg) {
		appParsesLists.clear();
		appParsesLists.addAll((ArrayList<AppParse>) msg.obj);
		choiceAdapter.setAppParseList(appParsesLists);
		choiceAdapter.setmListView(listView);
		choiceAdapter.notifyDataSetChanged();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.listview_generic_page, null);
		//需要加载广告
		myadView=new MyAdView(getActivity(), 0);
		// Built before initLayoutView, which adds this layout as the list header.
		adViewLayout=myadView.getLinearLayout();
		isSwitchPage = true;
		initLayoutView(view);
		return view;
	}

	private void initLayoutView(View view) {
		listView = (MyListView) view.findViewById(R.id.listview);
		// Added here, before onActivityCreated sets the adapter.
		listView.addHeaderView(adViewLayout);
		listView.setAdView(myadView);
		listView.setonRefreshListener(new MyListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Offset 0 makes the worker replace tempLists instead of appending to it.
				eventFlag = 2;
				nowBeginPosition = beginPosition;
				beginPosition = 0;
				loadServerData();
			}

			@Override
			public void onLoad() {
				listView.showFooter();
				// Recorded before the request so the handler can tell if the offset moved.
				endingPosition = beginPosition;
				eventFlag = 1;
				loadServerData();
			}
		});
		pb = (ProgressBar) view.findViewById(R.id.pb);
		pb.setVisibility(View.VISIBLE);
		oneKeyText = (TextView) view.findViewById(R.id.one_key_text);
		oneKeyText.setVisibility(View.GONE);
		oneKeyText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The adapter's selection; in normal mode it may still hold apps checked in an
				// earlier round.
				ArrayList<AppParse> selectList = choiceAdapter.getmSelectList();
				//在不同的模式下，显示图标不同
				if(displayMode_no1==SELECTING_MODE){
					//处理选定的下载
					if(selectList.size()>0){
						for (int i = 0; i < selectList.size(); i++) {
							AppParse appParse = selectList.get(i);
							// Row widgets are found by tags built from the app id; findViewWithTag
							// returns null for rows not on screen.
							Button button = (Button) listView.findViewWithTag("button"
									+ appParse.getId());
							TextView text = (TextView) listView.findViewWithTag("text"
									+ appParse.getId());
							if (button != null)// 当前view正在显示
								button.setBackgroundResource(R.drawable.download_ic);
							// Registers the row's progress text in the shared map keyed by app id,
							// creating the map on first use; the stored value is null when the row
							// is off screen.
							if (ConstantUtil.downLoadTextProgress != null)
								ConstantUtil.downLoadTextProgress.put(appParse.getId(),
										text);
							else {
								ConstantUtil.downLoadTextProgress = new HashMap<Long, TextView>();
								ConstantUtil.downLoadTextProgress.put(appParse.getId(),
										text);
							}
							Intent intent = new Intent();
							Bundle b = new Bundle();
							// The local path is set on the object before it is serialized into the
							// intent.
							appParse.setLocalUrl(FunctionUtil.getLocalUrl(
									appParse.getUrl(), getActivity()));
							b.putSerializable("AppParse", appParse);
							intent.putExtras(b);
							intent.setClass(getActivity(),
									DownloadManageService.class);
							// Starts one service request per checked app.
							getActivity().startService(intent);
						}
						
					}
					// After a download round, or when nothing was checked, the view always goes
					// back to normal mode with the checkboxes hidden.
					oneKeyText.setText("一键");
					displayMode_no1=NORMAL_MODE;
					choiceAdapter.setIsShowCheckBox(false);
					choiceAdapter.setmListView(listView);
					choiceAdapter.notifyDataSetChanged();
				}else if(displayMode_no1==NORMAL_MODE){
					//清除选定状态
					for (int i = 0; i < selectList.size(); i++) {
						// Unchecks the previous selection so the new checkbox round starts empty.
						AppParse appParse=selectList.get(i);
						appParse.setChecked(false);
					}
					oneKeyText.setText("安装");
					displayMode_no1=SELECTING_MODE;
					choiceAdapter.setIsShowCheckBox(true);
					choiceAdapter.setmListView(listView);
					choiceAdapter.notifyDataSetChanged();
				}
			}
		});

	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		// myadView is null until onCreateView runs, so a hint arriving before that only sets the
		// flag.
		if (isVisibleToUser) {
			// 当前页面可见
			isSwitchPage = true;
			if(myadView!=null)
			myadView.setSwitchover(true);
		} else if (!isVisibleToUser) {
			// 当前页面不可见
			isSwitchPage = false; // 放回
			if(myadView!=null)
			myadView.setSwitchover(false);
		}
		super.setUserVisibleHint(isVisibleToUser);
	}


	private void loadServerData() {
		// The fetch blocks on the network, so it runs on the shared pool and reports back only
		// through the handler.
		ConstantUtil.getWebDataPool.submit(new Runnable() {
			@Override
			public void run() {
				loadServerAppData();
			}
		});
	}

	private void loadServerAppData() {
		try {
			// Captured because the posted runnable runs later, after beginPosition has already
			// been advanced below.
			final int begin = beginPosition;
			final ArrayList<AppParse> appList = PhoneAssistantWebService.getAppList(
					"", ConstantUtil.TYPE_ALL_PARENT,
					ConstantUtil.TYPE_ALL_ITEM, ConstantUtil.TOP_NO1_PARENT,
					ConstantUtil.TOP_NO1_ITEM, begin,
					ConstantUtil.DATE_NUMBER, getActivity());
			// An empty or null page posts nothing and leaves beginPosition alone; the success
			// message is still sent, which lets a load-more see that the offset did not move.
			if (appList != null && appList.size() > 0) {
				// Offset 0 (first load or refresh) replaces tempLists; later offsets append to it.
				// It changes on the main thread, before the message below copies it.
				handler.post(new Runnable() {
					public void run() {
						if (begin == 0) {
							if (!tempLists.isEmpty())
								tempLists.clear();
							tempLists.addAll(appList);
						} else {
							tempLists.addAll(appList);
						}
					}
				});
				// Both branches add the row count: a full page and a short page of 7 rows move the
				// offset from 40 to 40 + DATE_NUMBER and to 47.
				if (appList.size() == ConstantUtil.DATE_NUMBER)
					beginPosition += ConstantUtil.DATE_NUMBER;
				else
					beginPosition += appList.size();
			}
			// Sent while the page is hidden too, so the footers are reset and the data shows on
			// return.
			Message msg = handler.obtainMessage();
			msg.what = LOAD_SUCCESS;
			msg.obj = tempLists;
			handler.sendMessage(msg);
		} catch (SocketTimeoutException e) {
			// -1 never equals an offset, so the end text is not shown after a failed load.
			endingPosition = -1;// 超时设为-1
			handler.sendEmptyMessage(TimeOut);
			e.printStackTrace();
		} catch (MyException e) {
			endingPosition = -1;// 无网设为-1
			handler.sendEmptyMessage(No_NetWork);
			e.printStackTrace();
		} catch (Exception e) {
			// Any other failure is reported as a timeout and leaves endingPosition as onLoad set
			// it.
			handler.sendEmptyMessage(TimeOut);
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		MyLog.i("FragmentOne", "FragmentOne==============onDestroy");
		super.onDestroy();
	}

}
