/*
 * Shows a paged list of apps from the server's TOP_NEWSTORE listing under an ad header, with
 * pull-to-refresh, loading more at the bottom and a one-key mode for downloading several ticked
 * apps at once. Fetches run on the shared pool in loadServerAppData. Each fetch posts its page
 * into tempLists on the main thread and then sends one message, whose handler copies tempLists
 * into appParsesLists and sets the footers. beginPosition holds the next server offset across
 * calls. onDestroy clears the adapter's cache and drops it, after which the handler ignores any
 * late result.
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
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.TALREVEL.phoneAssistant.R;
import com.velvitix.assistant.adapter.LastNewAppAdapter;
import com.velvitix.assistant.erro.MyException;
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

/**
 * 最新上架
 *
 */
@SuppressLint("NewApi")
public class FragmentFour extends Fragment implements AbsListView.OnScrollListener {
	private LastNewAppAdapter softwareAdapter;
	// 存储应用列表对象
	private ArrayList<AppParse> appParsesLists = null;
	/**
	 * Filled on the main thread with the worker's pages and handed over as msg.obj. updateData
	 * copies it into appParsesLists, so the adapter never holds this list.
	 */
	private ArrayList<AppParse> tempLists = null;
	private MyListView listView;
	// 完成度
	private ProgressBar pb;
	// 广告控件
	private MyAdView myadView;
	private LinearLayout adViewLayout;
	// 一键控件
	private TextView oneKeyText;
	// 记录下一次起点位置
	private int beginPosition = 0;
	/**
	 * Set by onLoad to the offset being requested. The handler compares it with beginPosition
	 * after the fetch: equal means the page was empty and the list has ended. A timeout or network
	 * error sets it to -1 so it cannot match.
	 */
	private int endingPosition = 0;
	/**
	 * Offset saved by pull-to-refresh.
	 */
	private int nowBeginPosition = 0;
	/**
	 * 0 before any user action, 1 for load-more and 2 for pull-to-refresh; it selects the footer
	 * handling after a successful load.
	 */
	private int eventFlag = 0;
	private static final int LOAD_SUCCESS = 0x01;
	private static final int No_NetWork = 0x02;
	private static final int TimeOut = 0x03;

	/**
	 * One-key states: in NORMAL a click shows check boxes, and in SELECTING a click downloads the
	 * ticked apps and goes back to NORMAL.
	 */
	private static final int NORMAL_MODE = 0x401;
	private static final int SELECTING_MODE = 0x402;
	private int displayMode_no1 = NORMAL_MODE;
	// 判断页面是不是切换页面
	private boolean isSwitchPage;

	/**
	 * Runs on the main thread; loadServerAppData posts its list merge here before the message, so
	 * the merge is applied first.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// onDestroy has dropped the adapter: the page is gone
			if (softwareAdapter == null)
				return;
			// 隐藏进度条
			pb.setVisibility(android.view.View.GONE);
			// 恢复底部布局的内容
			listView.onLoadComplete();
			// 刷新Listview
			listView.onRefreshComplete();
			// Every outcome first ends the progress bar and both list loading states, so no
			// spinner stays on after an error.
			switch (msg.what) {
			case LOAD_SUCCESS:
				updateData(msg);
				if (appParsesLists != null && !appParsesLists.isEmpty()) {
					oneKeyText.setVisibility(View.VISIBLE);
					// Example: onLoad at offset 60 stores endingPosition 60; an empty page keeps
					// beginPosition at 60, and the all-data end is shown.
					if (eventFlag == 1) {
						// 如果下一页的开始位置等于上一次的开始位置，则说明是全部数据
						if (endingPosition == beginPosition)
							listView.setEnd(R.string.allData);
					} else if (eventFlag == 2) {
						// After a refresh succeeds, an error footer from an earlier failure is
						// removed.
						if (listView.isError_footer_isShow())
							listView.remove_Error_Footer();
					}
				} else {
					// 显示错误页
					listView.showError_Footer();
				}
				break;
			case No_NetWork:
				// The error footer replaces only an empty list; loaded rows stay, and the end text
				// shows the network problem.
				if (appParsesLists == null || appParsesLists.isEmpty())
					listView.showError_Footer();
				listView.setEnd(R.string.no_net);
				break;
			case TimeOut:
				if (appParsesLists == null || appParsesLists.isEmpty())
					listView.showError_Footer();
				listView.setEnd(R.string.timeout);
			}
		}
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Starting both lists empty lets setUserVisibleHint start the first load by testing
		// appParsesLists.isEmpty().
		tempLists = new ArrayList<AppParse>();
		appParsesLists = new ArrayList<AppParse>();
		// 给ListView设置这个适配器
		softwareAdapter = new LastNewAppAdapter(getActivity());
		// The adapter gets the list view before it is set on it, the reverse of the order used in
		// updateData.
		softwareAdapter.setmListView(listView);
		listView.setAdapter(softwareAdapter);
		softwareAdapter.notifyDataSetChanged();
		beginPosition = 0;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.listview_generic_page, null);
		initLayoutView(view);
		return view;
	}

	/**
	 * Called from the handler. Refilling the same appParsesLists object means the adapter always
	 * shows a copy of tempLists, never tempLists itself.
	 */
	private synchronized void updateData(Message msg) {
		// 更新数据
		appParsesLists.clear();
		appParsesLists.addAll((ArrayList<AppParse>) msg.obj);
		softwareAdapter.setAppParseList(appParsesLists);
		softwareAdapter.setmListView(listView);
		softwareAdapter.notifyDataSetChanged();

	}

	/**
	 * 初始化页面
	 */
	private void initLayoutView(View view) {
		listView = (MyListView) view.findViewById(R.id.listview);
		// The ad view's layout is added as the list header, and the list also keeps a reference to
		// the ad view.
		myadView = new MyAdView(getActivity(), 3);
		adViewLayout = myadView.getLinearLayout();
		listView.addHeaderView(adViewLayout);
		listView.setAdView(myadView);
		// 监听ListView的滑动事件
		listView.setonRefreshListener(new MyListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				eventFlag = 2;
				// 记录当前起点位置
				nowBeginPosition = beginPosition;
				// Resetting to 0 makes loadServerAppData clear tempLists and store the first page.
				beginPosition = 0;
				// 加载网络数据
				loadServerData();
			}

			@Override
			public void onLoad() {
				// 显示底部的进度布局
				listView.showFooter();
				endingPosition = beginPosition;
				eventFlag = 1;
				loadServerData();
			}
		});
		// 显示进度条
		pb = (ProgressBar) view.findViewById(R.id.pb);
		pb.setVisibility(View.VISIBLE);
		// oneKey
		oneKeyText = (TextView) view.findViewById(R.id.one_key_text);
		oneKeyText.setVisibility(View.GONE);
		// 点击一键切换下载模式
		oneKeyText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ArrayList<AppParse> selectList = softwareAdapter
						.getmSelectList();
				// 一键下载
				if (displayMode_no1 == SELECTING_MODE) {
					// Each ticked app gets the download icon on its row button, its progress text
					// registered in the shared downLoadTextProgress map by app id, a local path,
					// and a DownloadManageService start carrying the app under "AppParse".
					if (selectList.size() > 0) {
						for (int i = 0; i < selectList.size(); i++) {
							AppParse appParse = selectList.get(i);
							final Button button = (Button) listView
									.findViewWithTag("button" + appParse.getId());
							final TextView text = (TextView) listView
									.findViewWithTag("text" + appParse.getId());
							if (button != null) {
								button.setBackgroundResource(R.drawable.download_ic);
							}
							if (ConstantUtil.downLoadTextProgress != null) {
								ConstantUtil.downLoadTextProgress.put(
										appParse.getId(), text);
							} else {
								// The shared map is created on first use when no code has set it
								// yet.
								ConstantUtil.downLoadTextProgress = new HashMap<>();
								ConstantUtil.downLoadTextProgress.put(
										appParse.getId(), text);
							}
							Intent intent = new Intent();
							Bundle b = new Bundle();
							// 给localUrl赋值
							appParse.setLocalUrl(FunctionUtil.getLocalUrl(
									appParse.getUrl(), getActivity()));
							b.putSerializable("AppParse", appParse);
							intent.putExtras(b);
							intent.setClass(getActivity(),
									DownloadManageService.class);
							getActivity().startService(intent);

						}
					}
					// 普通模式
					oneKeyText.setText("一键");
					// The page returns to normal mode after a download click even when nothing was
					// ticked.
					displayMode_no1 = NORMAL_MODE;
					softwareAdapter.setIsShowCheckBox(false);
					softwareAdapter.setmListView(listView);
					softwareAdapter.notifyDataSetChanged();
				}

				else if (displayMode_no1 == NORMAL_MODE) {
					// 选择模式,清除以前的选中状态
					for (int i = 0; i < selectList.size(); i++) {
						// Earlier ticks are cleared so each selection round starts empty.
						AppParse appParse = selectList.get(i);
						appParse.setChecked(false);
					}
					oneKeyText.setText("安装");
					displayMode_no1 = SELECTING_MODE;
					softwareAdapter.setIsShowCheckBox(true);
					softwareAdapter.setmListView(listView);
					softwareAdapter.notifyDataSetChanged();
				}
			}
		});

	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		// myadView and appParsesLists may still be null here, because this can run before
		// onCreateView and onActivityCreated.
		if (isVisibleToUser) {
			isSwitchPage = true;
			// A fetch starts only when the list exists and is empty; a page that already has rows
			// is not reloaded on return.
			if (appParsesLists != null && appParsesLists.isEmpty()) {
				loadServerData();
			}
			if (myadView != null)
				myadView.setSwitchover(true);
		} else {
			isSwitchPage = false;
			if (myadView != null)
				myadView.setSwitchover(false);
		}
		super.setUserVisibleHint(isVisibleToUser);
	}

	private void loadServerData() {
		// Fetches go to the shared pool, and results reach the UI only through handler.
		ConstantUtil.getWebDataPool.submit(new Runnable() {
			public void run() {
				loadServerAppData();
			}
		});
	}

	/**
	 * 加载软件数据，并通知界面更新
	 */
	private void loadServerAppData() {
		try {
			// 获取应用列表
			final int begin = beginPosition;
			// The request uses begin, read once, so the posted merge below uses the same offset
			// even if beginPosition changes meanwhile.
			final ArrayList<AppParse> list = PhoneAssistantWebService.getAppList("",
					ConstantUtil.TYPE_ALL_PARENT, ConstantUtil.TYPE_ALL_ITEM,
					ConstantUtil.TOP_NEWSTORE_PARENT,
					ConstantUtil.TOP_NEWSTORE_ITEM, begin,
					ConstantUtil.DATE_NUMBER, getActivity());
			if (list != null && list.size() > 0) {
				// tempLists changes on the main thread, before the message below copies it
				handler.post(new Runnable() {
					public void run() {
						// 第一次进入
						if (begin == 0) {
							if (!tempLists.isEmpty()) {
								tempLists.clear();
							}
							tempLists.addAll(list);
						}
						// 继续上拉加载更多
						else {
							tempLists.addAll(list);
						}
					}
				});
				// Either branch adds list.size(), because the first runs only when the sizes are
				// equal; a page of 5 moves the offset on by 5.
				if (list.size() == ConstantUtil.DATE_NUMBER)
					beginPosition += ConstantUtil.DATE_NUMBER;
				else
					beginPosition += list.size();
			}
			// Sent while the page is hidden too, so the footers are reset and the data shows on
			// return.
			Message msg = handler.obtainMessage();
			msg.what = LOAD_SUCCESS;
			msg.obj = tempLists;
			handler.sendMessage(msg);
		} catch (SocketTimeoutException e) {
			endingPosition = -1;
			handler.sendEmptyMessage(TimeOut);
			e.printStackTrace();
		} catch (MyException e) {
			endingPosition = -1;
			handler.sendEmptyMessage(No_NetWork);
			e.printStackTrace();
		} catch (Exception e) {
			// Other exceptions also show the timeout text, and they leave endingPosition
			// unchanged.
			handler.sendEmptyMessage(TimeOut);
			e.printStackTrace();
		}
	}

	/**
	 * Paging does not use scroll events; MyListView's onLoad callback triggers it.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onDestroy() {
		// Clearing the cache and nulling the adapter makes the handler drop any fetch result that
		// arrives after this.
		if (softwareAdapter != null) {
			softwareAdapter.clearCache();
			softwareAdapter = null;
		}
		super.onDestroy();
	}
}
