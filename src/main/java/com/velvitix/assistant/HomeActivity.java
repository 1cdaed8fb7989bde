/*
 * Hosts the phone assistant's home screen. It builds a sliding left menu whose Apps, Games and
 * Books rows switch fragments in one container, and whose arrow rows expand grids of categories
 * fetched from the web service on worker threads. At start-up it picks a save directory, watches
 * it, and checks in the background whether this app itself has an update. If one is found, a
 * dialog downloads the APK and then opens the installer. Worker threads never touch views
 * directly: they post numbered messages to `handler`, which updates the UI, and `preFragment`
 * records which fragment the next switch must hide.
 */
package com.velvitix.assistant;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.TALREVEL.phoneAssistant.R;
import com.velvitix.assistant.erro.MyException;
import com.velvitix.assistant.fragment.HomeFragmentTab;
import com.velvitix.assistant.model.AppParse;
import com.velvitix.assistant.model.AppTypeItemParse;
import com.velvitix.assistant.net.PhoneAssistantWebService;
import com.velvitix.assistant.net.util.InternetUtil;
import com.velvitix.assistant.service.DownloadManageService;
import com.velvitix.assistant.service.SDCardListener;
import com.velvitix.assistant.usercenter.LoginActivity;
import com.velvitix.assistant.usercenter.PersonalCenterActivity;
import com.velvitix.assistant.usercenter.SettingActivity;
import com.velvitix.assistant.util.ConstantUtil;
import com.velvitix.assistant.util.FunctionUtil;
import com.velvitix.assistant.view.ScrollGridView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

public class HomeActivity extends BaseActivity implements View.OnClickListener {

	private ImageView photo ;
	private TextView nicknametv;
	private LinearLayout leftmenu_HomeLayout;
	private LinearLayout leftmenu_AppsLayout;
	private LinearLayout apps_down_parent;
	private ImageView apps_down;
	private FrameLayout apps_gridview;
	private ScrollGridView appssGridView;
	private ProgressBar apps_gridview_bar;
	private LinearLayout leftmenu_gamesLayout;
	private LinearLayout games_down_parent;
	private ImageView games_down;
	private FrameLayout games_gridview;
	private ScrollGridView gamesGridView;
	private ProgressBar games_gridview_bar;
	private LinearLayout leftmenu_booksLayout;
	private LinearLayout books_down_parent;
	private ImageView books_down;
	private FrameLayout books_gridview;
	private ScrollGridView booksGridView;
	private ProgressBar books_gridview_bar;
	private LinearLayout leftmenu_settingLayout;


	/**
	 * Type selectors for `getClassificationList`; `ClassificationList.run` compares against them
	 * to pick which list to fetch.
	 */
	private int apps_type=0;
	private int games_type=1;
	private boolean isCanupdate =true;
	/**
	 * Watches the save directory chosen in `onCreate`; `onDestroy` stops it.
	 */
	private SDCardListener cardListener;

	/**
	 * The update entry for this app found by `getUpdateAppList`; `appDetectionUpgrade` and the
	 * download thread read its version and URL.
	 */
	private AppParse  appParse;

	private ProgressBar bar;//进度条
	private Button cancelBtn;//取消按钮
	private Button okBtn;//确定按钮

	/**
	 * Shared by the download thread, so the `finally` block there can close whatever was opened
	 * before a failure.
	 */
	private HttpURLConnection conn;
	private InputStream is ;
	private FileOutputStream fos;

	private static final String HOME_FRAGMENT_TAB = "HOME_FRAGMENT_TAB";
	private static final String  OPEN_APPS_PAGE = "OPEN_APPS_PAGE";
	private static final String  OPEN_GAMES_PAGE= "OPEN_GAMES_PAGE";
	private static final String  OPEN_BOOKS_PAGE = "OPEN_BOOKS_PAGE";
	/**
	 * The fragment currently shown in `R.id.home_page_fragment`; every switch hides it before
	 * showing the new one.
	 */
	private Fragment preFragment;
	private TextView old_version;
	private AppParse old;
	private TextView versionText;
	private String newVersion;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_page);
		// Views must be bound before `handler` messages or clicks can reach them, so the menu is
		// set up first.
		init_LeftMenu();
		init_HomeFrag();
		// External storage is used when mounted, otherwise the app's private cache directory.
		boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		File sdDir;
		if (sdCardExist) {
			sdDir = Environment.getExternalStorageDirectory();
		} else {
			sdDir = getCacheDir(); // /data/data/<app package name>/cache

		}
		// For a root of "/sdcard" this creates "/sdcard/phoneassistant/".
		File file =new File(sdDir.toString() + "/phoneassistant/");
		if(!file.exists()){
			file.mkdirs();
		}
		// Stored without the trailing slash, unlike the directory created above.
		ConstantUtil.appSavePath = sdDir.toString() + "/phoneassistant";
		
		cardListener = new SDCardListener(sdDir.toString()
				+ "/phoneassistant");
	
		cardListener.startWatching();
		// Runs on its own thread; a hit comes back as message 2, which opens the upgrade dialog.
		checkAppUpdate();
		InternetUtil.submitAppInstallNum(this);
		
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	public void init_HomeFrag(){
		// Adds the home tab without a back-stack entry, so it stays as the base that Back returns
		// to. A freshly created fragment is never added yet, so the `add` always runs.
		FragmentTransaction ft = fragmentmanager.beginTransaction();
		Fragment fragment = new HomeFragmentTab();
		if (!fragment.isAdded()) {
			ft.add(R.id.home_page_fragment, fragment, HOME_FRAGMENT_TAB);
			// Registering it with `MyApplication` keeps the tracked list in step with what the
			// listener below reads.
			MyApplication.getInstance().addFragment(fragment);
		}
		preFragment = fragment;
		ft.commit();
		// Back pops the last section: the one shown then is the last one tracked
		fragmentmanager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				ArrayList<Fragment> fragments = MyApplication.getInstance().getFragments();
				preFragment = fragments.get(fragments.size() - 1);
			}
		});
	}

	public void init_LeftMenu(){
		// Binds every menu view and routes all their clicks to `onClick`.
		photo = (ImageView)findViewById(R.id.photo);
		photo.setImageResource(R.drawable.girl);
		nicknametv=(TextView)findViewById(R.id.nicknametv);

		leftmenu_HomeLayout = (LinearLayout)findViewById(R.id.leftmenu_HomeLayout);
		leftmenu_AppsLayout = (LinearLayout)findViewById(R.id.leftmenu_AppsLayout);
		apps_down_parent = (LinearLayout)findViewById(R.id.apps_down_parent);
		apps_down= (ImageView)findViewById(R.id.apps_down);
		apps_gridview= (FrameLayout)findViewById(R.id.apps_gridview);
		appssGridView= (ScrollGridView)findViewById(R.id.appssGridView);
		apps_gridview_bar=(ProgressBar)findViewById(R.id.apps_gridview_bar);

		leftmenu_gamesLayout = (LinearLayout)findViewById(R.id.leftmenu_gamesLayout);
		games_down_parent = (LinearLayout)findViewById(R.id.games_down_parent);
		games_down= (ImageView)findViewById(R.id.games_down);
		games_gridview= (FrameLayout)findViewById(R.id.games_gridview);
		gamesGridView= (ScrollGridView)findViewById(R.id.gamesGridView);
		games_gridview_bar=(ProgressBar)findViewById(R.id.games_gridview_bar);


		leftmenu_booksLayout = (LinearLayout)findViewById(R.id.leftmenu_booksLayout);
		books_down_parent = (LinearLayout)findViewById(R.id.books_down_parent);
		books_down_parent.setEnabled(false);
		books_down= (ImageView)findViewById(R.id.books_down);
		books_gridview= (FrameLayout)findViewById(R.id.books_gridview);
		booksGridView= (ScrollGridView)findViewById(R.id.booksGridView);
		books_gridview_bar=(ProgressBar)findViewById(R.id.books_gridview_bar);

		leftmenu_settingLayout = (LinearLayout)findViewById(R.id.leftmenu_settingLayout);

		photo.setOnClickListener(this);
		leftmenu_HomeLayout.setOnClickListener(this);
		apps_down_parent.setOnClickListener(this);
		games_down_parent.setOnClickListener(this);
		books_down_parent.setOnClickListener(this);
		leftmenu_settingLayout.setOnClickListener(this);
		leftmenu_AppsLayout.setOnClickListener(this);
		leftmenu_gamesLayout.setOnClickListener(this);
		leftmenu_booksLayout.setOnClickListener(this);
	}
	private void loadServerPictureData(){
		// Runs on the shared pool. On a timeout or `MyException` the error is only logged and
		// `ConstantUtil.pictureList` keeps its previous value.
		ConstantUtil.getWebDataPool.submit(new Runnable(){
			@Override
			public void run() {
				try {	
					ConstantUtil.pictureList = PhoneAssistantWebService.getPictureList(HomeActivity.this);
				} catch (SocketTimeoutException e) {
					e.printStackTrace();
				} catch (MyException e) {
					e.printStackTrace();
				}
			}
		});

	}
	
	/**加载侧滑栏软件分类*/
	public void getClassificationList( int type){
		// Starts a new thread on every call; nothing prevents two fetches of the same type from
		// overlapping.
		new Thread(new ClassificationList(type)).start();
	}
	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{                       
			case 0:
				// The adapter wraps the list as it stands when the message arrives, after
				// `ClassificationList` has removed nameless items.
				appssGridView.setAdapter(new AppTypeItemAdapter(appItemList));
				appssGridView.setOnItemClickListener(new GridViewItemClickListener(ConstantUtil.TYPE_APPLICATION_PARENT));
				apps_gridview_bar.setVisibility(View.GONE);
				break;
			case 1:
				gamesGridView.setAdapter(new AppTypeItemAdapter( gameItemList));
				gamesGridView.setOnItemClickListener(new GridViewItemClickListener(ConstantUtil.TYPE_GAME_PARENT));
				games_gridview_bar.setVisibility(View.GONE);
				break;
			case 2:
				appDetectionUpgrade();

				break;
			case 3:
				okBtn.setText("安装");
				break;
			case 4:
				okBtn.setText("重新下载");
				break;
			case 5:
				apps_down.setBackgroundResource(R.drawable.arrow_down_ic);
				apps_gridview.setVisibility(View.GONE);
				Toast.makeText(getApplicationContext(),"数据加载失败，请检查网络，重新尝试！" , Toast.LENGTH_LONG).show();
				break;
			case 6:
				games_gridview.setVisibility(View.GONE);
				games_down.setBackgroundResource(R.drawable.arrow_down_ic);
				Toast.makeText(getApplicationContext(),"数据加载失败，请检查网络，重新尝试！" , Toast.LENGTH_LONG).show();
			default:
				break;
			}
		}
	};
	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {

		case R.id.photo:

			Intent it = new Intent();
			// A null `personParse` means no user is logged in, so the avatar leads to login rather
			// than the personal centre.
			if (ConstantUtil.personParse == null) {
				it.setClass(HomeActivity.this, LoginActivity.class);
			} else {
				it.setClass(HomeActivity.this, PersonalCenterActivity.class);
			}
			this.startActivity(it);

			break;
		case R.id.leftmenu_HomeLayout:
			initOrShowFragment(HOME_FRAGMENT_TAB);
			ConstantUtil.isHomePage = true;
			break;
		case R.id.leftmenu_AppsLayout:
			ConstantUtil.isHomePage = false;
			initOrShowFragment(OPEN_APPS_PAGE);
			break;
		case R.id.apps_down_parent:
			if(apps_gridview.getVisibility()==View.VISIBLE){
				apps_down.setBackgroundResource(R.drawable.arrow_down_ic);
				apps_gridview.setVisibility(View.GONE);
			}else{
				apps_gridview.setVisibility(View.VISIBLE);
				apps_down.setBackgroundResource(R.drawable.arrow_up_ic);
				// The grid is fetched only on expansion and only when the list exists but is
				// empty; once filled, later expansions reuse it.
				if(appItemList!=null&&appItemList.isEmpty()){
					getClassificationList(apps_type);
				}

			}
			break;
		case R.id.leftmenu_gamesLayout:
			ConstantUtil.isHomePage = false;
			initOrShowFragment(OPEN_GAMES_PAGE);
			break;
		case R.id.games_down_parent:
			if(games_gridview.getVisibility()==View.VISIBLE){
				games_down.setBackgroundResource(R.drawable.arrow_down_ic);
				games_gridview.setVisibility(View.GONE);
			}else{	
				games_gridview.setVisibility(View.VISIBLE);
				games_down.setBackgroundResource(R.drawable.arrow_up_ic);
				if(gameItemList.size()<=0){
					getClassificationList(games_type);
				}
			}

			break;
		case R.id.leftmenu_booksLayout:
			ConstantUtil.isHomePage = false;
			initOrShowFragment(OPEN_BOOKS_PAGE);
			break;
		case R.id.books_down_parent:
			if(books_gridview.getVisibility()==View.VISIBLE){
				books_down.setBackgroundResource(R.drawable.arrow_down_ic);
				books_gridview.setVisibility(View.GONE);
			}else{
				// The books grid is only toggled; no fetch is started for it.
				books_down.setBackgroundResource(R.drawable.arrow_up_ic);
				books_gridview.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.leftmenu_settingLayout:
			intent.setClass(HomeActivity.this, SettingActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}

	}

	/*************
	 * 分类子项的fragment显示
	 * 
	 * @param fragmenttag
	 */
	private void initOrShowFragment(String fragmenttag) {
		Fragment fragment = fragmentmanager.findFragmentByTag(fragmenttag);
		if (fragment == null) {
			if (fragmenttag.equals(HOME_FRAGMENT_TAB)) {
				fragment = new HomeFragmentTab();
			} else if (fragmenttag.equals(OPEN_BOOKS_PAGE)) {
				fragment = new BooksPageFragment();
			} else if (fragmenttag.equals(OPEN_GAMES_PAGE)) {
				 LeftPageFragment game  = new LeftPageFragment();
				 game.setTitle("游戏");
				 game.setAppTypeParentID(ConstantUtil.TYPE_GAME_PARENT);
				 game.setJingpin_topParentID(ConstantUtil.TOP_CHOICE_PARENT);
				 game.setJingping_topID(ConstantUtil.TOP_CHOICE_ITEM);
				 game.setXinrui_topParentID( ConstantUtil.TOP_XINRUI_PARENT);
				 game.setXinrui_topID(ConstantUtil.TOP_XINRUI_ITEM);
				fragment  = game ;
			} else if (fragmenttag.equals(OPEN_APPS_PAGE)) {
				 LeftPageFragment apps  = new LeftPageFragment();
				 apps.setTitle("应用");
				 apps.setAppTypeParentID(ConstantUtil.TYPE_APPLICATION_PARENT);
				 apps.setJingpin_topParentID(ConstantUtil.TOP_CHOICE_PARENT);
				 apps.setJingping_topID(ConstantUtil.TOP_CHOICE_ITEM);
				 apps.setXinrui_topParentID( ConstantUtil.TOP_XINRUI_PARENT);
				 apps.setXinrui_topID(ConstantUtil.TOP_XINRUI_ITEM);
				 apps.setAll_application(ConstantUtil.APPLICATION_ALL);
				fragment  = apps ;
			}
		}
		FragmentTransaction ft = fragmentmanager.beginTransaction();
		if (!fragment.isAdded()) {
			ft.add(R.id.home_page_fragment, fragment, fragmenttag);
		}
		ft.hide(preFragment);
		// Each switch is a back-stack entry, so Back undoes the hide/show and the listener in
		// `init_HomeFrag` moves `preFragment` back.
		ft.addToBackStack(null);
		preFragment = fragment;
		ft.show(preFragment);
		ft.commit();
		// Appended after commit so the last tracked fragment is the one now visible.
		MyApplication.getInstance().addFragment(fragment);
		// Closes the sliding menu so the chosen page is visible.
		slidingMenu.showContent();
	}

	/**
	 * `parentID` chooses which list the clicked position indexes into. The child page is cached
	 * under the category's name, so two categories with the same name share one fragment.
	 */
	class GridViewItemClickListener implements AdapterView.OnItemClickListener {
		private int parentID;
		public GridViewItemClickListener(int parentID) {
			this.parentID = parentID;
		}
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			AppTypeItemParse appTypeItemParse = new AppTypeItemParse();
			if (parentID == ConstantUtil.TYPE_APPLICATION_PARENT) {
				appTypeItemParse = appItemList.get(position);

			} else if (parentID == ConstantUtil.TYPE_GAME_PARENT) {
				appTypeItemParse = gameItemList.get(position);

			} 
			FragmentTransaction ft = fragmentmanager.beginTransaction();
			String typeName = appTypeItemParse.getName();
			ChildrenFragment ChildFrag = (ChildrenFragment) fragmentmanager
					.findFragmentByTag(typeName);
			if (ChildFrag == null) {
				ChildFrag = new ChildrenFragment();
			}
			// Set on every click, so a reused fragment is reconfigured for the category just
			// tapped.
			ChildFrag.setTitle(typeName);
			ChildFrag.setID(appTypeItemParse.getId());
			ChildFrag.setParentID(parentID);
			if (!ChildFrag.isAdded()) {
				ft.add(R.id.home_page_fragment, ChildFrag, typeName);
			}
			// Pushed like a menu switch so Back returns to the previous page.
			ft.addToBackStack(null);
			ft.hide(preFragment);
			preFragment = ChildFrag;
			ft.show(preFragment);
			ConstantUtil.isHomePage = false;
			ft.commit();
			MyApplication.getInstance().addFragment(ChildFrag);
			slidingMenu.showContent();

		}
	}

	@Override
	protected void onRestart() {
		// `setUser` sets `photo_isShow` to true, so the avatar and nickname load once per restart
		// cycle until something clears the flag.
		if(!ConstantUtil.photo_isShow){
			setUser();
		}
		super.onRestart();

	}
	//设置用户头像

	public void setUser(){
		if(ConstantUtil.personParse!=null){
			if(ConstantUtil.personParse.getIcon()!=null){//用户图像
				// The icon is loaded asynchronously into `photo`; a null icon leaves the default
				// drawable set in `init_LeftMenu`.
				FunctionUtil.imageDownloadTask(photo,ConstantUtil.personParse.getIcon(), getApplicationContext());
			}
			if(ConstantUtil.personParse.getNickname()!=null){
				nicknametv.setText(ConstantUtil.personParse.getNickname());
			}
		}
		ConstantUtil.photo_isShow=true;

	}


	@Override
	protected void onDestroy() {
		// Stops the directory watcher and the download service together with the activity.
		cardListener.stopWatching();
		Intent intent = new Intent();
		intent.setClass(this, DownloadManageService.class);
		this.stopService(intent);
		super.onDestroy();
	}

	/****
	 * 从本地获取需要更新的app
	 */
	private void getUpdateAppList(){
		try {
			AppParse app =ConstantUtil.getVelvitixInfo(this);//获取当前系统的版本号
			ArrayList<AppParse> updatelists = ConstantUtil.getUpdateAppList(this,app);
			if(updatelists!=null&&!updatelists.isEmpty()){
				for(int i=0;i<updatelists.size();i++){
					// The `break` means only the first matching entry is used.
					if(updatelists.get(i).getName().equalsIgnoreCase("第一特助")||("com.TALREVEL.phoneAssistant".equals(updatelists.get(i).getPackageName()))){//如果是第一特助，直接更新
						appParse = updatelists.get(i);
						if(appParse!=null){
							ConstantUtil.isNewVersion= true ;
							handler.sendEmptyMessage(2);
						}
						break;
					}

				}
				Log.d("HomeUpdate","-----updatelists.size()---"+updatelists.size());
				for(int i=0;i<updatelists.size();i++)
				{
					// Example: if `update_num` is 3 and one entry is marked ignored, it drops to 2
					// and the broadcast below is still sent.
					if(updatelists.get(i).getInstallStat()==ConstantUtil.INSTALLSTAT_IGNORE){
						ConstantUtil.update_num--;
						Log.d("HomeUpdate","---删除了--updatelists--i-"+i);
					}
				}
				if(ConstantUtil.update_num>0){
					Intent intent = new Intent();
					intent.setAction("UPDATE_APP_NUM");

					sendBroadcast(intent);

				}

			}
		} catch (Exception e){
			e.printStackTrace();
		}finally{
			// Cleared whether the scan succeeded or failed.
			isCanupdate = false;
		}

	}


	class GetUpdateApp implements Runnable{

		@Override
		public void run() {
			isCanupdate = true;
			if(isCanupdate){
				getUpdateAppList();

			}
		}
	}
	private void checkAppUpdate() {
		new Thread(new GetUpdateApp()).start();
	}

	/**
	 * Kept in a field so the button listeners can close the dialog they belong to.
	 */
	private AlertDialog dialog = null;

	/***
	 * 对软件进行升级更新
	 */
	private void appDetectionUpgrade(){

		LinearLayout view = (LinearLayout) getLayoutInflater()
				.inflate(R.layout.mydialog_layout, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		bar = (ProgressBar) view.findViewById(R.id.download_bar);
		bar.setProgress(0);
		bar.setMax(100);
		old_version  = (TextView)view.findViewById(R.id.old_version);
		old = ConstantUtil.getVelvitixInfo(getApplicationContext());
		old_version.setText("当前版本: v"+old.getVersion());
		versionText = (TextView)view.findViewById(R.id.app_version);
		okBtn = (Button) view.findViewById(R.id.dowanload);
		cancelBtn = (Button)view.findViewById(R.id.cancle);
		// A null version is shown as an empty string after the "v".
		newVersion = appParse.getVersion()==null?"":appParse.getVersion();
		versionText.setText("最新版本 v"+newVersion);
		dialog = builder.create();
		dialog.setView(view, 0, 0, 0, 0);
		dialog.show();

		cancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});

		okBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// Network and file work happen off the main thread; label changes come back
				// through `handler`.
				new Thread(new Runnable() {
					@Override
					public void run() {
						if ("安装".equals(okBtn.getText().toString())) {

							dialog.cancel();
							dialog.dismiss();

							// 打开已下载的安装包进行安装
							Intent i = new Intent();
							// Needed because the installer is started from the application
							// context, not from an activity.
							i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							i.setAction(Intent.ACTION_VIEW);

							i.setDataAndType(FunctionUtil.getApkUri(HomeActivity.this,
									FunctionUtil.getLocalUrl(appParse.getUrl(),HomeActivity.this)),
									"application/vnd.android.package-archive");
							// Lets the installer read the APK through the URI built by
							// `FunctionUtil.getApkUri`.
							i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

							getApplicationContext().startActivity(i);
						}else if("下载安装".equals(okBtn.getText().toString())||"重新下载".equals(okBtn.getText().toString())) {
							// A tap while the download runs must not close its shared streams.
							if (!flag) {
								return;
							}
							try {

								if (flag) {
									// Cleared before any I/O so repeated taps are turned away by
									// the check above. It is reset only when an exception occurs.
									flag = false;
									String urlString = appParse.getUrl();
									// Only the file name is URL-encoded. Example: "a/b/My App.apk"
									// splits into "a/b/" and "My App.apk", which `URLEncoder`
									// turns into "My+App.apk".
									String fileUrlPathEnd = urlString.substring(
											urlString.lastIndexOf("/") + 1,
											urlString.length());
									String fileUrlPathBegin = urlString.substring(0,
											urlString.lastIndexOf("/") + 1);
									fileUrlPathEnd = URLEncoder.encode(fileUrlPathEnd,
											"UTF-8");
									URL url = new URL(fileUrlPathBegin + fileUrlPathEnd);
									conn = (HttpURLConnection) url.openConnection();
									if (conn != null) {
										// Only a 10-second read timeout is set; a non-200 response
										// skips the download without an exception.
										conn.setReadTimeout(10000);
										conn.setRequestMethod("GET");
										conn.setDoInput(true);
										conn.connect();
										if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {

											// The percentage below divides by this Content-Length
											// value.
											int fileSize = conn.getContentLength();
											is = conn.getInputStream();
											File file = new File(
													FunctionUtil.getLocalUrl(appParse.getUrl(), HomeActivity.this));
											// Any earlier file at the target path is removed, so
											// the download starts fresh.
											if (file.exists()) {
												file.delete();
											}
											fos = new FileOutputStream(file);
											byte[] buffer = new byte[1024];
											int len = 0;
											int downFileSize = 0;
											int per = 0;

											while ((len = is.read(buffer)) != -1) {
												
												downFileSize += len;
												// Example: 1,990,000 of 2,000,000 bytes gives 99,
												// which triggers message 3 below.
												per = (int) (((double) downFileSize)* 100 / fileSize);
												fos.write(buffer, 0, len);
												bar.setProgress(per);
												synchronized (this) {
													// Once the percentage reaches 99, message 3 is
													// posted for each remaining chunk; each one just
													// sets the label again.
													if (downFileSize == fileSize|| per >= 99) {
														handler.sendEmptyMessage(3);
													}
												}
											}
											fos.flush();
											fos.close();
											is.close();
										}
									}

								}
							} catch (Exception e) {
								// Restoring the flag lets `finally` post message 4 ("重新下载") and
								// lets the next tap retry.
								flag = true;
								e.printStackTrace();
							} finally {
								// After a successful download the flag stays false, so no retry
								// label is posted.
								if(flag){
									handler.sendEmptyMessage(4);
								}
								// Releases the streams and the connection on every exit path,
								// including failures partway through.
								try {
									if (fos != null) {
										fos.close();
									}
									if (is != null) {
										is.close();
									}
									if (conn != null) {
										conn.disconnect();
									}
								} catch (IOException e) {
									e.printStackTrace();
								}

							}
						}

					}
				}).start();

			}
		});

	}
	/**
	 * True while no download is running; the download thread clears it when it starts.
	 */
	private boolean flag = true;
	/**
	 * Fetches one category list for the menu, removes nameless entries, and reports the outcome to
	 * `handler`.
	 */
	class ClassificationList implements Runnable{
		int type;
		public ClassificationList(int type) {
			this.type = type;
		}
		@Override
		public void run() {
			if(type == apps_type){
				try {
					appItemList  =  PhoneAssistantWebService.getAppTypeItemList(ConstantUtil.TYPE_APPLICATION_PARENT,HomeActivity.this);
					if (appItemList != null) {	
						for (int i = 0; i < appItemList.size(); i++) {
							AppTypeItemParse app = appItemList.get(i);
							// `i--` rechecks the index after a removal shifts items left. Example:
							// [A, "", B] removes index 1, then index 1 now holds B and is checked
							// next.
							if (app.getName() == null || app.getName().equals("")) {
								appItemList.remove(i);
								i--;
							}
						}
					}
				} catch (SocketTimeoutException e) {

					e.printStackTrace();
				} catch (MyException e) {

					e.printStackTrace();
				}finally{
					// An empty list after filtering counts as a failure, like an exception, so
					// message 5 collapses the grid and shows the network toast.
					if(appItemList!=null&&!appItemList.isEmpty()){
						handler.sendEmptyMessage(0);
					}else{
						handler.sendEmptyMessage(5);
					}

				}

			}else if(type == games_type){
				try {
					// Same flow as the apps branch, using the game parent ID and reporting with
					// messages 1 or 6.
					gameItemList  =  PhoneAssistantWebService.getAppTypeItemList(ConstantUtil.TYPE_GAME_PARENT,HomeActivity.this);
					if (gameItemList != null) {	
						for (int i = 0; i < gameItemList.size(); i++) {
							AppTypeItemParse app = gameItemList.get(i);
							if (app.getName() == null || app.getName().equals("")) {
								gameItemList.remove(i);
								i--;
							}
						}
					}
				} catch (SocketTimeoutException e) {
					e.printStackTrace();
				} catch (MyException e) {
					e.printStackTrace();
				}finally{
					if(gameItemList!=null&&!gameItemList.isEmpty()){
						handler.sendEmptyMessage(1);
					}else{
						handler.sendEmptyMessage(6);
					}
				}
			}
		}
	}


}
