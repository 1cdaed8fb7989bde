/*
 * Shows one category's app list with paging and pull-to-refresh. Rows are fetched on a pool thread
 * and applied on the UI thread through a Handler. onCreateView wires the views, and
 * onActivityCreated then builds the lists and adapter and starts the first load, so it depends on
 * listView already existing. The worker keeps all fetched rows in tempLists, advances
 * beginPosition and posts exactly one message, whose code decides which footer the handler shows.
 * The one-key text switches the adapter into a checkbox mode and, on the second tap, starts
 * DownloadManageService once for each checked app.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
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
import com.velvitix.assistant.view.MyListView.OnRefreshListener;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint("NewApi")
public class ChildrenFragment extends Fragment implements OnScrollListener
{
	/**
	 * Message codes the worker posts and the handler switches on.
	 */
	private static final int LOAD_SUCCESS = 1;

	private static final int No_NetWork = 2;

	private static final int TimeOut = 3;

	/**
	 * The two values of displayMode_no1, which decide what a tap on oneKeyText does.
	 */
	private static final int NORMAL_MODE = 1025;

	private static final int SELECTING_MODE = 1026;

	private String title;

	private long ID;

	private long parentID;

	private LinearLayout personInfo;

	private LinearLayout search;

	private TextView textView;

	private Button button;

	private MyListView listView;

	private ProgressBar bar;

	private TextView oneKeyText;

	private GeneralSoftwareAdapter softwareAdapter;

	private ArrayList<AppParse> appParsesLists = null;

	/**
	 * Written only by the worker thread; the handler copies its rows into appParsesLists rather
	 * than keeping this reference.
	 */
	private ArrayList<AppParse> tempLists = null; // 加载时临时存储数据列

	/**
	 * Offset of the next page to request, advanced by the rows received; e.g. pages of 10 then 4
	 * rows move it 0 to 10 to 14.
	 */
	private int beginPosition = 0;

	/**
	 * A copy of beginPosition taken when load-more starts; a failed load sets it to -1 so it
	 * cannot match.
	 */
	private int endingPosition = 0;

	private int nowBeginPosition = 0;

	/**
	 * 0 for the first load, 1 for load-more, 2 for pull-to-refresh; it picks the extra footer
	 * handling after a successful load.
	 */
	private int eventFlag = 0;

	private int displayMode_no1 = NORMAL_MODE;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			// Every outcome first stops the progress bar and both list loading states, so no
			// indicator stays stuck after a failure.
			bar.setVisibility(View.GONE);
			listView.onLoadComplete();
			listView.onRefreshComplete();
			switch (msg.what)
			{
				case LOAD_SUCCESS: // 加载完成
					// Replacing rather than appending is correct because tempLists already holds
					// every page fetched since the last refresh.
					appParsesLists.clear();
					appParsesLists.addAll((ArrayList<AppParse>)msg.obj);
					softwareAdapter.setAppParseList(appParsesLists);
					softwareAdapter.setmListView(listView);
					if (appParsesLists != null && !appParsesLists.isEmpty())
					{
						oneKeyText.setVisibility(View.VISIBLE);
						softwareAdapter.notifyDataSetChanged();
						if (eventFlag == 1)
						{
							// If load-more began at offset 20 and got no rows, beginPosition stays
							// 20, so it equals endingPosition and the end-of-data footer shows.
							if (endingPosition == beginPosition)
							{
								listView.setEnd(R.string.allData);

							}
						}
						else if (eventFlag == 2)
						{
							// A successful refresh clears an error footer left by an earlier
							// failed load.
							if (listView.isError_footer_isShow())
							{
								listView.remove_Error_Footer();
							}
						}
					}
					else
					{
						listView.showError_Footer();
					}
					break;
				case No_NetWork:
					// Rows already shown are kept after a failure; the error footer appears only
					// when there is nothing to show.
					if (appParsesLists == null || appParsesLists.isEmpty())
					{
						listView.showError_Footer();
					}
					listView.setEnd(R.string.no_net);
					break;
				case TimeOut:
					if (appParsesLists == null || appParsesLists.isEmpty())
					{
						listView.showError_Footer();
					}
					listView.setEnd(R.string.timeout);
					break;
			}
		}
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		tempLists = new ArrayList<AppParse>();
		appParsesLists = new ArrayList<AppParse>();
		// The adapter is created here rather than in onCreateView, once the hosting activity
		// exists.
		softwareAdapter = new GeneralSoftwareAdapter(getActivity(), "ChildrenFragment");
		listView.setAdapter(softwareAdapter);
		softwareAdapter.setmListView(listView);
		beginPosition = 0;
		// The initial load runs with eventFlag 0, so neither extra footer branch applies.
		loadServerData();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.children_fragment, null);
		initLayoutView(view);
		return view;
	}

	private void initLayoutView(View view)
	{
		// 初始化控件
		textView = (TextView)view.findViewById(R.id.title_text);
		// The title must be set through setTitle before the view is created.
		textView.setText(getTitle());
		FunctionUtil.setTypeface(textView, getActivity());
		button = (Button)view.findViewById(R.id.leftButton);
		button.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				MyApplication.getInstance().getSlidingMenu().showMenu(); // 显示菜单项
			}
		});
		personInfo = (LinearLayout)view.findViewById(R.id.person);
		personInfo.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				MyApplication.getInstance().getSlidingMenu().showContent(); // 显示内容
				MyApplication.getInstance().getSlidingMenu().showSecondaryMenu(); // 显示右菜单
			}
		});
		search = (LinearLayout)view.findViewById(R.id.search);
		search.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent i = new Intent();
				i.setClass(getActivity(), SearchPageActivity.class);
				startActivity(i);
			}
		});
		// 设置下拉刷新
		listView = (MyListView)view.findViewById(R.id.listview);
		listView.setonRefreshListener(new OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				// Resetting the offset to 0 makes the worker discard the accumulated rows instead
				// of appending.
				eventFlag = 2;
				nowBeginPosition = beginPosition;
				beginPosition = 0;
				loadServerData();
			}

			@Override
			public void onLoad()
			{
				listView.showFooter();
				// Snapshot used by the handler to detect that a load-more returned nothing new.
				endingPosition = beginPosition;
				eventFlag = 1;
				loadServerData();
			}
		});

		bar = (ProgressBar)view.findViewById(R.id.bar);
		bar.setVisibility(View.VISIBLE);
		oneKeyText = (TextView)view.findViewById(R.id.one_key_text);
		oneKeyText.setVisibility(View.GONE);
		oneKeyText.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ArrayList<AppParse> selectList = softwareAdapter.getmSelectList();
				// In selecting mode a tap downloads each checked app and then returns the list to
				// normal mode.
				if (displayMode_no1 == SELECTING_MODE)
				{
					// 下载选中的资源
					if (selectList.size() > 0)
					{
						for (int i = 0; i < selectList.size(); i++)
						{
							AppParse appParse = selectList.get(i);
							// Row views are found by the tags "button" or "text" plus the app id;
							// rows not on screen return null.
							Button tempButton = (Button)listView.findViewWithTag("button" + appParse.getId());
							TextView tempText = (TextView)listView.findViewWithTag("text" + appParse.getId());
							if (tempButton != null)
							{
								tempButton.setBackgroundResource(R.drawable.download_ic);
							}
							// 添加资源标识
							if (ConstantUtil.downLoadTextProgress != null)
							{
								ConstantUtil.downLoadTextProgress.put(appParse.getId(), tempText);
							}
							else
							{
								ConstantUtil.downLoadTextProgress = new HashMap<>();
								ConstantUtil.downLoadTextProgress.put(appParse.getId(), tempText);
							}
							Intent intent = new Intent();
							Bundle b = new Bundle();
							// 封装AppParse对象
							appParse.setLocalUrl(FunctionUtil.getLocalUrl(appParse.getUrl(), getActivity()));
							b.putSerializable("AppParse", appParse);
							intent.putExtras(b);
							intent.setClass(getActivity(), DownloadManageService.class);
							getActivity().startService(intent);
						}
					}
					oneKeyText.setText("一键");
					displayMode_no1 = NORMAL_MODE;
					softwareAdapter.setIsShowCheckBox(false);
					softwareAdapter.setmListView(listView);
					softwareAdapter.notifyDataSetChanged();
				}
				else if (displayMode_no1 == NORMAL_MODE)
				{
					// Entering selection mode unchecks apps picked last time, so old picks are not
					// downloaded again.
					for (int i = 0; i < selectList.size(); i++)
					{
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

	/**
	 * 加载服务器数据
	 */
	private void loadServerData()
	{
		// Runs the fetch off the main thread; results reach the views only through the handler.
		ConstantUtil.getWebDataPool.submit(new Runnable()
		{

			@Override
			public void run()
			{
				loadServerAppData();
			}
		});
	}

	/**
	 * Runs on a pool thread. Offset 0 replaces the accumulated rows, any other offset appends to
	 * them. Every outcome posts exactly one message to the handler.
	 */
	private void loadServerAppData()
	{
		try
		{
			// Requests up to DATE_NUMBER rows starting at beginPosition for this fragment's
			// parentID and ID.
			ArrayList<AppParse> lists = PhoneAssistantWebService.getAppList("", parentID, ID,
					ConstantUtil.TOP_ALL_PARENT, ConstantUtil.TOP_ALL_ITEM, beginPosition, ConstantUtil.DATE_NUMBER,
					getActivity());
			// A null or empty result leaves the rows and offset unchanged but still posts
			// LOAD_SUCCESS.
			if (lists != null && lists.size() > 0)
			{
				if (beginPosition == 0)
				{
					if (!tempLists.isEmpty())
					{
						tempLists.clear();
					}
					tempLists.addAll(lists);
				}
				else
				{
					tempLists.addAll(lists);
				}

				// Both branches add the number of rows received, since the first applies only when
				// that equals DATE_NUMBER.
				if (lists.size() == ConstantUtil.DATE_NUMBER)
				{
					beginPosition = beginPosition + ConstantUtil.DATE_NUMBER;
				}
				else
				{
					beginPosition = beginPosition + lists.size();
				}

			}
			Message msg = handler.obtainMessage();
			msg.what = LOAD_SUCCESS;
			msg.obj = tempLists;
			handler.sendMessage(msg);
		}
		catch (SocketTimeoutException e)
		{
			// Setting -1 keeps the handler from reading a failed load-more as the end of the data.
			endingPosition = -1;
			handler.sendEmptyMessage(TimeOut);
			e.printStackTrace();
		}
		catch (MyException e)
		{
			endingPosition = -1;
			handler.sendEmptyMessage(No_NetWork);
			e.printStackTrace();
		}
		catch (Exception e)
		{
			// Any other exception is reported as a timeout, and endingPosition is left as it was.
			handler.sendEmptyMessage(TimeOut);
			e.printStackTrace();
		}
	}

	/**
	 * Both scroll callbacks are empty; paging is driven by the list's onLoad callback instead.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public long getID()
	{
		return ID;
	}

	/**
	 * ID and parentID are the category keys passed to getAppList, so they must be set before the
	 * first load.
	 */
	public void setID(long ID)
	{
		this.ID = ID;
	}

	public long getParentID()
	{
		return parentID;
	}

	public void setParentID(long parentID)
	{
		this.parentID = parentID;
	}

}
