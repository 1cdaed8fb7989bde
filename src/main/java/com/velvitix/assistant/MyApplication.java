/*
 * On process start, records the device id, line number, system version, model and screen-size
 * class in public fields, installs a crash handler, creates the shared ten-thread pool in
 * ConstantUtil if it is absent, configures the global ImageLoader and starts the traffic and watch
 * services. Static lists of activities and fragments are filled through addActivity and
 * addFragment. closeApp empties them, shuts the pool down, finishes each registered activity and
 * leaves the lists null. The lazy getters and adders recreate them after that.
 */
package com.velvitix.assistant;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;

import com.TALREVEL.phoneAssistant.R;
import com.velvitix.assistant.erro.CrashHandler;
import com.velvitix.assistant.service.TrafficService;
import com.velvitix.assistant.service.WatchService;
import com.velvitix.assistant.util.ConstantUtil;
import com.velvitix.assistant.util.FunctionUtil;
import com.velvitix.slidingmenu.lib.SlidingMenu;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.concurrent.Executors;

public class MyApplication extends Application{

	/**
	 * Registered activities: closeApp finishes each one, then sets the list to null.
	 */
	public static ArrayList<Activity> activitys=new ArrayList<Activity>();
	public static ArrayList<Fragment> fragments=new ArrayList<Fragment>();
	
	/**
	 * Assigned in onCreate, so getInstance returns null until the application object has been
	 * created.
	 */
	private static MyApplication instance;
	
	public String mobile_imei=null;//记录手机串号
	public String number=null;//记录手机号码
	public int device_type_flag=0;//0：普通屏幕,1：大屏,2：超大屏
	public String system_version=null;//手机系统版本号
	public String phone_model;//手机型号
	
	private SlidingMenu slidingMenu;//侧滑菜单
	
	private BitmapDrawable ad_default;
	
	public static MyApplication getInstance() {
		return instance;
	};
	
	public static void setInstance(MyApplication app) {
		instance = app;
	};
	@Override
	public void onCreate() {
		super.onCreate();
		// Set before the helpers and services below run, so they can already reach the application
		// through getInstance.
		instance = this;
		initErrorHandler();
		getMobile_IMEI();
		getAndroid_SDK_SystemVersion();
		isTablet(getApplicationContext());
		// The pool is created only when none exists; closeApp shuts it down and nulls it.
		if(ConstantUtil.getWebDataPool==null){
			ConstantUtil.getWebDataPool=Executors.newFixedThreadPool(10);
		}
		initImageLoader();
		// 用户安装应用后即开启流量记录服务及其守护服务
		TrafficService.open = true;
		startService(new Intent(this, TrafficService.class));
		startService(new Intent(this, WatchService.class));
	}
	// ImageLoader的配置
		public void initImageLoader() {
			// These options become the default for every display call that supplies none of its
			// own; RGB_565 stores two bytes per pixel.
			DisplayImageOptions options = new DisplayImageOptions.Builder()
			// 设置下载的图片是否缓存在内存中
					.cacheInMemory(true)
					// 设置下载的图片是否缓存在SD卡中
					.cacheOnDisk(true)
					.imageScaleType(ImageScaleType.IN_SAMPLE_INT)// 设置图片的缩放方式  
		             .bitmapConfig(Bitmap.Config.RGB_565)//设置图片的解码类型  
					.showImageOnLoading(R.drawable.lost_icon_nor)// 设置图片在下载期间显示的图片
					.showImageForEmptyUri(R.drawable.lost_icon_nor)// 设置图片Uri为空或是错误的时候显示的图片
					.showImageOnFail(R.drawable.lost_icon_nor)// 设置图片加载或解码过程中发生错误显示的图片
					.displayer(new RoundedBitmapDisplayer(5))// 设置为圆角，弧度为5
					.build();

			// The weak-reference memory cache is capped at 2 * 1024 * 1024 = 2,097,152 bytes, and
			// the disk cache at 50 * 1024 * 1024 = 52,428,800 bytes or 1000 files.
			ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(
					this)
					.memoryCache(new WeakMemoryCache())
					.memoryCacheSize(2 * 1024 * 1024)// 内存缓存的最大值
					.discCacheSize(50 * 1024 * 1024) // 50 Mb sd卡(本地)缓存的最大值
					.discCacheFileCount(1000)// 可以缓存的文件数量
					.defaultDisplayImageOptions(options);

			// Initialize ImageLoader with configuration.
			ImageLoader.getInstance().init(config.build());
		}
	/**
	 * The list is recreated here because closeApp leaves it null; duplicates are not checked, so
	 * adding one fragment twice stores it twice.
	 */
	public void addFragment(Fragment fragment){
		if (fragments==null) {
			fragments=new ArrayList<Fragment>();
		}
		fragments.add(fragment);
	}
	public ArrayList<Fragment> getFragments(){
		if (fragments==null) {
			fragments=new ArrayList<Fragment>();
		}
		return fragments;
	}
	/**
	 * SuperActivity calls this from onCreate, so every activity derived from it ends up in the
	 * list that closeApp finishes.
	 */
	public void addActivity(Activity activity){
		if (activitys==null) {
			activitys=new ArrayList<Activity>();
		}
		activitys.add(activity);
	}
	public ArrayList<Activity> getActivitys(){
		if (activitys==null) {
			activitys=new ArrayList<Activity>();
		}
		return activitys;
	}
	/**
	 * 完全关闭软件
	 */
	public void closeApp(){
		if (fragments!=null) {
			fragments.clear();
			fragments=null;
		}
		// shutdown lets tasks already submitted run but rejects new ones, and the field is nulled
		// so a later onCreate can build a new pool.
		if(ConstantUtil.getWebDataPool!=null){
			ConstantUtil.getWebDataPool.shutdown();
			ConstantUtil.getWebDataPool=null;
		}
		if(ConstantUtil.personParse!=null){
			ConstantUtil.personParse=null;
		}
		//清除缓存！
		FunctionUtil.clearAllCache();
		// Null entries are skipped, and the list is cleared only after the loop, because clearing
		// it inside the for-each would change the list while it is being iterated.
		if (activitys!=null) {
			for(Activity activity:activitys){
				if (activity!=null) {
					activity.finish();
				}
			}	
			activitys.clear();
			activitys=null;
		}
		
	}
	/**
	 * onCreate calls this while system_version is still null, so it takes Build.VERSION.RELEASE; a
	 * second call would set it to an empty string.
	 */
	private void getAndroid_SDK_SystemVersion(){
		if(system_version==null){
			system_version=android.os.Build.VERSION.RELEASE;
		}else{
			system_version="";
		}
		phone_model=android.os.Build.MODEL;
		if (phone_model==null||"".equals(phone_model)) {
			phone_model="其他";
		}
	}
	/**
	 * The device id and line number are read only while the fields are null, which is the case on
	 * the call from onCreate; getLine1Number can itself return null.
	 */
	private void getMobile_IMEI(){
		TelephonyManager  tManager = (TelephonyManager)MyApplication.this.getSystemService(Context.TELEPHONY_SERVICE);   
		if(mobile_imei==null){
			mobile_imei=tManager.getDeviceId();
		}else{
			mobile_imei="";
		}
		if (number==null) {
			number=tManager.getLine1Number();
		}else{
			number="";
		}
	}
	/**
	 * The result goes into device_type_flag rather than being returned. For an XLARGE screen,
	 * masking with SIZE_MASK gives 4, which is >= LARGE (3), so the flag is 1; then 4 & XLARGE (4)
	 * = 4 >= 4 raises it to 2.
	 */
	public void isTablet(Context context){
		boolean flag_tablet=(context.getResources().getConfiguration().screenLayout
		        &Configuration.SCREENLAYOUT_SIZE_MASK)
		        >=Configuration.SCREENLAYOUT_SIZE_LARGE;
		if (flag_tablet) {
			device_type_flag=1;
		}else{
			device_type_flag=0;
		}
		boolean flag_extra=(context.getResources().getConfiguration().screenLayout&Configuration.SCREENLAYOUT_SIZE_XLARGE)>=Configuration.SCREENLAYOUT_SIZE_XLARGE;
		if (flag_extra) {
			device_type_flag=2;
		}
	}
	private void initErrorHandler(){
		//异常处理不需要处理时注释掉这两句即可！
		CrashHandler crashHandler = CrashHandler.getInstance();
		// 注册crashHandler
		crashHandler.init(this);
	}
	public SlidingMenu getSlidingMenu() {
		return slidingMenu;
	}
	public void setSlidingMenu(SlidingMenu slidingMenu) {
		this.slidingMenu = slidingMenu;
	}
	
	/**
	 * The drawable is decoded on the first call and cached; setting it to null makes the next call
	 * decode it again.
	 */
	public BitmapDrawable getAd_default() {
		if(ad_default==null){
			ad_default=new BitmapDrawable(FunctionUtil.readBitMap(getApplicationContext(), R.drawable.ad_default_bg));
		}
		return ad_default;
	}
	public void setAd_default(BitmapDrawable ad_default) {
		this.ad_default = ad_default;
	}
	
}
