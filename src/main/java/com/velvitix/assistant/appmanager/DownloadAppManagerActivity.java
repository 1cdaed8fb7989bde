/*
 * Shows the app's download records as one list: downloading apps first, then one row with a
 * clean-record button, then finished downloads. Each onResume starts DownloadThread, which reads
 * the records through PhoneAssistantContentProvider. It posts work to the main thread that drops
 * duplicate ids and entries with no local file, storing the results in
 * ConstantUtil.DownloadingList and DownloadedFinishList. It then sends message 1, and the handler
 * copies those shared lists into the adapter's own lists. The "UPDATE_DOWNLOAD_LIST_VIEW"
 * broadcast and the click dialogs repeat that copy step. The adapter also receives per-app state
 * callbacks and redraws single visible rows in place. ConstantUtil.downloadListView holds the list
 * view while the screen is shown and is set back to null on pause, stop and destroy.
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
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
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

public class DownloadAppManagerActivity extends Activity {

	private int setViewNum = 0;

	/**
	 * Query state for apps still downloading.
	 */
	private int downloading = ConstantUtil.INSTALLSTAT_DOWNLOADING;
	/**
	 * Raw result of the downloading query. DownloadThread writes it on its worker thread, and the
	 * first runnable it posts reads it on the main thread.
	 */
	private ArrayList<AppParse> downloadingList;

	/**
	 * Query state for apps whose download has finished.
	 */
	private int downloadfinish = ConstantUtil.INSTALLSTAT_DOWNLOADFINISH;
	/**
	 * Finished downloads plus records already in the install-finished state. DownloadThread fills
	 * it, and the second runnable it posts reads it.
	 */
	private ArrayList<AppParse> downloadFinishedList;

	private ListView mDownloadListView;
	private ImageView mBack;
	private DownloadListViewAdapter mDownloadListViewAdapter;
	/**
	 * Visible while the first load runs; the handler hides it when message 1 arrives.
	 */
	private ProgressBar pb;

	private TextView titletv;

	/**
	 * Refreshes the adapter lists once the background query has finished.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// DownloadThread sends message 1 after posting two runnables to this same handler.
			// Posts and messages share one queue in order, so the shared lists are already
			// deduplicated and pruned when this case runs.
			switch (msg.what) {
			case 1:
				pb.setVisibility(View.GONE);
				// The adapter keeps its own lists and refills them with clear plus addAll.
				// DownloadThread replaces the shared lists with new objects, so a stored reference
				// to them would go stale.
				if (mDownloadListViewAdapter.loadingList != null) {
					mDownloadListViewAdapter.loadingList.clear();
					mDownloadListViewAdapter.loadingList
							.addAll(ConstantUtil.DownloadingList);
				}
				if (mDownloadListViewAdapter.loadFinishList != null) {
					mDownloadListViewAdapter.loadFinishList.clear();
					mDownloadListViewAdapter.loadFinishList
							.addAll(ConstantUtil.DownloadedFinishList);
				}
				mDownloadListViewAdapter.notifyDataSetChanged();
				// Publishes the list view again. onPause nulls it, and onResume only brings it
				// back through this message.
				ConstantUtil.downloadListView = mDownloadListView;
				break;
			default:
				break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.download_manager_layout);
		mBack = (ImageView) findViewById(R.id.back);
		mDownloadListView = (ListView) findViewById(R.id.listview_downloading);
		ConstantUtil.downloadListView = mDownloadListView;

		mBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DownloadAppManagerActivity.this.onBackPressed();
			}
		});
		pb = (ProgressBar) findViewById(R.id.pb);
		titletv = (TextView) findViewById(R.id.titletv);
		titletv.setText(R.string.downloadmanager);
		FunctionUtil.setTypeface(titletv, this);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("UPDATE_DOWNLOAD_LIST_VIEW");
		// Registered here and unregistered in onDestroy, so broadcasts are handled while the
		// activity is stopped as well.
		registerReceiver(UpdateViewReceive, intentFilter);

		// The adapter's inflater and provider use the application context, but the finished rows
		// format sizes with the activity.
		mDownloadListViewAdapter = new DownloadListViewAdapter(
				getApplicationContext());
		mDownloadListView.setAdapter(mDownloadListViewAdapter);
		// updateView reads visible positions from mListView, so the list view must be set before
		// any state callback arrives.
		mDownloadListViewAdapter.setmListView(mDownloadListView);
	}

	/**
	 * Same refresh as message 1 but without touching the progress bar. It also sets the list view
	 * on the adapter again before redrawing.
	 */
	private BroadcastReceiver UpdateViewReceive = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("UPDATE_DOWNLOAD_LIST_VIEW")) {
				setViewNum = 0;
				if (mDownloadListViewAdapter.loadingList != null) {
					mDownloadListViewAdapter.loadingList.clear();
					mDownloadListViewAdapter.loadingList
							.addAll(ConstantUtil.DownloadingList);
				}
				if (mDownloadListViewAdapter.loadFinishList != null) {
					mDownloadListViewAdapter.loadFinishList.clear();
					mDownloadListViewAdapter.loadFinishList
							.addAll(ConstantUtil.DownloadedFinishList);
				}
				mDownloadListViewAdapter.setmListView(mDownloadListView);
				mDownloadListViewAdapter.notifyDataSetChanged();
				ConstantUtil.downloadListView = mDownloadListView;
			}
		}
	};

	/**
	 * Lists downloading apps, then a clean-record button row, then finished
	 * downloads.
	 */
	public class DownloadListViewAdapter extends BaseAdapter implements
			AppStateListener {
		private LayoutInflater mInflater;
		private ListView mListView;

		/**
		 * Both lists are set here and afterwards only cleared and refilled, so they stay non-null.
		 * The null checks on them never skip their work.
		 */
		private ArrayList<AppParse> loadingList = new ArrayList<AppParse>();
		private ArrayList<AppParse> loadFinishList = new ArrayList<AppParse>();
		private Context mContext;
		private PhoneAssistantContentProvider pacp;

		/**
		 * Registers this adapter as ConstantUtil.downloadAppManager so state callbacks reach it;
		 * onDestroy clears that reference.
		 */
		public DownloadListViewAdapter(Context ctx) {
			this.mContext = ctx;
			mInflater = LayoutInflater.from(ctx);
			pacp = new PhoneAssistantContentProvider(mContext);
			ConstantUtil.downloadAppManager = this;
		}

		public void setmListView(ListView mListView) {
			this.mListView = mListView;
		}

		public DownloadListViewAdapter() {
			super();
		}

		@Override
		public int getCount() {
			int size = 1;
			if (loadingList != null && loadFinishList != null) {
				size = loadingList.size() + 1 + loadFinishList.size();
			} else if (loadFinishList != null && loadingList == null) {
				size = loadFinishList.size() + 1;
			} else if (loadingList != null && loadFinishList == null) {
				size = loadingList.size() + 1;
			}
			return size;
		}

		@Override
		public Object getItem(int position) {
			// Rows are resolved from position inside getView, so no item object is exposed.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		class installOnClickListener implements View.OnClickListener {
			private int position = 0;
			private TextView textView;

			public installOnClickListener(int position, TextView tv) {
				this.position = position;
				this.textView = tv;
			}

			@Override
			public void onClick(View v) {
				if (mContext.getString(R.string.install).equals(
						textView.getText().toString().trim())) {
					Intent i = new Intent();
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.setAction("android.intent.action.VIEW");
					AppParse currentitem = loadFinishList.get(position - 1
							- loadingList.size());
					i.setDataAndType(
							(FunctionUtil.getApkUri(mContext, currentitem.getLocalUrl())),
							"application/vnd.android.package-archive");
					i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					startActivity(i);
				}
			}
		}

		/**
		 * Picks the row kind by position against loadingList.size(). convertView is never reused;
		 * each call inflates a new row, so the three layouts can never be mixed up.
		 */
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			if (position < loadingList.size() && loadingList.size() > 0) {

				AppParse item = loadingList.get(position);
				convertView = mInflater.inflate(
						R.layout.item_for_download_listview, null);
				final DownloadListViewHolder viewHolder = new DownloadListViewHolder();
				viewHolder.appIcon = (ImageView) convertView
						.findViewById(R.id.app_icon);

				viewHolder.appName = (TextView) convertView
						.findViewById(R.id.app_name);
				viewHolder.progressBar = (ProgressBar) convertView
						.findViewById(R.id.progressBar);
				viewHolder.progress_state = (TextView) convertView
						.findViewById(R.id.progress_state);
				viewHolder.pause = (LinearLayout) convertView
						.findViewById(R.id.pause);
				viewHolder.cancel = (LinearLayout) convertView
						.findViewById(R.id.cancel);

				viewHolder.appState = (TextView) convertView
						.findViewById(R.id.app_state);
				viewHolder.state_img = (ImageView) convertView
						.findViewById(R.id.state_img);

				/**
				 * 显示文件大小
				 */
				viewHolder.all_size = (TextView) convertView
						.findViewById(R.id.all_size);
				// updateView later reads this holder back through getChildAt(...).getTag(). Only
				// downloading rows set it, so updateView handles downloading indices only.
				convertView.setTag(viewHolder);

				// Tags carry the row position so child views can be found by tag.
				viewHolder.progressBar.setTag("pb" + position);
				viewHolder.progress_state
						.setTag("progress_state" + position);
				viewHolder.appState.setTag("appState" + position);

				viewHolder.appName.setText(item.getName());
				viewHolder.all_size.setText(Formatter.formatFileSize(
						mContext, item.getAppSize()));

				viewHolder.progressBar.setMax(100);

				// Whole-number percent; 100L keeps the multiplication in long. Example: 5,000,000
				// of 20,000,000 bytes gives 25. An app size of zero (not known yet) shows 0.
				final int progress = item.getAppSize() == 0 ? 0 : (int) (item.getLocalSize() * 100L
						/ item.getAppSize());
				viewHolder.progressBar.setProgress(progress);

				viewHolder.progress_state.setText(new StringBuilder().append(
						progress).append("%").toString());
				// Records which list position each downloading app id currently occupies.
				ConstantUtil.mapPosition.put(item.getId(), position);
				DownloadAsyncTask task = null;
				if (ConstantUtil.mapTask.containsKey(item.getId())) {
					task = ConstantUtil.mapTask.get(item.getId());
				}

				String iconUrl = item.getIcon();
				ImageLoader.getInstance().displayImage(iconUrl,
						viewHolder.appIcon);

				ConstantUtil.downloadListView = mDownloadListView;

				// Downloading shows "暂停" with the pause icon, waiting shows "等待", and paused shows
				// "继续". Any other state keeps the layout's default text. PauseOnClickListener
				// reads this label to decide whether to pause or resume, so the strings must match
				// it.
				if (item.getInstallStat() == ConstantUtil.INSTALLSTAT_DOWNLOADING) {

					viewHolder.appState.setText("暂停");
					viewHolder.state_img
							.setImageResource(R.drawable.pause_ic);
				} else if (item.getInstallStat() == ConstantUtil.INSTALLSTAT_WAITDOWNLOAD) {
					viewHolder.appState.setText("等待");
					viewHolder.state_img
							.setImageResource(R.drawable.dowloading_ic);

				} else if (item.getInstallStat() == ConstantUtil.INSTALLSTAT_PAUSE) {
					viewHolder.appState.setText("继续");
					viewHolder.state_img
							.setImageResource(R.drawable.download_ic);
				}

				// The listeners hold the same AppParse object that sits in loadingList, so a pause
				// or resume changes the row's data directly.
				viewHolder.pause.setOnClickListener(new PauseOnClickListener(
						item, mContext));
				viewHolder.cancel
						.setOnClickListener(new CancelOnClickListener(item,
								mContext));
			} else if (position == loadingList.size()) {
				// The button row builds a holder but does not set it as a tag; nothing reads it
				// back.
				convertView = mInflater.inflate(
						R.layout.item_for_download_button_listview, null);
				DownloadListViewHolder viewHolder = new DownloadListViewHolder();
				viewHolder.clean_record_btn = (Button) convertView
						.findViewById(R.id.clean_record);
				viewHolder.clean_record_btn
						.setOnClickListener(new CleanOnClickListener(
								mContext));
			} else if (position > loadingList.size()
					&& loadFinishList.size() > 0) {
				// The finished index is position - 1 - loadingList.size(). Example: with 2
				// downloading apps, position 4 maps to loadFinishList index 1.
				convertView = mInflater.inflate(
						R.layout.item_for_download_finish_listview, null);
				AppParse item = null;
				if (loadFinishList.size() > 0)
					item = loadFinishList.get(position - 1 - loadingList.size());
				DownloadListViewHolder viewHolder = new DownloadListViewHolder();
				viewHolder.appIcon = (ImageView) convertView
						.findViewById(R.id.app_icon);
				viewHolder.appName = (TextView) convertView
						.findViewById(R.id.app_name);
				viewHolder.version = (TextView) convertView
						.findViewById(R.id.version);

				viewHolder.appSize = (TextView) convertView
						.findViewById(R.id.app_size);
				viewHolder.install = (LinearLayout) convertView
						.findViewById(R.id.install);
				viewHolder.delete = (LinearLayout) convertView
						.findViewById(R.id.delete);
				convertView.setTag(viewHolder);

				viewHolder.appName.setText(item.getName());
				viewHolder.version.setText(item.getVersion());
				viewHolder.appSize
						.setText(Formatter.formatFileSize(
								DownloadAppManagerActivity.this, item.getAppSize()));

				String iconUrl = item.getIcon();
				ImageLoader.getInstance().displayImage(iconUrl,
						viewHolder.appIcon);
				TextView tv = (TextView) viewHolder.install
						.findViewById(R.id.dowanload_item_textView);
				// Records the installer has finished with show the installed label instead of the
				// layout's default.
				if (item.getInstallStat() == ConstantUtil.INSTALLSTAT_INSTALLFINISH) {
					tv.setText(R.string.installed);
				}
				// While the label still reads the install string, the record is set to
				// download-finished and synchronized. This moves a record back from
				// install-finished when the package no longer matched.
				if (mContext.getString(R.string.install).equals(
						tv.getText().toString().trim())) {
					item.setInstallStat(ConstantUtil.INSTALLSTAT_DOWNLOADFINISH);
					FunctionUtil.appStateSynchronization(item, null);
				}
				final TextView textView = tv;
				viewHolder.install
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								if (mContext.getString(R.string.install).equals(
										textView.getText().toString().trim())) {
									Intent i = new Intent();
									i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									i.setAction("android.intent.action.VIEW");
									// position is captured when the row is drawn and turned into
									// an index only at click time, using the loadingList size at
									// that moment.
									AppParse currentitem = loadFinishList
											.get(position - 1
													- loadingList.size());
									i.setDataAndType(
											(FunctionUtil.getApkUri(mContext, currentitem
													.getLocalUrl())),
											"application/vnd.android.package-archive");
									// The installer opens the package through the URI from
									// getApkUri, so it is given read permission on it.
									i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
									startActivity(i);
								}
							}
						});
				// Hands over the adapter's list and the finished index; DeleteOnClickListener uses
				// the same index on the shared list as well.
				viewHolder.delete.setOnClickListener(new DeleteOnClickListener(
						loadFinishList, position - 1 - loadingList.size(),
						mContext));
			}
			return convertView;

		}

		/**
		 * One holder class serves all three row kinds, and each kind fills only the fields its
		 * layout has.
		 */
		private final class DownloadListViewHolder {
			public LinearLayout pause;
			public LinearLayout cancel;
			public ProgressBar progressBar;
			public TextView progress_state;
			public ImageView appIcon;
			public LinearLayout install;
			public LinearLayout delete;

			/**
			 * 显示app名称
			 */
			public TextView appName;

			/**
			 * 显示app应用大小
			 */
			public TextView appSize;

			/**
			 * 显示文件大小
			 */
			public TextView all_size;

			/**
			 * 显示app状态
			 */
			public TextView appState;

			/**
			 * 显示状态图片
			 */
			public ImageView state_img;

			/**
			 * 显示版本号
			 */
			public TextView version;
			public Button clean_record_btn;

		}

		@Override
		public void keyPressProcess(Object object, String delAppName) {
			if (loadingList == null) {
				return;
			}

			if (object != null) {
				AppParse app = (AppParse) object;
				for (int i = 0; i < loadingList.size(); i++) {
					if (loadingList.get(i).getId() == app.getId()) {
						loadingList.get(i).setLocalSize(app.getLocalSize());
						loadingList.get(i).setInstallStat(app.getInstallStat());
						loadingList.get(i).setAppSize(app.getAppSize());
						// Downloading rows come first in the list, so an index in loadingList is
						// also its list position.
						updateView(i);
						break;
					}
				}
			} else if (delAppName != null) {

				PhoneAssistantContentProvider pacp = new PhoneAssistantContentProvider(
						DownloadAppManagerActivity.this);
				for (int i = 0; i < loadingList.size(); i++) {
					if (FunctionUtil.compareAppName(loadingList.get(i).getUrl(),
							delAppName)) {

						// Stopping the download and deleting its file happen before the stored
						// record is reset.
						AppDownloadEvent.delAppFilepauseDownload(loadingList
								.get(i));
						pacp.updateDownloadApp(loadingList.get(i).getId(), 0L,
								ConstantUtil.INSTALLSTAT_NOINSTALLSTAT);
						loadingList.get(i).setInstallStat(ConstantUtil.INSTALLSTAT_NOINSTALLSTAT);
						updateView(i);
						break;
					}
				}
				for (int i = 0; i < loadFinishList.size(); i++) {
					if (FunctionUtil.compareAppName(loadFinishList.get(i)
							.getUrl(), delAppName)) {
						// Removes the entry only from the adapter's copy, so the next refresh from
						// ConstantUtil.DownloadedFinishList shows it again.
						loadFinishList.remove(i);
						notifyDataSetChanged();
						break;
					}
				}

			}

		}

		@Override
		public void keyPressProcess(Object object, int processType, int position) {
		}

		@Override
		public void keyPressProcessState(String packageName, int processState) {
			if (loadingList == null) {
				return;
			}
			for (int i = 0; i < loadingList.size(); i++) {
				if (packageName.equalsIgnoreCase(loadingList.get(i).getPackageName()
						.trim())) {
					loadingList.get(i).setInstallStat(processState);
					updateView(i);
					break;
				}
			}
		}

		/**
		 * Redraws one downloading row in place, which keeps progress updates from rebuilding the
		 * whole list. The child index is itemIndex minus the first visible position. Example:
		 * first visible 3 and item 5 give child 2. Rows off screen are skipped, and getView draws
		 * them fresh when they scroll in.
		 */
		private void updateView(int itemIndex) {
			int firstVisibleP = mListView.getFirstVisiblePosition();
			int lastVisibleP = mListView.getLastVisiblePosition();
			int offset = itemIndex - firstVisibleP;
			if (offset < 0 || itemIndex > lastVisibleP) {
				return;
			} else {
				MyLog.d("tyl8080", "====DownloadAppManagerAdapter==itemIndex======"
						+ itemIndex);
				// Only downloading rows carry a DownloadListViewHolder tag, so other indices are
				// left alone.
				if (itemIndex < loadingList.size() && loadingList.size() > 0) {

					View view = mListView.getChildAt(offset);
					AppParse item = loadingList.get(itemIndex);

					DownloadListViewHolder viewHolder = (DownloadListViewHolder) view
							.getTag();

					viewHolder.all_size.setText(Formatter.formatFileSize(
							mContext, item.getAppSize()));

					viewHolder.appState.setTag("appState" + itemIndex);
					viewHolder.progressBar.setMax(100);

					// Same zero-size guard and whole-number percent as in getView.
					final int progress = item.getAppSize() == 0 ? 0 : (int) (item.getLocalSize() * 100L
							/ item.getAppSize());
					viewHolder.progressBar.setProgress(progress);

					viewHolder.progress_state.setText(new StringBuilder()
							.append(progress).append("%").toString());

					if (item.getInstallStat() == ConstantUtil.INSTALLSTAT_DOWNLOADING) {

						viewHolder.appState.setText("暂停");
						viewHolder.state_img
								.setImageResource(R.drawable.pause_ic);
					} else if (item.getInstallStat() == ConstantUtil.INSTALLSTAT_WAITDOWNLOAD) {

						viewHolder.appState.setText("等待");
						viewHolder.state_img
								.setImageResource(R.drawable.dowloading_ic);

					} else if (item.getInstallStat() == ConstantUtil.INSTALLSTAT_PAUSE) {

						viewHolder.appState.setText("继续");
						viewHolder.state_img
								.setImageResource(R.drawable.download_ic);
					}
				}
			}
		}
	}

	/**
	 * Toggles a download using the visible label. "暂停" pauses: the running task is flagged,
	 * removed from mapTask, and the new state is synchronized. Any other label resumes: the state
	 * is set to downloading and synchronized, the local path is recomputed, and
	 * DownloadManageService is started with the app in the extras.
	 */
	class PauseOnClickListener implements View.OnClickListener {
		private AppParse appParse;
		private Context mContext;

		public PauseOnClickListener(AppParse appParse, Context mContext) {
			this.appParse = appParse;
			this.mContext = mContext;
		}

		@Override
		public void onClick(View v) {
			// v is the pause layout itself, so the label and icon are looked up inside it.
			TextView pausetv = (TextView) v.findViewById(R.id.app_state);

			ImageView state_img = (ImageView) v
					.findViewById(R.id.state_img);
			if (appParse != null) {
				if (pausetv.getText().toString().equalsIgnoreCase("暂停")) {
					if (ConstantUtil.mapTask
							.containsKey(appParse.getId())) {
						DownloadAsyncTask pauseTask = ConstantUtil.mapTask
								.get(appParse.getId());
						if (pauseTask != null) {
							appParse.setInstallStat(ConstantUtil.INSTALLSTAT_PAUSE);
							pauseTask.setPaused(true);
							// The task is dropped from mapTask right after it is flagged paused.
							ConstantUtil.mapTask.remove(Long
									.valueOf(appParse.getId()));
							appParse.setInstallStat(ConstantUtil.INSTALLSTAT_PAUSE);
							FunctionUtil.appStateSynchronization(
									appParse, null);
						}
					}
					// The label switches to "继续" even when no task was found in mapTask.
					pausetv.setText("继续");
					state_img
							.setImageResource(R.drawable.download_ic);

				} else {
					pausetv.setText("暂停");
					state_img
							.setImageResource(R.drawable.pause_ic);

					Intent intent = new Intent();
					Bundle b = new Bundle();
					appParse.setInstallStat(ConstantUtil.INSTALLSTAT_DOWNLOADING);
					appParse.setInstallStat(ConstantUtil.INSTALLSTAT_DOWNLOADING);
					FunctionUtil.appStateSynchronization(appParse,
							null);
					// The local path is rebuilt from the download url before the app is handed to
					// the service.
					appParse.setLocalUrl(FunctionUtil.getLocalUrl(appParse
							.getUrl(), mContext));
					// DownloadManageService reads the app from the extras under the key
					// "AppParse".
					b.putSerializable("AppParse", appParse);
					intent.putExtras(b);
					intent.setClass(mContext, DownloadManageService.class);
					mContext.startService(intent);
				}
			}
		}

	}

	/**
	 * Only opens the confirmation dialog; showDialog does the cancel work.
	 */
	class CancelOnClickListener implements View.OnClickListener {
		private AppParse appParse;
		private PhoneAssistantContentProvider pacp;

		public CancelOnClickListener(AppParse appParse, Context mContext) {
			this.appParse = appParse;
			this.pacp = new PhoneAssistantContentProvider(mContext);
		}

		@Override
		public void onClick(View v) {
			showDialog(appParse, pacp);
		}
	}

	class CleanOnClickListener implements View.OnClickListener {
		private ArrayList<AppParse> applist = null;
		private PhoneAssistantContentProvider pacp;

		public CleanOnClickListener(Context mContext) {
			pacp = new PhoneAssistantContentProvider(mContext);
		}

		@Override
		public void onClick(View v) {
			// On confirm, every finished record has its file and stored record deleted. Records
			// not marked installed are set to no-install and synchronized. Then the shared
			// finished list is cleared and both adapter lists are refilled.
			new AlertDialog.Builder(DownloadAppManagerActivity.this)
					.setTitle("删除")
					.setMessage("确实要清空下载记录以及其文件吗？")
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									for (int df = 0; df < ConstantUtil.DownloadedFinishList
											.size(); df++) {
										File file = new File(ConstantUtil.DownloadedFinishList
												.get(df).getLocalUrl());
										if (file.exists()) {
											file.delete();
										}
										pacp.deleteDownloadApp(ConstantUtil.DownloadedFinishList
												.get(df).getId());
										if (ConstantUtil.DownloadedFinishList
												.get(df).getInstallStat() != ConstantUtil.INSTALLSTAT_INSTALLFINISH) {
											ConstantUtil.DownloadedFinishList
													.get(df)
													.setInstallStat(ConstantUtil.INSTALLSTAT_NOINSTALLSTAT);
											// isRefresh is true only for the length of the
											// synchronization call and is reset right after.
											FunctionUtil.isRefresh = true;
											FunctionUtil
													.appStateSynchronization(
															ConstantUtil.DownloadedFinishList
																	.get(df),
															null);
											FunctionUtil.isRefresh = false;
										}
									}

									ConstantUtil.DownloadedFinishList
											.clear();
									if (mDownloadListViewAdapter.loadingList != null) {
										mDownloadListViewAdapter.loadingList
												.clear();
										mDownloadListViewAdapter.loadingList
												.addAll(ConstantUtil.DownloadingList);
									}
									if (mDownloadListViewAdapter.loadFinishList != null) {
										mDownloadListViewAdapter.loadFinishList
												.clear();
										mDownloadListViewAdapter.loadFinishList
												.addAll(ConstantUtil.DownloadedFinishList);
									}
									mDownloadListViewAdapter
											.setmListView(mDownloadListView);
									mDownloadListViewAdapter
											.notifyDataSetChanged();
									ConstantUtil.downloadListView = mDownloadListView;
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).show();

		}
	}

	/**
	 * position is the index in the finished list. The file path comes from the adapter's copy,
	 * while state changes and removal use ConstantUtil.DownloadedFinishList at the same index.
	 * This relies on the copy matching the shared list in order, which holds because the adapter
	 * list is refilled from it with addAll.
	 */
	class DeleteOnClickListener implements View.OnClickListener {

		private ArrayList<AppParse> applist;
		private int position = 0;
		private PhoneAssistantContentProvider pacp;
		public DeleteOnClickListener(ArrayList<AppParse> applist,
				int position, Context mContext) {
			this.position = position;
			this.applist = applist;
			pacp = new PhoneAssistantContentProvider(mContext);
		}

		@Override
		public void onClick(View v) {
			new AlertDialog.Builder(DownloadAppManagerActivity.this)
					.setTitle("删除本条记录以及源文件")
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									File file = new File(applist.get(position).getLocalUrl());
									if (file.exists()) {
										file.delete();
										// Here the stored record is deleted by file path, and only
										// when the file existed.
										pacp.deleteDownloadApp(file.getPath());
									}
									if (ConstantUtil.DownloadedFinishList.get(position).getInstallStat() != ConstantUtil.INSTALLSTAT_INSTALLFINISH) {
										ConstantUtil.DownloadedFinishList
												.get(position)
												.setInstallStat(ConstantUtil.INSTALLSTAT_NOINSTALLSTAT);
										FunctionUtil.isRefresh = true;
										FunctionUtil
												.appStateSynchronization(
														ConstantUtil.DownloadedFinishList
																.get(position),
														null);
										FunctionUtil.isRefresh = false;
									}
									// Removing from the shared list first and then refilling the
									// adapter copy keeps both lists in the same order for later
									// deletes.
									ConstantUtil.DownloadedFinishList
											.remove(position);
									if (mDownloadListViewAdapter.loadingList != null) {
										mDownloadListViewAdapter.loadingList
												.clear();
										mDownloadListViewAdapter.loadingList
												.addAll(ConstantUtil.DownloadingList);
									}
									if (mDownloadListViewAdapter.loadFinishList != null) {
										mDownloadListViewAdapter.loadFinishList
												.clear();
										mDownloadListViewAdapter.loadFinishList
												.addAll(ConstantUtil.DownloadedFinishList);
									}
									mDownloadListViewAdapter
											.setmListView(mDownloadListView);
									mDownloadListViewAdapter
											.notifyDataSetChanged();
									ConstantUtil.downloadListView = mDownloadListView;
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).show();

		}
	}

	/**
	 * Cancels a download after confirmation. The running task is flagged canceled and removed from
	 * mapTask. The state is reset to no-install and synchronized, the stored record and position
	 * entry are removed, and every entry with that id leaves the shared downloading list. The
	 * downloading copy is then refreshed, and the local file is deleted last.
	 */
	private void showDialog(final AppParse appParse,
			final PhoneAssistantContentProvider pacp) {
		new AlertDialog.Builder(this)
				.setTitle("删除本条记录以及源文件")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (ConstantUtil.mapTask.containsKey(appParse.getId())) {

							DownloadAsyncTask cancelTask = ConstantUtil.mapTask
									.get(appParse.getId());
							if (cancelTask != null) {
								cancelTask.setCanceled(true);
							}
							ConstantUtil.mapTask
									.remove(Long.valueOf(appParse.getId()));
						}
						appParse.setInstallStat(ConstantUtil.INSTALLSTAT_NOINSTALLSTAT);
						FunctionUtil.isRefresh = true;
						FunctionUtil.appStateSynchronization(appParse, null);
						FunctionUtil.isRefresh = false;
						pacp.deleteDownloadApp(appParse.getId());
						ConstantUtil.mapPosition.remove(Long.valueOf(appParse
								.getId()));
						for (int i = 0; i < ConstantUtil.DownloadingList.size(); i++) {

							AppParse item = ConstantUtil.DownloadingList.get(i);
							if (item.getId() == appParse.getId()) {
								ConstantUtil.DownloadingList.remove(item);
								// Stepping back after a removal keeps the next element from being
								// skipped. Example: ids [7, 7, 9] and removing 7 at i=0 sets i
								// back to 0, so the second 7 is checked too.
								i--;
							}
						}
						// Only the downloading list is refreshed here; the finished list is left
						// as it was.
						if (mDownloadListViewAdapter.loadingList != null) {
							mDownloadListViewAdapter.loadingList.clear();
							mDownloadListViewAdapter.loadingList
									.addAll(ConstantUtil.DownloadingList);
							mDownloadListViewAdapter
									.setmListView(mDownloadListView);
							mDownloadListViewAdapter.notifyDataSetChanged();
							ConstantUtil.downloadListView = mDownloadListView;
						}
						File file = new File(appParse.getLocalUrl());
						if (file.exists()) {
							file.delete();
						}
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}

	public void imageDownloadTask(ImageView imageView, String iconUrl) {
	}

	class DownloadThread extends Thread {
		@Override
		public void run() {
			// Runs off the main thread on every onResume. It reloads both lists from storage and
			// marks installed apps; the main thread drops duplicates and entries whose file is
			// gone. It then posts message 1 so the handler redraws.
			PhoneAssistantContentProvider pacp = new PhoneAssistantContentProvider(
					DownloadAppManagerActivity.this);
			// Read on this worker thread and handed to the main thread through the runnable below.
			downloadingList = pacp.queryDownloadApp(downloading);
			// The shared lists are read on the UI thread (adapter, receiver, clicks), so they are
			// replaced and pruned there, before message 1.
			handler.post(new Runnable() {
				@Override
				public void run() {
					// When the query returns nothing, the shared downloading list is kept as it
					// was and only pruned.
					if (downloadingList != null && downloadingList.size() > 0) {
						// drop duplicate records with the same id
						ArrayList<AppParse> newList = new ArrayList<AppParse>();
						Map<Long, AppParse> map = new HashMap<Long, AppParse>();
						for (AppParse appParse : downloadingList) {
							// Keeps the first record for each id in query order. Example: ids [4,
							// 4, 6] become [4, 6].
							if (!map.containsKey(appParse.getId())) {
								map.put(appParse.getId(), appParse);
								newList.add(appParse);
							}
						}
						if (newList != null) {
							ConstantUtil.DownloadingList = newList;
						}
					}
					if (ConstantUtil.DownloadingList != null) {
						if (ConstantUtil.DownloadingList.size() > 0) {
							try {
								for (int i = 0; i < ConstantUtil.DownloadingList.size(); i++) {
									// Entries without a local file are dropped, except waiting
									// ones, which are kept even without a file.
									if (!fileExist(ConstantUtil.DownloadingList.get(i))
											&& ConstantUtil.DownloadingList.get(i)
													.getInstallStat() != ConstantUtil.INSTALLSTAT_WAITDOWNLOAD) {

										ConstantUtil.DownloadingList.remove(i);
										i--;
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			});
			// Finished downloads first, then records in the install-finished state are appended;
			// duplicates are removed on the main thread.
			downloadFinishedList = pacp.queryDownloadApp(downloadfinish);
			// finished downloads whose app has since been installed (state 5) are listed too
			for (AppParse appParse : pacp.queryDownloadAppInstat()) {
				if (appParse.getInstallStat() == ConstantUtil.INSTALLSTAT_INSTALLFINISH) {
					downloadFinishedList.add(appParse);
				}
			}
			// Any finished record whose package name matches an installed app, ignoring case, is
			// marked install-finished.
			ArrayList<AppParse> localInstallList = ConstantUtil
					.getInstalledAppList(DownloadAppManagerActivity.this);
			if (localInstallList != null) {
				// mark finished downloads that are already installed
				for (int df = 0; df < downloadFinishedList.size(); df++) {
					String packagename = downloadFinishedList.get(df)
							.getPackageName();
					if (packagename != null) {
						for (int l = 0; l < localInstallList.size(); l++) {

							if (packagename.equalsIgnoreCase(localInstallList
									.get(l).getPackageName().trim())) {
								downloadFinishedList.get(df).setInstallStat(ConstantUtil.INSTALLSTAT_INSTALLFINISH);
							}
						}
					}
				}
			}
			// Same deduplication for finished records. The shared list is assigned on every pass,
			// and after the loop it holds the full list.
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (downloadFinishedList != null && downloadFinishedList.size() > 0) {
						ArrayList<AppParse> newList = new ArrayList<AppParse>();
						Map<Long, AppParse> map = new HashMap<Long, AppParse>();
						for (AppParse appParse : downloadFinishedList) {
							if (!map.containsKey(appParse.getId())) {
								map.put(appParse.getId(), appParse);
								newList.add(appParse);
							}
							if (newList != null) {
								ConstantUtil.DownloadedFinishList = newList;
							}
						}
					}
					if (ConstantUtil.DownloadedFinishList != null) {
						if (ConstantUtil.DownloadedFinishList.size() > 0) {
							for (int i = 0; i < ConstantUtil.DownloadedFinishList
									.size(); i++) {
								// Every finished entry whose file is gone is dropped, installed
								// ones included.
								if (!fileExist(ConstantUtil.DownloadedFinishList
										.get(i))) {
									ConstantUtil.DownloadedFinishList.remove(i);
									i--;

								}
							}
						}
					}
				}
			});
			// Queued after both runnables on the same handler, so the lists are ready when message
			// 1 is handled.
			handler.sendEmptyMessage(1);
		}
	}

	@Override
	protected void onDestroy() {
		if (ConstantUtil.downloadListView != null)
			ConstantUtil.downloadListView = null;
		if (UpdateViewReceive != null) {
			unregisterReceiver(UpdateViewReceive);
		}
		ConstantUtil.downloadAppManager = null;
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// While paused, the shared reference is null; message 1 from the next onResume sets it
		// again.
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
		// onStart and onRestart publish the list view before the resume load runs.
		ConstantUtil.downloadListView = mDownloadListView;
		super.onStart();
	}

	@Override
	protected void onStop() {
		ConstantUtil.downloadListView = null;

		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		DownloadThread downloadThread = new DownloadThread();
		new Thread(downloadThread).start();
	}

	/**
	 * getLocalUrl must not be null, since File(String) throws NullPointerException for null.
	 */
	public boolean fileExist(AppParse app) {
		File file = new File(app.getLocalUrl());
		return file.exists();
	}

}
