/*
 * Shows a list of apps whose downloads are running, waiting or paused, and lets the user pause,
 * resume or cancel each one. On each resume a worker thread reads download records from the local
 * provider. A runnable on the UI thread then dedupes them into the shared
 * ConstantUtil.DownloadingList and drops entries that have no local file, unless they are waiting;
 * handler message 1 copies that list into the adapter's loadingList, and an empty list closes the
 * screen. After that, the UPDATE_DOWNLOAD_LIST_VIEW broadcast reloads the whole list, and the
 * adapter's AppStateListener callbacks update single visible rows in place. loadingList holds the
 * same AppParse objects as the shared list, so a state change made by a click listener is seen by
 * both.
 */
package com.velvitix.assistant.appmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.TALREVEL.phoneAssistant.R;
import com.velvitix.assistant.event.AppDownloadEvent;
import com.velvitix.assistant.localdb.PhoneAssistantContentProvider;
import com.velvitix.assistant.log.MyLog;
import com.velvitix.assistant.model.AppParse;
import com.velvitix.assistant.net.DownloadAsyncTask;
import com.velvitix.assistant.service.AppStateListener;
import com.velvitix.assistant.service.DownloadManageService;
import com.velvitix.assistant.util.ConstantUtil;
import com.velvitix.assistant.util.FunctionUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 下载中的列表
 */
public class DownloadDialogActivity extends Activity {

	private ListView mDownloadListView;
	/**
	 * Raw query result. The worker thread writes it and the posted runnable reads it; it can hold
	 * several records with the same id, which the runnable collapses.
	 */
	private ArrayList<AppParse> downloadingList;
	private ImageView btn_dialog;
	/**
	 * Install state that DownloadThread passes to queryDownloadApp.
	 */
	private int downloading = ConstantUtil.INSTALLSTAT_DOWNLOADING;
	private DownloadListViewAdapter mDownloadListViewAdapter;

	/**
	 * Built with the default constructor while the activity is created on the main thread, so it
	 * runs on the main looper. The runnable and message 1 from DownloadThread are handled there in
	 * the order they were sent.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Message 1 arrives after the prune runnable, so it copies the shared list only after
			// it has been deduped and pruned. A null or empty shared list closes the screen
			// instead.
			case 1:
				if (null != mDownloadListViewAdapter.loadingList) {

					if (ConstantUtil.DownloadingList != null && ConstantUtil.DownloadingList.size()>0) {
						mDownloadListViewAdapter.loadingList.clear();
						mDownloadListViewAdapter.loadingList
								.addAll(ConstantUtil.DownloadingList);
						mDownloadListViewAdapter.notifyDataSetChanged();
						// Set again here because onPause cleared it, and a pause followed by a
						// resume does not pass through onStart or onRestart.
						ConstantUtil.downloadListView = mDownloadListView;
					} else {
						DownloadDialogActivity.this.finish();
					}
				}

				break;

			default:
				break;
			}
		}
	};

	class DownloadThread extends Thread {
		@Override
		public void run() {
			// The provider query runs off the main thread. This thread only assigns the result and
			// hands all list work to the handler.
			PhoneAssistantContentProvider pacp = new PhoneAssistantContentProvider(
					DownloadDialogActivity.this);
			downloadingList = pacp.queryDownloadApp(downloading);
			// The shared list is read on the UI thread (adapter, receiver, clicks), so it is
			// replaced and pruned there, before the message below.
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (downloadingList != null && downloadingList.size() > 0) {
						// Keeps the first record seen for each id, in query order, and drops later
						// duplicates. For example, ids 7, 9, 7 give a list of 7, 9.
						ArrayList<AppParse> newList = new ArrayList<AppParse>();
						Map<Long, AppParse> map = new HashMap<Long, AppParse>();
						for (AppParse appParse : downloadingList) {
							if (!map.containsKey(appParse.getId())) {
								map.put(appParse.getId(), appParse);
								newList.add(appParse);
							}
							if (newList != null) {
								// The shared list is replaced only when the query returned rows.
								// An empty query leaves the previous shared list to be pruned and
								// shown.
								ConstantUtil.DownloadingList = newList;
							}
						}
					}

					// 删除不存在且不等待的列表数据

					if (ConstantUtil.DownloadingList != null
							&& ConstantUtil.DownloadingList.size() > 0) {
						try {
							// Removes entries whose local file is gone, unless their state is
							// INSTALLSTAT_WAITDOWNLOAD. Waiting entries are kept even when they
							// have no file.
							for (int i = 0; i < ConstantUtil.DownloadingList.size(); i++) {
								if (!fileExist(ConstantUtil.DownloadingList.get(i))
										&& ConstantUtil.DownloadingList.get(i).getInstallStat() != ConstantUtil.INSTALLSTAT_WAITDOWNLOAD) {
									ConstantUtil.DownloadingList.remove(i);
									// Steps back after a removal so the element that shifted into
									// slot i is also checked. Removing index 2 from a, b, c, d
									// moves d into slot 2, and the next pass checks slot 2 again.
									i--;
								}
							}
						} catch (Exception e) {
							// Any exception, such as new File rejecting a null local path, ends
							// the pass and leaves the rest of the list as it was.
							e.printStackTrace();
						}

					}
				}
			});
			// Queued behind the runnable on the same looper, so the adapter is filled only after
			// the shared list has been rebuilt.
			handler.sendEmptyMessage(1);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.download_dialog_layout);

		mDownloadListView = (ListView) findViewById(R.id.listview_downloading);
		btn_dialog = (ImageView) findViewById(R.id.btn_dialog);

		btn_dialog.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				finish();
			}
		});

		// Lets other code reach this list view while the screen is shown. onPause, onStop and
		// onDestroy clear it again.
		ConstantUtil.downloadListView = mDownloadListView;

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("UPDATE_DOWNLOAD_LIST_VIEW");
		// Registered here and unregistered only in onDestroy, so broadcasts reload the list for
		// the activity's whole lifetime, including while it is stopped.
		registerReceiver(UpdateViewReceive, intentFilter);

		// The adapter constructor stores the adapter in ConstantUtil.downloadDialog. setmListView
		// must follow it, because updateView reads mListView.
		mDownloadListViewAdapter = new DownloadListViewAdapter(
				getApplicationContext());
		mDownloadListView.setAdapter(mDownloadListViewAdapter);
		mDownloadListViewAdapter.setmListView(mDownloadListView);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Every resume, including the first one, reloads the list from the provider.
		DownloadThread thread = new DownloadThread();
		new Thread(thread).start();// 开启线程

	}

	@Override
	protected void onDestroy() {
		if (ConstantUtil.downloadListView != null) {
			ConstantUtil.downloadListView = null;
		}
		if (null != UpdateViewReceive) {
			unregisterReceiver(UpdateViewReceive);
		}
		// Clears the adapter reference that its constructor stored, and resets dialog_isShow.
		ConstantUtil.downloadDialog = null;
		ConstantUtil.dialog_isShow = false;
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		ConstantUtil.downloadListView = null;
		super.onPause();
	}

	@Override
	protected void onRestart() {
		ConstantUtil.downloadListView = mDownloadListView;
		super.onRestart();
	}

	@Override
	protected void onStart() {
		ConstantUtil.downloadListView = mDownloadListView;
		super.onStart();
	}

	@Override
	protected void onStop() {
		ConstantUtil.downloadListView = null;
		super.onStop();
	}

	private BroadcastReceiver UpdateViewReceive = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Rebuilds loadingList from the shared list instead of applying a change, so any edit
			// made to ConstantUtil.DownloadingList before the broadcast appears. An empty shared
			// list closes the screen.
			if (intent.getAction().equals("UPDATE_DOWNLOAD_LIST_VIEW")) {
				if (null != mDownloadListViewAdapter.loadingList) {
					mDownloadListViewAdapter.loadingList.clear();
					mDownloadListViewAdapter.loadingList
							.addAll(ConstantUtil.DownloadingList);
				}
				if (ConstantUtil.DownloadingList.size() == 0) {
					DownloadDialogActivity.this.finish();
				} else {
					mDownloadListViewAdapter.setmListView(mDownloadListView);
					mDownloadListViewAdapter.notifyDataSetChanged();
					ConstantUtil.downloadListView = mDownloadListView;
				}

			}
		}
	};

	public class DownloadListViewAdapter extends BaseAdapter implements
			AppStateListener {

		/**
		 * Rows shown by the adapter. It is refilled by addAll from ConstantUtil.DownloadingList,
		 * so it holds the same AppParse objects, not copies.
		 */
		private ArrayList<AppParse> loadingList = new ArrayList<AppParse>();
		private Context mContext;
		private ListView mListView;

		public void setmListView(ListView mListView) {
			this.mListView = mListView;
		}

		public DownloadListViewAdapter() {
		}

		public DownloadListViewAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			mContext = context;
			ConstantUtil.downloadDialog = this;

		}

		@Override
		public int getCount() {
			return loadingList.size();
		}

		@Override
		public Object getItem(int arg0) {

			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup arg2) {
			int progress;
			// A position past the end skips all setup and returns convertView as it was passed in.
			if (position < loadingList.size() && loadingList.size() > 0) {
				final AppParse item = loadingList.get(position);
				DownloadListViewHolder holder = null;
				// A new row is inflated on every call and convertView is never reused, so each row
				// gets its own holder and listeners bound to its current item.
				convertView = mInflater.inflate(
						R.layout.item_for_download_listview, null);
				holder = new DownloadListViewHolder();
				holder.appIcon = ((ImageView) convertView
						.findViewById(R.id.app_icon));
				holder.appName = ((TextView) convertView
						.findViewById(R.id.app_name));
				holder.progressBar = ((ProgressBar) convertView
						.findViewById(R.id.progressBar));
				holder.progress_state = (TextView) convertView
						.findViewById(R.id.progress_state);
				holder.pause = ((LinearLayout) convertView
						.findViewById(R.id.pause));
				holder.cancel = ((LinearLayout) convertView
						.findViewById(R.id.cancel));
				holder.appState = ((TextView) convertView
						.findViewById(R.id.app_state));
				holder.state_img = (ImageView) convertView
						.findViewById(R.id.state_img);
				holder.all_size = (TextView) convertView
						.findViewById(R.id.all_size);

				convertView.setTag(holder);

				holder.progressBar.setTag("pb" + position);
				holder.progress_state.setTag("progress_state" + position);
				holder.appState.setTag("appState" + position);

				holder.appName.setText(item.getName());

				holder.all_size.setText(Formatter.formatFileSize(mContext,
						item.getAppSize()));

				holder.progressBar.setMax(100);
				// Percent done is local bytes times 100 divided by total bytes, multiplied first
				// so integer division does not drop it to 0. For example, 3,500,000 of 10,000,000
				// bytes gives 350,000,000 / 10,000,000 = 35. A total of zero (not known yet) gives 0.
				progress = item.getAppSize() == 0 ? 0 : (int) (item.getLocalSize() * 100
						/ item.getAppSize());
				holder.progressBar.setProgress(progress);
				holder.progress_state.setText(progress + "%");

				// Records the row index for each app id as the row is drawn. The cancel path
				// removes the entry for a deleted app.
				ConstantUtil.mapPosition.put(item.getId(), position);
				String iconUrl = item.getIcon();
				ImageLoader.getInstance().displayImage(iconUrl, holder.appIcon);
				ConstantUtil.downloadListView = mDownloadListView;

				// Downloading shows 暂停, waiting shows 等待 and paused shows 继续. Any other state
				// keeps the layout's default text and icon.
				if (item.getInstallStat() == ConstantUtil.INSTALLSTAT_DOWNLOADING) {
					holder.appState.setText("暂停");
					holder.state_img.setImageResource(R.drawable.pause_ic);
				} else if (item.getInstallStat() == ConstantUtil.INSTALLSTAT_WAITDOWNLOAD) {
					holder.appState.setText("等待");
					holder.state_img.setImageResource(R.drawable.dowloading_ic);
				} else if (item.getInstallStat() == ConstantUtil.INSTALLSTAT_PAUSE) {
					holder.appState.setText("继续");
					holder.state_img.setImageResource(R.drawable.download_ic);
				}

				// Both listeners capture the item object itself, so a state they set lands on the
				// AppParse that is shared with ConstantUtil.DownloadingList.
				holder.pause.setOnClickListener(new PauseOnClickListener(item,
						mContext));

				holder.cancel
						.setOnClickListener(new CancelOnClickListener(item,
								mContext));

			}
			return convertView;
		}

		private LayoutInflater mInflater;

		private final class DownloadListViewHolder {
			public TextView appName;
			public TextView appState;
			public ImageView appIcon;
			public ProgressBar progressBar;
			public TextView progress_state;
			public LinearLayout pause;
			public LinearLayout cancel;
			public ImageView state_img;
			public TextView all_size;
		}

		/**
		 * Acts only when the given label, trimmed, equals R.string.install. It then asks the
		 * system to view the APK at the item's local path.
		 */
		class installOnClickListener implements OnClickListener {
			private int position;
			private TextView textView;

			public installOnClickListener(int position, TextView tv) {
				this.position = position;
				textView = tv;
			}

			@Override
			public void onClick(View v) {
				String installTxt = mContext.getString(R.string.install);
				if (installTxt.equals(textView.getText().toString().trim())) {
					Intent i = new Intent();
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.setAction(android.content.Intent.ACTION_VIEW);
					// position is read at click time, so it must still point to the same app in
					// loadingList.
					AppParse currentItem = loadingList.get(position);
					i.setDataAndType(
							FunctionUtil.getApkUri(mContext, currentItem.getLocalUrl()),
							"application/vnd.android.package-archive");
					// Lets the activity that receives the intent read the Uri returned by
					// FunctionUtil.getApkUri.
					i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					startActivity(i);
				}
			}
		}

		/**
		 * With an AppParse, copies its sizes and state onto the first row with the same id and
		 * redraws that row. With null and a name, resets the first row whose URL matches that
		 * name.
		 */
		@Override
		public void keyPressProcess(Object object, String delAppName) {

			if (loadingList != null) {
				if (object != null) {
					AppParse app = (AppParse) object;
					for (int i = 0; i < loadingList.size(); i++) {
						if (loadingList.get(i).getId() == app.getId()) {
							loadingList.get(i).setAppSize(app.getAppSize());
							loadingList.get(i).setLocalSize(app.getLocalSize());
							loadingList.get(i)
									.setInstallStat(app.getInstallStat());
							updateView(i);
							break;
						}
					}
				} else {
					if (delAppName != null) {
						PhoneAssistantContentProvider pacp = new PhoneAssistantContentProvider(
								DownloadDialogActivity.this);
						for (int i = 0; i < loadingList.size(); i++) {
							if (FunctionUtil.compareAppName(loadingList.get(i)
									.getUrl(), delAppName)) {
								AppDownloadEvent
										.delAppFilepauseDownload(loadingList
												.get(i));
								// Writes 0 and INSTALLSTAT_NOINSTALLSTAT for this id to the
								// provider. updateView has no branch for that state, so only the
								// progress is redrawn and the label keeps its previous text.
								pacp.updateDownloadApp(loadingList.get(i)
										.getId(), 0L, ConstantUtil.INSTALLSTAT_NOINSTALLSTAT);
								loadingList.get(i).setInstallStat(ConstantUtil.INSTALLSTAT_NOINSTALLSTAT);
								updateView(i);
								break;
							}
						}
					}
				}
			}
		}

		@Override
		public void keyPressProcess(Object object, int processType, int process) {

		}

		/**
		 * Compares the package name case-insensitively with the trimmed stored name, and applies
		 * the new state to the first match only.
		 */
		@Override
		public void keyPressProcessState(String packageName, int processType) {
			if (loadingList != null) {

				for (int i = 0; i < loadingList.size(); i++) {
					if (packageName.equalsIgnoreCase(loadingList.get(i)
							.getPackageName().trim())) {
						loadingList.get(i).setInstallStat(processType);
						updateView(i);

						break;
					}
				}
			}
		}

		/**
		 * 通过界面来刷新下载进度
		 * 
		 * @param itemIndex
		 */
		private void updateView(int itemIndex) {
			// Only visible rows are touched; off-screen rows pick up the new values from
			// loadingList when getView draws them. With rows 3 to 8 visible, itemIndex 5 gives
			// offset 2 and child 2, while itemIndex 10 is skipped.
			int firstVisibleP = mListView.getFirstVisiblePosition();
			int lastVisibleP = mListView.getLastVisiblePosition();
			int offset = itemIndex - firstVisibleP;
			if ((offset >= 0) && (itemIndex <= lastVisibleP)) {
				MyLog.d("tyl8080", "====DownloadDialogActivity==itemIndex======"+itemIndex);
				if (itemIndex < loadingList.size() && loadingList.size() > 0) {

					View view = mListView.getChildAt(offset);
					AppParse item = loadingList.get(itemIndex);
					DownloadListViewHolder holder = null;
					// Every child of this list comes from getView, which always sets a
					// DownloadListViewHolder tag, so the cast holds.
					holder = (DownloadListViewHolder) view.getTag();
					holder.appState.setTag("appState" + itemIndex);

					holder.progressBar.setMax(100);
					int progress;
					// Same percentage as in getView: local bytes times 100 divided by total bytes,
					// or 0 when the total is 0.
					progress = item.getAppSize() == 0 ? 0 : (int) (item.getLocalSize() * 100
							/ item.getAppSize());
					holder.progressBar.setProgress(progress);
					holder.progress_state.setText(progress + "%");

					if (item.getInstallStat() == ConstantUtil.INSTALLSTAT_DOWNLOADING) {
						holder.appState.setText("暂停");
						holder.state_img.setImageResource(R.drawable.pause_ic);
					} else if (item.getInstallStat() == ConstantUtil.INSTALLSTAT_WAITDOWNLOAD) {
						holder.appState.setText("等待");
						holder.state_img.setImageResource(R.drawable.dowloading_ic);
					} else if (item.getInstallStat() == ConstantUtil.INSTALLSTAT_PAUSE) {
						holder.appState.setText("继续");
						holder.state_img.setImageResource(R.drawable.download_ic);
					}
				}
			}
		}
	}

	/**
	 * Returns true exactly when a file or directory exists at the app's local path.
	 */
	public boolean fileExist(AppParse app) {
		File file = new File(app.getLocalUrl());
		if (!file.exists()) {
			return false;
		}
		return true;
	}

	public void imageDownloadTask(ImageView imageView, String iconUrl) {

	}

	/**
	 * Toggles one download and reads the row's label as its current state. A label of 暂停 means the
	 * download is running; any other label means it is stopped.
	 */
	class PauseOnClickListener implements OnClickListener {
		private AppParse appParse;
		private Context mContext;

		public PauseOnClickListener(AppParse appParse, Context context) {
			this.appParse = appParse;
			mContext = context;
		}

		@Override
		public void onClick(View v) {
			// v is the row's pause layout, so the label and the icon are looked up inside it.
			TextView pausetv = (TextView) v.findViewById(R.id.app_state);
			ImageView state_img = (ImageView) v.findViewById(R.id.state_img);
			String stop = "暂停";
			if (appParse != null) {
				String status = pausetv.getText().toString();
				if (status.equalsIgnoreCase(stop)) {
					// The running task is found in ConstantUtil.mapTask by app id. It is flagged
					// as paused and removed from the map, and the paused state is synchronized.
					if (ConstantUtil.mapTask
							.containsKey(Long.valueOf(appParse.getId()))) {
						DownloadAsyncTask pauseTask = ConstantUtil.mapTask
								.get(Long.valueOf(appParse.getId()));
						if (null != pauseTask) {
							appParse.setInstallStat(ConstantUtil.INSTALLSTAT_PAUSE);
							pauseTask.setPaused(true);
							ConstantUtil.mapTask.remove(Long.valueOf(appParse
									.getId()));
							appParse.setInstallStat(ConstantUtil.INSTALLSTAT_PAUSE);
							FunctionUtil.appStateSynchronization(appParse, null);

						}
					}
					// The label changes to 继续 even when no task was found for this id.
					pausetv.setText("继续");
					state_img.setImageResource(R.drawable.download_ic);
				}// if
				else {
					// 更新UI
					pausetv.setText("暂停");
					state_img.setImageResource(R.drawable.pause_ic);
					// 启动下载服务
					Intent intent = new Intent();
					Bundle b = new Bundle();
					// The app is marked as downloading and synchronized before the service starts.
					// The local path is then recomputed from the URL so the service receives it
					// inside the AppParse extra.
					appParse.setInstallStat(ConstantUtil.INSTALLSTAT_DOWNLOADING);
					appParse.setInstallStat(ConstantUtil.INSTALLSTAT_DOWNLOADING);
					FunctionUtil.appStateSynchronization(appParse, null);

					String fileName = FunctionUtil.getLocalUrl(
							appParse.getUrl(), mContext);
					appParse.setLocalUrl(fileName);
					// The app is serialized into the intent under the key AppParse for
					// DownloadManageService.
					b.putSerializable("AppParse", appParse);
					intent.putExtras(b);
					intent.setClass(mContext, DownloadManageService.class);
					mContext.startService(intent);

				}
			}

		}
	}

	/**
	 * Opens a confirmation dialog. The provider is created once per row, when getView binds this
	 * listener.
	 */
	class CancelOnClickListener implements OnClickListener {

		private AppParse appParse;
		private PhoneAssistantContentProvider pacp;

		public CancelOnClickListener(AppParse appParse, Context context) {
			this.appParse = appParse;
			pacp = new PhoneAssistantContentProvider(context);
		}

		@Override
		public void onClick(View v) {
			showDialog(appParse, pacp);
		}

	}

	/**
	 * On confirm, cancels the task and removes it from the map, resets the app state, and deletes
	 * the provider record and the local file. It also removes the app from the shared list and the
	 * adapter, and closes the screen once nothing is left. The negative button only dismisses the
	 * dialog.
	 */
	private void showDialog(final AppParse appParse,
			final PhoneAssistantContentProvider pacp) {

		new AlertDialog.Builder(
				DownloadDialogActivity.this)
				.setTitle("删除本条记录以及源文件")
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if (ConstantUtil.mapTask
										.containsKey(Long.valueOf(appParse
												.getId()))) {
									DownloadAsyncTask cancelTask = ConstantUtil.mapTask
											.get(Long.valueOf(appParse.getId()));
									if (null != cancelTask) {
										cancelTask.setCanceled(true);

									}
									ConstantUtil.mapTask.remove(Long
											.valueOf(appParse.getId()));
								}
								appParse.setInstallStat(ConstantUtil.INSTALLSTAT_NOINSTALLSTAT);
								// isRefresh is true only while this one synchronization call runs.
								FunctionUtil.isRefresh = true;

								FunctionUtil.appStateSynchronization(appParse,
										null);
								FunctionUtil.isRefresh = false;

								pacp.deleteDownloadApp(appParse.getId());
								ConstantUtil.mapPosition.remove(Long
										.valueOf(appParse.getId()));

								// Removes every entry with this id, stepping back after each
								// removal so the next element is not skipped.
								for (int i = 0; i < ConstantUtil.DownloadingList
										.size(); i++) {
									AppParse data = ConstantUtil.DownloadingList
											.get(i);
									if (data.getId() == appParse.getId()) {
										ConstantUtil.DownloadingList
												.remove(data);
										i--;
									}
								}
								if (null != mDownloadListViewAdapter.loadingList) {
									mDownloadListViewAdapter.loadingList.clear();
									mDownloadListViewAdapter.loadingList
											.addAll(ConstantUtil.DownloadingList);
									mDownloadListViewAdapter
											.setmListView(mDownloadListView);
									mDownloadListViewAdapter
											.notifyDataSetChanged();
									ConstantUtil.downloadListView = mDownloadListView;
								}
								File df = new File(appParse.getLocalUrl());
								if (df.exists()) {
									df.delete();
								}

								// As in the receiver and the refresh path, the screen closes as
								// soon as the download list is empty.
								if (ConstantUtil.DownloadingList.size() == 0) {
									DownloadDialogActivity.this.finish();
								}
							}
						})
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}

						}).show();
	}

	/**
	 * Deletes a finished download by index. position must point to the same app in applist and in
	 * ConstantUtil.DownloadedFinishList, because both are read at that index.
	 */
	class DeleteOnClickListener implements OnClickListener {
		private int position = 0;
		private ArrayList<AppParse> applist;
		private PhoneAssistantContentProvider pacp;

		public DeleteOnClickListener(ArrayList<AppParse> applist, int position,
				Context context) {
			this.position = position;
			this.applist = applist;
			pacp = new PhoneAssistantContentProvider(context);
		}

		@Override
		public void onClick(View v) {

			new AlertDialog.Builder(
					DownloadDialogActivity.this)
					.setTitle("删除本条记录以及源文件")
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									File df = new File(applist.get(position)
											.getLocalUrl());
									if (df.exists()) {
										df.delete();
									}
									// Apps whose install has finished keep their state. Any other
									// app is reset and synchronized before its record is dropped.
									if (ConstantUtil.DownloadedFinishList.get(
											position).getInstallStat() != ConstantUtil.INSTALLSTAT_INSTALLFINISH) {
										ConstantUtil.DownloadedFinishList.get(
												position)
												.setInstallStat(ConstantUtil.INSTALLSTAT_NOINSTALLSTAT);
										FunctionUtil
												.appStateSynchronization(
														ConstantUtil.DownloadedFinishList
																.get(position),
														null);
									}

									pacp.deleteDownloadApp(applist.get(position)
											.getId());
									ConstantUtil.DownloadedFinishList
											.remove(position);

									// The adapter is reloaded from DownloadingList, not from the
									// finished list.
									if (null != mDownloadListViewAdapter.loadingList) {
										mDownloadListViewAdapter.loadingList
												.clear();
										mDownloadListViewAdapter.loadingList
												.addAll(ConstantUtil.DownloadingList);
										mDownloadListViewAdapter
												.setmListView(mDownloadListView);
										mDownloadListViewAdapter
												.notifyDataSetChanged();
										ConstantUtil.downloadListView = mDownloadListView;
									}
								}

							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}

							}).show();
		}

	}

}
