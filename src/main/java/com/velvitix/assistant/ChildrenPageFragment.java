/*
 * Shows one category of apps as a list that grows a page at a time from a web service, and lets
 * the user tick entries and start a download service for each one. onCreateView builds the list
 * with a loading footer, wires the buttons and fetches the first page on a shared pool. Later
 * pages are fetched on a single thread that onScroll starts once the footer comes into view. Both
 * fetchers advance beginPosition by ConstantUtil.TYPE_NUM, hand results to the shown list through
 * addPage and then send a message that redraws the adapter. A page that comes back null or shorter
 * than TYPE_NUM sets removeFooter, which drops the footer and stops further paging. setTitle,
 * setID and setParentID must be called before the view is created, since the title and both
 * fetchers read them.
 */
package com.velvitix.assistant;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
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

import java.net.SocketTimeoutException;
import java.util.ArrayList;

@SuppressLint("ValidFragment")
public class ChildrenPageFragment extends Fragment implements OnScrollListener {

	private View view;
	private ListView mListView;
	/**
	 * Result of the first-page fetch, written on a pool thread.
	 */
	private ArrayList<AppParse> list;
	/**
	 * Backing list shared with the adapter; it is only appended to inside the runnable that
	 * addPage posts.
	 */
	private ArrayList<AppParse> mList = new ArrayList<AppParse>();
	/**
	 * Scratch list rebuilt on each confirming click from the checked entries of mList.
	 */
	private ArrayList<AppParse> mSelectList = new ArrayList<AppParse>();
	private GeneralSoftwareAdapter mListViewAdapter;
	private LinearLayout loadingLayout;
	private Thread mThread;
	private ProgressBar progressBar;
	private String title;
	private long ID;
	private long parentID;
	private TextView textView;
	private LinearLayout one_key; //一键按钮
	private TextView oneKeyImg;
	/**
	 * NORMAL_MODE hides the checkboxes; SELECTING_MODE shows them, and the next click downloads
	 * the ticked apps.
	 */
	private static final int NORMAL_MODE = 1025; // 正常状态
	private static final int SELECTING_MODE = 1026; //选择状态
	private int displayMode = NORMAL_MODE;
	private int _start_index;
	private int _end_index;
	/**
	 * Set once a fetch returns null or fewer than TYPE_NUM items; it then stops onScroll from
	 * paging and makes the handler remove the footer.
	 */
	private boolean removeFooter = false;
	/**
	 * Becomes true when message 0 for the first page is handled; onScroll starts no paging thread
	 * before then.
	 */
	private boolean isFirstExecution = false;
	// 创建footerView个子View的布局参数
	private ViewGroup.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT,
			LinearLayout.LayoutParams.WRAP_CONTENT);

	// 创建footerView个子View的布局参数
	private ViewGroup.LayoutParams FFlayoutParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.FILL_PARENT,
			LinearLayout.LayoutParams.FILL_PARENT);
	
	/**
	 * 1-based start index of the next page to request; each successful fetch adds TYPE_NUM, so
	 * with a TYPE_NUM of 10 requests start at 1, 11, 21.
	 */
	private int beginPosition = 1;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = LayoutInflater.from(getActivity()).inflate(R.layout.books_page, null);
		textView = (TextView) view.findViewById(R.id.title_text);
		textView.setText(getTitle());
		FunctionUtil.setTypeface(textView, getActivity());
		mListView = (ListView) view.findViewById(R.id.listview);
		oneKeyImg = (TextView) view.findViewById(R.id.one_key_text);
		one_key = (LinearLayout) view.findViewById(R.id.one_key);
		oneKeyImg.setVisibility(View.GONE);
		// init attaches the loading footer and the scroll listener before the adapter is set
		// below.
		init();
		setTitleEvent(view);
		mListViewAdapter = new GeneralSoftwareAdapter(getActivity(),"ChildrenPageFragment");
		mListViewAdapter.setAppParseList(mList);
		mListViewAdapter.setmListView(mListView);
		mListView.setAdapter(mListViewAdapter);
		one_key.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Second click: collect the ticked apps, start one DownloadManageService per app,
				// then return to normal mode.
				if (displayMode == SELECTING_MODE) {
					int i = 0;
					mSelectList.clear();
					for (i = 0; i < mList.size(); i++) {
						if (mList.get(i).isChecked()) {
							mSelectList.add(mList.get(i));
						}
					}
					
					if (mSelectList.size() > 0) {
						for (i = 0; i < mSelectList.size(); i++) {
							AppParse app = mSelectList.get(i);
							Intent intent = new Intent();
							Bundle b = new Bundle();
							// The local path is derived from the download URL and stored on the
							// app before it is serialized into the intent extras.
							app.setLocalUrl(FunctionUtil.getLocalUrl(app.getUrl(), getActivity()));
							b.putSerializable("AppParse", app);
							intent.putExtras(b);
							intent.setClass(getActivity(), DownloadManageService.class);
							getActivity().startService(intent);
						}
					}
					// Runs whether or not anything was ticked, so a click with no selection just
					// leaves selecting mode.
					oneKeyImg.setText("一键");
					displayMode = NORMAL_MODE;
					mListViewAdapter.setIsShowCheckBox(false);
					mListViewAdapter.setmListView(mListView);
					mListViewAdapter.notifyDataSetChanged();
				} else if (displayMode == NORMAL_MODE) {
					// First click: relabel the button and show checkboxes; the redraw lets the
					// rows pick up the flag.
					oneKeyImg.setText("安装");
					displayMode = SELECTING_MODE;
					mListViewAdapter.setIsShowCheckBox(true);
					mListViewAdapter.setmListView(mListView);
					mListViewAdapter.notifyDataSetChanged();
				}
			}

		});
		
		// Reset so the footer and paging are active for a fresh view before the first page is
		// fetched.
		removeFooter = false;
		getWebServerData();
		
		return view;
	}

	/**
	 * Wires the title bar: the left button opens the sliding menu, the person area shows content
	 * and then the secondary menu, and search opens SearchPageActivity.
	 */
	private void setTitleEvent(View view) {
		Button button = (Button) view.findViewById(R.id.leftButton);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MyApplication.getInstance().getSlidingMenu().showMenu();
			}
		});

		LinearLayout personInfo = (LinearLayout) view.findViewById(R.id.person);
		personInfo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MyApplication.getInstance().getSlidingMenu().showContent();
				MyApplication.getInstance().getSlidingMenu()
						.showSecondaryMenu();
			}

		});

		LinearLayout search = (LinearLayout) view.findViewById(R.id.search);
		search.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(getActivity(), SearchPageActivity.class);
				startActivity(i);
			}
		});
	}

	/**
	 * Builds the footer row, a progress spinner beside a loading label, centered in an outer
	 * layout; it must run after mListView has been found.
	 */
	private void init() {
		LinearLayout ll = new LinearLayout(getActivity());
		ll.setOrientation(LinearLayout.HORIZONTAL);

		progressBar = new ProgressBar(getActivity());
		progressBar.setPadding(0, 0, 15, 0);
		ll.addView(progressBar, mLayoutParams);

		TextView loadingText = new TextView(getActivity());
		loadingText.setText("加载中...");
		loadingText.setGravity(Gravity.CENTER_VERTICAL);
		ll.addView(loadingText, FFlayoutParams);

		ll.setGravity(Gravity.CENTER);

		loadingLayout = new LinearLayout(getActivity());
		loadingLayout.addView(ll, mLayoutParams);
		loadingLayout.setGravity(Gravity.CENTER);

		// ListView counts the footer in totalItemCount, so the bottom test in onScroll fires when
		// the footer comes into view.
		mListView.addFooterView(loadingLayout);

		mListView.setOnScrollListener(this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	
	public long getID() {
		return ID;
	}

	public void setID(long iD) {
		ID = iD;
	}
	
	
	/**
	 * The result reaches the UI only through addPage and message 0.
	 */
	private void getWebServerData(){
		//获取web webservice数据
		ConstantUtil.getWebDataPool.submit(new Runnable() {
			
			@Override
			public void run() {
				try {
					list = PhoneAssistantWebService.getAppList("",
							parentID, ID,
							ConstantUtil.TOP_ALL_PARENT, ConstantUtil.TOP_ALL_ITEM,
							beginPosition,ConstantUtil.TYPE_NUM, getActivity());
					// Advanced only when getAppList returns normally; after an exception the next
					// request asks for the same page again.
					beginPosition = beginPosition + ConstantUtil.TYPE_NUM;
					if (list != null) {
						addPage(list);
					}
					// A null or short page means there is no more data: asking for TYPE_NUM items
					// and getting fewer ends paging.
					if ((list != null
							&& list.size() < ConstantUtil.TYPE_NUM)
							|| list == null) {
						removeFooter = true;
					}
				} catch (SocketTimeoutException e) {
					e.printStackTrace();
				} catch (MyException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Sent in finally so the list is revealed even when the fetch fails; it is
					// queued after the runnable addPage posted, so the list is filled before it is
					// drawn.
					handler.sendEmptyMessage(0);
				}
			}
		});
	}

	/**
	 * Adds a fetched page to the shown list on the main thread, ahead of the message that
	 * redraws it.
	 */
	private void addPage(final ArrayList<AppParse> page) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Appending here rather than on the fetching thread keeps changes to mList on the
				// handler's looper thread, the same thread where the adapter redraws.
				mList.addAll(page);
				mListViewAdapter.setAppParseList(mList);
			}
		});
	}

	/**
	 * Created in a field initializer, so it is bound to the Looper of the thread that constructs
	 * the fragment; what 0 finishes the first load and what 1 finishes a later page.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (removeFooter) {
					mListView.removeFooterView(loadingLayout);
					progressBar.setVisibility(View.GONE);
				}
				// The one-key button stays hidden until the first load has completed.
				oneKeyImg.setVisibility(View.VISIBLE);
				mListViewAdapter.setAppParseList(mList);
				mListViewAdapter.setmListView(mListView);
				mListViewAdapter.notifyDataSetChanged();
				mListView.setVisibility(View.VISIBLE);
				// Unlocks scroll paging in onScroll.
				isFirstExecution = true;
				break;
			// Later pages only refresh the list; the button and isFirstExecution were already set
			// by message 0.
			case 1:
				if (removeFooter) {
					mListView.removeFooterView(loadingLayout);
					progressBar.setVisibility(View.GONE);
				}
				mListViewAdapter.setAppParseList(mList);
				mListViewAdapter.setmListView(mListView);
				mListViewAdapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}

	};
	
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Clamp example: with firstVisibleItem 0, 10 visible and 10 in total, _end_index would be
		// 10 and becomes 9, the last valid position.
		_start_index = firstVisibleItem;
		_end_index = firstVisibleItem + visibleItemCount;
		if (_end_index >= totalItemCount) {
			_end_index = totalItemCount - 1;
		}

		// 滚动到底部时加载下一页
		if ((firstVisibleItem + visibleItemCount == totalItemCount)
				&& !removeFooter) {
			// At most one paging thread runs at a time; scroll callbacks while it is alive do
			// nothing.
			if (mThread == null || (mThread != null && !mThread.isAlive())) {
				// Ignores scrolls before the first page is in, including the callback for an empty
				// list whose only row is the footer.
				if (isFirstExecution) {
					mThread = new Thread() {
						private ArrayList<AppParse> list;

						@Override
						public void run() {
							try {
								list = PhoneAssistantWebService
										.getAppListToInternet("",
												parentID, ID,
												ConstantUtil.TOP_ALL_PARENT,
												ConstantUtil.TOP_ALL_ITEM,
												beginPosition, ConstantUtil.TYPE_NUM, getActivity());
								// removeFooter is set before the message in finally is sent, so
								// the handler sees it when it redraws.
								if ((list != null
										&& list.size() < ConstantUtil.TYPE_NUM)
										|| list == null) {
									removeFooter = true;
								}
								beginPosition = beginPosition
										+ ConstantUtil.TYPE_NUM;
								if (list != null) {
									addPage(list);
								}
							} catch (SocketTimeoutException e) {
								e.printStackTrace();
							} catch (MyException e) {
								e.printStackTrace();
							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								// what 1 is sent even after an exception, so the footer stays and
								// a later scroll retries from the same beginPosition.
								Message message = new Message();

								message.what = 1;

								handler.sendMessage(message);

							}

						}
					};
					mThread.start();
				}
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}

	public long getParentID() {
		return parentID;
	}

	public void setParentID(long parentID) {
		this.parentID = parentID;
	}

}
