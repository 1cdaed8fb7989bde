/*
 * Shows two game lists as pages of a pager that cannot be swiped, with a clickable header per
 * page, a title bar with menu, profile and search actions, and a one-key batch install button per
 * list. Selecting a page records it in tabpageno and calls getWebServerData, which fetches that
 * tab's first page from the web service on a background pool, using positionValue to fetch each
 * tab only once. Fetched apps are appended on the UI thread through handler, which then hides the
 * tab's progress bar and shows its button. The button toggles between a normal mode and a
 * selecting mode, and leaving selecting mode starts DownloadManageService for each checked app.
 * AppStateListener callbacks update matching rows in both lists by id, URL name or package name.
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

/**
 * Implements AppStateListener so download and install state changes can be pushed into the two
 * lists through the callbacks at the end of the class.
 */
public class GamesPageFragment extends Fragment implements AppStateListener{
    private View view;
    private TextView textView;
    
    private CustomViewPager gamesViewPager;  //页卡内容    
    private List<View> gamesViews; // Tab页面列表   
    private View gamesView1,gamesView2;//各个页卡     
    private TextView gamesTextView1,gamesTextView2 ;//页卡标头   
    /**
     * Indexed by tab number, the same index as tabpageno; getWebServerData writes only NO_LOADED
     * and LOADED here, and its catch blocks put a failed tab back to NO_LOADED.
     */
    private int[] positionValue = new int[2];//用于控制每个fragment初始化加载数据，0:未加载，1：在加载，2：加载完成
    
    private Button button;
    
    /**
     * Index of the tab to fetch and refresh; set by onPageSelected and read both by the background
     * fetch and by the handler when it refreshes a list.
     */
    private int tabpageno = 0;

    /**
     * Holds the page most recently returned by the web service; each fetch copies it into a final
     * local before posting, so the posted runnable appends that page.
     */
    private ArrayList<AppParse> list;
    public static final int LOADING = 1;  
    public static final int LOADED = 2;
    public static final int NO_LOADED = 0;
    
    private GeneralSoftwareAdapter mJingpinListViewAdapter,mXinruiListViewAdapter;
    
    /**
     * The two mode values only need to differ; each tab keeps its own mode field, so the two lists
     * toggle independently.
     */
    private static final int NORMAL_MODE = 0x0401;//正常模式
    private static final int SELECTING_MODE = 0x0402;//选择模式
    
    private ProgressBar pb_jingpin,pb_xinrui;
    private TextView oneKey_Jingpin,oneKey_Xinrui;
    private ListView mJingpinListView,mXinruiListView;// 网络精品、新锐列表
    private int displayMode_Jingpin = NORMAL_MODE;//正常模式
    private int displayMode_Xinrui  = NORMAL_MODE;
    
    /**
     * These lists are the adapters' data: the fetch appends to them on the UI thread, and the
     * state callbacks edit their items in place.
     */
    private ArrayList<AppParse> mXinruiList = new ArrayList<AppParse>();//存放网络新锐应用列表
    private ArrayList<AppParse> mJingpinList = new ArrayList<AppParse>();//存放网络精品应用列表
    private ArrayList<AppParse> mXinruiSelectList = new ArrayList<AppParse>();//存放网络新锐应用列表选中应用列表
    private ArrayList<AppParse> mJingPinSelectList = new ArrayList<AppParse>();//存放网络精品应用列表选中应用列表。
    /**
     * Start offset passed to getAppList for both tabs; the shown code never changes it, so each
     * tab requests the same first page of TOP_NUM items.
     */
    private int beginPosition = 1;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) { 
    	view = LayoutInflater.from(getActivity()).inflate(R.layout.games_page, null);
        
        //set top title
    	textView = (TextView) view.findViewById(R.id.title_text);
        textView.setText("游戏");
        FunctionUtil.setTypeface(textView, getActivity());
        
    	// Registers this fragment for download and install state callbacks (keyPressProcess,
    	// keyPressProcessState), which update the rows of both lists.
    	ConstantUtil.gamePageListener = this;
        // Order matters: the header TextViews must exist before updateTabBackground colors them,
        // and InitAppViewPager must create the progress bars, labels and adapters before
        // getWebServerData, whose handler message touches them.
        InitAppTextView();  
        InitAppViewPager();
        updateTabBackground(0);
        tabpageno = 0;
        setTitleEvent(view);
        getWebServerData();
        return view;
    }
  
    /**
     * Wires the three title bar areas: the left button opens the sliding menu, the person area
     * opens the secondary menu, and the search area starts SearchPageActivity.
     */
    private void setTitleEvent(View view){
        //左边打开，分类
        button = (Button) view.findViewById(R.id.leftButton);
        button.setOnClickListener(new View.OnClickListener (){

			@Override
			public void onClick(View v) {
				MyApplication.getInstance().getSlidingMenu().showMenu();
			}
        	
        });
        
        //右边打开，个人中心
        LinearLayout personInfo =(LinearLayout) view.findViewById(R.id.person);
        personInfo.setOnClickListener(new View.OnClickListener (){

			@Override
			public void onClick(View v) {
				MyApplication.getInstance().getSlidingMenu().showContent();
				MyApplication.getInstance().getSlidingMenu().showSecondaryMenu();				
			}
        	
        });
        
        //搜索页面
        LinearLayout search = (LinearLayout) view.findViewById(R.id.search); 
        search.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent i = new Intent();
	            i.setClass(getActivity(), SearchPageActivity.class);
	            startActivity(i);		
			}
		});
    }
    
    /**
     * Each header gets a MyOnClick carrying its tab index: 0 for the first list and 1 for the
     * second.
     */
    private void InitAppTextView() { 
        gamesTextView1 = (TextView) view.findViewById(R.id.tab_jingpin);  
        gamesTextView2 = (TextView) view.findViewById(R.id.tab_xinrui);
        
        gamesTextView1.setOnClickListener(new MyOnClick(0));   
        gamesTextView2.setOnClickListener(new MyOnClick(1));   
    }  
    
    /**
     * Both pages are inflated from the same layout, so each init method looks up listview, pb and
     * one_key inside its own page view. With swiping turned off, pages change only through header
     * clicks.
     */
    private void InitAppViewPager() {     	
        gamesViewPager = (CustomViewPager) view.findViewById(R.id.games_vPager); 
        gamesViewPager.setScrollable(false);//不能水平滑动
        gamesViews = new ArrayList<View>();   
        LayoutInflater inflater = LayoutInflater.from(getActivity());  
        gamesView1 = inflater.inflate(R.layout.latest_app_layout, null);   
        gamesView2 = inflater.inflate(R.layout.latest_app_layout, null);      
        
        initJingpinView();
        initXinruiView();
        
        gamesViews.add(gamesView1);   
        gamesViews.add(gamesView2);      

        gamesViewPager.setAdapter(new MyViewPagerAdapter(gamesViews));  
        gamesViewPager.setOnPageChangeListener(new MyOnPageChangeListener()); 
        gamesViewPager.setCurrentItem(0); 
    }    
    //初始化网络新锐应用列表
    private void initXinruiView(){
        mXinruiListView = (ListView) gamesView2.findViewById(R.id.listview);
        mXinruiListViewAdapter  = new GeneralSoftwareAdapter(getActivity(),"AppsPageFragment");
        pb_xinrui = (ProgressBar) gamesView2.findViewById(R.id.pb);
        
        oneKey_Xinrui = (TextView) gamesView2.findViewById(R.id.one_key_text);
        oneKey_Xinrui.setVisibility(View.GONE);
        
        mXinruiListViewAdapter.setAppParseList(mXinruiList);
        mXinruiListView.setAdapter(mXinruiListViewAdapter);

        LinearLayout one_key = (LinearLayout) gamesView2.findViewById(R.id.one_key);
        one_key.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v){
            
				// Second press, in selecting mode: collects the checked rows, starts
				// DownloadManageService once per checked app, then returns to normal mode.
				// Example: with 5 rows of which 2 are checked, mXinruiSelectList ends with 2 items
				// and the service is started twice; with none checked, only the mode is reset.
				if (displayMode_Xinrui == SELECTING_MODE) {
					int i;
					// Cleared first so apps chosen on an earlier press are not sent again.
					mXinruiSelectList.clear();
					for (i = 0; i < mXinruiList.size(); i++) {
						if (mXinruiList.get(i).isChecked()) {
							mXinruiSelectList.add(mXinruiList.get(i));
						}
					}

					if (mXinruiSelectList.size() > 0) {
						for (i = 0; i < mXinruiSelectList.size(); i++) {
							AppParse appParse = mXinruiSelectList.get(i);

							Intent intent = new Intent();
							Bundle b = new Bundle();
							// The local path is derived from the download URL and stored on the
							// item before it is serialized under the key "AppParse", so the
							// service receives it with the app.
							appParse.setLocalUrl(FunctionUtil.getLocalUrl(appParse.getUrl(), getActivity()));
							b.putSerializable("AppParse", appParse);
							intent.putExtras(b);
							intent.setClass(getActivity(),DownloadManageService.class);
							getActivity().startService(intent);

						}
					}
					oneKey_Xinrui.setText("一键");
	                displayMode_Xinrui = NORMAL_MODE;
	                mXinruiListViewAdapter.setIsShowCheckBox(false);
	                mXinruiListViewAdapter.notifyDataSetChanged();
				} else if (displayMode_Xinrui == NORMAL_MODE) {
					oneKey_Xinrui.setText("安装");
	                displayMode_Xinrui = SELECTING_MODE;
	                mXinruiListViewAdapter.setIsShowCheckBox(true);
	                mXinruiListViewAdapter.notifyDataSetChanged();
				}
            }
        });
    }

    //初始化网络精品列表
    private void initJingpinView(){
        mJingpinListView = (ListView) gamesView1.findViewById(R.id.listview);
        pb_jingpin = (ProgressBar) gamesView1.findViewById(R.id.pb);
        
        // Hidden until the handler reports that a fetch for this tab has finished.
        oneKey_Jingpin = (TextView) gamesView1.findViewById(R.id.one_key_text);
        oneKey_Jingpin.setVisibility(View.GONE);
        
        mJingpinListViewAdapter = new GeneralSoftwareAdapter(getActivity(),"AppsPageFragment");
        mJingpinListViewAdapter.setAppParseList(mJingpinList);
        mJingpinListView.setAdapter(mJingpinListViewAdapter);
        
        LinearLayout one_key = (LinearLayout) gamesView1.findViewById(R.id.one_key);
        one_key.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v){
                	// Same two-step flow as the other tab's button, working on mJingpinList,
                	// mJingPinSelectList and displayMode_Jingpin.
                	if(displayMode_Jingpin == SELECTING_MODE){
                    	int i;
                    	mJingPinSelectList.clear();
                        for(i=0;i<mJingpinList.size();i++){
                            if(mJingpinList.get(i).isChecked()){
                                mJingPinSelectList.add(mJingpinList.get(i));
                            }
                        }
                        
                        if(mJingPinSelectList.size() > 0){
                            for(i=0;i<mJingPinSelectList.size();i++){
                                AppParse appParse = mJingPinSelectList.get(i);
                                
                                Intent intent = new Intent();
								Bundle b = new Bundle();
								appParse.setLocalUrl(FunctionUtil.getLocalUrl(appParse.getUrl(),getActivity()));
								b.putSerializable("AppParse", appParse);
								intent.putExtras(b);
								intent.setClass(getActivity(),DownloadManageService.class);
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
                }
        });
    }
    
    /**
     * Index 0 highlights the first header and turns the second white, 1 does the reverse; any
     * other index leaves both colors unchanged.
     */
    private void updateTabBackground(int index) {  	                	
                 switch(index){
                 case 0:
                	 gamesTextView1.setTextColor(Color.parseColor("#00f4ff"));
                	 gamesTextView2.setTextColor(Color.parseColor("#ffffff"));
                	
                	break;
                 case 1:
                	 gamesTextView1.setTextColor(Color.parseColor("#ffffff"));
                	 gamesTextView2.setTextColor(Color.parseColor("#00f4ff"));
                	 break;
                 default:
                	 break;
                 }           
    }    
    
    @Override  
    public void onActivityCreated(Bundle savedInstanceState) {  
        super.onActivityCreated(savedInstanceState);         
    } 
    
    /**
     * Click listener for a tab header that remembers which page it stands for.
     */
    class MyOnClick implements View.OnClickListener{
    	int index=0;
    	
    	MyOnClick(int i){
    		index=i;
    	}
		@Override
		public void onClick(View v) {
			// When the page changes, ViewPager calls onPageSelected, which sets tabpageno and
			// fetches that tab; clicking the header of the page already shown only recolors.
			gamesViewPager.setCurrentItem(index); 			
		    updateTabBackground(index);   
		}  	    	
    }

    class MyOnPageChangeListener implements ViewPager.OnPageChangeListener{

		@Override
		public void onPageScrollStateChanged(int arg0) {
	
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
	
		}

		@Override
		public void onPageSelected(int arg0) {  
			// Must be set before the fetch, since getWebServerData chooses what to load from
			// tabpageno.
			tabpageno = arg0;
			getWebServerData();
		}    
    }  
    
    private Handler handler = new Handler() 
    { 
		@Override 
		public void handleMessage (Message msg)//此方法在ui线程运行 
		{ 
			switch(msg.what) 
			{
				// Message 0 comes from the fetch's finally block, so it arrives after success,
				// after failure, or when the tab was already loaded. It refreshes the tab in
				// tabpageno at the moment it is handled.
				case 0: 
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
		} 
    }; 
    
    /**
     * Runs the fetch on the shared ConstantUtil pool so the network call stays off the UI thread;
     * results reach the lists only through handler.
     */
    private void getWebServerData(){    
    	ConstantUtil.getWebDataPool.submit(new Runnable()
		{
			public void run() 
			{
				// Copies the tab index at the start so the catch blocks reset the flag of the tab
				// this fetch served, even if tabpageno changes meanwhile.
				final int tab = tabpageno;
				try
				{
				   if(tabpageno == 0){
				      if(positionValue[tabpageno] == NO_LOADED){
				         // The flag is set to LOADED before the request, so selecting the same tab
				         // again while this fetch runs does not start a second one. A request that
				         // throws sets it back to 0, so the next selection of the tab fetches again.
				         positionValue[tabpageno] = LOADED;

				         list = PhoneAssistantWebService.getAppList("",ConstantUtil.TYPE_GAME_PARENT,ConstantUtil.TYPE_ALL_ITEM,
				        		                                                    ConstantUtil.TOP_CHOICE_PARENT,ConstantUtil.TOP_CHOICE_ITEM, beginPosition, ConstantUtil.TOP_NUM,
				        		                                                    getActivity());
						 if(list != null){
							 final ArrayList<AppParse> page = list;
							 // The append is posted to handler before finally sends message 0.
							 // Both go to the same queue in that order, so the list already holds
							 // the new page when message 0 calls notifyDataSetChanged.
							 handler.post(new Runnable(){
								 public void run(){
									 mJingpinList.addAll(page);
									 mJingpinListViewAdapter.setAppParseList(mJingpinList);
								 }
							 });
						 }			  
				      }
				   }else if(tabpageno == 1){
				       if(positionValue[tabpageno] == NO_LOADED){
                           positionValue[tabpageno] = LOADED;

                           // Differs from the first tab's request only in the TOP_XINRUI parent
                           // and item constants.
                           list = PhoneAssistantWebService.getAppList("",ConstantUtil.TYPE_GAME_PARENT,ConstantUtil.TYPE_ALL_ITEM,
                                                                              ConstantUtil.TOP_XINRUI_PARENT, ConstantUtil.TOP_XINRUI_ITEM, beginPosition, ConstantUtil.TOP_NUM,
                                                                              getActivity());
                           if(list != null){
                               final ArrayList<AppParse> page = list;
                               handler.post(new Runnable(){
                                   public void run(){
                                       mXinruiList.addAll(page);
                                       mXinruiListViewAdapter.setAppParseList(mXinruiList);
                                   }
                               });
                           }                 
				       }
				   }
				}
				catch (SocketTimeoutException e) 
				{
					// Each catch resets the flag and logs the error; finally still sends message
					// 0, so the progress bar is hidden even after a failure.
					positionValue[tab] = NO_LOADED;
					e.printStackTrace();
				}
				catch (MyException e) 
				{
					positionValue[tab] = NO_LOADED;
					e.printStackTrace();
				}
				catch (Exception e) 
				{
					positionValue[tab] = NO_LOADED;
					e.printStackTrace();
				}finally
				{
					handler.sendEmptyMessage(0);
				}
				
			}
		}); 
    }
    
    /**
     * Serves a fixed list of prebuilt page views. The view itself is the page key, which
     * isViewFromObject checks by identity.
     */
    class MyViewPagerAdapter extends PagerAdapter{  
        private List<View> listViews;  
         
        MyViewPagerAdapter(List<View> listViews) {   
            this.listViews = listViews;   
        }  
         
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {   
            container.removeView(listViews.get(position));    
        }  
  
        @Override
        public Object instantiateItem(ViewGroup container, int position){          
           // Adds the view at child index 0 and returns that same view as the key later passed to
           // destroyItem and isViewFromObject.
           container.addView(listViews.get(position),0);          
           return listViews.get(position);
        }
  
        @Override
        public int getCount() {            
            return listViews.size();    
        }  
  
        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;   
        }   
    }  

	/**
	 * With an AppParse, copies its local size and install state onto the row with the same id in
	 * each list. With only delAppName, finds the row whose URL matches that name, passes it to
	 * AppDownloadEvent.delAppFilepauseDownload, resets its stored record and marks it not
	 * installed. Each list stops at its first match, so an app listed in both tabs is updated in
	 * both.
	 */
	@Override
	public void keyPressProcess( Object object,String delAppName) {
    	if(object != null){
    		AppParse app=(AppParse)object;
    		int i;
            if(mJingpinList != null && !mJingpinList.isEmpty()){
            	for(i=0;i<mJingpinList.size();i++){
            		if(mJingpinList.get(i).getId() == app.getId()){
                    	mJingpinList.get(i).setLocalSize(app.getLocalSize());
                    	mJingpinList.get(i).setInstallStat(app.getInstallStat());
                        mJingpinListViewAdapter.setAppParseList(mJingpinList);
                        mJingpinListViewAdapter.notifyDataSetChanged();
                        break;
                    }
                }
            }
            if(mXinruiList != null && !mXinruiList.isEmpty()){
                for(i=0;i<mXinruiList.size();i++){
                    if(mXinruiList.get(i).getId() == app.getId()){
                        mXinruiList.get(i).setLocalSize(app.getLocalSize());
                        mXinruiList.get(i).setInstallStat(app.getInstallStat());
                    	mXinruiListViewAdapter.setAppParseList(mXinruiList);
                    	mXinruiListViewAdapter.notifyDataSetChanged();	
                        break;
                    }
                }
                
            }
    	}else if(delAppName != null){
            // Used only to write the reset download record for the matched app.
            PhoneAssistantContentProvider pacp = new PhoneAssistantContentProvider(getActivity());

            for (int i = 0; i < mJingpinList.size(); i++) {
                if(FunctionUtil.compareAppName(mJingpinList.get(i).getUrl(),delAppName)){
                	AppDownloadEvent.delAppFilepauseDownload(mJingpinList.get(i));
                    // Writes size 0 and INSTALLSTAT_NOINSTALLSTAT for the app id, so the stored
                    // record agrees with the row's new state.
                    pacp.updateDownloadApp(mJingpinList.get(i).getId(), 0L, ConstantUtil.INSTALLSTAT_NOINSTALLSTAT);
                    
                	mJingpinList.get(i).setInstallStat(ConstantUtil.INSTALLSTAT_NOINSTALLSTAT);
                    mJingpinListViewAdapter.setAppParseList(mJingpinList);
                    mJingpinListViewAdapter.notifyDataSetChanged();
                    break;
                }
             }
                
            for(int j = 0; j < mXinruiList.size();j++){
                if(FunctionUtil.compareAppName(mXinruiList.get(j).getUrl(),delAppName)){
                	AppDownloadEvent.delAppFilepauseDownload(mXinruiList.get(j));
                    pacp.updateDownloadApp(mXinruiList.get(j).getId(), 0L, ConstantUtil.INSTALLSTAT_NOINSTALLSTAT);
                    
                	mXinruiList.get(j).setInstallStat(ConstantUtil.INSTALLSTAT_NOINSTALLSTAT);
                	mXinruiListViewAdapter.setAppParseList(mXinruiList);
                	mXinruiListViewAdapter.notifyDataSetChanged();
                    break;
                }
         }
    	}
	}
	
	/**
	 * Empty: this fragment takes no action for this callback.
	 */
	@Override
	public void keyPressProcess(Object object, int processType,int position) {
		
	}
	
	/**
	 * Matches on package name, ignoring case and trimming the list entry's name, and sets the
	 * install state to processType on the first match in each list. packageName must be non-null
	 * because it is the receiver of equalsIgnoreCase.
	 */
	@Override
	public void keyPressProcessState(String packageName, int processType) {
        int i;
        if(mJingpinList != null && !mJingpinList.isEmpty()){
        	for(i=0;i<mJingpinList.size();i++){
        		if(packageName.equalsIgnoreCase((mJingpinList.get(i).getPackageName()).trim())){
                	mJingpinList.get(i).setInstallStat(processType);
                    // Only notifies: the adapter was given this same list in initJingpinView, so
                    // the edited item is already in its data.
                    mJingpinListViewAdapter.notifyDataSetChanged();
                    break;
                }
            }
        }
        if(mXinruiList != null && !mXinruiList.isEmpty()){
            for(i=0;i<mXinruiList.size();i++){
                if(packageName.equalsIgnoreCase((mXinruiList.get(i).getPackageName()).trim())){
                    mXinruiList.get(i).setInstallStat(processType);
                    mXinruiListViewAdapter.notifyDataSetChanged();	
                    break;
                }
            }
            
        }
	}
	
}
