/*
 * Holds app-wide constants and mutable static state shared across screens: request URLs, install
 * state codes, ranking and category ids, download bookkeeping maps, listener slots, and cleaner
 * and process-manager results. Three synchronized getters cache lists for refreshInterval
 * milliseconds: installed apps from FunctionUtil, downloads from the content provider, and
 * updatable apps from the web service. All three lock on the class. getUpdateAppList calls into
 * getInstalledAppList while holding that lock, which works because Java monitors are reentrant.
 * Code that reads the public list fields directly sees whatever the last getter call stored,
 * including null before the first call.
 */
package com.velvitix.assistant.util;

import android.content.Context;
import android.os.Environment;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velvitix.assistant.erro.MyException;
import com.velvitix.assistant.localdb.PhoneAssistantContentProvider;
import com.velvitix.assistant.model.ApkInfo;
import com.velvitix.assistant.model.AppInfo;
import com.velvitix.assistant.model.AppParse;
import com.velvitix.assistant.model.PersonParse;
import com.velvitix.assistant.model.PictureParse;
import com.velvitix.assistant.model.ProcessInfo;
import com.velvitix.assistant.model.TrafficInfo;
import com.velvitix.assistant.net.DownloadAsyncTask;
import com.velvitix.assistant.net.PhoneAssistantWebService;
import com.velvitix.assistant.service.AppStateListener;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ExecutorService;

public class ConstantUtil {
	public static final boolean IS_INTERNAL_OPERATE = false;
	/**
	 * Compared by Adapterutil against each row's package name to recognise the assistant itself.
	 */
	public static final String MY_APP_PACKAGENAME = "com.TALREVEL.phoneAssistant";
	public static final String HOMETAG = "hometag";
	public static final String MY_LOG = "assistant_log";
	public static final String URL1 = "http://www.appstore.example/phoneAssistant/getapplist?keywords=null&appTypeParentID=0&appTypeId=0&topParentID=1&topID=1&beginPosition=1&number=100";
	public static final String URL2 = "http://www.appstore.example/phoneAssistant/getapplist?keywords=null&appTypeParentID=0&appTypeId=0&topParentID=2&topID=2&beginPosition=0&number=100";
	public static final String URL3 = "http://www.appstore.example/phoneAssistant/getapplist?keywords=null&appTypeParentID=0&appTypeId=0&topParentID=4&topID=7&beginPosition=0&number=100";
	public static final String URL4 = "http://www.appstore.example/phoneAssistant/getapplist?keywords=null&appTypeParentID=0&appTypeId=0&topParentID=5&topID=8&beginPosition=0&number=100";
	public static final String URL5 = "http://www.appstore.example/phoneAssistant/getapplist?keywords=null&appTypeParentID=0&appTypeId=0&topParentID=1&topID=1&beginPosition=1&number=100";
	public static final String URL6 = "http://www.appstore.example/phoneAssistant/getapplist?keywords=null&appTypeParentID=0&appTypeId=0&topParentID=1&topID=1&beginPosition=1&number=100";
	public static final String UPDATE_APP_NUM = "UPDATE_APP_NUM";
	/** Webservice URL */
	public static final String WEBSERVER_URL = "http://www.appstore.example/phoneAssistant/getapplist?";
	public final static int CHANNEL_NUMBER = 29;
	public static  final String INSTALLNAME = "installname";
	public static  final String SHENGJINAME = "shengjiname";
	public static final int SEND_TUIJIAN = 5;

	/** 应用安装状态 */
	public static final int INSTALLSTAT_NOINSTALLSTAT = 0;
	/**
	 * Codes 0 to 7 must stay distinct compile-time constants because Adapterutil uses them as
	 * switch case labels. In those switches, 7 is the one state that leaves the views unchanged.
	 */
	public static final int INSTALLSTAT_DOWNLOADING = 1;
	public static final int INSTALLSTAT_WAITDOWNLOAD = 2;
	public static final int INSTALLSTAT_PAUSE = 3;
	public static final int INSTALLSTAT_DOWNLOADFINISH = 4;
	public static final int INSTALLSTAT_INSTALLFINISH = 5;
	public static final int INSTALLSTAT_CANUPDATE = 6;
	public static final int INSTALLSTAT_IGNORE = 7;

	public static String appPictureUrl="http://www.appstore.example/phoneAssistant/morenfile/app.png";

	public static long userID = 0;
	
	public static PersonParse  personParse=null;
	/**
	 * 当前手机已经安装应用
	 */
	public static ArrayList<AppParse> installedAppList = null;
	/**
	 * The last-refresh instants start at 0, so the first call always refreshes: currentTimeMillis
	 * minus 0 far exceeds the interval.
	 */
	private static Long refreshTime = 0l;
	/**
	 * Shared by all three caches: 1000 * 10 = 10,000 ms. A call 4 s after a refresh returns the
	 * cached list; a call 12 s after queries again.
	 */
	private static int refreshInterval = 1000 * 10;// 每隔十秒刷新一次

	/**
	 * 当前已经下载的应用列表
	 */

	public static ArrayList<AppParse> downloadApplists = null;
	private static Long refreshTime_download = 0l;

	/**
	 * Filled lazily by getVelvitixInfo. It stays null for as long as FunctionUtil returns null, so
	 * every call retries the lookup in that case.
	 */
	private static AppParse velvitixAppInfo = null;

	/**
	 * 当前可升级应用
	 */
	public static ArrayList<AppParse> shengjiAppList = null;
	/**
	 * A primitive long, unlike the other two timestamps. It is advanced only after a successful
	 * web-service call, so a failed attempt is retried on the next call.
	 */
	private static long refreshUpdateTime = 0l;
	// 是否是首页
	public static boolean isHomePage = true;
	// 是否去评论
	public static boolean isLoadComment = true;
	public static int flag = 0;
	// 用来管理下载的进度条
	public static Map<Long, ProgressBar> downLoadProgressBar = Collections
			.synchronizedMap(new HashMap<Long, ProgressBar>());

	/**
	 * Wrapped with synchronizedMap like the progress-bar map above. Single get and put calls are
	 * locked, but iterating over either map still needs a lock on the map itself.
	 */
	public static Map<Long, TextView> downLoadTextProgress = Collections
			.synchronizedMap(new HashMap<Long, TextView>());
	/**
	 * A plain HashMap, unlike its neighbours, so it does no locking of its own. allAppState below
	 * is a Hashtable, whose methods are synchronized.
	 */
	public static Map<Long, DownloadAsyncTask> mapTask = new HashMap<Long, DownloadAsyncTask>();
	public static Map<Long, Integer> allAppState = new Hashtable<Long, Integer>();
	public static ArrayList<PictureParse> pictureList = new ArrayList<PictureParse>();
	public static boolean picture_flag = true;
	/**
	 * getDownloadAppList sets this to the same list object as downloadApplists, so after any call
	 * both names refer to one list.
	 */
	public static ArrayList<AppParse> downloadAppList = new ArrayList<AppParse>();
	public static int update_num = 0;
	public static TextView progressView = null;
	public static ProgressBar progressBar = null;
	public static int mDownloadingNum = 0;
	public static ArrayList<AppParse> DownloadingList = new ArrayList<AppParse>();
	public static ArrayList<AppParse> DownloadedFinishList = new ArrayList<AppParse>();
	public static Map<Long, Integer> mapPosition = new HashMap<Long, Integer>();
	public static ArrayList<AppStateListener> allAppStateLists = new ArrayList<AppStateListener>(); // 存放注册当前在SD卡上那些程序的监听者
	public static ExecutorService getWebDataPool = null;
	public static boolean isNewVersion = false;

	// 获取当前手机已经安装应用
	public synchronized static ArrayList<AppParse> getInstalledAppList(
			Context context) {
		// 1.获取当前手机已经安装标准应用
		if (System.currentTimeMillis() - refreshTime > refreshInterval) {
			// FunctionUtil's result replaces the cache even when it is null. The timestamp still
			// advances, so a null result is served for the next 10 s.
			installedAppList = FunctionUtil.getLocalAppList(context);
			refreshTime = System.currentTimeMillis();
		}
		return installedAppList;
	}

	// 获取当前应用已经下载列表
	public synchronized static ArrayList<AppParse> getDownloadAppList(
			PhoneAssistantContentProvider pacp) {
		// The same 10 s cache, applied to the provider query. pacp is used only when the cache is
		// stale, so a non-null provider is needed only then.
		if (System.currentTimeMillis() - refreshTime_download > refreshInterval) {

			downloadApplists = pacp.queryDownloadApp_State();
			refreshTime_download = System.currentTimeMillis();
		}
		downloadAppList = downloadApplists;
		return downloadApplists;
	}

	public static int TOP_ALL_PARENT = 0;
	public static int TOP_ALL_ITEM = 0;
	/**
	 * TOP_* constants come in pairs of a parent id and an item id. HOTSELL, USERRECOMMEND,
	 * FASTESTRISE and GAMEBOARD share parent 3 and differ only in items 3 to 6. None of these are
	 * final, so any code may reassign them.
	 */
	public static int TOP_NO1_PARENT = 1;
	public static int TOP_NO1_ITEM = 1;
	public static int TOP_NECESSARY_PARENT = 2;
	public static int TOP_NECESSARY_ITEM = 2;
	public static int TOP_HOTSELL_PARENT = 3;
	public static int TOP_HOTSELL_ITEM = 3;
	public static int TOP_USERRECOMMEND_PARENT = 3;
	public static int TOP_USERRECOMMEND_ITEM = 4;
	public static int TOP_FASTESTRISE_PARENT = 3;
	public static int TOP_FASTESTRISE_ITEM = 5;
	public static int TOP_GAMEBOARD_PARENT = 3;
	public static int TOP_GAMEBOARD_ITEM = 6;
	public static int TOP_NEWSTORE_PARENT = 4;
	public static int TOP_NEWSTORE_ITEM = 7;
	public static int TOP_GUESSLIKE_PARENT = 5;
	public static int TOP_GUESSLIKE_ITEM = 8;
	public static int TOP_CHOICE_PARENT = 6;
	public static int TOP_CHOICE_ITEM = 9;
	public static int TOP_XINRUI_PARENT = 7;
	public static int TOP_XINRUI_ITEM = 10;

	public static int APPLICATION_ALL = -10;
	public static int TYPE_ALL_PARENT = 0;
	public static int TYPE_ALL_ITEM = 0;
	public static int TYPE_APPLICATION_PARENT = 1;
	public static int TYPE_GAME_PARENT = 2;
	public static int TYPE_EBOOK_PARENT = 3;
	public static int TYPE_EBOOK_TYPE = 121;// 电子书分类ID
	public static int TYPE_EBOOK_TOPPARENT = 0;
	public static int TYPE_EBOOK_TOP = 0;

	public static int TOP_NUM = 100;// 排行榜显示的条目数
	public static int TYPE_NUM = 20;// 分类榜显示的条目数
	public static int DATE_NUMBER = 15; // 界面数据加载数

	public static boolean dialog_isShow = false;
	public static ListView downloadListView = null;
	public static boolean isdownLoadData = false;

	// 保存图片loading动画是否需要显示
	public static boolean photo_isShow = false;
	
	/**
	 * 每个界面的监听者
	 */
	public static AppStateListener no1listener = null;
	public static AppStateListener bibeilistener = null;
	public static AppStateListener lastlistener = null;
	public static AppStateListener guesslistener = null;// 猜你喜欢监听者
	public static AppStateListener appdtguesslistener = null;// 应用详情猜你喜欢监听者
	public static AppStateListener hotsellListener = null;
	public static AppStateListener fastListener = null;
	public static AppStateListener userListener = null;
	public static AppStateListener gameListener = null;
	public static AppStateListener appPageListener = null;
	public static AppStateListener appPagejingpin_Listener = null;
	public static AppStateListener appPagexinrui_Listener = null;
    public static AppStateListener applicationall_Listener = null;
	public static AppStateListener gamePageListener = null;
	public static AppStateListener gamePagejingpin_Listener = null;
	public static AppStateListener gamePagexinrui_Listener = null;
	public static AppStateListener bookPagelistener = null;
	public static AppStateListener childrenpagelistener = null;
	public static AppStateListener searchPageListener = null;
	public static AppStateListener appDetailListener = null;// 软件详情监听者
	public static AppStateListener downloadAppManager = null;// 下载管理监听者
	public static AppStateListener downloadDialog = null;// 更新界面监听者
	public static AppStateListener updateAppListener = null;// 更新界面检查更新响应监听者

	 /** 默认服务器下载文件路径 */
     public static String appSavePath = null;
  /**
   * 50 * 1024 * 1024 = 52,428,800 bytes. The int product fits in range before it is widened to
   * long.
   */
  public static long AvailableExternalMemorySize = 50 * 1024 * 1024; 
  
  /** 流量统计 **/
  public static ArrayList<TrafficInfo> mlistTrafficInfo = null;
  
  /**内存加速界面*/
  public static long memory_total = 0;
  public static long memory_avail = 0;
  public static int memory_progress = 0;
  public static long all_cachesize = 0;
  
  /**垃圾清理界面**/
  public static String SD_filePath = Environment.getExternalStorageDirectory().getPath();
  public static long all_size = 0;
  public static ArrayList<ApkInfo> list_apk = new ArrayList<ApkInfo>();
  public static long apk_size = 0;
  public static ArrayList<String> list_empty_file = new ArrayList<String>();
  public static long empty_file_size = 0;
  public static ArrayList<String> list_rubbish_log = new ArrayList<String>();
  public static long rubbish_log_size = 0;
  public static ArrayList<String> list_rubbish_tmp = new ArrayList<String>();
  public static long rubbish_tmp_size = 0;
  
  
  /** 进程管理**/
  public static Map<String, ProcessInfo> task_map = new HashMap<String, ProcessInfo>();
  public static ArrayList<ProcessInfo> processInfos=new ArrayList<ProcessInfo>();
  public static ArrayList<AppInfo> white_list = new ArrayList<AppInfo>();

  
  public static long scan_time = 0;
  public static boolean isOptimize = false;
  
  
  /** 是否请求接口***/
  public static long getPassword_time=0;
  public static long getCode=0;
  
  
  
	/** 获取需要升级的列表 */
	public synchronized static ArrayList<AppParse> getUpdateAppList(
			Context context, AppParse appNow) {
		// 从本地获取已安装应用
		refreshUpdateList(context, appNow);
		// update_num changes only when the list is non-empty, so a null or empty result keeps the
		// previous count.
		if (shengjiAppList != null && !shengjiAppList.isEmpty()) {
			ConstantUtil.update_num = shengjiAppList.size();
		}
		return shengjiAppList;
	}

	/**
	 * Stores only a non-null result. getVelvitixInfo calls this only while the field is still
	 * null.
	 */
	private static void setVelvitixInfo(Context context) {
		AppParse appinfo_now = FunctionUtil.getVelvitixAppInfo(context);
		if (appinfo_now != null) {
			ConstantUtil.velvitixAppInfo = appinfo_now;
		}
	}

	public static AppParse getVelvitixInfo(Context context) {
		if (ConstantUtil.velvitixAppInfo == null) {
			setVelvitixInfo(context);
		}
		return ConstantUtil.velvitixAppInfo;
	}

	/** 刷新可更新列表 */
	private static void refreshUpdateList(Context context, AppParse appinfo_now) {
		// Runs at most once per 10 s after a success. The installed list comes from
		// getInstalledAppList, which keeps its own 10 s cache.
		if (System.currentTimeMillis() - refreshUpdateTime > refreshInterval) {
			ArrayList<AppParse> localAppList = getInstalledAppList(context);
			if (localAppList != null) {
				try {
					if (appinfo_now != null) {
						// appinfo_now is appended to the same list object that getInstalledAppList
						// caches, so it also appears to later readers of installedAppList until
						// that cache is rebuilt.
						localAppList.add(appinfo_now);
					}

					// On SocketTimeoutException or MyException, the old shengjiAppList stays in
					// place and refreshUpdateTime is not advanced, so the next call tries the web
					// service again.
					shengjiAppList = PhoneAssistantWebService
							.getCanUpdateAppList(localAppList, context);
					refreshUpdateTime = System.currentTimeMillis();
				} catch (SocketTimeoutException e) {
					e.printStackTrace();
				} catch (MyException e) {
					e.printStackTrace();
				}
			} else {
				// A null installed list also leaves the timestamp unchanged, so the next call
				// retries.
				return;
			}

		}
	}
}
