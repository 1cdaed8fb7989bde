/*
 * Shows one app's detail screen. It takes an AppParse from the launching intent, loads the full
 * detail on a background pool, then posts message 1 to the handler, which sets the title and
 * bottom button and builds a three-page ViewPager of fragments. Public static fields hold the
 * loaded data and are cleared in onDestroy. The download button picks its action from its own
 * current label, starting DownloadManageService when a download begins. Registered as
 * ConstantUtil.appDetailListener, the screen relabels that button when install state changes for
 * the same app.
 */
package com.velvitix.assistant.appdetail;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.TALREVEL.phoneAssistant.R;
import com.velvitix.assistant.MyApplication;
import com.velvitix.assistant.erro.MyException;
import com.velvitix.assistant.event.AppDownloadEvent;
import com.velvitix.assistant.model.AppDetailParse;
import com.velvitix.assistant.model.AppParse;
import com.velvitix.assistant.net.DownloadAsyncTask;
import com.velvitix.assistant.net.PhoneAssistantWebService;
import com.velvitix.assistant.service.AppStateListener;
import com.velvitix.assistant.service.DownloadManageService;
import com.velvitix.assistant.util.ConstantUtil;
import com.velvitix.assistant.util.FunctionUtil;

import java.net.SocketTimeoutException;
import java.util.ArrayList;

/**
 * 应用详情页面
 */
@SuppressLint("NewApi")
public class AppDetailActivity extends FragmentActivity implements AppStateListener {
	/** 解析器 */
	public static AppDetailParse appDetailParse;
	/**
	 * The app being shown: first the one from the intent, then replaced after loading by the
	 * AppParse inside appDetailParse, which keeps the earlier install state.
	 */
	public static AppParse appParse = null;
	/** 应用图标URL*/
	public static String appUrl = "";
	/** 是否已安装		 */
	public static boolean isInstalled = false;
	/**	Activity所依赖的faragment集合*/
	private ArrayList<Fragment> views;
	private SectionsPagerAdapter mSectionsPagerAdapter;
	private ProgressBar pb;
	private ImageView back;
	private TextView titleText;
	private ViewPager viewPager;
	
	private ImageView imageView;
	// 动画图片偏移量
	private int offset = 0;// 动画图片偏移量
	private int currIndex = 0;// 当前页卡编号
	private int bmpW;// 动画图片宽度
	// 导航视图
	private TextView detailTabText, reviewsTabText, guessTabText;
	/**	界面底部下载按钮*/
	private TextView downloadText;
	/**	正在下载进度条*/
	private TextView progressBarText;
	/**已安装的应用集合*/
	ArrayList<AppParse> installedAppList = null;
	private int intentType = 1;
	/**	界面底部下载按钮的布局*/
	public LinearLayout downloadLayout;
	/**	界面停止后不再给主线程发送消息*/
	private boolean isLoad = true;
	/**
	 * Order matters: views are found before the intent is read and data requested, and the button
	 * listener is attached last because it uses downloadText and appParse.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_detail_activity);
		// Registers this screen to receive state callbacks through keyPressProcess and
		// keyPressProcessState.
		ConstantUtil.appDetailListener = this;
		initLayoutView();
		MyApplication.getInstance().addActivity(AppDetailActivity.this);
		// Must be set before getAppDetailData, whose background task reads appParse.getId().
		appParse =  (AppParse)getIntent().getSerializableExtra("AppParse");
		getAppDetailData();
		setViewsListener();
	}
	/**	控件初始化*/
	private void initLayoutView() {
		pb = (ProgressBar) findViewById(R.id.detail_progressbar);
		back = (ImageView)findViewById(R.id.back);
		titleText = (TextView)findViewById(R.id.titletv);
		FunctionUtil.setTypeface(titleText, this);
		// The spinner stays visible until the handler receives message 1 with loaded data.
		pb.setVisibility(View.VISIBLE);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppDetailActivity.this.onBackPressed();
			}
		});
		viewPager = (ViewPager) findViewById(R.id.page_content);
		downloadText = (TextView) findViewById(R.id.bt_free_down);
		progressBarText = (TextView) findViewById(R.id.textView_progressBar);
		downloadLayout = (LinearLayout) findViewById(R.id.download_layout);
		imageView = (ImageView) findViewById(R.id.iv_bottom_line);
		detailTabText = (TextView) findViewById(R.id.tv_tab_appdetail);
		reviewsTabText = (TextView) findViewById(R.id.tv_tab_reviews);
		guessTabText = (TextView) findViewById(R.id.tv_tab_guess);
		
		// Runs before InitViewPager so offset and bmpW are known when the page listener computes
		// its step width.
		initImageView();
		detailTabText.setOnClickListener(new MyOnClick(0));
		reviewsTabText.setOnClickListener(new MyOnClick(1));
		guessTabText.setOnClickListener(new MyOnClick(2));
	}
	/**	初始化viewPager*/
	private void InitViewPager() {
		// The list is created once; the add order below (detail, reviews, guess) is the page order
		// used by the adapter and by the tab indices 0 to 2.
		if (views == null) {
			views = new ArrayList<Fragment>();
		}
		/** 使用适配器将ViewPager与Fragment绑定在一起*/
		AppDetailFragment appDF = new AppDetailFragment();
		AppContentFragment commentF = new AppContentFragment();
		AppDtGuessFragment guessF = new AppDtGuessFragment();
		views.add(appDF);
		views.add(commentF);
		views.add(guessF);
		mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(mSectionsPagerAdapter);
		viewPager.setCurrentItem(0);
		updateTextViewColor(0);
		// 页面切换监听
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // Distance between two tab positions, fixed when the listener is created. Example:
            // screen 720 px, bmpW 60 gives offset 90 and stepWidth 240, one third of the screen.
            int stepWidth = offset * 2 + bmpW;
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			public void onPageSelected(int arg0) {
				// The animation is built from the old currIndex before it is overwritten; with
				// stepWidth 240, moving from page 0 to page 2 slides the line from x 0 to x 480.
				Animation animation = new TranslateAnimation(stepWidth * currIndex, stepWidth * arg0, 0, 0);
				currIndex = arg0;
				updateTextViewColor(currIndex);
				if(currIndex == 2){
					/** 猜你喜欢界面不显示*/
					downloadLayout.setVisibility(View.GONE);
				}else {
					downloadLayout.setVisibility(View.VISIBLE);
				}
				// Keeps the indicator at its end position after the 300 ms slide; without it the
				// line would jump back to the first tab.
				animation.setFillAfter(true);
				animation.setDuration(300);
				imageView.startAnimation(animation);
			}
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}
	
	/**初始化动画图片*/
	private void initImageView() {
		// The indicator's layout width is used directly, so the layout must give it a fixed pixel
		// width for the offset math.
		bmpW = imageView.getLayoutParams().width;

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenW = dm.widthPixels;// 获取分辨率宽度
		// Centers the indicator in the first third of the screen; the matrix below applies this as
		// the start position that later animations move from.
		offset = (screenW / 3 - bmpW) / 2;// 计算偏移量
		Matrix matrix = new Matrix();
		matrix.postTranslate(offset, 0);
		imageView.setImageMatrix(matrix);// 设置动画初始位置
	}
	/**
	 * 头标点击监听
	 */
	class MyOnClick implements View.OnClickListener {
		int index = 0;
		/**
		 * Index is the page this header selects: 0 detail, 1 reviews, 2 guess.
		 */
		MyOnClick(int i) {
			index = i;
		}
		@Override
		public void onClick(View v) {
			// When index differs from the current page, the pager also calls onPageSelected, which
			// moves the indicator and toggles the download bar.
			viewPager.setCurrentItem(index);
			updateTextViewColor(index);
		}
	};
	/**	更新头部的textView颜色*/
	private void updateTextViewColor(int index) {
		// The selected tab gets the highlight color and the other two white; an index outside 0 to
		// 2 changes nothing.
		switch (index) {
		case 0:
			detailTabText.setTextColor(Color.rgb(1, 245, 255));
			reviewsTabText.setTextColor(Color.rgb(255, 255, 255));
			guessTabText.setTextColor(Color.rgb(255, 255, 255));
			break;
		case 1:
			detailTabText.setTextColor(Color.rgb(255, 255, 255));
			reviewsTabText.setTextColor(Color.rgb(1, 245, 255));
			guessTabText.setTextColor(Color.rgb(255, 255, 255));
			break;
		case 2:
			detailTabText.setTextColor(Color.rgb(255, 255, 255));
			reviewsTabText.setTextColor(Color.rgb(255, 255, 255));
			guessTabText.setTextColor(Color.rgb(1, 245, 255));
			break;
		default:
			break;
		}
	}
	/**	在界面底部给按钮赋值*/
	private void setTextContent(int state){
		Drawable drawable = null;
		switch (state) {
		case ConstantUtil.INSTALLSTAT_NOINSTALLSTAT://免费下载
			downloadText.setText(R.string.free_download);
			drawable = getResources().getDrawable(R.drawable.white_download_ic);
			// setCompoundDrawables draws with the drawable's own bounds, so they are set to its
			// natural size first.
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			downloadText.setCompoundDrawables(drawable, null, null, null);
			break;
		case ConstantUtil.INSTALLSTAT_DOWNLOADING://下载中
			downloadText.setText(R.string.downloading);
			drawable = getResources().getDrawable(R.drawable.white_dowloading_ic);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			downloadText.setCompoundDrawables(drawable, null, null, null);
			break;
		case ConstantUtil.INSTALLSTAT_WAITDOWNLOAD://初始化
			downloadText.setText(R.string.downloading);
			drawable = getResources().getDrawable(R.drawable.white_dowloading_ic);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			downloadText.setCompoundDrawables(drawable, null, null, null);
			break;
		case ConstantUtil.INSTALLSTAT_PAUSE://暂停
			downloadText.setText(R.string.continuedownload);
			drawable = getResources().getDrawable(R.drawable.white_pause_ic);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			downloadText.setCompoundDrawables(drawable, null, null, null);
			break;
		case ConstantUtil.INSTALLSTAT_DOWNLOADFINISH://未安装
			downloadText.setText(R.string.install);
			drawable = getResources().getDrawable(R.drawable.white_install_ic);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			downloadText.setCompoundDrawables(drawable, null, null, null);
			break;
		case ConstantUtil.INSTALLSTAT_INSTALLFINISH://已安装
			isInstalled = true;
			downloadText.setText(R.string.open);
			drawable = getResources().getDrawable(R.drawable.white_open_icon);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			downloadText.setCompoundDrawables(drawable, null, null, null);
			break;
		case ConstantUtil.INSTALLSTAT_CANUPDATE://更新
			downloadText.setText(R.string.update);
			drawable = getResources().getDrawable(R.drawable.white_update_ic);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			downloadText.setCompoundDrawables(drawable, null, null, null);
			break;
		case ConstantUtil.INSTALLSTAT_IGNORE://忽略
			downloadText.setText(R.string.ignore);
			break;
		default:
			break;
		}
	}
	
	/**	界面底部按钮点击事件*/
	private void setViewsListener(){
		/**	给下载按钮添加监听事件*/
		downloadText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The action is chosen by comparing the button text with string resources, so the
				// labels set here and in setTextContent act as the button's state.
				int netStatus = 0;
				String textString = "";
				if(downloadText != null){
					textString = downloadText.getText().toString().trim();
					if(textString == null || "".equals(textString)){
						textString = "";
					}
					// Open and install are checked first; the pause branch returns before any
					// network check, so only the remaining labels start a download.
					if(getString(R.string.open).equals(textString)){//打开操作
						AppDownloadEvent.openApp(AppDetailActivity.this, appParse);
					}else if(getString(R.string.install).equals(textString)){//安装操作
						/**安装操作*/
						AppDownloadEvent.installApp(AppDetailActivity.this, appParse);
					}else {
						/** 点击暂停执行暂停操作*/
						if(getString(R.string.pause).equals(textString) || getString(R.string.downloading).equals(textString)){//暂停操作
							// A running task registered under this app's id is paused and removed
							// from mapTask; the paused state is set and synced even when no task
							// is found.
							if(ConstantUtil.mapTask.containsKey(appParse.getId())){
								DownloadAsyncTask pauseTask = ConstantUtil.mapTask.get(appParse.getId());
								if(pauseTask != null){
									appParse.setInstallStat(ConstantUtil.INSTALLSTAT_PAUSE);
									pauseTask.setPaused(true);
									ConstantUtil.mapTask.remove(appParse.getId());
								}
							}
							appParse.setInstallStat(ConstantUtil.INSTALLSTAT_PAUSE);
							FunctionUtil.appStateSynchronization(appParse, null);
							downloadText.setText(R.string.continuedownload);
							Drawable drawable = getResources().getDrawable(R.drawable.white_pause_ic);
							drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
							downloadText.setCompoundDrawables(drawable, null, null, null);
							return;
						}
						/** 网络环境*/
						netStatus = FunctionUtil.getAPNType(AppDetailActivity.this);
						/** 无网络 提示*/
						if(-1 == netStatus){
							// With no network only a toast is shown and the button text stays as
							// it was.
							Toast.makeText(AppDetailActivity.this, R.string.nonet_tips, Toast.LENGTH_SHORT).show();
						}/** wifi下直接下载*/
						else if(1 == netStatus){
							// Progress is routed to this screen's text view, and the label becomes
							// pause so the next click takes the pause branch.
							ConstantUtil.progressView = progressBarText;
							downloadText.setText(R.string.pause);
							Drawable drawable = getResources().getDrawable(R.drawable.white_dowloading_ic);
							drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
							downloadText.setCompoundDrawables(drawable, null, null, null);
							downloadEvent();
						}/** 2G、3G等流量提示*/
						else if(2 == netStatus){
							final AlertDialog.Builder builder = new AlertDialog.Builder(AppDetailActivity.this);
							builder.setTitle(R.string.tips);
							builder.setMessage(R.string.traffic_tips);
							builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									builder.create().dismiss();
									ConstantUtil.progressView = progressBarText;
									downloadText.setText(R.string.pause);
									Drawable drawable = getResources().getDrawable(R.drawable.white_dowloading_ic);
									drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
									downloadText.setCompoundDrawables(drawable, null, null, null);
									downloadEvent();
								}
							});
							builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									builder.create().dismiss();
								}
							});
							builder.create().show();
						}
					}
				}
			}
		});
	}
	/**	自定义方法，提取了按钮的下载操作*/
	private void downloadEvent() {
		// Marks the app as downloading, syncs that state, derives the local file path from the
		// download URL (a null URL is treated as empty) and hands the AppParse to
		// DownloadManageService in the intent extras; with a null appParse nothing happens.
		if(appParse != null){
			appParse.setInstallStat(ConstantUtil.INSTALLSTAT_DOWNLOADING);
			FunctionUtil.appStateSynchronization(appParse, null);
			Intent intent = new Intent();
			Bundle b = new Bundle();
			String s = "";
			if (appParse.getUrl() == null) {
				s = "";
			} else {
				s = appParse.getUrl();
			}
			// The local path is stored before the object is serialized so the service receives it.
			appParse.setLocalUrl(FunctionUtil.getLocalUrl(s, AppDetailActivity.this));
			b.putSerializable("AppParse", appParse);
			intent.putExtras(b);
			intent.setClass(AppDetailActivity.this, DownloadManageService.class);
			AppDetailActivity.this.startService(intent);
		}
	}
	
	/** 消息传递*/
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Message 1 is posted from the loader's finally block, so it arrives after success and
			// failure alike; a null appDetailParse means the load failed, and the screen shows a
			// toast and closes.
			switch (msg.what) {
			case 1:
				if (appDetailParse != null) {
					pb.setVisibility(View.GONE);
					if(appParse != null){
						int appState = appParse.getInstallStat();
						setTextContent(appState);
						// A null app name falls back to a fixed title.
						titleText.setText(appParse.getName() == null ? "应用详情" : appParse.getName());
						FunctionUtil.setTypeface(titleText, AppDetailActivity.this);
						// Pages are built only once data has arrived; this makes views non-null,
						// which onRestart uses to tell whether a reload is needed.
						InitViewPager();
					}
				} else {
					Toast.makeText(AppDetailActivity.this, "未获取到数据，请检查网络，重新尝试！", Toast.LENGTH_SHORT).show();
					finish();
				}
				break;
			default:
				break;
			}
		}
	};
	/** 访问网络获取数据*/
	private void getAppDetailData() {
		// The network call runs on the shared pool, off the main thread; results reach the UI only
		// through the handler.
		ConstantUtil.getWebDataPool.submit(new Runnable() {
			@Override
			public void run() {
				try {
					appDetailParse = PhoneAssistantWebService.getAppDetailParseByID(appParse.getId(), AppDetailActivity.this);
					if (appDetailParse != null) {
						// The install state known from the intent's AppParse is carried over,
						// because the server's AppParse replaces appParse; without an earlier
						// appParse the state is 0.
						int installStat = 0;
						if(appParse != null){
							installStat = appParse.getInstallStat();
						}
						appParse = appDetailParse.getAppParse();
						appParse.setInstallStat(installStat);
					}
					if (appDetailParse != null) {
						// Package names are compared with the device's installed apps; a match
						// sets isInstalled, and no match leaves the flag as it was.
						installedAppList = ConstantUtil.getInstalledAppList(AppDetailActivity.this);
						if(appParse != null){
							appUrl = appParse.getIcon();
						}
						if(installedAppList != null){
							for (AppParse ap : installedAppList) {
								// An installed package with the same name sets the static
								// isInstalled flag.
								if ((appParse.getPackageName()).equals(ap.getPackageName())) {
									isInstalled = true;
									break;
								}
							}
						}
					}
				} catch (SocketTimeoutException e) {
					// Exceptions are only printed; the finally block still posts message 1, and
					// the handler decides by whether appDetailParse is set.
					e.printStackTrace();
				} catch (MyException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}finally{
					// After onStop isLoad is false and no message is posted; onRestart requests
					// the data again in that case.
					if(isLoad){
						handler.sendEmptyMessage(1);
					}
				}
			}
		});
	}
	/**	获取isInstalled的值*/
	public static boolean getIsInstalled(){
		// Returns the static flag set by the loader or by setTextContent for the installed state,
		// reset to false in onDestroy.
		return isInstalled;
	}
	@Override
	protected void onStop() {
		// Cleared before stopping so a load finishing in the background does not post its result
		// to a stopped screen.
		isLoad = false;
		super.onStop();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Stopped before the pages were built: the result was not posted, so the detail is
		// loaded again.
		if (views == null) {
			isLoad = true;
			getAppDetailData();
		}
	}
	
	/** 当onDestroy方法执行，说明内容已经不再显示，
	* 把isInstalled设置为false并清空静态数据*/
	@Override
	protected void onDestroy() {
		// Statics are reset so the next detail screen starts with isInstalled false and no data
		// left from this app.
		isInstalled = false;
		// Unregistered like the other screens: the callbacks read appParse, which is cleared here.
		ConstantUtil.appDetailListener = null;
		if(appParse != null){
			appParse = null;
		}
		if(appDetailParse != null){
			appDetailParse = null;
		}
		if(installedAppList != null){
			installedAppList = null;
		}
		if(appUrl != null){
			appUrl = null;
		}
		if(views != null){
			views = null;
		}
		System.gc();
		super.onDestroy();
	}
	
	/**
	 * PagerAdapter就是将View添加到ViewGroup中，<br>
	 * FragmentPagerAdapter和FragmentStatePagerAdapter分别是PagerAdapter的实现
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {
		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		@Override
		public Fragment getItem(int position) {
			// Positions map straight to the list filled in InitViewPager.
			return views.get(position);
		}
		@Override
		public int getCount() {
			// Fixed to the three fragments added in InitViewPager.
			return 3;
		}
		@Override
		public CharSequence getPageTitle(int position) {
			// Titles stay empty because the tab headers are separate TextViews above the pager.
			return "";
		}
	}
	/** 该方法在下载或者安装的同时状态的改变后进行当前界面的状态更新*/
	@Override
	public void keyPressProcess(Object object, String delAppName) {
		// Only a state change for the app shown here, matched by id, relabels the button; other
		// apps and a null object are ignored.
		if(object != null){
			AppParse app = (AppParse)object;
			if(app != null && appParse != null){
				if(app.getId() == appParse.getId()){
					setTextContent(app.getInstallStat());
				}
			}
		}
	}
	/**	包名与当前应用一致时，按给定状态更新按钮文本*/
	@Override
	public void keyPressProcessState(String packageName, int processType) {
		// processType goes straight to setTextContent, so a value that is not one of its install
		// states leaves the button unchanged.
		if(packageName != null && packageName.equalsIgnoreCase((appParse.getPackageName()).trim())){
			setTextContent(processType);
		}
	}

	/**
	 * This form of the callback is not used by this screen.
	 */
	@Override
	public void keyPressProcess(Object object, int processType, int position) {
		
	}
}
