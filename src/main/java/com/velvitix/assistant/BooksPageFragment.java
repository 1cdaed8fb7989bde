/*
 * Shows a paged list of e-book entries and lets the user queue several of them for download at
 * once. Each fetch runs on ConstantUtil.getWebDataPool through loadServerData and appends to
 * tempLists, moving beginPosition forward. The handler then copies tempLists into the adapter's
 * list and sets the list footers. eventFlag records whether the user asked to load more (1) or to
 * refresh (2), and the handler reads it. The same one-key text view toggles between a checkbox
 * selection mode and a confirm step that starts DownloadManageService for each checked item.
 */
package com.velvitix.assistant;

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
import com.velvitix.assistant.adapter.GeneralSoftwareAdapter;
import com.velvitix.assistant.erro.MyException;
import com.velvitix.assistant.model.AppParse;
import com.velvitix.assistant.net.PhoneAssistantWebService;
import com.velvitix.assistant.search.SearchPageActivity;
import com.velvitix.assistant.service.DownloadManageService;
import com.velvitix.assistant.util.ConstantUtil;
import com.velvitix.assistant.util.FunctionUtil;
import com.velvitix.assistant.view.MyListView;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;

public class BooksPageFragment extends Fragment implements AbsListView.OnScrollListener{
	private final static int LOAD_SUCCESS = 1;
	private static final int No_NetWork = 2;// 无网络
	private static final int TimeOut = 3;// 超时
	private static final int SELECTING_MODE = 1026; // 多选模式 可选择下载
	private static final int NORMAL_MODE = 1025; // 一般模式 默认
	
	private TextView textView;
	private Button button;
	private LinearLayout personInfo,search;
	// 图标一键下载
	private TextView oneKeyText;
	
	private MyListView listView;
	private ProgressBar bar;
	private GeneralSoftwareAdapter softwareAdapter;
	// 数据集合
	private ArrayList<AppParse> appParsesLists = null;
	// 临时数据集合
	private ArrayList<AppParse> tempLists = null;
	// 记录当前位置
	private int beginPosition = 0;
	// 加载更多前记录的位置
	private int endingPosition = 0;
	private int nowBeginPosition = 0;
	// 事件标志 1:加载更多 2:下拉刷新
	private int eventFlag = 0;
	// 当前显示模式
	private int displayMode_no1 = NORMAL_MODE;
	
	/**
	 * Work-pool results reach the views only through these messages. Every message first hides the
	 * progress bar and ends both the loading and refreshing states, including on failure.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {

			bar.setVisibility(View.GONE);
			listView.onLoadComplete();
			listView.onRefreshComplete();
			
			switch (msg.what) {
			case LOAD_SUCCESS: {

				// msg.obj is tempLists itself, which the worker thread keeps appending to. Copying
				// it lets the adapter keep its own list.
				appParsesLists.clear();
				appParsesLists.addAll((ArrayList<AppParse>) msg.obj);
				softwareAdapter.setAppParseList(appParsesLists);
				softwareAdapter.setmListView(listView);

				if (appParsesLists != null && !appParsesLists.isEmpty()) {

					oneKeyText.setVisibility(View.VISIBLE);
					// 通知数据源更新
					softwareAdapter.notifyDataSetChanged();

					if (eventFlag == 1) {
						// onLoad saved the old beginPosition in endingPosition. If the fetch added
						// nothing, the two are equal and the footer shows the all-data text. For
						// example, both are 20 after an empty page, while a page of 10 moves
						// beginPosition to 30.
						if (endingPosition == beginPosition) {
							listView.setEnd(R.string.allData);
						}

					} else if (eventFlag == 2) {

						if (listView.isError_footer_isShow()) {
							listView.remove_Error_Footer();
						}
					}

				} else {
					// An empty result after a fetch shows the error footer instead of rows.
					listView.showError_Footer();
				}

				break;
			}

			case No_NetWork: {

				// When rows are already shown they stay in place, and only the footer text reports
				// the failure.
				if (appParsesLists == null || appParsesLists.isEmpty()) {
					listView.showError_Footer();
				}

				listView.setEnd(R.string.no_net);
				break;
			}
			case TimeOut: {

				if (appParsesLists == null || appParsesLists.isEmpty()) {
					listView.showError_Footer();
				}

				listView.setEnd(R.string.timeout);
				break;
			}
			default:
				break;
			}

		}

	};
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Runs after onCreateView under the Fragment lifecycle, so listView is already found when
		// the adapter is attached and the first load starts.
		super.onActivityCreated(savedInstanceState);
		
		tempLists = new ArrayList<AppParse>();
		appParsesLists = new ArrayList<AppParse>();
		softwareAdapter = new GeneralSoftwareAdapter(getActivity(),"BooksPageFragment");
		
		listView.setAdapter(softwareAdapter);
		// 设置适配器listView
		softwareAdapter.setmListView(listView);

		// A position of zero makes the first fetch replace tempLists rather than append to it.
		beginPosition = 0;
		loadServerData();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.children_fragment, null);
		initLayoutView(view);
		return  view;
	}
	

	private void initLayoutView(View view){
		textView = (TextView)view.findViewById(R.id.title_text);
		textView.setText("电子书");
		FunctionUtil.setTypeface(textView, getActivity());
		button = (Button)view.findViewById(R.id.leftButton);
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MyApplication.getInstance().getSlidingMenu().showMenu();
				
			}
		});
		
		personInfo = (LinearLayout)view.findViewById(R.id.person);
		personInfo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MyApplication.getInstance().getSlidingMenu().showContent();
				MyApplication.getInstance().getSlidingMenu().showSecondaryMenu();
			}
		});
		
		search = (LinearLayout)view.findViewById(R.id.search);
		search.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(getActivity(), SearchPageActivity.class);
				startActivity(i);
			}
		});
		
		listView = (MyListView)view.findViewById(R.id.listview);
		// Pull-to-refresh resets beginPosition to 0 so the next fetch rebuilds the list from the
		// start. Load-more keeps the current position and records it for the handler's end-of-data
		// check.
		listView.setonRefreshListener(new MyListView.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				eventFlag = 2;
				nowBeginPosition = beginPosition;
				beginPosition = 0;
				loadServerData();
			}

			@Override
			public void onLoad() {
				listView.showFooter();
				endingPosition = beginPosition;
				eventFlag = 1;
				loadServerData();
				
			}
		});
		
		bar = (ProgressBar)view.findViewById(R.id.bar);
		bar.setVisibility(View.VISIBLE);
		// 图标一键下载
		oneKeyText = (TextView) view.findViewById(R.id.one_key_text);
		oneKeyText.setVisibility(View.GONE);
		oneKeyText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				ArrayList<AppParse> selectList = softwareAdapter
						.getmSelectList();
				AppParse appParse;
				// In selecting mode a second tap confirms the choice. It downloads every checked
				// item and then goes back to normal mode.
				if (displayMode_no1 == SELECTING_MODE) {

					if (selectList.size() > 0) {

						for (int i = 0; i < selectList.size(); i++) {
							appParse = selectList.get(i);

							// Row views are looked up by the tags "button" + id and "text" + id. A
							// row that isn't currently in the list returns null, so the button is
							// only restyled when it is found.
							Button button = (Button) listView
									.findViewWithTag("button"
											+ appParse.getId());
							TextView text = (TextView) listView
									.findViewWithTag("text" + appParse.getId());

							if (button != null) {

								button.setBackgroundResource(R.drawable.download_ic);
							}

							// The text view is registered in a shared static map keyed by item id.
							// The map is created on first use.
							if (ConstantUtil.downLoadTextProgress != null) {

								ConstantUtil.downLoadTextProgress.put(
										appParse.getId(), text);

							} else {

								ConstantUtil.downLoadTextProgress = new HashMap<Long, TextView>();
								ConstantUtil.downLoadTextProgress.put(
										appParse.getId(), text);
							}

							// 启动文件下载服务
							Intent intent = new Intent();
							Bundle b = new Bundle();
							// The local path is set on the item before it is serialized into the
							// service intent under the key "AppParse".
							appParse.setLocalUrl(FunctionUtil.getLocalUrl(
									appParse.getUrl(), getActivity()));
							b.putSerializable("AppParse", appParse);
							intent.putExtras(b);
							intent.setClass(getActivity(),
									DownloadManageService.class);
							getActivity().startService(intent);
						}
					}

					oneKeyText.setText("一键");
					displayMode_no1 = NORMAL_MODE;
					softwareAdapter.setIsShowCheckBox(false);
					softwareAdapter.setmListView(listView);
					softwareAdapter.notifyDataSetChanged();

				} else if (displayMode_no1 == NORMAL_MODE) {

					// Entering selecting mode first unchecks whatever the adapter still holds as
					// selected from an earlier round.
					for (int i = 0; i < selectList.size(); i++) {
						appParse = selectList.get(i);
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
	
	/**
	 * 后台任务加载应用程序数据
	 */
	private void loadServerData() {

		// The fetch runs on the shared pool off the UI thread. Results come back only through
		// handler.
		ConstantUtil.getWebDataPool
				.submit(new Runnable() {

					@Override
					public void run() {

						loadServerAppData();
					}
				});
	}
	
	/**
	 * 加载应用程序数据
	 */
	private void loadServerAppData() {
		try {
			// beginPosition is the offset into the server list. It is read here on the worker
			// thread while the UI callbacks may change it.
			ArrayList<AppParse> appList = PhoneAssistantWebService.getAppList("",
					ConstantUtil.TYPE_EBOOK_PARENT,
					ConstantUtil.TYPE_EBOOK_TYPE,
					ConstantUtil.TYPE_EBOOK_TOPPARENT,
					ConstantUtil.TYPE_EBOOK_TOP,
					beginPosition, ConstantUtil.TYPE_NUM, getActivity());
			if (appList != null && appList.size() > 0) {

				// A zero offset, as on the first load or a refresh, replaces the old rows. Any
				// other offset appends the page.
				if (beginPosition == 0) {

					if (!tempLists.isEmpty()) {
						tempLists.clear();
					}

					tempLists.addAll(appList);

				} else {

					tempLists.addAll(appList);
				}

				// Both branches add the page size, because the first runs only when the size
				// equals DATE_NUMBER. For example, a page of 7 moves the offset from 20 to 27.
				if (appList.size() == ConstantUtil.DATE_NUMBER) {

					beginPosition += ConstantUtil.DATE_NUMBER;

				} else {

					beginPosition += appList.size();
				}
			}

			// The message is sent even when the page is empty or null. The handler then shows
			// tempLists unchanged.
			Message msg = handler.obtainMessage();
			msg.what = LOAD_SUCCESS;
			msg.obj = tempLists;
			handler.sendMessage(msg);

		} catch (SocketTimeoutException e) {

			// -1 is never a valid offset, so it cannot match beginPosition.
			endingPosition = -1;
			handler.sendEmptyMessage(TimeOut);
			e.printStackTrace();
		} catch (MyException e) {

			endingPosition = -1;
			handler.sendEmptyMessage(No_NetWork);
			e.printStackTrace();
		} catch (Exception e) {
			// Other failures end the loading states with the time-out text, as a failed call does.
			handler.sendEmptyMessage(TimeOut);
			e.printStackTrace();
		}

	}

	/**
	 * Both scroll callbacks are empty. Paging is driven by MyListView's onLoad callback instead.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
		
	}
}
