/*
 * Drives an ad banner of five slides and five indicator dots, with this object receiving the
 * pager's page and tap events. While the banner layout is attached to a window, a timer ticks
 * every five seconds on its own thread. Each tick loads pictures whose parent ID equals index_page
 * from the shared picture list, or asks the web pool to fetch that list, and binds them to staged
 * slides. The tick then posts to the main-thread handler: message 2 swaps the staged slides in,
 * and MSG advances the pager. A tap opens the current slide's app detail screen or a VIEW intent
 * and reports a hit.
 */
package com.velvitix.assistant.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.TALREVEL.phoneAssistant.R;
import com.velvitix.assistant.adapter.MyADPagerAdapter;
import com.velvitix.assistant.appdetail.AppDetailActivity;
import com.velvitix.assistant.erro.MyException;
import com.velvitix.assistant.model.AppParse;
import com.velvitix.assistant.model.PictureParse;
import com.velvitix.assistant.net.PhoneAssistantWebService;
import com.velvitix.assistant.util.ConstantUtil;
import com.velvitix.assistant.util.FunctionUtil;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MyAdView implements ViewPager.OnPageChangeListener,
		ADViewpager.OnSingleTouchListener {
	private Context context;
	private LinearLayout liLayout;
	private ADViewpager viewpager;
	private List<View> dots;
	private LayoutInflater layoutInflater;

	private List<MyAdInfo> adViews = new ArrayList<MyAdInfo>();
	/**
	 * Slides bound by loadPictureData on the timer thread. Message 2 copies their references into
	 * adViews, so after the first swap both lists hold the same five MyAdInfo objects.
	 */
	private List<MyAdInfo> tempAdViews = new ArrayList<MyAdInfo>();
	/**
	 * Pictures matching index_page from the latest load, reused and cleared on each later load.
	 */
	private ArrayList<PictureParse> pictureParseTempList = null;
	private MyADPagerAdapter adPagerAdapter;
	Bitmap bt;

	/**
	 * Parent ID that a picture must carry to show in this banner, taken from the constructor's
	 * index.
	 */
	private int index_page = 0;
	private int currentItem = 1;
	/**
	 * Dot last highlighted, so the next selection can grey it again.
	 */
	private int oldPosition = 0;

	private TimerTask task;
	private Timer timer;

	/**
	 * Stays true until a load finds at least one matching picture.
	 */
	private boolean isLoadAdFlag = true;
	/**
	 * When false, ticks still load pictures but the slides stop advancing.
	 */
	private boolean isSwitchover = true;
	private static final int MSG = 1;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// 实现轮播
			case MSG:
				// Runs on the main thread because the timer thread must not touch the pager. The
				// slide index moves here with the pager, so a tap reads the slide shown. With five
				// slides, 4 wraps to 0.
				currentItem = (currentItem + 1) % adViews.size();
				adPagerAdapter.setAdViews(adViews);
				adPagerAdapter.notifyDataSetChanged();
				viewpager.setCurrentItem(currentItem);
				break;
			// 处理新的广告列表集合
			case 2:
				adViews.clear();
				adViews.addAll(tempAdViews);
				adPagerAdapter.setAdViews(adViews);
				adPagerAdapter.notifyDataSetChanged();
				break;
			}
		}
	};

	// ======================================================
	// 构造方法初始化
	// ======================================================

	public MyAdView(Context context, int index) {
		this.context = context;
		index_page = index;
		layoutInflater = LayoutInflater.from(context);
		initAdLayoutView();
	}

	/**
	 * 
	 * 初始化广告条布局
	 * 
	 */

	private void initAdLayoutView() {
		// 加载广告条的布局
		liLayout = (LinearLayout) layoutInflater.inflate(R.layout.advertising,
				null);
		initAdViewLayout();
		initAdvertisingView();
		// The timer runs while the banner is on a window, so a closed or recreated screen stops it.
		liLayout.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			@Override
			public void onViewAttachedToWindow(View v) {
				// A new Timer and task are built on each attach, because a cancelled
				// java.util.Timer cannot be scheduled again.
				initTimer();
			}

			@Override
			public void onViewDetachedFromWindow(View v) {
				timer.cancel();
			}
		});

	}

	/**
	 * 
	 * 初始化广告条的资源和资源集合
	 * 
	 */

	private void initAdvertisingView() {
		// One dot per slide in slide order, so a dot's index equals its page position.
		dots = new ArrayList<View>();
		dots.add(liLayout.findViewById(R.id.v_dot0));
		dots.add(liLayout.findViewById(R.id.v_dot1));
		dots.add(liLayout.findViewById(R.id.v_dot2));
		dots.add(liLayout.findViewById(R.id.v_dot3));
		dots.add(liLayout.findViewById(R.id.v_dot4));
		viewpager = (ADViewpager) liLayout.findViewById(R.id.vp);
		// 实例化适配器
		adPagerAdapter = new MyADPagerAdapter(context);
		adPagerAdapter.setAdViews(adViews);
		viewpager.setAdapter(adPagerAdapter);

		viewpager.setOnSingleTouchListener(this);
		viewpager.setOnPageChangeListener(this);

		adPagerAdapter.notifyDataSetChanged();
	}

	private void initAdViewLayout() {
		// 添加首屏广告view
		for (int i = 0; i < 5; i++) {
			adViews.add(new MyAdInfo(context));
			tempAdViews.add(new MyAdInfo(context));
		}
	}

	// ======================================================
	// 页面切换接口实现
	// ======================================================

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int position) {
		currentItem = position;
		// Keeps the index inside the five dots. For example, moving from slide 2 to slide 3 greys
		// dot 2 and highlights dot 3.
		if (position <= 4) {
			dots.get(oldPosition).setBackgroundResource(R.color.gray);
			dots.get(position).setBackgroundResource(R.color.dots_bgcolor);
			oldPosition = position;
		}
	}

	// ======================================================
	// 广告条的点击事件
	// ======================================================

	@Override
	public void onSingleTouch() {
		// currentItem moves only with the pager, so it is the slide shown.
		if (adViews != null && currentItem < adViews.size()) {
			PictureParse appPic = adViews.get(currentItem).getPictureParse();
			if (appPic != null) {
				long pictureID = appPic.getId();
				// Type 0 means the URL field holds a numeric app ID, so "123" opens the detail
				// screen for app 123. Type 1 opens the URL through a VIEW intent. Any other type
				// launches nothing but still records the hit.
				if (appPic.getType() == 0) {
					Intent intent = new Intent();
					AppParse appParse = new AppParse();
					appParse.setId(Long.parseLong(appPic.getUrl()));
					intent.putExtra("AppParse", appParse);
					intent.putExtra("flag", true);
					intent.setClass(context, AppDetailActivity.class);
					context.startActivity(intent);
				} else if (appPic.getType() == 1) {
					Intent intent = new Intent();
					intent.setAction("android.intent.action.VIEW");
					intent.setData(Uri.parse(appPic.getUrl()));
					context.startActivity(intent);
				}
				// Hits are sent only for a nonzero picture ID, after any launch above.
				if (pictureID != 0) {
					FunctionUtil.submitPictureHits(pictureID,
							ConstantUtil.userID);
				}
			}
		}
	}

	// ======================================================
	// 定时器
	// ======================================================

	private void initTimer() {
		task = new TimerTask() {
			@Override
			public void run() {
				// Runs on the timer thread. Loading repeats on every tick until some pictures match
				// index_page, then stops for good.
				if (isLoadAdFlag) {
					loadPictureData();
				}
				if (isSwitchover) {
					Message message = new Message();
					message.what = MSG;
					handler.sendMessage(message);
				}
			}
		};
		timer = new Timer();
		// The first tick comes 5000 ms after attach, then one every 5000 ms.
		timer.schedule(task, 5000, 5000);
	}

	// ======================================================
	// 加载广告数据
	// ======================================================

	private void loadPictureData() {
		try {
			// 加载本地图标信息
			ArrayList<PictureParse> PicsList = ConstantUtil.pictureList;
			// A non-empty shared list rebuilds the matches from scratch. For example, parent IDs
			// 0, 1, 0 with index_page 0 give two matches.
			if (PicsList != null && PicsList.size() > 0) {
				if (pictureParseTempList == null) {
					pictureParseTempList = new ArrayList<PictureParse>();
				} else if (!pictureParseTempList.isEmpty()) {
					pictureParseTempList.clear();
				}
				for (int i = 0; i < PicsList.size(); i++) {
					PictureParse pictureParse = PicsList.get(i);
					if (pictureParse.getParentID() == index_page) {
						pictureParseTempList.add(pictureParse);
					}
				}
			} else {
				// 如果没有图片列表且加载服务器图片信息标志可用
				if (ConstantUtil.picture_flag) {
					loadServerPictureData();
				}
			}
			// Once any picture matches, loading stops for good. Only the first five matches with a
			// non-empty image are bound, so seven matches fill slides 0 to 4 and drop the last
			// two. Slides without a match keep what they had.
			if (pictureParseTempList != null && pictureParseTempList.size() > 0) {
				isLoadAdFlag = false;
				for (int i = 0; i < pictureParseTempList.size(); i++) {
					PictureParse temp = pictureParseTempList.get(i);
					String PicUrl = temp.getImage();
					if (PicUrl != null && !PicUrl.equals("") && i < 5) {
						tempAdViews.get(i).setPictureParse(temp);
					}
				}
				if (tempAdViews != null && tempAdViews.size() > 0) {
					handler.sendEmptyMessage(2);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Callers add this layout to their view tree, and attaching it starts the timer.
	 */
	public LinearLayout getLinearLayout() {
		return liLayout;
	}

	public boolean isSwitchover() {
		return isSwitchover;
	}

	public void setSwitchover(boolean isSwitchover) {
		this.isSwitchover = isSwitchover;
	}

	private void loadServerPictureData() {
		// The fetch runs on the shared pool, not the timer thread. Its result is stored in
		// ConstantUtil.pictureList, which the next tick reads.
		ConstantUtil.getWebDataPool.submit(new Runnable() {
			@Override
			public void run() {
				// 设置从服务器加载图标信息标志不可用
				ConstantUtil.picture_flag = false;
				try {
					// 读取服务器图标信息列表
					ArrayList<PictureParse> PicsList = PhoneAssistantWebService
							.getPictureList(context);
					// A null list cancels this banner's timer, which halts both loading and
					// auto-advance until the layout is attached again.
					if (PicsList != null) {
						ConstantUtil.pictureList = PicsList;
					} else {
						// 取消定时器的运行
						timer.cancel();
					}
				} catch (SocketTimeoutException e) {
					e.printStackTrace();
				} catch (MyException e) {
					e.printStackTrace();
				} finally {
					// 设置从服务器加载图标信息标志可用
					ConstantUtil.picture_flag = true;
				}
			}
		});
	}
}
