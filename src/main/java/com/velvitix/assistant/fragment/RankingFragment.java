/*
 * Shows four app rankings as tabs over one list, paged from PhoneAssistantWebService. Tab clicks,
 * refresh and load-more set beginPosition and eventFlag, then loadServerData runs getWebServerData
 * on a shared pool. That thread posts a Runnable that appends the page to tempLists, then sends
 * LOAD_SUCCESS to the same handler, so the append runs first and handleMessage copies tempLists
 * into appParsesLists and sets the footers. The one-key button first shows checkboxes and then
 * starts DownloadManageService for each checked app. The tab row appears twice, as a list header
 * and on the page.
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
import com.velvitix.assistant.adapter.RankingAdapter;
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
 * 方法描述: 排行RankingFragment
 */
@SuppressLint("NewApi")
public class RankingFragment extends Fragment implements AbsListView.OnScrollListener,
		View.OnClickListener {
	// 视图View
	private View view;
	/**
	 * Shown at start and on every tab switch; every handler message hides it again, whatever the
	 * result.
	 */
	private ProgressBar pb;
	// 大集
	private ArrayList<AppParse> appParsesLists = new ArrayList<AppParse>();
	// 暂时集合
	private ArrayList<AppParse> tempLists = null;
	// 存放选择用于安装的APK
	private ArrayList<AppParse> mSelectList = new ArrayList<AppParse>();
	/**
	 * Select which ranking getWebServerData requests; set in onActivityCreated and on each tab
	 * click, and read on the pool thread.
	 */
	private long topParentID, topID;
	// 加载起始位置
	// 开始和结束位置
	private int beginPosition = 0, endingPosition = 0, nowBeginPosition = 0;
	/**
	 * 0 means idle, 1 load-more (set in onLoad) and 2 refresh (set in onRefresh); handleMessage
	 * reads it to choose the footer.
	 */
	private int eventFlag = 0;
	// 一键安装按钮标志
	private static final int NORMAL_MODE = 1025;// 一键下载
	private static final int SELECTING_MODE = 1026;// 一键安装
	/**
	 * Toggled only by the one-key button; SELECTING_MODE means the checkboxes are shown and the
	 * next click starts downloads.
	 */
	private int displayMode = NORMAL_MODE;

	// 网络断开
	private static final int NO_NETWORK = 2;
	// 网络连接超时
	private static final int TIMEOUT = 3;

	private int ADAPTER_TYPE = 2;// 1 用户推荐 2
									// 最热榜，最快排行，游戏排行榜
	/**
	 * 控件
	 */
	// ListView自定义
	private MyListView listView;
	private TextView oneKeyText;
	private RankingAdapter adapter;
	// headerView
	private LinearLayout menuBarHeaderLayout;
	// fragment外面版块
	private LinearLayout menuBarLayout;// 菜单按钮栏
	private TextView hotText;
	private TextView userText;
	private TextView rankText;
	private TextView gameText;
	// 菜单栏按钮
	private TextView hBarText, uBarText, rBarText, gBarText;
	private int clicknum = 0;
	/**
	 * Message code for a page loaded from the server.
	 */
	private static final int LOAD_SUCCESS = 1;

	private LayoutInflater advertisementImageInflater = null;

	/**
	 * Runs after onCreateView, so listView already exists here. The ranking starts on the hot-sell
	 * tab with adapter type 2.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		tempLists = new ArrayList<AppParse>();
		beginPosition = 0;

		// The adapter is created here, after onCreateView has already added both headers to
		// listView.
		adapter = new RankingAdapter(getActivity());
		adapter.setAdapter_Type(2);
		listView.setAdapter(adapter);
		adapter.setmListView(listView);
		adapter.notifyDataSetChanged();
		beginPosition = 0;
		// These match tab 0, so the first load requested from setUserVisibleHint fetches the
		// hot-sell ranking.
		topParentID = ConstantUtil.TOP_HOTSELL_PARENT;
		topID = ConstantUtil.TOP_HOTSELL_ITEM;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The page layout holds the list and a second tab row (hot_subutton_layout). The header
		// copy of the tab row is inflated on its own and later added to the list as a header.
		view = inflater.inflate(R.layout.listview_ranking_page, null);

		advertisementImageInflater = LayoutInflater.from(getActivity());

		// Inflated without a parent because initLayoutView adds it to the list as a header; it
		// must exist before that call.
		menuBarHeaderLayout = (LinearLayout) advertisementImageInflater
				.inflate(R.layout.ranking_view, null);
		menuBarLayout = (LinearLayout) view
				.findViewById(R.id.hot_subutton_layout);
		// Must follow the two assignments above, since it adds menuBarHeaderLayout as a header and
		// passes menuBarLayout to the list.
		initLayoutView(view);
		// The buttons are looked up inside menuBarLayout; the view argument is not used for them.
		initMenuBarButton(view);
		return view;

	}

	/**
	 * 方法描述：UI视图数据更新 @param msg
	 */
	private synchronized void updateData(Message msg) {
		// The contents are copied into appParsesLists because msg.obj is the same tempLists object
		// that later pages are appended to. The adapter keeps one list reference.
		appParsesLists.clear();
		appParsesLists.addAll(((ArrayList<AppParse>) msg.obj));
		// The adapter always gets this same list object, so clearing it in setAdapterState also
		// empties what the adapter shows.
		adapter.setAppParseList(appParsesLists);
		listView.requestLayout();
		adapter.setmListView(listView);
		adapter.notifyDataSetChanged();
	}

	/**
	 * These four clicks go to the fragment's own onClick, which tells the tabs apart by view id.
	 */
	private void initSubButton(View view) {
		hotText = ((TextView) view.findViewById(R.id.hotselling));
		userText = ((TextView) view.findViewById(R.id.userRecommentation));
		rankText = ((TextView) view.findViewById(R.id.rankingFaster));
		gameText = ((TextView) view.findViewById(R.id.gameRanking));
		// 按钮事件监听
		hotText.setOnClickListener(this);
		userText.setOnClickListener(this);
		rankText.setOnClickListener(this);
		gameText.setOnClickListener(this);

	}

	/**
	 * The index given to each listener is the tab index 0 to 3, matching updateTabColor and the
	 * switch in the listener.
	 */
	private void initMenuBarButton(View view) {
		// The page tab row is wired with index-based listeners instead of the id switch in
		// onClick.
		hBarText = (TextView) menuBarLayout.findViewById(R.id.hotselling);
		uBarText = (TextView) menuBarLayout
				.findViewById(R.id.userRecommentation);
		rBarText = (TextView) menuBarLayout.findViewById(R.id.rankingFaster);
		gBarText = (TextView) menuBarLayout.findViewById(R.id.gameRanking);
		// 菜单栏按钮
		hBarText.setOnClickListener(new MenuBarButtonOnclicklistener(0));
		uBarText.setOnClickListener(new MenuBarButtonOnclicklistener(1));
		rBarText.setOnClickListener(new MenuBarButtonOnclicklistener(2));
		gBarText.setOnClickListener(new MenuBarButtonOnclicklistener(3));
	}

	/**
	 * 方法描述：初始化界面主体视图 @param view
	 */
	private void initLayoutView(final View view) {
		// Header order matters. The ad header goes first, then the tab-row header.
		listView = (MyListView) view
				.findViewById(R.id.hot_selling_fragment_listview);
		myadView = new MyAdView(getActivity(), 2);
		adViewLayout = myadView.getLinearLayout();
		// Runs before onActivityCreated calls setAdapter; before Android 4.4, adding a header
		// after setAdapter throws.
		listView.addHeaderView(adViewLayout);
		// 添加广告给listView
		listView.setAdView(myadView);
		listView.addHeaderView(menuBarHeaderLayout);
		initSubButton(view);
		listView.setonRefreshListener(new MyListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// Marks a refresh. beginPosition is set to 0 so getWebServerData replaces
				// tempLists instead of appending to it.
				eventFlag = 2;
				nowBeginPosition = beginPosition;
				beginPosition = 0;
				loadServerData();

			}

			@Override
			public void onLoad() {
				// Saves the current offset so the handler can tell whether this load brought
				// anything new.
				listView.showFooter();
				endingPosition = beginPosition;
				eventFlag = 1;
				loadServerData();
			}
		});
		listView.setMenuBarLayout(menuBarLayout);
		// 初始化加载进度
		pb = (ProgressBar) view
				.findViewById(R.id.pb);
		// Stays visible until the first handler message arrives.
		pb.setVisibility(View.VISIBLE);
		// 一键安装
		oneKeyText = (TextView) view
				.findViewById(R.id.one_key_text);
		// 初始状态下屏幕为下载状态 一键安装按钮不可见
		oneKeyText.setVisibility(View.GONE);
		// 一键按钮点击：选择模式下开始下载选中项，普通模式下进入选择模式
		oneKeyText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (displayMode == SELECTING_MODE) {
					// The selection is rebuilt from the checked flags every time.
					if (mSelectList != null && !mSelectList.isEmpty()) {
						mSelectList.clear();
					}
					// 获取选中项
					for (int i = 0; i < appParsesLists.size(); i++) {
						if (appParsesLists.get(i).isChecked()) {
							mSelectList.add(appParsesLists.get(i));
						}
					}
					// With nothing checked, no service is started, but the button still goes back
					// to NORMAL_MODE below.
					if (mSelectList.size() > 0) {
						TextView text;
						Button button;
						for (int i = 0; i < mSelectList.size(); i++) {
							AppParse appParse = mSelectList.get(i);
							// findViewWithTag returns null for rows that are not laid out at the
							// moment. Only the button is checked for null, so a null text view can
							// still be stored in the map.
							button = (Button) listView
									.findViewWithTag("button"
											+ appParse.getId());
							text = (TextView) listView
									.findViewWithTag("text"
											+ appParse.getId());
							if (button != null) {
								// Only rows laid out at the moment change their button; off-screen
								// rows keep their old look.
								button.setBackgroundResource(R.drawable.download_ic);
							}
							// The map is static and keyed by app id. It is created on first use
							// and shared with whatever reports download progress.
							if (ConstantUtil.downLoadTextProgress != null) {
								ConstantUtil.downLoadTextProgress.put(
										appParse.getId(), text);
							} else {
								ConstantUtil.downLoadTextProgress = new HashMap<Long, TextView>();
								ConstantUtil.downLoadTextProgress.put(
										appParse.getId(), text);
							}

							Intent intent = new Intent();
							Bundle b = new Bundle();
							// The local path must be set before the object is serialized into the
							// intent, or the service would not get it.
							appParse.setLocalUrl(FunctionUtil.getLocalUrl(
									appParse.getUrl(), getActivity()));
							b.putSerializable("AppParse", appParse);
							intent.putExtras(b);

							intent.setClass(getActivity(),
									DownloadManageService.class);
							// Starts the service once for each selected app.
							getActivity().startService(intent);
						}
					}
					// The SELECTING_MODE click always ends here: the button gets its NORMAL_MODE
					// label back and the checkboxes are hidden, whether or not anything was
					// started.
					oneKeyText.setText("\u4e00\u952e");
					displayMode = NORMAL_MODE;
					adapter.setIsShowCheckBox(false);
					adapter.setmListView(listView);
					adapter.notifyDataSetChanged();
				} else if (displayMode == NORMAL_MODE) {
					// Clears the checks left over from the previous selection before the
					// checkboxes are shown again.
					for (int i = 0; i < mSelectList.size(); i++) {
						AppParse appParse = mSelectList.get(i);
						appParse.setChecked(false);
					}
					oneKeyText.setText("\u5b89\u88c5");
					displayMode = SELECTING_MODE;

					adapter.setIsShowCheckBox(true);
					adapter.setmListView(listView);
					adapter.notifyDataSetChanged();

				}
			}
		});
	}

	/**
	 * Tracks whether the tab is currently shown; set in setUserVisibleHint.
	 */
	private boolean isSwitchPage;
	private MyAdView myadView;
	private LinearLayout adViewLayout;

	/**
	 * 方法描述：处理屏幕切换 如果进入轮播需要判断当前是否处于处于休眠状态 @param isVisibleToUser true 可见
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		// The visibility is passed to the ad view through setSwitchover in both branches.
		if (isVisibleToUser) {
			isSwitchPage = true;
			// Loads only when the tab becomes visible with an empty list.
			if (appParsesLists != null && appParsesLists.isEmpty()) {
				loadServerData();
			}
			if (myadView != null) {
				myadView.setSwitchover(true);
			}

		} else {
			isSwitchPage = false;
			if (myadView != null) {
				myadView.setSwitchover(false);
			}
		}
		// Called last, after the fields and the ad view have been updated.
		super.setUserVisibleHint(isVisibleToUser);
	}

	/**
	 * 方法描述：加载数据
	 */
	private void loadServerData() {

		// Runs on the shared pool, so two quick triggers can fetch at the same time. Each reply
		// writes tempLists and beginPosition on the main thread.
		ConstantUtil.getWebDataPool.submit(new Runnable() {

			@Override
			public void run() {
				getWebServerData();

			}

		});
	}

	/**
	 * Handler消息处理机制
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// onDestroy has dropped the list: the page is gone
			if (appParsesLists == null) {
				return;
			}
			// Every result hides the progress bar and ends both the load-more and refresh states,
			// whatever the message type.
			pb.setVisibility(View.GONE);
			listView.onLoadComplete();
			listView.onRefreshComplete();
			switch (msg.what) {
			case LOAD_SUCCESS:
				// updateData replaces appParsesLists with a copy of everything in tempLists, not
				// only the latest page.
				updateData(msg);
				// An empty copy means no page has been stored yet, so the error footer is shown
				// instead.
				if (appParsesLists == null || appParsesLists.isEmpty()) {
					listView.showError_Footer();
				} else {
					// The one-key button appears only once there is at least one item to select.
					oneKeyText.setVisibility(View.VISIBLE);
					// 判断加载数据是否是最后数据
					if (eventFlag == 1) {
						// If onLoad saved 40 and the server returned nothing, beginPosition is
						// still 40, so the end-of-data footer is shown.
						if (endingPosition == beginPosition) {
							// MyListView底部提示
							listView.setEnd(R.string.allData);
						}
					} else if (eventFlag == 2) {
						// A refresh that returns data removes any error footer left by an earlier
						// failure.
						if (listView.isError_footer_isShow()) {
							listView.remove_Error_Footer();
						}

					}
					// The flag is reset only on a non-empty result. An empty result leaves it as
					// it was.
					eventFlag = 0;
				}
				break;
			// 网络断开
			case NO_NETWORK:
				if (appParsesLists == null || appParsesLists.isEmpty()) {
					listView.showError_Footer();
				}
				// The end text is set even when items are already shown. The error footer is added
				// only when the list is empty.
				listView.setEnd(R.string.no_net);
				break;
			// 网络连接超时
			case TIMEOUT:
				if (appParsesLists == null || appParsesLists.isEmpty()) {
					listView.showError_Footer();
				}
				listView.setEnd(R.string.timeout);
				break;
			default:
				break;
			}
		};
	};

	/**
	 * 方法描述：联网获取数据
	 */
	private void getWebServerData() {
		try {
			// Runs on a pool thread. It fetches DATE_NUMBER items starting at beginPosition for
			// the current topParentID/topID. The main thread adds them to tempLists and moves the
			// offset on from the one this request asked for, before the message below.
			final int begin = beginPosition;
			final ArrayList<AppParse> appList;
			appList = PhoneAssistantWebService.getAppList("",
					ConstantUtil.TYPE_ALL_PARENT, ConstantUtil.TYPE_ALL_ITEM,
					topParentID, topID, begin, ConstantUtil.DATE_NUMBER,
					getActivity());
			// A null or empty page leaves tempLists and beginPosition unchanged, but LOAD_SUCCESS
			// is still sent; the handler then sees endingPosition equal to beginPosition after a
			// load-more.
			if (appList != null && appList.size() > 0) {
				handler.post(new Runnable() {
					public void run() {
						// Offset 0 means a refresh or a tab change, so earlier pages are dropped.
						if (begin == 0) {
							// 刷新的时候清除历史数据
							if (!tempLists.isEmpty()) {
								tempLists.clear();
							}
							tempLists.addAll(appList);
						} else {
							tempLists.addAll(appList);
						}
						// 判断自适应
						if (appList.size() == ConstantUtil.DATE_NUMBER) {
							beginPosition = begin + ConstantUtil.DATE_NUMBER;
						} else {
							beginPosition = begin + appList.size();
						}
					}
				});
			}
			// Sent while the page is hidden too, so the footers are reset and the data shows on
			// return.
			Message msg = handler.obtainMessage();
			msg.what = LOAD_SUCCESS;
			// 将已加载的所有数据传给界面
			msg.obj = tempLists;
			handler.sendMessage(msg);

		} catch (SocketTimeoutException e) {
			// -1 can never equal beginPosition, which only grows from 0.
			endingPosition = -1;
			handler.sendEmptyMessage(TIMEOUT);
			e.printStackTrace();
		} catch (MyException e) {
			// 网络没有连接
			endingPosition = -1;
			handler.sendEmptyMessage(NO_NETWORK);
			e.printStackTrace();
		} catch (Exception e) {
			// Any other failure is shown as a timeout, and endingPosition keeps its value from
			// onLoad.
			handler.sendEmptyMessage(TIMEOUT);
			e.printStackTrace();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		int _end_index = firstVisibleItem + visibleItemCount;
		if (_end_index >= totalItemCount) {
			int lastIndex = totalItemCount - 1;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onClick(View v) {
		// The offsets are reset before the tab switch so the first fetch starts from 0 and
		// replaces earlier data.
		beginPosition = 0;
		endingPosition = 0;
		nowBeginPosition = 0;
		listView.setAllData(false);
		if(listView.isError_footer_isShow()){
			listView.remove_Error_Footer();
		}
		switch (v.getId()) {
		case R.id.hotselling:
			clicknum = 0;
			updateTabColor(0);
			// Adapter type 1 is used only for user recommendation and type 2 for the other
			// rankings, as noted at ADAPTER_TYPE.
			setAdapterState(2);
			pb.setVisibility(View.VISIBLE);
			topParentID = ConstantUtil.TOP_HOTSELL_PARENT;
			topID = ConstantUtil.TOP_HOTSELL_ITEM;
			loadServerData();
			break;
		case R.id.userRecommentation:
			clicknum = 1;
			updateTabColor(1);
			// Tab 1 is the only tab that switches the adapter to type 1.
			setAdapterState(1);
			pb.setVisibility(View.VISIBLE);
			topParentID = ConstantUtil.TOP_USERRECOMMEND_PARENT;
			topID = ConstantUtil.TOP_USERRECOMMEND_ITEM;
			loadServerData();
			break;
		case R.id.rankingFaster:
			clicknum = 2;
			updateTabColor(2);
			setAdapterState(2);
			pb.setVisibility(View.VISIBLE);
			topParentID = ConstantUtil.TOP_FASTESTRISE_PARENT;
			topID = ConstantUtil.TOP_FASTESTRISE_ITEM;
			loadServerData();
			break;
		case R.id.gameRanking:
			clicknum = 3;
			updateTabColor(3);
			setAdapterState(2);
			pb.setVisibility(View.VISIBLE);
			topParentID = ConstantUtil.TOP_GAMEBOARD_PARENT;
			topID = ConstantUtil.TOP_GAMEBOARD_ITEM;
			loadServerData();
			break;
		default:
			break;
		}
	}

	/**
	 * 方法描述：设置适配器状态改变的时候需要刷新 @param Adapter_Type
	 */
	private void setAdapterState(int Adapter_Type) {
		// Empties the shown list and reattaches the adapter so rows from the old tab are gone
		// before the new fetch returns. The one-key button is also returned to its normal label.
		adapter.setAdapter_Type(Adapter_Type);
		// Must run before setAdapter, so no rows from the old tab are drawn again.
		appParsesLists.clear();
		listView.removeFooter();
		// Setting the adapter again makes the list rebuild from the empty list at once.
		listView.setAdapter(adapter);
		adapter.setAppParseList(appParsesLists);
		// 切换页面 安装按钮状态变化
		oneKeyText.setText("\u4e00\u952e");
		adapter.setIsShowCheckBox(false);
		listView.requestLayout();
		adapter.setmListView(listView);
		adapter.notifyDataSetChanged();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// appParsesLists is set to null here. setUserVisibleHint checks for null before testing
		// whether it is empty.
		if (appParsesLists != null) {
			// After this, handleMessage returns at once, so replies still in flight on the pool no
			// longer touch the views.
			appParsesLists = null;
			adapter.setmListView(listView);
			adapter.notifyDataSetChanged();
		}
		if (listView != null) {
			adapter.setmListView(listView);
			// Detaches the adapter so the list stops asking it for rows.
			listView.setAdapter(null);
			adapter.notifyDataSetChanged();
		}

	}

	/**
	 * Highlights the selected tab in both tab rows, the header copy and the page copy. Index must
	 * be 0 to 3; any other value changes nothing.
	 */
	private void updateTabColor(int index) {
		// Each case sets the selected position to its sele drawable and the others to nor, using
		// left, center and right shapes for the first, middle and last tabs.
		switch (index) {
		case 0:
			hotText.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.left_btn_sele));
			userText.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.center_btn_nor));
			rankText.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.center_btn_nor));
			gameText.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.right_btn_nor));

			hBarText.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.left_btn_sele));
			uBarText.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.center_btn_nor));
			rBarText.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.center_btn_nor));
			gBarText.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.right_btn_nor));
			break;
		case 1:
			hotText.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.left_btn_nor));
			userText.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.center_btn_sele));
			rankText.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.center_btn_nor));
			gameText.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.right_btn_nor));

			hBarText.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.left_btn_nor));
			uBarText.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.center_btn_sele));
			rBarText.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.center_btn_nor));
			gBarText.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.right_btn_nor));
			break;
		case 2:
			hotText.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.left_btn_nor));
			userText.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.center_btn_nor));
			rankText.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.center_btn_sele));
			gameText.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.right_btn_nor));

			hBarText.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.left_btn_nor));
			uBarText.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.center_btn_nor));
			rBarText.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.center_btn_sele));
			gBarText.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.right_btn_nor));
			break;
		case 3:
			hotText.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.left_btn_nor));
			userText.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.center_btn_nor));
			rankText.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.center_btn_nor));
			gameText.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.right_btn_sele));

			hBarText.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.left_btn_nor));
			uBarText.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.center_btn_nor));
			rBarText.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.center_btn_nor));
			gBarText.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.right_btn_sele));
			break;
		default:
			break;
		}
	}

	/**
	 * Click handler for the page's tab row. It repeats the reset and load steps of onClick for the
	 * tab index it was created with.
	 */
	class MenuBarButtonOnclicklistener implements View.OnClickListener {
		private int Index;

		public MenuBarButtonOnclicklistener(int Index) {
			this.Index = Index;
		}

		@Override
		public void onClick(View v) {
			beginPosition = 0;
			endingPosition = 0;
			nowBeginPosition = 0;
			listView.setAllData(false);
			if(listView.isError_footer_isShow()){
				listView.remove_Error_Footer();
			}
			// Switches on the index given at construction instead of the view id, with the same
			// per-tab values as onClick.
			switch (Index) {
			case 0:
				clicknum = 0;
				updateTabColor(0);
				setAdapterState(2);
				pb.setVisibility(View.VISIBLE);
				topParentID = ConstantUtil.TOP_HOTSELL_PARENT;
				topID = ConstantUtil.TOP_HOTSELL_ITEM;
				loadServerData();
				break;
			case 1:
				clicknum = 1;
				updateTabColor(1);
				// As in onClick, only the user-recommendation tab uses adapter type 1.
				setAdapterState(1);
				pb.setVisibility(View.VISIBLE);
				topParentID = ConstantUtil.TOP_USERRECOMMEND_PARENT;
				topID = ConstantUtil.TOP_USERRECOMMEND_ITEM;
				loadServerData();
				break;
			case 2:
				clicknum = 2;
				updateTabColor(2);
				setAdapterState(2);
				pb.setVisibility(View.VISIBLE);
				topParentID = ConstantUtil.TOP_FASTESTRISE_PARENT;
				topID = ConstantUtil.TOP_FASTESTRISE_ITEM;
				loadServerData();
				break;
			case 3:
				clicknum = 3;
				updateTabColor(3);
				setAdapterState(2);
				pb.setVisibility(View.VISIBLE);
				topParentID = ConstantUtil.TOP_GAMEBOARD_PARENT;
				topID = ConstantUtil.TOP_GAMEBOARD_ITEM;
				loadServerData();
				break;
			default:
				break;
			}

		}

	}
}
