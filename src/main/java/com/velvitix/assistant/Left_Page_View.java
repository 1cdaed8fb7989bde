/*
 * Displays a pull-to-refresh app list for one type, fetched page by page from
 * PhoneAssistantWebService. loadServerData queues loadServerAppData on
 * ConstantUtil.getWebDataPool; that call appends to tempLists and advances beginPosition, then
 * posts a message to handler. The handler copies the data into the adapter and picks footer text
 * from eventFlag, beginPosition and endingPosition, which the refresh and load-more callbacks set
 * before each fetch. A one-key label toggles the adapter into checkbox mode, and a second press
 * starts DownloadManageService for each checked app.
 */
package com.velvitix.assistant;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.TALREVEL.phoneAssistant.R;
import com.velvitix.assistant.adapter.LeftPageAdapter;
import com.velvitix.assistant.erro.MyException;
import com.velvitix.assistant.model.AppParse;
import com.velvitix.assistant.net.PhoneAssistantWebService;
import com.velvitix.assistant.service.DownloadManageService;
import com.velvitix.assistant.util.ConstantUtil;
import com.velvitix.assistant.util.FunctionUtil;
import com.velvitix.assistant.view.MyListView;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;

public class Left_Page_View extends FrameLayout implements
		AbsListView.OnScrollListener {

	// 下面声明一些使用的常量数
	private static final int No_NetWork = 2;
	/**
	 * Mode of the one-key label: NORMAL_MODE shows "一键" and no checkboxes, SELECTING_MODE shows
	 * "安装" with checkboxes.
	 */
	private static final int NORMAL_MODE = 0x401;//一般模式
	private static final int SELECTING_MODE = 0x402;//从一般模式切换过来时{一键按钮显示的是安装}
	//和一些控件
	private LeftPageAdapter leftPageAdapter;
	private MyListView listView;
	private ProgressBar bar;
	private Context mContext;
	private long appTypeParentID;// 应用的父类型ID
	private long topID;// 精品所对应的子类型（医疗健康...）
	private long topParentID;//精品所对应的父类型ID
	private TextView oneKeyText;// 一键安装按钮
	/**
	 * Message codes for handler, together with No_NetWork; all three are distinct.
	 */
	private static final int LOAD_SUCCESS = 0x001;
	private static final int TimeOut = 0x003;
	/**
	 * Read and set by LeftPageFragment's tab click so each page fetches once on first display.
	 */
	private boolean loaddate;//是否加载数据
	private ArrayList<AppParse> appParsesLists = null;// 应用列表的集合--向用户展现
	/**
	 * Written on the pool thread and passed by reference in the message; handler copies it into
	 * appParsesLists before use.
	 */
	private ArrayList<AppParse> tempLists = null;// 从服务得到的数据的临时集合
	//初始化时应用在服务器的起始位置
	private int beginPosition = 0;
	//加载数据的时候 终止位置
	private int endingPosition = 0;
	//当数据刷新时显示数据保留数据使用
	private int nowBeginPosition = 0;
	//0,正常  1加载更多 ,2刷新数据
	private int eventFlag = 0;
	// 记录一键安装的 模式(通过是安装模式还是显示素有应用，而在即接口显示复选框和一键安装的text)
	private int displayMode_no1 = NORMAL_MODE;
	
	
	
	/**
	 * Sets up nothing beyond the FrameLayout itself.
	 */
	public Left_Page_View(Context context){
		super(context);
	}
	/**
	 * 带参的构造函数
	 * @param context
	 * @param appTypeParentID
	 * @param topParentID
	 * @param topID
	 * @param flag 是否立即加载数据
	 */
	public Left_Page_View(Context context, long appTypeParentID, long topParentID, long topID,boolean flag) {
		// handler is a field initialiser, so it already exists when the constructor calls
		// loadServerData.
		super(context);
		// Load the layout
		inflate(context, R.layout.left_page_view, this);
		this.mContext = context;
		this.appTypeParentID = appTypeParentID;
		this.topParentID = topParentID;
		this.topID = topID;
		// With flag true the first page is requested at the end of this constructor.
		this.loaddate = flag;
		
		initLayoutView();
		tempLists = new ArrayList<AppParse>();
		appParsesLists = new ArrayList<AppParse>();
		leftPageAdapter = new LeftPageAdapter(mContext,appTypeParentID, topParentID);
		listView.setAdapter(leftPageAdapter);
		leftPageAdapter.setmListView(listView);

		beginPosition = 0;
		
		if(loaddate){
			//加载数据
			loadServerData();
		}
		
	}
	
	/**
	 * Inflates the layout only; listView, the adapter and both lists stay null with this
	 * constructor.
	 */
	public Left_Page_View(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(context, R.layout.left_page_view, this);
		
	}

	

	public boolean isLoaddate() {
		return loaddate;
	}
	public void setLoaddate(boolean loaddate) {
		this.loaddate = loaddate;
	}
	private void initLayoutView() {
		listView = (MyListView) this.findViewById(R.id.listview);
		
		// Refresh resets the offset to 0, so the next fetch replaces tempLists; load more keeps
		// the offset, so it appends.
		listView.setonRefreshListener(new MyListView.OnRefreshListener() {

			public void onRefresh() {
				// The offset is saved and reset to 0 so the fetch reloads from the start.
				eventFlag = 2;
				nowBeginPosition = beginPosition;
				beginPosition = 0;
				loadServerData();
			}
			
			@Override
			public void onLoad() {
				listView.showFooter();
				// Saves the offset before fetching so handler can tell whether load more brought
				// anything new.
				endingPosition = beginPosition;
				// 根据事件来确定显示下啦刷新一刷新更多
				eventFlag = 1;
				loadServerData();
			}
		});
		bar = (ProgressBar) findViewById(R.id.bar);
		// The bar stays visible until the first message of any kind reaches handler.
		bar.setVisibility(View.VISIBLE);
		//初始化一键安装的按钮
		oneKeyText = (TextView) findViewById(R.id.one_key_text);
		// Hidden until a load returns a non-empty list.
		oneKeyText.setVisibility(View.GONE);
		
		
		//给oneKeyText设置时间监听事件
		oneKeyText.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				ArrayList<AppParse> selectList = leftPageAdapter
						.getmSelectList();
				// Second press: starts a download for each checked app, then returns to
				// NORMAL_MODE whether or not anything was checked.
				if (displayMode_no1 == SELECTING_MODE) {
					if (selectList.size() > 0) {
						for (int i = 0; i < selectList.size(); i++) {
							AppParse appParse = selectList.get(i);
							// Rows are found by the tags "button" plus id and "text" plus id; a
							// row not currently shown gives null, so its button is not restyled.
							Button button = (Button) listView
									.findViewWithTag("button"
											+ appParse.getId());
							TextView text = (TextView) listView
									.findViewWithTag("text"
											+ appParse.getId());
							if (button != null) {
								button.setBackgroundResource(R.drawable.download_ic);
							}
							// The text view is stored under the app id in the shared map, which is
							// created on first use.
							if (ConstantUtil.downLoadTextProgress != null) {
								ConstantUtil.downLoadTextProgress.put(
										appParse.getId(), text);
							} else {
								ConstantUtil.downLoadTextProgress = new HashMap<>();
								ConstantUtil.downLoadTextProgress.put(
										appParse.getId(), text);
							}
							Intent intent = new Intent();
							Bundle b = new Bundle();
							// The local path is set on the AppParse before it is serialised into
							// the intent.
							appParse.setLocalUrl(FunctionUtil.getLocalUrl(
									appParse.getUrl(), mContext));
							b.putSerializable("AppParse", appParse);
							intent.putExtras(b);
							intent.setClass(mContext,
									DownloadManageService.class); 
							mContext.startService(intent);
						}
					}
					// 把一键按钮恢复
					oneKeyText.setText("一键");
					displayMode_no1 = NORMAL_MODE;
					leftPageAdapter.setIsShowCheckBox(false);
					leftPageAdapter.setmListView(listView);
					leftPageAdapter.notifyDataSetChanged();
					return;
				}
				// First press: clears the checked flags left from an earlier round, then shows
				// checkboxes.
				if (displayMode_no1 == NORMAL_MODE) {
					for (int i = 0; i < selectList.size(); i++) {
						AppParse appParse = selectList.get(i);
						appParse.setChecked(false);
					}
					oneKeyText.setText("安装");
					displayMode_no1 = SELECTING_MODE;
					leftPageAdapter.setIsShowCheckBox(true);
					leftPageAdapter.setmListView(listView);
					leftPageAdapter.notifyDataSetChanged();
					return;
				}

			}
		});
	}

	public void loadServerData() {

		// The fetch runs on the pool so the network call stays off the thread that owns handler.
		ConstantUtil.getWebDataPool.submit(new Runnable() {

			@Override
			public void run() {
				loadServerAppData();
			}
		});
	}

	private void loadServerAppData() {
		try {
			// Requests ConstantUtil.DATE_NUMBER items starting at beginPosition.
			ArrayList<AppParse> temp = PhoneAssistantWebService.getAppList("",
					appTypeParentID, ConstantUtil.TYPE_ALL_ITEM, topParentID,
					topID, beginPosition, ConstantUtil.DATE_NUMBER, mContext);
			// An empty or null result leaves tempLists and beginPosition unchanged, but a
			// LOAD_SUCCESS message is still sent.
			if (temp != null && temp.size() > 0) {
				// 如果为初始化或是刷新
				if (beginPosition == 0) {
					if (!tempLists.isEmpty()) {
						tempLists.clear();
					}
					tempLists.addAll(temp);
				} else {
					// 加载更多，追加数据
					tempLists.addAll(temp);
				}

				// Both branches add temp.size(); with a page size of 10, a full first page moves
				// the offset from 0 to 10 and a later page of 4 moves it to 14.
				if (temp.size() == ConstantUtil.DATE_NUMBER) {
					beginPosition = beginPosition + ConstantUtil.DATE_NUMBER;
				} else {
					beginPosition = beginPosition + temp.size();
				}
			}
			// 加载完数据之后显示数据
			Message msg = handler.obtainMessage();
			msg.what = LOAD_SUCCESS;
			// handler receives tempLists itself, not a copy.
			msg.obj = tempLists;
			handler.sendMessage(msg);
		} catch (SocketTimeoutException e) {
			// -1 can never equal beginPosition, which does not go negative, so the end-of-data
			// tests in handler stay false until onLoad sets it again.
			endingPosition = -1;
			handler.sendEmptyMessage(TimeOut);
			e.printStackTrace();

		} catch (MyException e) {
			endingPosition = -1;
			handler.sendEmptyMessage(No_NetWork);
			e.printStackTrace();

		} catch (Exception e) {

			// Other exceptions end the progress bar and the refresh or load state with the
			// time-out text, as a failed call does.
			handler.sendEmptyMessage(TimeOut);
			e.printStackTrace();
		}

	}

	/**
	 * Created without a Looper argument, so it runs on the thread that constructs the view.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			// 显示数据时：设置进度条不显示，网络请求结束，刷新完成
			bar.setVisibility(View.GONE);
			// Every message, success or failure, hides the bar and ends the refresh and load-more
			// states first.
			listView.onLoadComplete();
			listView.onRefreshComplete();
			switch (msg.what) {
			case LOAD_SUCCESS:
				// Clearing and refilling keeps the same list object that the adapter was given.
				appParsesLists.clear();
				appParsesLists.addAll((ArrayList<AppParse>) msg.obj);
				leftPageAdapter.setAppParseList(appParsesLists);
				leftPageAdapter.setmListView(listView);
				// 如果得到数据为空，显示错误信息
				if (appParsesLists == null || appParsesLists.isEmpty()) {
					// Reached when the first fetch returned nothing, since tempLists only grows
					// with non-empty results.
					listView.showError_Footer();
				} else {
					// 不为空则显示一键安装按钮
					oneKeyText.setVisibility(View.VISIBLE);
					//listview集合发生改变
					leftPageAdapter.notifyDataSetChanged();
					// 根据不同事件来填充数据到首页
					if (eventFlag == 1) {
						// 加载更多--没有更多数据来自服务器--显示报尾--显示不变
						if (endingPosition == beginPosition) {
							// Load more left the offset where onLoad saved it, so the server had
							// no more items.
							listView.setEnd(R.string.allData);
						}
					} else if (eventFlag == 2) {
						// 如果报尾显示不让隐藏，让其隐藏不显示
						if (listView.isError_footer_isShow()) {
							listView.remove_Error_Footer();
						}
					} else if (eventFlag == 0) {
						// 正常
						// 如果本身占不满一面,必定没有应用数据了
						if (endingPosition == 0
								&& beginPosition < ConstantUtil.DATE_NUMBER) {
							// On a first load, an offset below one page means the server sent a
							// short page; with a page size of 10 and 6 items, 6 is below 10 and
							// the end text is shown.
							listView.showFooter();
							listView.setEnd(R.string.allData);
						}
					}
				}
				break;

			case TimeOut:
				// The error footer is shown only when nothing is listed; otherwise the loaded list
				// stays and only the end text changes.
				if (appParsesLists == null || appParsesLists.isEmpty()) {
					listView.showError_Footer();
				}
				listView.setEnd(R.string.timeout);
				break;
			case No_NetWork:
				if (appParsesLists == null || appParsesLists.isEmpty()) {
					listView.showError_Footer();
				}
				listView.setEnd(R.string.no_net);
				break;

			}
		};
	};

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	

}
