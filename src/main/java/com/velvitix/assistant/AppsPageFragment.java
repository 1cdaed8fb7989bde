/*
 * Shows two app-list tabs, Jingpin and Xinrui, in a pager whose two pages are inflated from the
 * same layout, each with its own list, adapter and one-key label. Pressing a tab's title text
 * moves the pager; the page listener stores the tab in tabpageno and calls getWebServerData, which
 * fetches that tab's list once on ConstantUtil's shared pool and passes the result back through
 * handler, which fills the list in. The one-key label switches check boxes on, and a second press
 * starts DownloadManageService for each checked app. Download and install callbacks arrive through
 * the AppStateListener methods, which update matching entries in both lists.
 */
package com.velvitix.assistant;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.TALREVEL.phoneAssistant.R;
import com.velvitix.assistant.adapter.GeneralSoftwareAdapter;
import com.velvitix.assistant.erro.MyException;
import com.velvitix.assistant.event.AppDownloadEvent;
import com.velvitix.assistant.localdb.PhoneAssistantContentProvider;
import com.velvitix.assistant.model.AppParse;
import com.velvitix.assistant.net.PhoneAssistantWebService;
import com.velvitix.assistant.search.SearchPageActivity;
import com.velvitix.assistant.service.AppStateListener;
import com.velvitix.assistant.service.DownloadManageService;
import com.velvitix.assistant.util.ConstantUtil;
import com.velvitix.assistant.util.FunctionUtil;
import com.velvitix.assistant.view.CustomViewPager;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

public class AppsPageFragment extends Fragment implements AppStateListener{

	private View view;
	private TextView textView;
	
	private Button  button;
	
	private CustomViewPager appViewPager; // Tab页面容器
	private List<View> appViews; // Tab页面列表
	private View appView1,appView2;// 各个页面
	private TextView appTextView1,appTextView2; // 各个Tab
	
	/**
	 * One load flag per tab, indexed by tabpageno (0 = Jingpin, 1 = Xinrui), holding NO_LOADED or
	 * LOADED; getWebServerData checks it before each request.
	 */
	private int[] positionValue = new int[2];
	
	/**
	 * Set on the main thread by onCreateView and the page listener, and read by the pool task in
	 * getWebServerData and by handler when it decides which tab to refresh.
	 */
	private int tabpageno=0;//标识是哪个栏目
	
	public static final int NO_LOADED = 0;
	public static final int LOADING = 1;
	public static final int LOADED = 2;
	
	private static final int NORMAL_MODE =1025;
	private static final int SELECTING_MODE =1026;
	
	/**
	 * Per-tab toggle between NORMAL_MODE and SELECTING_MODE, flipped by each press of that tab's
	 * one-key label.
	 */
	private int displayMode_Jingpin = NORMAL_MODE;
	private int displayMode_Xinrui = NORMAL_MODE;
	
	private ListView mXinruiListView;
	private ProgressBar pb_xinrui;
	private TextView oneKey_Xinrui;
	private GeneralSoftwareAdapter mXinruiListViewAdapter;
	private ListView mJingpinListView;
	private ProgressBar pb_jingpin;
	private TextView oneKey_Jingpin;
	private GeneralSoftwareAdapter mJingpinListViewAdapter;
	/**
	 * Holds the result of the most recent request from either tab; the pool task copies it into a
	 * final local before posting, so the posted append uses that request's result even if another
	 * request later replaces the field.
	 */
	private ArrayList<AppParse> list;
	private ArrayList<AppParse> mXinruiList = new ArrayList<AppParse>();
	private ArrayList<AppParse> mJingpinList = new ArrayList<AppParse>();
	/**
	 * Rebuilt from the checked entries on each confirming press, then used to start one download
	 * per entry.
	 */
	private ArrayList<AppParse> mXinruiSelectList= new ArrayList<AppParse>();
	private ArrayList<AppParse> mJingPinSelectList= new ArrayList<AppParse>();
	
	/**
	 * Start offset passed to every getAppList call; nothing in this class changes it, so each tab
	 * asks for the same first page.
	 */
	private int beginPosition = 1;
	
	/**  
	 * 创建Fragment的视图  
	 */  
	@Override  
	public View onCreateView(LayoutInflater inflater, ViewGroup container,  
	        Bundle savedInstanceState) {  
		// Inflated with no parent, so the layout's root layout parameters are not applied against
		// the container.
		view = LayoutInflater.from(getActivity()).inflate(R.layout.apps_page, null);
		   initAppsbarTitle();
		
		   // Registers this fragment to receive download and install callbacks through
		   // keyPressProcess and keyPressProcessState.
		   ConstantUtil.appPageListener = this;
	       // Depends on view being set above, because it looks up the title buttons inside it.
	       setTitleEvent(view);
		   InitAppTextView();
		   InitAppViewPager();
		   updateTabBackground(0);
			
		   tabpageno = 0;
		   
	       // Starts the first load for tab 0, because tabpageno was just set to 0.
	       getWebServerData();
	       
	       return view;  
	}  
	
	private void initAppsbarTitle(){
		textView = (TextView) view.findViewById(R.id.title_text);
		textView.setText("应用");
		FunctionUtil.setTypeface(textView, getActivity());
	}
	
	private void setTitleEvent(View view){
		
		button = (Button) view.findViewById(R.id.leftButton);
		button.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View v) {
				// Opens the left sliding menu; the person area below shows the content first and
				// then the secondary menu.
				MyApplication.getInstance().getSlidingMenu().showMenu();
			}});
		  LinearLayout personInfo = (LinearLayout) view.findViewById(R.id.person);
		  personInfo.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				MyApplication.getInstance().getSlidingMenu().showContent();
				MyApplication.getInstance().getSlidingMenu().showSecondaryMenu();
			} });
		  
		  LinearLayout search = (LinearLayout) view.findViewById(R.id.search);
		  search.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(getActivity(), SearchPageActivity.class);
				startActivity(i);
			}});
	}
	
	/**
	 * 初始化Tab
	 */
	private void InitAppTextView() {
		appTextView1 = (TextView) view.findViewById(R.id.tab_jingpin);
		appTextView2 = (TextView) view.findViewById(R.id.tab_xinrui);

		// Index 0 targets appView1 (Jingpin) and index 1 targets appView2 (Xinrui), matching the
		// order in which InitAppViewPager adds the pages.
		appTextView1.setOnClickListener(new MyOnClick(0));
		appTextView2.setOnClickListener(new MyOnClick(1));
	}

	/**
	 * 初始化ViewPager
	 */
	private void InitAppViewPager() {
		appViewPager = (CustomViewPager) view.findViewById(R.id.app_vPager);
		// Scrolling is turned off, so tab changes come from the title clicks in MyOnClick, which
		// also recolor the titles.
		appViewPager.setScrollable(false);
		appViews = new ArrayList<View>();
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		appView1 = inflater.inflate(R.layout.latest_app_layout, null);
		appView2 = inflater.inflate(R.layout.latest_app_layout, null);
		// Must run after both pages are inflated, because each init looks up its list, progress
		// bar and label inside its own page.
		initJingpinView();
		initXinruiView();
		
		appViews.add(appView1);
		appViews.add(appView2);
		appViewPager.setAdapter(new MyViewPagerAdapter(appViews));
		appViewPager.setOnPageChangeListener(new MyOnPageChangeListener());
		appViewPager.setCurrentItem(0);
	}
	
	private void initXinruiView(){

		mXinruiListView = (ListView)appView2.findViewById(R.id.listview);
		pb_xinrui = (ProgressBar)appView2.findViewById(R.id.pb);
		oneKey_Xinrui = (TextView)appView2.findViewById(R.id.one_key_text);
		// Hidden until handler receives its first message for this tab after a load attempt.
		oneKey_Xinrui.setVisibility(View.GONE);
		
		mXinruiListViewAdapter = new GeneralSoftwareAdapter(getActivity(),"AppsPageFragment");
		mXinruiListViewAdapter.setAppParseList(mXinruiList);
		mXinruiListView.setAdapter(mXinruiListViewAdapter);
		
		LinearLayout one_key = (LinearLayout) appView2.findViewById(R.id.one_key);
		one_key.setOnClickListener(new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// Second press: collects the checked entries, starts one DownloadManageService request
			// per entry, then returns to normal mode whether or not anything was checked.
			if(displayMode_Xinrui == SELECTING_MODE){
				
				mXinruiSelectList.clear();
				for(int i=0;i<mXinruiList.size();i++){
					if(mXinruiList.get(i).isChecked()){
						mXinruiSelectList.add(mXinruiList.get(i));
					}
				}
				
				if( mXinruiSelectList.size() > 0){
					for(int i=0;i<mXinruiSelectList.size();i++){
						AppParse appParse =mXinruiSelectList.get(i);
						Intent intent = new Intent();
						Bundle b = new Bundle();
						// The local path is derived from the download URL and stored on the
						// AppParse before it is serialized under the "AppParse" key, so the
						// service receives it with the item.
						appParse.setLocalUrl(FunctionUtil.getLocalUrl(appParse.getUrl(), getActivity()));
						b.putSerializable("AppParse", appParse);
						intent.putExtras(b);
						intent.setClass(getActivity(), DownloadManageService.class);
						getActivity().startService(intent);
					}
				}
				
				oneKey_Xinrui.setText("一键");
				displayMode_Xinrui = NORMAL_MODE;
				mXinruiListViewAdapter.setIsShowCheckBox(false);
				mXinruiListViewAdapter.notifyDataSetChanged();
				
			}else if(displayMode_Xinrui == NORMAL_MODE){
				oneKey_Xinrui.setText("安装");
				displayMode_Xinrui = SELECTING_MODE;
				mXinruiListViewAdapter.setIsShowCheckBox(true);
				mXinruiListViewAdapter.notifyDataSetChanged();
			}
			
		}});
	}
	
	private void initJingpinView(){
		
		mJingpinListView = (ListView)appView1.findViewById(R.id.listview);
		pb_jingpin = (ProgressBar)appView1.findViewById(R.id.pb);
		oneKey_Jingpin = (TextView)appView1.findViewById(R.id.one_key_text);
		oneKey_Jingpin.setVisibility(View.GONE);
		
		mJingpinListViewAdapter = new GeneralSoftwareAdapter(getActivity(),"AppsPageFragment");
		mJingpinListViewAdapter.setAppParseList(mJingpinList);
		mJingpinListView.setAdapter(mJingpinListViewAdapter);
		
		LinearLayout one_key = (LinearLayout) appView1.findViewById(R.id.one_key);
		one_key.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(displayMode_Jingpin == SELECTING_MODE){
					mJingPinSelectList.clear();
					for(int i=0;i<mJingpinList.size();i++){
						if(mJingpinList.get(i).isChecked()){
							mJingPinSelectList.add(mJingpinList.get(i));
						}
					}
					
					
					if(mJingPinSelectList.size() > 0){
						for(int i=0;i<mJingPinSelectList.size();i++){
							AppParse appParse =mJingPinSelectList.get(i);
							Intent intent = new Intent();
							Bundle b = new Bundle();
							appParse.setLocalUrl(FunctionUtil.getLocalUrl(appParse.getUrl(), getActivity()));
							b.putSerializable("AppParse", appParse);
							intent.putExtras(b);
							intent.setClass(getActivity(), DownloadManageService.class);
							getActivity().startService(intent);
						}
					}
					oneKey_Jingpin.setText("一键");
					displayMode_Jingpin = NORMAL_MODE;
					mJingpinListViewAdapter.setIsShowCheckBox(false);
					mJingpinListViewAdapter.notifyDataSetChanged();
				}else if(displayMode_Jingpin == NORMAL_MODE){
					oneKey_Jingpin.setText("安装");
					displayMode_Jingpin = SELECTING_MODE;
					mJingpinListViewAdapter.setIsShowCheckBox(true);
					mJingpinListViewAdapter.notifyDataSetChanged();
				}
			}});

	}
	
	/**
	 * TAB响应事件
	 */
	class MyOnClick implements View.OnClickListener {
		int index = 0;

		MyOnClick(int i) {
			index = i;
		}

		/**
		 * Moves the pager first, which calls the page listener and so loads the tab, then
		 * highlights the matching title.
		 */
		public void onClick(View v) {
			appViewPager.setCurrentItem(index);
			updateTabBackground(index);
		}
	};

	/**
	 * ViewPager适配器
	 */
	class MyViewPagerAdapter extends PagerAdapter {

		private List<View> listViews;

		MyViewPagerAdapter(List<View> listViews) {
			this.listViews = listViews;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(listViews.get(position));// 删除页卡
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) { // 这个方法用来实例化页卡
			
			// Each page is a fixed view held in listViews; it is inserted at child index 0 and
			// returned as its own key, which is why isViewFromObject compares by identity.
			container.addView(listViews.get(position), 0);//添加页卡
			return listViews.get(position);
		}

		@Override
		public int getCount() {
			return listViews.size();// 返回页卡的数量
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}
	}

	// ViewPager 切换时的监听类
	class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {}

		@Override
		public void onPageSelected(int arg0) {
		   // Updating tabpageno before calling getWebServerData lets the pool task pick up this
		   // tab when it runs.
		   tabpageno = arg0;
		   getWebServerData();
		}
	}

	/**
	 * 更新Tab的文字颜色
	 */
	private void updateTabBackground(int index) {
		switch (index) {
		case 0: {
			// The selected title gets the highlight color and the other gets white; indexes other
			// than 0 and 1 change nothing.
			appTextView1.setTextColor(Color.parseColor("#00f4ff"));
			appTextView2.setTextColor(Color.parseColor("#ffffff"));
			break;
		}
		case 1: {
			appTextView1.setTextColor(Color.parseColor("#ffffff"));
			appTextView2.setTextColor(Color.parseColor("#00f4ff"));
			break;
		}
		default:break;
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
	}
	
	/**
	 * Created when the fragment is constructed, so messages are handled on that thread's looper;
	 * the pool task posts its list append before sending message 0, and the queue keeps that
	 * order, so the append runs before the refresh.
	 */
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 0 :
				// Refreshes only the tab in tabpageno at handling time: hides its progress bar,
				// shows its one-key label and redraws the list.
				if(tabpageno == 0){
					pb_jingpin.setVisibility(View.GONE);
					oneKey_Jingpin.setVisibility(View.VISIBLE);
					mJingpinListViewAdapter.setAppParseList(mJingpinList);
					mJingpinListViewAdapter.notifyDataSetChanged();
				}else if(tabpageno == 1){
					pb_xinrui.setVisibility(View.GONE);
					oneKey_Xinrui.setVisibility(View.VISIBLE);
					mXinruiListViewAdapter.setAppParseList(mXinruiList);
					mXinruiListViewAdapter.notifyDataSetChanged();
				}
				break;
			}
		}};
		
	/**
	 * Runs on the shared pool. The tab is read from tabpageno when the task runs, not when it is
	 * submitted. Its slot in positionValue is set to LOADED before the request, so a later
	 * selection of that tab does not request again, even if this one returned null. A request
	 * that throws sets the slot back to NO_LOADED, so the next selection of that tab requests again.
	 */
	private void getWebServerData(){
		ConstantUtil.getWebDataPool.submit(new Runnable(){
            @Override
			public void run() {
				// The catch blocks use this value, while the branches below read tabpageno again.
				final int tab = tabpageno;
				try{
					if(tabpageno == 0){
						if(positionValue[tabpageno] == NO_LOADED){
							positionValue[tabpageno] = LOADED;
							// Jingpin request: the TOP_CHOICE parent and item codes with TOP_NUM
							// entries starting at beginPosition.
							list = PhoneAssistantWebService.getAppList("", ConstantUtil.TYPE_APPLICATION_PARENT, ConstantUtil.TYPE_ALL_ITEM, ConstantUtil.TOP_CHOICE_PARENT, ConstantUtil.TOP_CHOICE_ITEM, beginPosition, ConstantUtil.TOP_NUM,getActivity());
							if( list != null){
								final ArrayList<AppParse> page = list;
								handler.post(new Runnable(){
									@Override
									public void run() {
										// Appends rather than replaces, so the list grows with
										// each non-null result.
										mJingpinList.addAll(page);
										mJingpinListViewAdapter.setAppParseList(mJingpinList);
									}});
							}
						}
					}else if(tabpageno == 1){
						if(positionValue[tabpageno] == NO_LOADED){
							positionValue[tabpageno] = LOADED;	
							// Xinrui request: identical to the Jingpin call except for the
							// TOP_XINRUI parent and item codes.
							list = PhoneAssistantWebService.getAppList("", ConstantUtil.TYPE_APPLICATION_PARENT, ConstantUtil.TYPE_ALL_ITEM, ConstantUtil.TOP_XINRUI_PARENT, ConstantUtil.TOP_XINRUI_ITEM, beginPosition, ConstantUtil.TOP_NUM,getActivity());
							if( list != null){
								final ArrayList<AppParse> page = list;
								handler.post(new Runnable(){
									@Override
									public void run() {
										mXinruiList.addAll(page);
										mXinruiListViewAdapter.setAppParseList(mXinruiList);
									}});
					        }
						}
					}
				}catch (SocketTimeoutException e){
					positionValue[tab] = NO_LOADED;
					e.printStackTrace();
				 } catch (MyException e){
					positionValue[tab] = NO_LOADED;
					e.printStackTrace();
				 } catch (Exception e){
					positionValue[tab] = NO_LOADED;
					e.printStackTrace();
				 } finally {
					// Sent on success, on failure and when the tab was already loaded, so the
					// progress bar is hidden and the list redrawn after every selection.
					handler.sendEmptyMessage(0);
				}
			}}   );
	}

	@Override
	public void keyPressProcess(Object object, int processType, int position) {
		
	}

	@Override
	public void keyPressProcess(Object object, String delAppName) {
		// A non-null object is an AppParse progress or state update; otherwise a non-null
		// delAppName reports a removed app file, and with both null nothing happens.
		if(object != null){
			AppParse app = (AppParse) object;
			
			if( (mJingpinList!= null) && (!mJingpinList.isEmpty())){
				for(int i=0;i<mJingpinList.size();i++){
					// Matches by id and stops at the first hit in each list; both lists are
					// searched, so an app shown on both tabs is updated in each.
					if( mJingpinList.get(i).getId() == app.getId() ){
						mJingpinList.get(i).setLocalSize(app.getLocalSize());
						mJingpinList.get(i).setInstallStat(app.getInstallStat());
						mJingpinListViewAdapter.setAppParseList(mJingpinList);
						mJingpinListViewAdapter.notifyDataSetChanged();
						break;
					}
				}
			}
			
			if( (mXinruiList!= null) && (!mXinruiList.isEmpty())){
				for(int i=0;i<mXinruiList.size();i++){
					if( mXinruiList.get(i).getId() == app.getId() ){
						mXinruiList.get(i).setLocalSize(app.getLocalSize());
						mXinruiList.get(i).setInstallStat(app.getInstallStat());
						mXinruiListViewAdapter.setAppParseList(mXinruiList);
						mXinruiListViewAdapter.notifyDataSetChanged();
						break;
					}
				}
			}
		
			
		}else if(delAppName != null){
			PhoneAssistantContentProvider pacp = new PhoneAssistantContentProvider(getActivity());
			for(int i=0;i<mJingpinList.size();i++){
				// Matches by comparing the entry's download URL with delAppName through
				// FunctionUtil.compareAppName.
				if( FunctionUtil.compareAppName(mJingpinList.get(i).getUrl(), delAppName) ){
					AppDownloadEvent.delAppFilepauseDownload(mJingpinList.get(i));
					// Resets the stored record to size 0 and the not-installed state, then mirrors
					// that state on the in-memory entry so the adapter shows it at once.
					pacp.updateDownloadApp(mJingpinList.get(i).getId(), 0L, ConstantUtil.INSTALLSTAT_NOINSTALLSTAT);
					mJingpinList.get(i).setInstallStat(ConstantUtil.INSTALLSTAT_NOINSTALLSTAT);
					mJingpinListViewAdapter.setAppParseList(mJingpinList);
					mJingpinListViewAdapter.notifyDataSetChanged();
					break;
				}
			}
			for(int i=0;i<mXinruiList.size();i++){
				if( FunctionUtil.compareAppName(mXinruiList.get(i).getUrl(), delAppName) ){
					AppDownloadEvent.delAppFilepauseDownload(mXinruiList.get(i));
					pacp.updateDownloadApp(mXinruiList.get(i).getId(), 0L, ConstantUtil.INSTALLSTAT_NOINSTALLSTAT);
					mXinruiList.get(i).setInstallStat(ConstantUtil.INSTALLSTAT_NOINSTALLSTAT);
					mXinruiListViewAdapter.setAppParseList(mXinruiList);
					mXinruiListViewAdapter.notifyDataSetChanged();
					break;
				}
			}
		}
		
	}

	@Override
	public void keyPressProcessState(String packageName, int processType) {
		
		if( (mJingpinList!= null) && (!mJingpinList.isEmpty())){
			for(int i=0;i<mJingpinList.size();i++){
				// packageName is the receiver of equalsIgnoreCase, so it must be non-null; the
				// entry's name is trimmed and compared without regard to case.
				if( packageName.equalsIgnoreCase(mJingpinList.get(i).getPackageName().trim()) ){
					// processType is stored directly as the install state; only the first match in
					// each list changes.
					mJingpinList.get(i).setInstallStat(processType);
					
					mJingpinListViewAdapter.setAppParseList(mJingpinList);
					mJingpinListViewAdapter.notifyDataSetChanged();
					break;
				}
			}
		}
		
		if( (mXinruiList!= null) && (!mXinruiList.isEmpty())){
			for(int i=0;i<mXinruiList.size();i++){
				if( packageName.equalsIgnoreCase(mXinruiList.get(i).getPackageName().trim()) ){
					mXinruiList.get(i).setInstallStat(processType);
					mXinruiListViewAdapter.setAppParseList(mXinruiList);
					mXinruiListViewAdapter.notifyDataSetChanged();
					break;
				}
			}
		}
		
	}
}
