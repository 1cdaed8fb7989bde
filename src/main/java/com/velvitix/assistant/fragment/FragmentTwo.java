/*
 * Shows a paged app list with pull-to-refresh, load-more and a one-key batch download. Unlike the
 * first load in onActivityCreated, the first fetch here starts from setUserVisibleHint when the
 * page becomes visible while its list is still empty. A worker on the shared pool calls the web
 * service with the current offset and marks the first app of each type name for a group header. It
 * advances the offset and passes the rows to the main thread through the handler, where tempLists
 * gathers the pages and updateData copies them into the adapter's list. onDestroy drops the
 * adapter, and the handler then ignores later results.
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
import com.velvitix.assistant.adapter.InstallMustAdapter;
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
import java.util.HashSet;
import java.util.Set;

@SuppressLint("NewApi")
public class FragmentTwo extends Fragment implements AbsListView.OnScrollListener {
	private MyListView listView;
	private InstallMustAdapter mustAdapter;
	private ProgressBar pb;
	private boolean isSwitchPage;
	private ArrayList<AppParse> appParsesLists = null;
	private ArrayList<AppParse> tempLists = null;
	/**
	 * Type names already given a header since the last offset-0 load; read and written only on the
	 * worker.
	 */
	private Set<String> set = new HashSet<String>();
	private int beginPosition = 0;
	private int endingPosition = 0;
	private int nowBeginPosition = 0;
	/**
	 * 0 for the first load, 1 for load-more, 2 for refresh; selects the footer handling after a
	 * successful load.
	 */
	private int eventFlag = 0;
	private final static int LOAD_SUCCESS = 1;
	private final static int TimeOut = 3;
	private final static int No_NetWork = 2;
	private TextView oneKeyText;
	private MyAdView myadView;
	private LinearLayout adViewLayout;
	private final static int NORMAL_MODE = 1025;
	private final static int SELECTING_MODE = 1026;
	private int displayMode_no1 = NORMAL_MODE;// 默认为普通模式

	/**
	 * No request starts here; the first fetch waits for setUserVisibleHint.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		tempLists = new ArrayList<AppParse>();
		appParsesLists = new ArrayList<AppParse>();
		mustAdapter = new InstallMustAdapter(getActivity());
		listView.setAdapter(mustAdapter);
		mustAdapter.setmListView(listView);
		mustAdapter.notifyDataSetChanged();
		beginPosition = 0;
	}

	/**
	 * Bound to the main looper because it is created with the fragment, so its UI work runs on the
	 * main thread.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// onDestroy has dropped the adapter: the page is gone
			if (mustAdapter == null) {
				return;
			}
			// Each result ends the progress bar and both the pull and load-more indicators.
			pb.setVisibility(View.GONE);
			listView.onLoadComplete();
			listView.onRefreshComplete();
			switch (msg.what) {
			case LOAD_SUCCESS:
				updateData(msg);
				// No rows after a successful request shows the error footer and keeps the one-key
				// text hidden.
				if (appParsesLists == null) {
					listView.showError_Footer();
				} else if (appParsesLists.isEmpty()) {
					listView.showError_Footer();
				} else {
					oneKeyText.setVisibility(View.VISIBLE);
					if (eventFlag == 1) {// 表示加载更多操作
						// Load-more reached the end when no rows arrived. E.g. offset 40 before
						// and after means the page was empty. After an error endingPosition is -1,
						// which never matches.
						if (endingPosition == beginPosition) {// 判断数据是否到达底部
							listView.setEnd(R.string.allData);
						}
					} else if (eventFlag == 2) {
						// A successful refresh clears an error footer left by a failed load.
						if (listView.isError_footer_isShow()) {
							listView.remove_Error_Footer();
						}
					}
				}
				break;
			case No_NetWork:// 无网络
				// Rows already shown stay on failure; the error footer is added only when the list
				// is still empty.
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

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.listview_generic_page, null);
		initLayoutView(view);
		return view;
	}

	/**
	 * Copies the worker's tempLists into the list the adapter holds, so the adapter never shares
	 * the list that later pages are appended to.
	 */
	private synchronized void updateData(Message msg) {
		// Clearing and refilling keeps the same list instance in the adapter.
		appParsesLists.clear();
		appParsesLists.addAll((ArrayList<AppParse>) msg.obj);
		mustAdapter.setAppParseList(appParsesLists);
		mustAdapter.setmListView(listView);
		mustAdapter.notifyDataSetChanged();
	}

	private void initLayoutView(View view) {
		listView = (MyListView) view.findViewById(R.id.listview);
		// The header layout must exist before the addHeaderView call below.
		myadView = new MyAdView(getActivity(), 1);
		adViewLayout = myadView.getLinearLayout();
		// Added before onActivityCreated attaches the adapter.
		listView.addHeaderView(adViewLayout);
		listView.setAdView(myadView);
		listView.setonRefreshListener(new MyListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// Offset 0 makes the worker clear the type-name set and replace tempLists.
				eventFlag = 2;
				nowBeginPosition = beginPosition;
				beginPosition = 0;
				loadServerData();
			}

			@Override
			public void onLoad() {
				listView.showFooter();
				// Stored so the handler can tell whether this load-more added any rows.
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
				// The selection can still hold apps checked in an earlier round when in normal
				// mode.
				ArrayList<AppParse> selectList = mustAdapter.getmSelectList();
				// 在不同的模式下，显示图标不同
				if (displayMode_no1 == SELECTING_MODE) {
					// 处理选定的下载
					if (selectList.size() > 0) {
						for (int i = 0; i < selectList.size(); i++) {
							AppParse appParse = selectList.get(i);
							Button button = (Button) listView
									.findViewWithTag("button" + appParse.getId());
							// findViewWithTag returns null for rows not on screen, so the stored
							// progress text may be null.
							TextView text = (TextView) listView
									.findViewWithTag("text"
											+ appParse.getId());
							if (button != null)// 当前view正在显示
								button
										.setBackgroundResource(R.drawable.download_ic);
							// Shares the per-app progress text through a static map keyed by app
							// id, created on first use.
							if (ConstantUtil.downLoadTextProgress != null)
								ConstantUtil.downLoadTextProgress.put(appParse
										.getId(), text);
							else {
								ConstantUtil.downLoadTextProgress = new HashMap<Long, TextView>();
								ConstantUtil.downLoadTextProgress.put(appParse
										.getId(), text);
							}
							Intent intent = new Intent();
							Bundle b = new Bundle();
							appParse.setLocalUrl(FunctionUtil.getLocalUrl(
									appParse.getUrl(), getActivity()));
							b.putSerializable("AppParse", appParse);
							intent.putExtras(b);
							intent.setClass(getActivity(),
									DownloadManageService.class);
							// One service request is started per checked app, carrying the app
							// with its local path set.
							getActivity().startService(intent);
						}
					}
					oneKeyText.setText("一键");
					displayMode_no1 = NORMAL_MODE;
					mustAdapter.setIsShowCheckBox(false);
					mustAdapter.setmListView(listView);
					mustAdapter.notifyDataSetChanged();
				} else if (displayMode_no1 == NORMAL_MODE) {
					// 清除选定状态
					for (int i = 0; i < selectList.size(); i++) {
						// Unchecks earlier choices before the checkboxes appear again.
						AppParse appParse = selectList.get(i);
						appParse.setChecked(false);
					}
					oneKeyText.setText("安装");
					displayMode_no1 = SELECTING_MODE;
					mustAdapter.setIsShowCheckBox(true);
					mustAdapter.setmListView(listView);
					mustAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		if (isVisibleToUser) {
			// 当前页面可见
			isSwitchPage = true;
			// Only an empty, already created list triggers a fetch: before onActivityCreated the
			// list is null and nothing is requested, and a page that already has rows is not
			// reloaded on return.
			if ((appParsesLists != null) && (appParsesLists.isEmpty()))
				loadServerData();
			if (myadView != null)
				myadView.setSwitchover(true);
		} else {
			// 当前页面不可见
			isSwitchPage = false; // 放回
			if (myadView != null)
				myadView.setSwitchover(false);
		}
		super.setUserVisibleHint(isVisibleToUser);
	}

	/**
	 * 向服务器申请数据
	 */
	private void loadServerData() {
		// The blocking fetch runs on the shared pool and reports back only through the handler.
		ConstantUtil.getWebDataPool.submit(new Runnable() {
			@Override
			public void run() {
				loadServerAppData();
			}
		});
	}

	private void loadServerAppData() {
		try {
			// Kept for the posted runnable, which runs after beginPosition has moved.
			final int begin = beginPosition;
			final ArrayList<AppParse> appList = PhoneAssistantWebService.getAppList(
					"", ConstantUtil.TYPE_ALL_PARENT,
					ConstantUtil.TYPE_ALL_ITEM,
					ConstantUtil.TOP_NECESSARY_PARENT,
					ConstantUtil.TOP_NECESSARY_ITEM, begin,
					ConstantUtil.DATE_NUMBER, getActivity());
			// A first load or refresh starts header grouping over; later pages keep the set, so a
			// type that continues from the previous page gets no second header.
			if (beginPosition == 0) {
				set.clear();
			}
			if (appList != null && appList.size() > 0) {
				for (int i = 0; i < appList.size(); i++) {
					AppParse temp = appList.get(i);
					// Only the first app of each type name in the session is flagged: names A, A,
					// B give headers on the first A and on B.
					if (!set.contains(temp.getTypeName())) {
						temp.setShowTop(true);
						set.add(temp.getTypeName());
					}
				}
				// Offset 0 replaces tempLists; later offsets append. It changes on the main thread,
				// before the message below copies it.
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

				// Either branch adds the row count, so an empty page leaves the offset where
				// onLoad recorded it and the handler shows the end text.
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
			// -1 never matches an offset, which keeps the end text from showing after a failure.
			endingPosition = -1;// 超时设为-1
			handler.sendEmptyMessage(TimeOut);
			e.printStackTrace();
		} catch (MyException e) {
			endingPosition = -1;// 无网设为-1
			handler.sendEmptyMessage(No_NetWork);
			e.printStackTrace();
		} catch (Exception e) {
			// Other failures are shown as a timeout and leave endingPosition unchanged.
			handler.sendEmptyMessage(TimeOut);
			e.printStackTrace();
		}
	}

	/**
	 * Both scroll callbacks do nothing.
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
		// Clears the adapter's cache and nulls it, which is the signal the handler checks to drop
		// later results.
		if(mustAdapter!=null){
			mustAdapter.clearCache();
			mustAdapter=null;
		}
		super.onDestroy();
	}


}
