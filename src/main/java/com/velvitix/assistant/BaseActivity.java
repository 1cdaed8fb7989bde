/*
 * Base screen that hosts a two-sided sliding menu, links each left-menu entry to a manager screen,
 * and drives a score dial that counts down and back up while a scan or optimization runs.
 * Background work goes to the shared pool in ConstantUtil.getWebDataPool, which onCreate creates
 * before anything is submitted. That work reports back through the handler with message codes 1 to
 * 4, and the handler updates the RoundView, the score text and the button label on the main
 * thread. A broadcast receiver shows or hides the update-count badge. Back presses trim the
 * fragment list kept in MyApplication and end in an exit dialog that pauses downloads before
 * closing the app.
 */
package com.velvitix.assistant;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.TALREVEL.phoneAssistant.R;
import com.velvitix.assistant.appmanager.DownloadAppManagerActivity;
import com.velvitix.assistant.appmanager.FlowActivity;
import com.velvitix.assistant.appmanager.RubbishActivity;
import com.velvitix.assistant.appmanager.SpeedUpActivity;
import com.velvitix.assistant.appmanager.UninstallAppManagerActivity;
import com.velvitix.assistant.appmanager.UpdateAppManagerActivity;
import com.velvitix.assistant.localdb.PhoneAssistantContentProvider;
import com.velvitix.assistant.model.AppParse;
import com.velvitix.assistant.model.AppTypeItemParse;
import com.velvitix.assistant.net.DownloadAsyncTask;
import com.velvitix.assistant.usercenter.CaptureActivity;
import com.velvitix.assistant.util.ConstantUtil;
import com.velvitix.assistant.util.FunctionUtil;
import com.velvitix.assistant.view.RoundView;
import com.velvitix.slidingmenu.lib.SlidingMenu;
import com.velvitix.slidingmenu.lib.app.SlidingFragmentActivity;

import java.util.ArrayList;
import java.util.concurrent.Executors;

public class BaseActivity extends SlidingFragmentActivity {

	/**
	 * Assigned in setSlidingMenu and also handed to MyApplication, so other code reaches the same
	 * instance.
	 */
	protected SlidingMenu slidingMenu;
	public FragmentManager fragmentmanager;
	private LayoutInflater mInflater;
	private TextView updatenum_textView;
	public AppTypeItemAdapter itemAdapter;

	public ArrayList<AppTypeItemParse> appItemList = new ArrayList<AppTypeItemParse>();
	public ArrayList<AppTypeItemParse> gameItemList = new ArrayList<AppTypeItemParse>();

	private LinearLayout updateManager, uninstallManager, downloadManager;
	private Button clickimage;
	private RoundView round;
	private TextView scoretext;
	/**
	 * Loop guard for the count-down thread in setDownScore. Handler message 1 or the score
	 * reaching zero clears it, and the optimize button sets it again.
	 */
	public boolean down_flag = true;
	/**
	 * totalPercent is the score on display and up_score is the count-up cursor behind message 3.
	 * old_score holds the score from before a count-down, and false_score is added when a fresh
	 * score equals the old one and is below 80.
	 */
	private int up_score = 0;
	private int totalPercent = 0;
	private int old_score = 0;
	private int false_score = 5;

	/**
	 * Reads the count from the static ConstantUtil.update_num, not from the intent. It shows the
	 * number when it is above zero and hides the badge otherwise.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("UPDATE_APP_NUM".equals(action)
					&& updatenum_textView != null) {
				if (ConstantUtil.update_num > 0) {
					updatenum_textView.setText(ConstantUtil.update_num + "");
					updatenum_textView.setVisibility(View.VISIBLE);
				} else
					updatenum_textView.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * Created on the main thread, so handleMessage runs there and pool threads touch views only
	 * through it. Code 1 ends a scan or optimization by stopping the dial, ending the count-down
	 * and recomputing the score with a count-up. Code 2 shows totalPercent, code 3 shows up_score,
	 * and code 4 recomputes the score without animation.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				round.stop();
				down_flag = false;
				setScoretext(true);
				setClick(true);
				break;
			case 2:
				scoretext.setText(totalPercent + "");
				break;
			case 3:
				scoretext.setText(up_score + "");
				break;
			case 4:
				setScoretext(false);
				break;
			default:
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		createThreadPool();

		registration();
		setBehindContentView(R.layout.leftmenu2);
		setSlidingMenu();
		slidingMenu.setSecondaryMenu(R.layout.rightmenu);

		fragmentmanager = this.getSupportFragmentManager();
		mInflater = LayoutInflater.from(this);

		// Must run before setClick, clickimage and round are used below, because it assigns those
		// fields.
		initLayoutView();
		setClick(false);
		// The label stays like this until handler message 1 calls setClick(true).
		clickimage.setText("正在扫描");
		round.start();
		// Starts the rubbish scan; its completion sends message 1, which stops the dial started
		// just above.
		initRubbishInfo();
	}

	@Override
	public void onBackPressed() {
		ArrayList<Fragment> fragments = MyApplication.getInstance()
				.getFragments();
		// With more than one fragment recorded and off the home page, the last record is dropped
		// and the system back handling runs. Every other case asks to exit when the menu view is
		// shown, or otherwise returns to the content.
		if (fragments.size() > 1) {
			if (ConstantUtil.isHomePage) {
				if (slidingMenu.isShown()) {
					backKeyEvent();
				} else {
					slidingMenu.showContent();
				}
			} else {
				int index = fragments.size() - 1;
				Fragment ff = fragments.get(index);
				if (ff != null)
					fragments.remove(index);
				super.onBackPressed();
			}
		} else {
			if (slidingMenu.isShown()) {
				backKeyEvent();
			} else {
				slidingMenu.showContent();
			}
		}
		// Whatever branch ran, an open side menu is closed afterwards.
		if (slidingMenu.isMenuShowing()) {
			slidingMenu.showContent();
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		ConstantUtil.isOptimize = false;
		// Runs each time the screen becomes visible: a pass without animation whose end sends
		// message 4 to refresh the score text.
		optimize(false);
	}

	/**
	 * 设置侧侧滑菜单
	 */
	private void setSlidingMenu() {
		slidingMenu = getSlidingMenu();

		// 左右两侧菜单
		slidingMenu.setMode(2);
		// Both sizes scale with screen width; at 1080 px the shadow is 27 px and the behind offset
		// is 154 px (1080 / 7 with integer division).
		slidingMenu.setShadowWidth(getWindowManager().getDefaultDisplay()
				.getWidth() / 40);
		slidingMenu.setShadowDrawable(R.drawable.shadow);
		slidingMenu.setSecondaryShadowDrawable(R.drawable.right_shadow);
		slidingMenu.setBehindOffset(getWindowManager().getDefaultDisplay()
				.getWidth() / 7);
		slidingMenu.setFadeEnabled(true);
		slidingMenu.setFadeDegree(0.4f);
		slidingMenu.setBehindScrollScale(0f);
		slidingMenu.setTouchModeAbove(1);
		MyApplication.getInstance().setSlidingMenu(slidingMenu);

	}

	/**
	 * 注册广播
	 */
	private void registration() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("UPDATE_APP_NUM");
		// Paired with unRegistration in onDestroy, since registration happens once in onCreate.
		this.registerReceiver(receiver, intentFilter);
	}

	/**
	 * 取消注册广播
	 */
	private void unRegistration() {
		this.unregisterReceiver(receiver);
	}

	@Override
	protected void onDestroy() {
		unRegistration();
		super.onDestroy();
	}

	/**
	 * 界面控件初始化
	 */
	private void initLayoutView() {
		updatenum_textView = (TextView) findViewById(R.id.update_numbers);
		updateManager = (LinearLayout) findViewById(R.id.update_manager);
		updateManager.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Opening the update manager hides the badge until the next UPDATE_APP_NUM
				// broadcast.
				if (updatenum_textView != null
						&& updatenum_textView.getVisibility() == View.VISIBLE) {
					updatenum_textView.setVisibility(View.GONE);
				}
				Intent intent = new Intent();
				intent.setClass(BaseActivity.this,
						UpdateAppManagerActivity.class);
				startActivity(intent);

			}
		});

		uninstallManager = (LinearLayout) findViewById(R.id.uninstall_manager);
		uninstallManager.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(BaseActivity.this,
						UninstallAppManagerActivity.class);
				startActivity(intent);

			}
		});

		downloadManager = (LinearLayout) findViewById(R.id.download_manager);
		downloadManager.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(BaseActivity.this,
						DownloadAppManagerActivity.class);
				startActivity(intent);

			}
		});

		findViewById(R.id.rubbish_manager).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(BaseActivity.this, RubbishActivity.class));
			}
		});
		findViewById(R.id.speedup_manager).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(BaseActivity.this, SpeedUpActivity.class));
			}
		});
		findViewById(R.id.flow_manager).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(BaseActivity.this, FlowActivity.class));
			}
		});
		findViewById(R.id.scan_manager).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(BaseActivity.this, CaptureActivity.class));
			}
		});

		clickimage = (Button) findViewById(R.id.clickImageView);
		round = (RoundView) findViewById(R.id.round);
		scoretext = (TextView) findViewById(R.id.right_countText);

		clickimage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Sets down_flag before optimize(true) so the count-down thread it starts actually
				// loops.
				setClick(false);
				clickimage.setText("正在优化");
				round.start();
				down_flag = true;
				optimize(true);
			}
		});
	}

	@Override
	protected void onRestart() {

		super.onRestart();
		// onRestart runs before onStart, so this flag is read here before onStart clears it.
		if (ConstantUtil.isOptimize) {
			ConstantUtil.isOptimize = false;
			handler.sendEmptyMessage(1);
		}
	}

	/**
	 * 创建线程池
	 */
	public static void createThreadPool() {

		// Static and null-checked, so every activity that calls it shares one pool.
		if (ConstantUtil.getWebDataPool == null) {
			// 创建一个可重用固定线程数的线程池
			ConstantUtil.getWebDataPool = Executors.newFixedThreadPool(10);

		}

	}

	/**
	 * 主界面退出事件
	 */
	private void backKeyEvent() {

		new AlertDialog.Builder(this).setTitle("确定退出吗？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						dialog.dismiss();

						try {
							// 暂停正在下载的任务
							stopDownLoadingThread();
							// The 500 ms pause sits between pausing the download tasks and
							// closeApp.
							Thread.sleep(500);
							MyApplication.getInstance().closeApp();
						} catch (InterruptedException e) {

							e.printStackTrace();
						}

					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						dialog.dismiss();
					}
				}).show();

	}

	/**
	 * 暂停所有下载任务
	 */
	private void stopDownLoadingThread() {
		PhoneAssistantContentProvider pacp = new PhoneAssistantContentProvider(
				getApplicationContext());
		// Only entries that have a non-null task in mapTask are touched. Each gets download state
		// 3 with its current local size, then state synchronization and the pause install state,
		// and its task is flagged paused and dropped from the map.
		for (int i = 0; i < ConstantUtil.DownloadingList.size(); i++) {
			AppParse appParse = ConstantUtil.DownloadingList.get(i);
			if (appParse != null) {
				if (ConstantUtil.mapTask.containsKey(appParse.getId())) {
					DownloadAsyncTask pauseTask = ConstantUtil.mapTask
							.get(appParse.getId());
					if (pauseTask != null) {
						// 3：暂停状态
						pacp.updateDownloadApp(appParse.getId(),
								appParse.getLocalSize(), 3);
						FunctionUtil.appStateSynchronization(appParse, null);
						appParse.setInstallStat(ConstantUtil.INSTALLSTAT_PAUSE);
						pauseTask.setPaused(true);
						// 清除暂停下载任务
						ConstantUtil.mapTask.remove(Long.valueOf(appParse.getId()));
					}
				}
			}
		}
	}

	/**
	 * 设置优化按钮文字
	 */
	public void setClick(boolean flag) {
		// Only true changes the label; false leaves the current text as it is.
		if (flag) {
			clickimage.setText("点击优化");
		}
	}

	/**
	 * 得到优化后的分数
	 */
	public void setDownScore() {
		// Keeps the pre-optimization score so setScoretext can compare against it. The thread
		// lowers totalPercent by one every 10 ms; from 60 it reaches zero after about 600 ms
		// unless message 1 clears down_flag first.
		old_score = totalPercent;
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {

				while (down_flag) {
					if (totalPercent > 0) {
						--totalPercent;
						handler.sendEmptyMessage(2);
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {

							e.printStackTrace();
						}

					} else {
						down_flag = false;
					}
				}
			}
		});
		t.start();
	}

	/**
	 * 得到优化前分数
	 */
	public void setScoretext(boolean flag) {

		// The result is the larger of the fresh score and old_score, except that equal scores
		// below 80 gain 5. For example, old 70 and new 70 give 75, old 85 and new 85 give 85, old
		// 80 and new 50 give 80, and old 60 and new 72 give 72.
		totalPercent = FunctionUtil.getScore();

		if (old_score > totalPercent) {
			totalPercent = old_score;
		} else if (old_score == totalPercent) {
			if (old_score < 80)
				totalPercent += false_score;
			else
				totalPercent = old_score;
		} else if (old_score >= totalPercent) {
			totalPercent = old_score;
		}
		// True animates up_score from zero by one every 10 ms through message 3; false shows the
		// value at once through message 2.
		if (flag) {
			up_score = 0;
			Thread t = new Thread(new Runnable() {

				@Override
				public void run() {
					while (up_score < totalPercent) {
						++up_score;
						handler.sendEmptyMessage(3);
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			});
			t.start();
		} else {
			handler.sendEmptyMessage(2);
		}
	}

	/**
	 * 获取系统垃圾文件统计结果
	 */
	private void initRubbishInfo() {
		// Runs the scan off the main thread and only then sends message 1, so the dial spins for
		// the whole scan.
		ConstantUtil.getWebDataPool.submit(new Runnable() {

			@Override
			public void run() {
				FunctionUtil.getRubbishInfo(BaseActivity.this);
				handler.sendEmptyMessage(1);
			}
		});
	}

	/**
	 *优化方法
	 */
	private void optimize(final boolean flag) {
		ConstantUtil.getWebDataPool.submit(new Runnable() {

			@Override
			public void run() {

				// With flag true the count-down starts before clickOptimize runs, and message 1
				// then counts the score back up. With flag false only message 4 follows.
				if (flag)
					setDownScore();
				FunctionUtil.clickOptimize(BaseActivity.this, flag);
				if (flag)
					handler.sendEmptyMessage(1);
				else
					handler.sendEmptyMessage(4);
			}
		});

	}

	/**
	 * Binds each AppTypeItemParse name into an item_gridview cell, reusing convertView when given.
	 * It relies on the activity's mInflater, which is set in onCreate.
	 */
	class AppTypeItemAdapter extends BaseAdapter {
		private ArrayList<AppTypeItemParse> appTypeItemList = new ArrayList<AppTypeItemParse>();

		public AppTypeItemAdapter(
				ArrayList<AppTypeItemParse> appTypeItemList) {
			this.appTypeItemList = appTypeItemList;
		}

		@Override
		public int getCount() {
			// A null list reports zero items.
			return (appTypeItemList == null) ? 0 : appTypeItemList.size();
		}

		@Override
		public Object getItem(int position) {
			return appTypeItemList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_gridview, null);
			}
			TextView itemtv = (TextView) convertView
					.findViewById(R.id.ItemText);
			itemtv.setText(appTypeItemList.get(position).getName());
			return convertView;
		}
	}

}
