/*
 * Downloads one app package over HTTP in the background, resuming from the length of the partly
 * written local file, and reports progress to the UI thread. doInBackground first connects only to
 * learn the total length and finishes at once if the local file already covers it. Otherwise it
 * reconnects with a Range request and writes chunks until end of stream, pause, cancel or an I/O
 * error. Each outcome updates the AppParse record, the database through
 * PhoneAssistantContentProvider, and the shared lists and maps in ConstantUtil keyed by app id.
 * onPostExecute then broadcasts two actions and, after a full download, logs it on a separate
 * thread and opens the installer.
 */
package com.velvitix.assistant.net;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velvitix.assistant.MyApplication;
import com.velvitix.assistant.localdb.PhoneAssistantContentProvider;
import com.velvitix.assistant.log.MyLog;
import com.velvitix.assistant.model.AppDownloadStatistic;
import com.velvitix.assistant.model.AppParse;
import com.velvitix.assistant.util.ConstantUtil;
import com.velvitix.assistant.util.FunctionUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Progress and result are the same AppParse instance, so each publishProgress hands the UI thread
 * a live object that the worker thread keeps changing.
 */
@SuppressLint("NewApi")
public class DownloadAsyncTask extends AsyncTask<Object, AppParse, AppParse>
{
	/**
	 * The single download record; its local size, app size and install state are the values every
	 * branch below rewrites.
	 */
	private AppParse appParse;
	private Context mContext;
	/**
	 * Created at the start of doInBackground; onProgressUpdate also uses it, which works because
	 * every publishProgress call comes after that assignment.
	 */
	PhoneAssistantContentProvider pacp;
	private ListView listView;
	
	private static int MAXNUM = 3;
	private static int currentnum = 0;
	private URL url;
	/**
	 * Bytes already on disk when the run starts, so the resume offset; reset to 0 when the server
	 * answers a range request with the whole file.
	 */
	private long startPosition = 0;
	/**
	 * Total length in bytes, taken from the server or, failing that, from the stored app size.
	 */
	private long endPosition = 0;
	private long curPosition = 0;
	/**
	 * canceled and paused are set through the setters and checked by the download loop before each
	 * read; finished is set only on the completion paths and decides whether onPostExecute
	 * installs.
	 */
	private boolean canceled = false;
	private boolean paused = false;
	private boolean finished = false;
	/**
	 * Bytes added in this run; the reported local size is always downloadSize + startPosition.
	 */
	private long downloadSize = 0;
	private File file;
	/**
	 * 8 KB per read, which is also the most data written between two checks of the pause and
	 * cancel flags.
	 */
	private static final int BUFFER_SIZE = 1024*8;
	
	/**
	 * Last percentage written to the database, so during a download the size is stored at most
	 * once per whole percent.
	 */
	private int old_progress = 0;
	
	public DownloadAsyncTask(AppParse appParse, Context context)
	{
		this.appParse = appParse;
		this.mContext = context;
	}

	
	@Override
	protected AppParse doInBackground(Object... params)
	{
		// Returns appParse on every path; the params are never read.
		int numread = 0;
		pacp = new PhoneAssistantContentProvider(mContext);
		String fileUrl = appParse.getUrl();
		MyLog.i(this.getClass().getName(), "remote url：" + fileUrl);

		
		// A null or empty url skips all work, yet onPostExecute still runs and sends both
		// broadcasts.
		if(fileUrl != null && !fileUrl.equals(""))
		{
			BufferedInputStream bis = null;
			RandomAccessFile fos = null;
			byte[] buf = new byte[BUFFER_SIZE];
			
			try
			{
				String filePath = appParse.getLocalUrl();
				MyLog.i(this.getClass().getName(), "本地url："  + url);
				file = new File(filePath);
				
				// Resume offset from the existing file, e.g. a 300000-byte file later gives the
				// header "Range: bytes=300000-".
				if(file.exists())
				{
					startPosition = file.length();
				} 
				else
				{
					startPosition = 0;
				}
				

				// Only the last path segment is URL-encoded, e.g. ".../files/my app.apk" becomes
				// ".../files/my+app.apk"; the directory part is kept as given.
				String endUrl = fileUrl.substring(fileUrl.lastIndexOf("/") + 1, fileUrl.length());
				String beginUrl = fileUrl.substring(0, fileUrl.lastIndexOf("/") + 1);
				endUrl = URLEncoder.encode(endUrl, "UTF-8");
				URL urlBio = new URL(beginUrl + endUrl);
				
				MyLog.i(this.getClass().getName(), "url："  + urlBio.toString());
				URLConnection con = urlBio.openConnection();
				con.setAllowUserInteraction(true);
				// Identity encoding keeps the body uncompressed, so the content length and the
				// range offsets count the bytes that land in the file.
				con.setRequestProperty("Accept-Encoding", "identity");
				con.setConnectTimeout(5000);
				con.setReadTimeout(5000);
				con.connect();

				// This first connection only measures the length; its stream is closed below
				// without reading.
				endPosition = con.getContentLength();
				// no length given (-1): the size the store gave stays
				if (endPosition < 0)
					endPosition = appParse.getAppSize();
				appParse.setAppSize(endPosition);
				MyLog.i(this.getClass().getName(), "endPosition:" + endPosition);
				
				InputStream inIp = con.getInputStream();
				
				inIp.close();
				// The local file already covers the whole package, e.g. 5000000 bytes on disk for
				// a size of 5000000, so the download ends here without a second request.
				if(startPosition >= appParse.getAppSize())
				{
					appParse.setInstallStat(ConstantUtil.INSTALLSTAT_DOWNLOADFINISH);
					appParse.setLocalSize(appParse.getAppSize());
					
					pacp.updateDownloadApp(appParse.getId(), appParse.getAppSize(), ConstantUtil.INSTALLSTAT_DOWNLOADFINISH);
					
					finished = true;
					boolean bn = false;
					int i = 0;
					// Moves the app from the downloading list to the finished list by id; it is
					// added only when no entry with that id exists, so repeated completions never
					// duplicate it.
					for(; i < ConstantUtil.DownloadingList.size(); i++){
						if(ConstantUtil.DownloadingList.get(i).getId() == appParse.getId()){
							bn = true;
							break;
						}
					}
					if(bn){
						ConstantUtil.DownloadingList.remove(i);
					}
					boolean b = false;
					for(int j = 0; j < ConstantUtil.DownloadedFinishList.size(); j++){
						if(appParse.getId() == ConstantUtil.DownloadedFinishList.get(j).getId()){
							b = true;
							break;
						}
					}
					if(!b){
						for(int k = 0; k < ConstantUtil.DownloadedFinishList.size(); k++){
							if(appParse.getId() == ConstantUtil.DownloadedFinishList.get(k).getId()){
								ConstantUtil.DownloadedFinishList.remove(k);
								break;
							}
						}
						ConstantUtil.DownloadedFinishList.add(appParse);
					}
					
					// Dropping the id from mapPosition stops the row lookup in the handler from
					// finding this app again.
					ConstantUtil.mapTask.remove(appParse.getId());
					ConstantUtil.mapPosition.remove(appParse.getId());
					
					// One publish so onProgressUpdate sees 100% and records the finished state.
					this.publishProgress(appParse);
					return appParse;
				}
				
				// resume from the bytes already written to the local file
				con = urlBio.openConnection();
				con.setAllowUserInteraction(true);
				con.setRequestProperty("Accept-Encoding", "identity");
				con.setRequestProperty("Range", "bytes=" +  startPosition + "-");
				con.setConnectTimeout(5000);
				con.setReadTimeout(5000);
				con.connect();
				// a server that ignores the range sends the whole file (200, not 206): it is written from the start
				if (((HttpURLConnection) con).getResponseCode() == HttpURLConnection.HTTP_OK)
					startPosition = 0;
				int residue = con.getContentLength();
				MyLog.i(this.getClass().getName(), "residue:" + residue);
				fos = new RandomAccessFile(file, "rw");
				MyLog.i(this.getClass().getName(), "startPosition:" +  startPosition);
				// Writing starts at startPosition, so after a 200 reply the existing bytes are
				// overwritten from offset 0.
				fos.seek(startPosition);
				
				InputStream is = con.getInputStream();
				bis = new BufferedInputStream(is);
				// Pause and cancel are checked before every read, so a flag set elsewhere takes
				// effect after at most one buffer and one sleep.
				while (!finished)
				{
					// Pause keeps the bytes on disk, stores the local size in the database and in
					// the matching DownloadingList entry, then leaves the loop; finished stays
					// false, so nothing is installed.
					if(paused)
					{
						appParse.setInstallStat(ConstantUtil.INSTALLSTAT_PAUSE);
						appParse.setLocalSize(downloadSize + startPosition);
						
						pacp.updateDownloadApp(appParse.getId(), appParse.getLocalSize(), ConstantUtil.INSTALLSTAT_PAUSE);
						
						for(int i = 0; i < ConstantUtil.DownloadingList.size(); i++){
							if(ConstantUtil.DownloadingList.get(i).getId() == appParse.getId()){
								ConstantUtil.DownloadingList.get(i).setLocalSize(appParse.getLocalSize());
								break;
							}
						}
						
						this.publishProgress(appParse);
						break;
					}
					
					// Cancel resets the state and local size only in memory; nothing is written to
					// the database here and the file stays on disk.
					if(canceled)
					{
						MyLog.d("dl_debug","取消下载");
						
						appParse.setInstallStat(ConstantUtil.INSTALLSTAT_NOINSTALLSTAT);
						appParse.setLocalSize(0L);
						
						this.publishProgress(appParse);
						break;
					}

					// -1 means end of stream, which is taken as completion; the local size becomes
					// endPosition.
					numread = bis.read(buf, 0, BUFFER_SIZE);
					if(numread == -1)
					{
						appParse.setInstallStat(ConstantUtil.INSTALLSTAT_DOWNLOADFINISH);
						appParse.setLocalSize(endPosition);
						
						pacp.updateDownloadApp(appParse.getId(), appParse.getAppSize(), ConstantUtil.INSTALLSTAT_DOWNLOADFINISH);
						
						finished = true;
						
						boolean bn = false;
						int i = 0;
						for(; i < ConstantUtil.DownloadingList.size(); i++){
							if(ConstantUtil.DownloadingList.get(i).getId() == appParse.getId()){
								bn = true;
								break;
							}
						}
						if(bn){
							ConstantUtil.DownloadingList.remove(i);
						}
						boolean b = false;
						for(int j = 0; j < ConstantUtil.DownloadedFinishList.size(); j++){
							if(appParse.getId() == ConstantUtil.DownloadedFinishList.get(j).getId()){
								b = true;
								break;
							}
						}
						if(!b){
							for(int k = 0; k < ConstantUtil.DownloadedFinishList.size(); k++){
								if(appParse.getId() == ConstantUtil.DownloadedFinishList.get(k).getId()){
									ConstantUtil.DownloadedFinishList.remove(k);
									break;
								}
							}
							ConstantUtil.DownloadedFinishList.add(appParse);
						}
						
						ConstantUtil.mapTask.remove(appParse.getId());
						ConstantUtil.mapPosition.remove(appParse.getId());
						
						break;
					} 
					else
					{
						fos.write(buf, 0, numread); 
					}
					
					// E.g. startPosition 300000 and two full reads of 8192 give a local size of
					// 316384.
					curPosition += numread;
					
					if(curPosition > endPosition)
						downloadSize += (numread - (curPosition - endPosition)) + 1;
					else
						downloadSize += numread;
					
					appParse.setLocalSize(downloadSize + startPosition);
					
					// Published after every chunk; onProgressUpdate limits how often that reaches
					// the database.
					this.publishProgress(appParse);

					try {
						// Paces the loop to at most one 8 KB buffer per 30 ms plus read time.
						Thread.sleep(30);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			} 
			catch (IOException e)
			{
				// Every IOException, a timeout included, first marks the download as paused.
				if (e instanceof SocketTimeoutException) {
					MyLog.e("Tag", "下载连接超时");
				}
				MyLog.e("dl_debug", "下载线程中断");
				
				appParse.setInstallStat(ConstantUtil.INSTALLSTAT_PAUSE);
				
				e.printStackTrace();
				
				// When the failure comes before the length check, e.g. the server cannot be
				// reached, a local file as long as the stored size still counts as finished.
				if(startPosition == appParse.getAppSize())
				{
					appParse.setInstallStat(ConstantUtil.INSTALLSTAT_DOWNLOADFINISH);
					appParse.setLocalSize(appParse.getAppSize());
					
					pacp.updateDownloadApp(appParse.getId(), appParse.getAppSize(), ConstantUtil.INSTALLSTAT_DOWNLOADFINISH);
					
					finished = true;
					boolean bn = false;
					int i = 0;
					for(; i < ConstantUtil.DownloadingList.size(); i++){
						if(ConstantUtil.DownloadingList.get(i).getId() == appParse.getId()){
							bn = true;
							break;
						}
					}
					if(bn){
						ConstantUtil.DownloadingList.remove(i);
					}
					boolean b = false;
					for(int j = 0; j < ConstantUtil.DownloadedFinishList.size(); j++){
						if(appParse.getId() == ConstantUtil.DownloadedFinishList.get(j).getId()){
							b = true;
							break;
						}
					}
					if(!b){
						for(int k = 0; k < ConstantUtil.DownloadedFinishList.size(); k++){
							if(appParse.getId() == ConstantUtil.DownloadedFinishList.get(k).getId()){
								ConstantUtil.DownloadedFinishList.remove(k);
								break;
							}
						}
						ConstantUtil.DownloadedFinishList.add(appParse);
					}
					
					ConstantUtil.mapTask.remove(appParse.getId());
					ConstantUtil.mapPosition.remove(appParse.getId());
					
				}
				else
				{	
					// Otherwise the paused state and current local size are stored so the next run
					// can resume from the file length.
					pacp.updateDownloadApp(appParse.getId(), appParse.getLocalSize(), appParse.getInstallStat());
					// the task has ended, so a later continue starts a new one
					ConstantUtil.mapTask.remove(appParse.getId());
				}
				
				this.publishProgress(appParse);
			} 
			finally
			{
				// Runs on every path, including the early return above, where both streams are
				// still null.
				try
				{
					if(fos != null)
						fos.close();
					if(bis != null)
						bis.close();
				} 
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			
			return appParse;
		}
		return appParse;
	}

	@Override
	protected void onCancelled()
	{
		super.onCancelled();
	}
	
	
	/**
	 * Runs on the UI thread after any outcome: finished, paused, canceled, failed, or no url.
	 */
	@Override
	protected void onPostExecute(AppParse result)
	{
		super.onPostExecute(result);
		MyLog.i(this.getClass().getName(), "onPostExecute");
		
	    Intent intent = new Intent();
	    intent.setAction("UPDATE_DOWNLOAD_LIST_VIEW");
	    mContext.sendBroadcast(intent);
	    
	    Intent intent2 = new Intent();
	    intent2.setAction("START_NEXT_DOWNLOD");
	    mContext.sendBroadcast(intent2);
	    
	    // Only the completion paths set finished, so pause, cancel and error stop after the
	    // broadcasts.
	    if(finished) {
	    	
	    	if(ConstantUtil.downLoadTextProgress != null){
		    	long appID = result.getId();
		    	if(ConstantUtil.downLoadTextProgress.containsKey(appID)){
		    		ConstantUtil.downLoadTextProgress.remove(appID);
		    	}
	    	}
	    	
			// Statistics are sent on a separate thread, so network and database work stay off the
			// UI thread.
			new Thread(new DownloadLogThread(result.getId(), result.getPackageName())).start();
	    	
			// open the system installer for the downloaded package
			try {
				// ACTION_VIEW with the package-archive MIME type opens the system installer;
				// NEW_TASK is needed to start an activity from a context that need not be an
				// Activity, and the read grant lets the installer open the uri from
				// FunctionUtil.getApkUri.
				Intent i = new Intent();
			    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.setAction(Intent.ACTION_VIEW);
				i.setDataAndType(FunctionUtil.getApkUri(mContext, result.getLocalUrl()),"application/vnd.android.package-archive");
				i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				mContext.startActivity(i);
			} catch (Exception e) {
				e.printStackTrace();
			}
	    }
	}
	
	/**
	 * Handles messages with what == 1 carrying an AppParse: the percent, e.g. 2500000 * 100 /
	 * 10000000 = 25, goes to the row whose position mapPosition stores for the app id, found by
	 * tags such as "pb2" and "progress_state2" for position 2.
	 */
	Handler handler = new Handler(){
   	  @Override
   	  public void handleMessage(Message msg) {
   	    switch (msg.what) {
   	    case 1:
   	    	AppParse app = (AppParse) msg.obj;
   	    	long appID = app.getId();
   	    	
   	    	int progress = (int)(app.getLocalSize() * 100 / app.getAppSize());
   	    	listView = ConstantUtil.downloadListView;
   	    	if(listView == null || !ConstantUtil.mapPosition.containsKey(appID)){
   	    		break;
   	    	}
   	    	
   	    	int position = ConstantUtil.mapPosition.get(appID);
   	    	
   	    	ProgressBar pb = (ProgressBar)listView.findViewWithTag("pb" + position);
   	    	if(pb != null)
   	    	{
	    		pb.setMax(100);
	    		pb.setProgress(progress);
   	    	}
   	    		
   	    	TextView txt = (TextView)listView.findViewWithTag("progress_state" + position);
   	    	if(txt != null)
   	    	{
   	    		txt.setText(progress + "%");
   	    	}
   	    		
   	    	TextView state = (TextView)listView.findViewWithTag("appState" + position);

   	    	break;
   	    }
   	  }
   	};
	
	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
	}
	
	@Override
	protected void onProgressUpdate(AppParse... values) {
		super.onProgressUpdate(values);
		AppParse app = values[0];

		// Integer division truncates, e.g. 2499999 * 100 / 10000000 = 24; a size of 0 or less
		// gives 0 instead of dividing.
		int progress = app.getAppSize() > 0 ? (int) (app.getLocalSize() * 100 / app.getAppSize()) : 0;
		
		// At 100% the state is forced to finished and stored; isRefresh is true only for the
		// length of these calls.
		if (progress == 100) {
			FunctionUtil.isRefresh = true;
			app.setInstallStat(ConstantUtil.INSTALLSTAT_DOWNLOADFINISH);
			FunctionUtil.appStateSynchronization(app, null);
			pacp.updateCanUpdateApp(app.getId(), app.getInstallStat());
			FunctionUtil.isRefresh = false;
		} else {
			if (app.getInstallStat() == ConstantUtil.INSTALLSTAT_DOWNLOADING) {
				System.out.println("app.getInstallStat() ==  "+app.getInstallStat());
				// While downloading, sync and a database write happen only when the percent rises,
				// about a hundred times per download.
				if (progress > old_progress) {
					FunctionUtil.appStateSynchronization(app, null);
					old_progress = progress;
					pacp.updateDownloadAppSize(app.getId(), app.getLocalSize());
				}
			} else {
				FunctionUtil.isRefresh = true;
				FunctionUtil.appStateSynchronization(app, null);
				FunctionUtil.isRefresh = false;
			}
		}
	}
	
	public ListView getListview()
	{
		return listView;
	}

	public void setListview(ListView listview)
	{
		this.listView = listview;
	}

	public boolean isPaused()
	{
		return paused;
	}

	public void setPaused(boolean paused)
	{
		this.paused = paused;
	}

	public boolean isCanceled()
	{
		return canceled;
	}

	public void setCanceled(boolean canceled)
	{
		this.canceled = canceled;
	}
	
	/**
	 * Checks the download statistics for this app and then reports the download once to the web
	 * service and the local table.
	 */
	class DownloadLogThread extends Thread{
		private long appId;
		private String packageName;
		
		DownloadLogThread(long appid,String packageName){
			this.appId = appid;
			this.packageName = packageName;
		}
		@Override
		public void run() {
			boolean flag = true;
	        try {
	        	PhoneAssistantContentProvider pa = new PhoneAssistantContentProvider(MyApplication.getInstance());
				ArrayList<AppDownloadStatistic> list = pa.queryDownloadStatistic(appId);
				ArrayList<AppParse> appList = ConstantUtil.getInstalledAppList(MyApplication.getInstance());
				// flag becomes false as soon as a statistic row for this app and this device's
				// IMEI meets an installed app whose package name differs from that row's; the
				// break leaves only the inner loop.
				if(null!=list && null!=appList){
					for(AppDownloadStatistic appDS:list){
						for (AppParse app:appList) { 
							if(appId==appDS.getAppID() && MyApplication.getInstance().mobile_imei.equals(appDS.getImei())){
								if(!app.getPackageName().equals(appDS.getPackageName())){
									flag=false;
									break;
								}
							}
						}
			    	}
				}
				
				if(flag==true){
					String device_type = "";
					int device_type_falge = MyApplication.getInstance().device_type_flag;
					// Flags 0, 1 and 2 select three fixed labels; any other value sends an empty
					// string.
					if(device_type_falge==0){
						device_type="手机";
					}else if(device_type_falge==1){
						device_type="平板";
					}else if(device_type_falge==2){
						device_type="机顶盒";
					}
					String imei = MyApplication.getInstance().mobile_imei;
					String mNumber = MyApplication.getInstance().number;
					String system_version = MyApplication.getInstance().system_version;
					
					long channel_number;
				    // Channel 23 and 36 each select their own value; every other channel gets the
				    // default.
				    switch(ConstantUtil.CHANNEL_NUMBER) {
				        case 23:
				        	channel_number = 34804L;
				            break;
				        case 36:
				        	channel_number = 34805L;
				            break;
				        default:
				        	channel_number = 34803L;
				    }
					
					PhoneAssistantWebService.setSoftLog(appId, ConstantUtil.userID, device_type, imei, system_version, null, mNumber, channel_number);
					
					AppDownloadStatistic downloadStatistic = new AppDownloadStatistic();
					downloadStatistic.setAppID(appId);
					downloadStatistic.setPackageName(packageName);
					downloadStatistic.setCount(1);
					downloadStatistic.setImei(imei);
					downloadStatistic.setmNumber(mNumber);
					
					// Each report stores a new row with count 1, which later runs of this check
					// read back.
					pa.insertDownloadStatistic(downloadStatistic);
				}
			} catch (SocketTimeoutException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}            
	    }
	}
	

    /**
     * operator() only sleeps 20 ms on the calling thread and prints an interruption instead of
     * passing it on.
     */
    public class NetOperator {  
        public void operator() {  
            try {  
                Thread.sleep(20);
            } catch (InterruptedException e) {  
                e.printStackTrace();  
            }  
        }  
    }  
}
