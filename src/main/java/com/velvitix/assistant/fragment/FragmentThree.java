/*
 * Shows one of four ranked app lists in a pull-to-refresh list view. The user picks the list from
 * a row of tab texts, which also appears as a copy in a menu bar, and can check several apps and
 * start a download service for each. Every fetch goes through loadServerData to a pool thread,
 * which calls the web service with the current tab's parent and item IDs and the offset
 * beginPosition. The reply reaches the handler twice: first as a Runnable that merges the rows
 * into tempLists and advances beginPosition, then as a message that hands tempLists to the active
 * adapter and updates the footers. A tab change resets the offsets and clears the shown list
 * before it loads page zero of the new tab, and ADAPTER_TYPE picks which of the two adapters shows
 * the data.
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
import com.velvitix.assistant.adapter.GeneralSoftwareAdapter;
import com.velvitix.assistant.adapter.UserRecommendAdapter;
import com.velvitix.assistant.erro.MyException;
import com.velvitix.assistant.model.AppParse;
import com.velvitix.assistant.net.PhoneAssistantWebService;
import com.velvitix.assistant.service.DownloadManageService;
import com.velvitix.assistant.util.ConstantUtil;
import com.velvitix.assistant.util.FunctionUtil;
import com.velvitix.assistant.view.AdView;
import com.velvitix.assistant.view.MyListView;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint("NewApi")
public class FragmentThree extends Fragment implements AbsListView.OnScrollListener,
		View.OnClickListener {

	/**
	 * Message codes sent from the fetch thread to handler; the tab listeners also send CLEAR.
	 */
	private static final int LOAD_SUCCESS = 1;
	private static final int TIMEOUT = 3;
	private static final int NO_NETWORK = 2;
	private static final int CLEAR = 4;
	/**
	 * List shown by the active adapter. After the first successful load it is the same object as
	 * tempLists, because updateData takes msg.obj, so clearing one clears the other.
	 */
	private ArrayList<AppParse> appParsesLists = new ArrayList<AppParse>();
	/**
	 * Holds the fetched pages and is changed only inside Runnables posted to handler; created in
	 * onActivityCreated.
	 */
	private ArrayList<AppParse> tempLists = null;
	/**
	 * Apps checked when the last batch download ran, kept until the next batch so their checks can
	 * be cleared on entering selection mode.
	 */
	private ArrayList<AppParse> mSelectList = new ArrayList<AppParse>();
	/**
	 * beginPosition is the offset of the next page to request. endingPosition records it when a
	 * load-more starts, and is set to -1 after a timeout or a network failure.
	 */
	private int beginPosition = 0, endingPosition = 0, nowBeginPosition = 0,
			eventFlag = 0;
	private long topID, topParentID;
	private TextView hotText, userText, rankText, gameText;
	private boolean isSwitchPage;
	private MyListView listView;
	private UserRecommendAdapter mUserAdapter;
	private GeneralSoftwareAdapter mRankAdapter;
	private TextView hBarText, uBarText, rBarText, gBarText;
	private ProgressBar pb;
	/**
	 * 2 selects mRankAdapter and 1 selects mUserAdapter; every branch on it tests only these two
	 * values.
	 */
	private int ADAPTER_TYPE = 2;
	private LayoutInflater advertisementImageInflater = null;
	private TextView oneKeyText;
	private LinearLayout menuBarHeaderLayout, menuBarLayout, adViewLayout;
	private AdView adView;
	/**
	 * States of the one-key text: normal shows no checkboxes, while selecting shows them and makes
	 * the next tap download the checked apps.
	 */
	private static final int NORMAL_MODE = 0x0401;
	private static final int SELECTING_MODE = 0x0402;
	private int displayMode = NORMAL_MODE;
	private int clicknum = 0;

	/**
	 * Created in a field initializer, so it runs on the looper of the thread that constructs the
	 * fragment. The fetch thread queues its merge Runnable before LOAD_SUCCESS, so tempLists is
	 * already updated when LOAD_SUCCESS is handled.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// Every message, success or failure, hides the progress bar and ends both list
			// indicators.
			pb.setVisibility(View.GONE);
			listView.onLoadComplete();
			listView.onRefreshComplete();

			switch (msg.what) {
			case LOAD_SUCCESS:
				if (ADAPTER_TYPE == 2) {
					updateData(2, msg);
				} else if (ADAPTER_TYPE == 1) {
					updateData(1, msg);
				}
				// An empty result, such as a first page with no rows, shows the error footer
				// instead of the list.
				if (appParsesLists == null || appParsesLists.isEmpty()) {
					listView.showError_Footer();
				} else {
					// The one-key text stays hidden until a non-empty list has loaded.
					oneKeyText.setVisibility(View.VISIBLE);
					// eventFlag is 1 after a load-more request, 2 after a pull-to-refresh and 0
					// otherwise. It is reset below once a non-empty result is shown.
					if (eventFlag == 1) {

						// onLoad saved beginPosition into endingPosition. beginPosition only
						// advances when the server returned rows, so equality means the page was
						// empty. For example, both stay at 40 and the "all data" end is shown. The
						// failure paths set endingPosition to -1, which never matches because
						// beginPosition is never negative.
						if (endingPosition == beginPosition) {

							listView.setEnd(R.string.allData);
						}
					} else if (eventFlag == 2) {

						// A successful refresh removes the footer left by an earlier failure.
						if (listView.isError_footer_isShow()) {
							listView.remove_Error_Footer();
						}

					}
					eventFlag = 0;
				}
				break;
			case NO_NETWORK:
				// The error footer appears only when nothing is shown; otherwise the loaded rows
				// stay and only the end text changes.
				if (appParsesLists == null || appParsesLists.isEmpty()) {
					listView.showError_Footer();
				}
				listView.setEnd(R.string.no_net);
				break;
			case TIMEOUT:
				if (appParsesLists == null || appParsesLists.isEmpty()) {
					listView.showError_Footer();
				}
				listView.setEnd(R.string.timeout);
				break;
			case CLEAR:
				// Runs after the tab listener's own clear. Because appParsesLists aliases
				// tempLists after a load, this also empties the stored pages, and it is queued
				// before the new tab's reply, so that reply starts from an empty list.
				appParsesLists.clear();
				break;
			}

		}
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		tempLists = new ArrayList<AppParse>();
		beginPosition = 0;
		mRankAdapter = new GeneralSoftwareAdapter(getActivity(),
				"FragmentThree");
		mUserAdapter = new UserRecommendAdapter(getActivity());
		mUserAdapter.setmListView(listView);
		mRankAdapter.setmListView(listView);
		listView.setAdapter(mRankAdapter);
		if (ADAPTER_TYPE == 2) {

			mRankAdapter.notifyDataSetChanged();
		} else if (ADAPTER_TYPE == 1) {

			mUserAdapter.notifyDataSetChanged();
		}

		topParentID = ConstantUtil.TOP_HOTSELL_PARENT;
		topID = ConstantUtil.TOP_HOTSELL_ITEM;

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.listview_ranking_page, null);
		advertisementImageInflater = LayoutInflater.from(getActivity());
		menuBarHeaderLayout = (LinearLayout) advertisementImageInflater
				.inflate(R.layout.ranking_view, null);
		menuBarLayout = (LinearLayout) view
				.findViewById(R.id.hot_subutton_layout);
		adView = new AdView(getActivity(), 2);
		adViewLayout = adView.getLinearLayout();
		initLayoutView(view);
		initSubButton(view);
		initMenuBarButton(view);
		return view;
	}

	/**
	 * Takes the list from the message and reattaches the chosen adapter to the list view before
	 * giving it that list. A switch between the two adapter types therefore takes effect only
	 * here, on a successful load.
	 */
	private synchronized void updateData(int flag, Message msg) {
		appParsesLists = (ArrayList<AppParse>) msg.obj;
		if (flag == 2) {
			mRankAdapter.setmListView(listView);
			listView.setAdapter(null);
			mRankAdapter.notifyDataSetChanged();
			listView.setAdapter(mRankAdapter);
			mRankAdapter.setAppParseList(appParsesLists);
			mRankAdapter.notifyDataSetChanged();
		} else if (flag == 1) {

			mUserAdapter.setmListView(listView);
			listView.setAdapter(null);
			mUserAdapter.notifyDataSetChanged();
			listView.setAdapter(mUserAdapter);
			mUserAdapter.setAppParseList(appParsesLists);
			mUserAdapter.notifyDataSetChanged();
		}

	}

	/**
	 * Tab texts in the page view; their clicks go to onClick, which branches on the view id.
	 */
	private void initSubButton(View view) {

		hotText = ((TextView) view.findViewById(R.id.hotselling));

		userText = (TextView) view.findViewById(R.id.userRecommentation);
		rankText = (TextView) view.findViewById(R.id.rankingFaster);
		gameText = (TextView) view.findViewById(R.id.gameRanking);

		hotText.setOnClickListener(this);
		userText.setOnClickListener(this);
		rankText.setOnClickListener(this);
		gameText.setOnClickListener(this);

	}

	/**
	 * The menu bar copies use the same ids, so each gets a listener that carries its tab index, 0
	 * to 3, in the same order as onClick's cases.
	 */
	private void initMenuBarButton(View view) {
		hBarText = ((TextView) menuBarLayout.findViewById(R.id.hotselling));

		uBarText = (TextView) menuBarLayout
				.findViewById(R.id.userRecommentation);
		rBarText = (TextView) menuBarLayout.findViewById(R.id.rankingFaster);
		gBarText = (TextView) menuBarLayout.findViewById(R.id.gameRanking);

		hBarText.setOnClickListener(new MenuBarButtonOnclicklistener(0));
		uBarText.setOnClickListener(new MenuBarButtonOnclicklistener(1));
		rBarText.setOnClickListener(new MenuBarButtonOnclicklistener(2));
		gBarText.setOnClickListener(new MenuBarButtonOnclicklistener(3));
	}

	/**
	 * The progress bar stays visible until the first reply, and the one-key text stays hidden
	 * until a non-empty load.
	 */
	private void initLayoutView(View view) {
		listView = (MyListView) view
				.findViewById(R.id.hot_selling_fragment_listview);
		listView.addHeaderView(adViewLayout);
		listView.addHeaderView(menuBarHeaderLayout);
		listView.setonRefreshListener(new MyListView.OnRefreshListener() {
			@Override
			public void onRefresh() {

				// A refresh restarts from offset 0, so the reply replaces tempLists instead of
				// adding to it.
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
		listView.setMenuBarLayout(menuBarLayout);
		pb = (ProgressBar) view.findViewById(R.id.pb);
		pb.setVisibility(View.VISIBLE);

		oneKeyText = (TextView) view.findViewById(R.id.one_key_text);
		oneKeyText.setVisibility(View.GONE);
		oneKeyText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// In selecting mode a tap collects every checked app, starts one
				// DownloadManageService per app, and then returns to normal mode.
				if (displayMode == SELECTING_MODE) {

					if (mSelectList != null && !mSelectList.isEmpty()) {
						mSelectList.clear();
					}
					for (int i = 0; i < appParsesLists.size(); i++) {
						if (appParsesLists.get(i).isChecked()) {
							mSelectList.add(appParsesLists.get(i));
						}
					}
					if (mSelectList.size() > 0) {
						for (int i = 0; i < mSelectList.size(); i++) {
							AppParse appParse = mSelectList.get(i);
							// Views are looked up by tag among the list view's current rows. An
							// app whose row is not laid out gets null for both views: the null
							// button is skipped, but the null text view is still stored.
							Button button = (Button) listView
									.findViewWithTag("button"
											+ appParse.getId());
							TextView text = (TextView) listView
									.findViewWithTag("text" + appParse.getId());
							if (button != null) {
								button.setBackgroundResource(R.drawable.download_ic);
							}
							// The shared map from app id to its progress text is created on first
							// use, and a later download of the same id replaces the stored view.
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
							// The local path comes from the download URL and is set on the
							// AppParse before the object is serialized into the intent under the
							// key AppParse.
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
					displayMode = NORMAL_MODE;
					if (ADAPTER_TYPE == 2) {
						mRankAdapter.setIsShowCheckBox(false);
						mRankAdapter.notifyDataSetChanged();
					} else if (ADAPTER_TYPE == 1) {
						mUserAdapter.setIsShowCheckBox(false);
						mUserAdapter.notifyDataSetChanged();
					}
				} else if (displayMode == NORMAL_MODE) {

					// Entering selection mode unchecks only the apps in mSelectList, which is the
					// batch from the previous download.
					for (int i = 0; i < mSelectList.size(); i++) {
						AppParse appParse = mSelectList.get(i);
						appParse.setChecked(false);
					}

					oneKeyText.setText("安装");
					displayMode = SELECTING_MODE;
					if (ADAPTER_TYPE == 2) {
						mRankAdapter.setIsShowCheckBox(true);
						mRankAdapter.notifyDataSetChanged();
					} else if (ADAPTER_TYPE == 1) {
						mUserAdapter.setIsShowCheckBox(true);
						mUserAdapter.notifyDataSetChanged();
					}
				}
			}
		});
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		// Each time the page becomes visible it fetches from the current beginPosition. On first
		// show that is 0 and replaces the list; a later offset adds the next page.
		if (isVisibleToUser) {

			isSwitchPage = true;
			loadServerData();
			if (adView != null) {
				adView.setSwitchover(true);
			}
		} else {
			isSwitchPage = false;

			if (adView != null) {
				adView.setSwitchover(false);

			}
		}
		super.setUserVisibleHint(isVisibleToUser);
	}

	private void loadServerData() {
		// The fetch runs on a shared pool. It reads beginPosition, topID and topParentID as they
		// are when it runs, not as they were when it was queued. Its reply changes tempLists and
		// beginPosition on the main thread.
		ConstantUtil.getWebDataPool.submit(new Runnable() {
			@Override
			public void run() {
				getWebServerData();

			}
		});

	}

	private void getWebServerData() {

		try {
			// The offset is read once, so the merge and the new offset both use the value this
			// request was made with, even if beginPosition changes meanwhile.
			final int begin = beginPosition;
			final ArrayList<AppParse> appList = PhoneAssistantWebService.getAppList(
					"", ConstantUtil.TYPE_ALL_PARENT,
					ConstantUtil.TYPE_ALL_ITEM, topParentID, topID,
					begin, ConstantUtil.DATE_NUMBER, getActivity());
			// A null or empty reply posts no merge and leaves tempLists and beginPosition as they
			// were.
			if (appList != null && appList.size() > 0) {
				handler.post(new Runnable() {
					public void run() {
						// a request from position 0 replaces the list, later pages append
						if (begin == 0) {

							if (!tempLists.isEmpty()) {
								tempLists.clear();
							}

							tempLists.addAll(appList);
						} else {
							tempLists.addAll(appList);
						}

						// For a reply of at most DATE_NUMBER rows, begin 40 gives 40 +
						// DATE_NUMBER. A reply of n rows with n above DATE_NUMBER sets the offset
						// to n + 1, whatever begin was.
						if (appList.size() > ConstantUtil.DATE_NUMBER) {
							beginPosition = appList.size() + 1;
						} else {
							beginPosition = begin + ConstantUtil.DATE_NUMBER;
						}
					}
				});
			}

			// Sent while the page is hidden too, so the indicators are reset and the data shows
			// on return.
			Message msg = handler.obtainMessage();
			msg.what = LOAD_SUCCESS;
			// The message carries tempLists itself, so the handler reads the same list that the
			// merge Runnable filled.
			msg.obj = tempLists;
			handler.sendMessage(msg);

		} catch (SocketTimeoutException e) {
			endingPosition = -1;
			handler.sendEmptyMessage(TIMEOUT);
			e.printStackTrace();

		} catch (MyException e) {
			endingPosition = -1;
			handler.sendEmptyMessage(NO_NETWORK);
			e.printStackTrace();
		} catch (Exception e) {
			// Any other failure is shown as a timeout and leaves endingPosition unchanged.
			handler.sendEmptyMessage(TIMEOUT);
			e.printStackTrace();
		}

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		int visibleLastIndex = firstVisibleItem + visibleItemCount;
		if (visibleLastIndex >= totalItemCount) {
			visibleLastIndex = totalItemCount - 1;

		}
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onClick(View v) {
		handler.sendEmptyMessage(CLEAR);
		beginPosition = 0;
		endingPosition = 0;
		nowBeginPosition = 0;
		listView.removeFooter();
		appParsesLists.clear();
		if (ADAPTER_TYPE == 2) {

			mRankAdapter.notifyDataSetChanged();
		} else if (ADAPTER_TYPE == 1) {

			mUserAdapter.notifyDataSetChanged();
		}

		switch (v.getId()) {
		case R.id.hotselling:

			// Only the user-recommendation tab uses adapter 1.
			ADAPTER_TYPE = 2;
			clicknum = 0;
			updateTabColor(0);
			setAdapterState();
			pb.setVisibility(View.VISIBLE);
			topParentID = ConstantUtil.TOP_HOTSELL_PARENT;
			topID = ConstantUtil.TOP_HOTSELL_ITEM;
			loadServerData();
			break;
		case R.id.userRecommentation:

			ADAPTER_TYPE = 1;
			clicknum = 1;
			updateTabColor(1);
			setAdapterState();
			pb.setVisibility(View.VISIBLE);
			topParentID = ConstantUtil.TOP_USERRECOMMEND_PARENT;
			topID = ConstantUtil.TOP_USERRECOMMEND_ITEM;
			loadServerData();
			break;
		case R.id.rankingFaster:

			ADAPTER_TYPE = 2;
			clicknum = 2;
			updateTabColor(2);
			setAdapterState();
			pb.setVisibility(View.VISIBLE);
			topParentID = ConstantUtil.TOP_FASTESTRISE_PARENT;
			topID = ConstantUtil.TOP_FASTESTRISE_ITEM;
			loadServerData();
			break;
		case R.id.gameRanking:

			ADAPTER_TYPE = 2;
			clicknum = 3;
			setAdapterState();
			updateTabColor(3);
			pb.setVisibility(View.VISIBLE);
			topParentID = ConstantUtil.TOP_GAMEBOARD_PARENT;
			topID = ConstantUtil.TOP_GAMEBOARD_ITEM;
			loadServerData();
			break;

		}

	}

	/**
	 * Hides the checkboxes on both adapters and resets the one-key label; displayMode keeps its
	 * value.
	 */
	private void setAdapterState() {
		mRankAdapter.setmListView(listView);

		mUserAdapter.setmListView(listView);
		oneKeyText.setText("一键");

		mRankAdapter.setIsShowCheckBox(false);
		mRankAdapter.notifyDataSetChanged();
		mUserAdapter.setIsShowCheckBox(false);
		mUserAdapter.notifyDataSetChanged();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (appParsesLists != null) {
			appParsesLists = null;
			if (ADAPTER_TYPE == 2) {
				mRankAdapter.notifyDataSetChanged();
			} else if (ADAPTER_TYPE == 1) {
				mUserAdapter.notifyDataSetChanged();
			}
		}
		if (listView != null) {

			listView.setAdapter(null);
			if (ADAPTER_TYPE == 2) {
				mRankAdapter.notifyDataSetChanged();
			} else if (ADAPTER_TYPE == 1) {
				mUserAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Marks tab 0 to 3 as selected on both the page tabs and the menu bar copies. Each tab uses a
	 * left, center or right drawable by its position, and any other index changes nothing.
	 */
	private void updateTabColor(int index) {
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
		}
	}

	/**
	 * Menu bar counterpart of onClick: the same reset and the same four cases, chosen by the index
	 * given at construction instead of by the view id.
	 */
	class MenuBarButtonOnclicklistener implements View.OnClickListener {

		private int index;

		public MenuBarButtonOnclicklistener(int index) {
			this.index = index;
		}

		@Override
		public void onClick(View v) {
			handler.sendEmptyMessage(CLEAR);
			beginPosition = 0;
			endingPosition = 0;
			nowBeginPosition = 0;
			listView.removeFooter();
			appParsesLists.clear();
			if (ADAPTER_TYPE == 2) {
				mRankAdapter.notifyDataSetChanged();
			} else if (ADAPTER_TYPE == 1) {

				mUserAdapter.notifyDataSetChanged();
			}

			switch (index) {
			case 0:
				ADAPTER_TYPE = 2;
				clicknum = 0;
				updateTabColor(0);
				setAdapterState();
				pb.setVisibility(View.VISIBLE);
				topParentID = ConstantUtil.TOP_HOTSELL_PARENT;
				topID = ConstantUtil.TOP_HOTSELL_ITEM;
				loadServerData();
				break;
			case 1:
				ADAPTER_TYPE = 1;
				clicknum = 1;
				updateTabColor(1);
				setAdapterState();
				pb.setVisibility(View.VISIBLE);
				topParentID = ConstantUtil.TOP_USERRECOMMEND_PARENT;
				topID = ConstantUtil.TOP_USERRECOMMEND_ITEM;
				loadServerData();
				break;
			case 2:
				ADAPTER_TYPE = 2;
				clicknum = 2;
				updateTabColor(2);
				setAdapterState();
				pb.setVisibility(View.VISIBLE);
				topParentID = ConstantUtil.TOP_FASTESTRISE_PARENT;
				topID = ConstantUtil.TOP_FASTESTRISE_ITEM;
				loadServerData();
				break;
			case 3:
				ADAPTER_TYPE = 2;
				clicknum = 3;
				setAdapterState();
				updateTabColor(3);
				pb.setVisibility(View.VISIBLE);
				topParentID = ConstantUtil.TOP_GAMEBOARD_PARENT;
				topID = ConstantUtil.TOP_GAMEBOARD_ITEM;
				loadServerData();
				break;

			}

		}

	}

}
