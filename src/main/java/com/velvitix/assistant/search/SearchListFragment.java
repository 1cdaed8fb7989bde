/*
 * Runs an app search screen: it reads a keyword, fetches pages of matching apps on a background
 * pool, ranks each page by how closely the names match, and passes the results to the main thread
 * through a Handler that refreshes the adapter and the list footer. The view fields are created in
 * initLayoutView during onCreateView, so they exist before onActivityCreated builds the adapter
 * and starts the first load. beginPosition is the paging offset shared by both threads. tempLists
 * collects the pages on the main thread, and eventFlag and endingPosition tell the handler which
 * footer to show.
 */
package com.velvitix.assistant.search;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.TALREVEL.phoneAssistant.R;
import com.velvitix.assistant.adapter.SearchAppAdapter;
import com.velvitix.assistant.erro.MyException;
import com.velvitix.assistant.log.MyLog;
import com.velvitix.assistant.model.AppParse;
import com.velvitix.assistant.net.PhoneAssistantWebService;
import com.velvitix.assistant.util.ConstantUtil;
import com.velvitix.assistant.view.MyListView;

import java.net.SocketTimeoutException;
import java.util.ArrayList;

public class SearchListFragment extends Fragment implements AbsListView.OnScrollListener {
	
	private ImageButton SearchButton;
	
	private EditText searchWords;
	
	private ProgressBar pb;
	private SearchAppAdapter appAdapter;
								
	private View view;
							
	private MyListView listView;
							
	private ArrayList<AppParse> appParsesLists = null;
	
	private ArrayList<AppParse> tempLists = null;
	
	/**
	 * Offset of the next page to request. It moves forward only after a non-empty page, and 0
	 * makes the next page replace the shown results.
	 */
	private int beginPosition = 0;
																						
	/**
	 * Offset captured when a load-more starts, compared with beginPosition once that load
	 * finishes. It is set to -1 after a timeout or a MyException.
	 */
	private int endingPosition = 0;
	
	private int nowBeginPosition=0;
	
	/**
	 * 1 marks a load-more and 2 marks a pull-down refresh. The handler reads it to choose the
	 * follow-up.
	 */
	private int eventFlag = 0;
	
	private String query; // 要查询的内容
	private static final int LOAD_SUCCESS = 1;

	private static final int No_NetWork = 2;
	
	private static final int TimeOut = 3;
	
	/**
	 * Set true before each request and false in every catch branch. The handler reads it to choose
	 * between the error footer and a no-results toast.
	 */
	private boolean net_flag=true;
	
	/**
	 * Raw page from the last request. It is also cleared when a new search starts.
	 */
	private ArrayList<AppParse> appList = null;
	/**
	 * Ranked copy of the current page. It and the three buckets below are reused by every request
	 * and emptied after each merge.
	 */
	private ArrayList<AppParse> list = new ArrayList<AppParse>();
	private ArrayList<AppParse> appNameList = new ArrayList<AppParse>();
    private ArrayList<AppParse> matchList = new ArrayList<AppParse>();
    private ArrayList<AppParse> noMatchList = new ArrayList<AppParse>();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		view = LayoutInflater.from(getActivity()).inflate(R.layout.listview_serach_page, null);
		initLayoutView(view); /** 初始化 */
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Created here rather than in onCreateView because listView must already exist for
		// setAdapter and setmListView.
		tempLists =new ArrayList<AppParse>();
		appParsesLists = new ArrayList<AppParse>();
		appAdapter = new SearchAppAdapter(getActivity());
		listView.setAdapter(appAdapter);
		appAdapter.setmListView(listView);
		
		beginPosition = 0;

		// 向服务器请求数据
		loadServerData();
	}

	private void initLayoutView(View view) {
		// 搜索
		searchWords = (EditText) view.findViewById(R.id.search_Keywords);
		// A query passed in through setQuery before the view is built shows in the box and drives
		// the first load.
		searchWords.setText(query);
		SearchButton = (ImageButton) view.findViewById(R.id.search_button);
		SearchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				query = searchWords.getText().toString().trim();
				if (query != null && !query.equalsIgnoreCase("")) {		
					
					// Restarting at offset 0 makes loadServerAppData replace tempLists instead of
					// appending to it. The new search is neither a load-more nor a refresh.
					beginPosition = 0;	
					eventFlag = 0;
					
					if(appList!=null){
						appList.clear();
					}
					
					if(tempLists == null)
					{
						tempLists = new ArrayList<AppParse>();
					}
					else
					{
						tempLists.clear();
					}
					
					if(appParsesLists == null)
					{
						appParsesLists = new ArrayList<AppParse>();
					}
					else
					{
						appParsesLists.clear();
					}
					
					if(appAdapter == null)
					{
						appAdapter = new SearchAppAdapter(getActivity());
						listView.setAdapter(appAdapter);
						appAdapter.setmListView(listView);
					}
					else
					{
						appAdapter.notifyDataSetChanged();
					}
															
					pb.setVisibility(View.VISIBLE);
					loadServerData();
				} else {
					Toast.makeText(getActivity(), "您输入的搜索内容为空", Toast.LENGTH_SHORT).show();
				}
			}

		});

		listView = (MyListView) view.findViewById(R.id.listview);
		// 为listview注册一个监听
		listView.setonRefreshListener(new MyListView.OnRefreshListener() {

			@Override
			public void onRefresh() { // 下拉刷新
				//刷新-则从第一页开始读取
				eventFlag = 2;
				// The current offset is kept here; paging goes on after the refreshed first page.
				nowBeginPosition = beginPosition;
				beginPosition = 0;
				loadServerData();
				
			}

			@Override
			public void onLoad() { // 加载更多
				// 记录0开始的条数，用于判断是否已经加载所有数据
				listView.showFooter();
				// Example: the offset is 40 when the load starts. If the server returns nothing,
				// beginPosition stays 40, so the handler sees the two values equal and shows the
				// allData end text.
				endingPosition = beginPosition;
				eventFlag = 1;
				loadServerData();

			}
		});
		pb = (ProgressBar) view.findViewById(R.id.pb);
		pb.setVisibility(View.VISIBLE);
	}
	
	/**
	 * 请求服务器数据
	 */
	private void loadServerData() {
		// 在线程池中获取一段数据
		ConstantUtil.getWebDataPool.submit(new Runnable() {

			@Override
			public void run() {
									
				loadServerAppData();
			}
		});
	}
/** 获得数据 */
	private void loadServerAppData() { // 获取所有类型的应用数据
		try {
			if(list!=null&&!list.isEmpty()){
				
				list.clear();
			}
			net_flag=true;
			// Captured as final so the posted Runnable checks the offset this request used, even
			// if beginPosition changes before it runs.
			final int begin = beginPosition;
			appList = PhoneAssistantWebService.getAppList(getQuery(),
					ConstantUtil.TYPE_ALL_PARENT, 
					ConstantUtil.TYPE_ALL_ITEM,
					ConstantUtil.TOP_ALL_PARENT,
					ConstantUtil.TOP_ALL_ITEM,
					begin,
					ConstantUtil.DATE_NUMBER,getActivity());
			if (appList != null && appList.size() > 0) {
				// 名称完全匹配的排最前，其次是包含关键字的，最后是其余结果
				for (AppParse  app: appList) {
                    boolean isNoMatch = true;
                    // Example with query "map": a name of "map" ranks first, "mapbox" second,
                    // "weather" last. Both tests are case-sensitive, and only the equality test
                    // trims the name.
                    if (getQuery().equals(app.getName().trim())) {
						appNameList.add(app);
                        isNoMatch = false;
                    } else if(app.getName().contains(getQuery())) {
						matchList.add(app);
                        isNoMatch = false;
                    }
                    if (isNoMatch) {
						noMatchList.add(app);
                    }
                }
				
				list.addAll(appNameList);
				list.addAll(matchList);
				list.addAll(noMatchList);
				appNameList.clear();
				matchList.clear();
				noMatchList.clear();
				// Offset 0 means a new search or a refresh, so the page replaces the results.
				// Later pages are appended, on the main thread before the message below.
				final ArrayList<AppParse> page = new ArrayList<AppParse>(list);
				handler.post(new Runnable() {
					public void run() {
						if (begin == 0) {
							if (!tempLists.isEmpty()) {
								tempLists.clear();
							}

							tempLists.addAll(page);
						} else {
							tempLists.addAll(page);
						}
					}
				});
				// Example: a full page adds DATE_NUMBER to the offset, and a short page of 7 items
				// adds 7.
				if (appList.size() == ConstantUtil.DATE_NUMBER) {
					beginPosition += ConstantUtil.DATE_NUMBER;
				} else {
					beginPosition += appList.size();
				}
			}
			Message msg = handler.obtainMessage();
			msg.what = LOAD_SUCCESS;
			// The handler receives tempLists itself and copies its contents into appParsesLists.
			msg.obj = tempLists;
			handler.sendMessage(msg);
		} catch (SocketTimeoutException e) { // 连接服务器超时
			net_flag=false;
			// -1 can never equal a real offset, so the handler's end-of-data check cannot pass
			// after this failure.
			endingPosition = -1;
			handler.sendEmptyMessage(TimeOut);
			e.printStackTrace();
		} catch (MyException e) {
			net_flag=false;
			endingPosition = -1;
			handler.sendEmptyMessage(No_NetWork);
			e.printStackTrace();
		} catch (Exception e) {
			net_flag=false;
			handler.sendEmptyMessage(TimeOut);
			e.printStackTrace();
		}

	}
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			// Every outcome hides the spinner and ends both the load-more and pull-refresh states,
			// so the list is never left waiting.
			pb.setVisibility(View.GONE);
			listView.onLoadComplete();
			listView.onRefreshComplete();
			switch (msg.what) {
			case LOAD_SUCCESS:

				// Refilled from the message's list each time, so the adapter always shows the
				// whole accumulated result set.
				appParsesLists.clear();
				appParsesLists
						.addAll((ArrayList<AppParse>) msg.obj);
				appAdapter.setAppParseList(appParsesLists);

				appAdapter.setmListView(listView);
				appAdapter.notifyDataSetChanged();

				if (appParsesLists != null && !appParsesLists.isEmpty()) {
					if (eventFlag == 1) {
						// An unchanged offset means the load-more returned no rows.
						if (endingPosition == beginPosition) {
							listView.setEnd(R.string.allData);
						}
					} else if (eventFlag == 2) {
						if(listView.isError_footer_isShow()){
							listView.remove_Error_Footer();
						}
					}
				} else {
					// The request finished but nothing is displayed, so a stale error footer is
					// removed and a no-results toast is shown.
					if(net_flag){
						if(listView.isError_footer_isShow()){
							listView.remove_Error_Footer();
						}
						Toast.makeText(getActivity(), R.string.no_search, Toast.LENGTH_SHORT).show();
					}else{
						listView.showError_Footer();
					}
				}
				break;

			case No_NetWork:
				// The error footer appears only when nothing is displayed, while the end text
				// reports the failure in every case.
				if (appParsesLists == null || appParsesLists.isEmpty()) {
					listView.showError_Footer();
				}
				listView.setEnd(R.string.no_net);
				break;
			
			case TimeOut:
				if (appParsesLists == null || appParsesLists.isEmpty()) {
					listView.showError_Footer();
				}
				listView.setEnd(R.string.timeout);
				break;
			}
		}
	};

	/**
	 * Read on the pool thread both for the request and for ranking the names.
	 */
	public String getQuery() {
		return query;
	}

	/**
	 * Sets the keyword; it reaches the search box only if called before onCreateView.
	 */
	public void setQuery(String query) {
		this.query = query;
	}
	
	/**
	 * Both scroll callbacks are empty; paging starts from the list's onLoad callback.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}
	
	@Override
	public void onDestroy() {
		MyLog.i("SearchListFragment", "SearchListFragment==============onDestroy");
		super.onDestroy();
	}

}
