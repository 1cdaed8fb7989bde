/*
 * Shows an upgrade dialog that compares the installed version with the one in the given AppParse,
 * and downloads the package on a worker thread when the main button is tapped. The main button's
 * label doubles as the state: the download or retry label starts a download, and after success the
 * Handler switches it to the install label, so the next tap launches the package installer on the
 * saved file. The worker talks to the Handler only through message codes 1 (progress), 2 (done)
 * and 3 (failure). Cancel dismisses the dialog and closes the streams is and fos, which both
 * threads share.
 */
package com.velvitix.assistant.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.TALREVEL.phoneAssistant.R;
import com.velvitix.assistant.model.AppParse;
import com.velvitix.assistant.util.ConstantUtil;
import com.velvitix.assistant.util.FunctionUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class UpgradeDialog implements View.OnClickListener{
	private Context mcontext;
	private AlertDialog dialog=null;
	private Handler handler;
	private AppParse appParse;
	private AppParse old;
	private TextView versionText;
	private TextView old_version;
	private String newVersion;
	private ProgressBar bar;
	private Button okBtn;
	private int progress;
	private Button cancelBtn;
	/**
	 * True while no download runs; the worker clears it on entry and sets it back only on failure
	 * or a non-200 reply, so after a success no second download can start.
	 */
	private boolean flag=true;
	private InputStream is;
	private FileOutputStream fos;
	
	public UpgradeDialog(Context context,AppParse appParse){
		this.mcontext=context;
		this.appParse=appParse;
		dialog=new AlertDialog.Builder(mcontext).create();
		// The layout is set on the window after show(), and the views are then found in that
		// window.
		dialog.show();
		Window window=dialog.getWindow();
		window.setContentView(R.layout.mydialog_layout);
		bar=(ProgressBar)window.findViewById(R.id.download_bar);
		bar.setProgress(0);
		bar.setMax(100);
		old_version=(TextView) window.findViewById(R.id.old_version);
		old=ConstantUtil.getVelvitixInfo(context);
		old_version.setText("当前版本: v"+old.getVersion());
		versionText=(TextView)window.findViewById(R.id.app_version);
		okBtn=(Button)window.findViewById(R.id.dowanload);
		cancelBtn=(Button)window.findViewById(R.id.cancle);
		// A null version is shown as an empty string, not as "null".
		newVersion=appParse.getVersion()==null?"":appParse.getVersion();
		versionText.setText("最新版本 v"+newVersion);
		okBtn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);
		// Runs on the thread that built the dialog and applies the worker's results: 1 copies the
		// progress field into the bar, and 2 and 3 relabel the main button.
		handler=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch(msg.what){
					case 1 ://进度条改变
						bar.setProgress(progress);
						break;
					case 2 ://下载完成，按钮文字变成 安装
						okBtn.setText("安装");
						break;
					case 3 ://下载错误，按钮文字变成 重新下载
						okBtn.setText("重新下载");
						break;
				}
			}
		};
	}

	public void show(){
		dialog.show();
	}


	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.cancle :
			dialog.dismiss();
			try {
				if(fos!=null){
					fos.close();
				}
				if(is!=null){
					is.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			break;
		case R.id.dowanload :
			new Thread(new Runnable(){
				@Override
				public void run() {
					if("安装" .equals(okBtn.getText().toString())){
						dialog.cancel();
						dialog.dismiss();
						Intent i = new Intent();    
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						i.setAction(android.content.Intent.ACTION_VIEW);
						// The path comes from the same getLocalUrl call the download writes to, so
						// it points at the file just saved.
						i.setDataAndType(FunctionUtil.getApkUri(mcontext, FunctionUtil.getLocalUrl(appParse.getUrl(),mcontext)),"application/vnd.android.package-archive");
						i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						mcontext.startActivity(i);
					}else if("下载安装".equals(okBtn.getText().toString())||"重新下载".equals(okBtn.getText().toString())){
						try{
							// The check and the clear happen before any network work, so repeated
							// taps leave all but the first thread returning here.
							if(flag){//防止多个下载线程的发生
								flag=false;
							}else{
								return;
							}
							//为了防止下载的URL有中文等特殊符号
							String urlString=appParse.getUrl();
							// Only the last path segment is encoded, so its slashes are kept; for
							// example "dir/my app.apk" becomes "dir/" plus "my+app.apk".
							String fileUrlPathEnd=urlString.substring(urlString.lastIndexOf("/")+1, urlString.length());
							String fileUrlPathBegin=urlString.substring(0, urlString.lastIndexOf("/")+1);
							fileUrlPathEnd=URLEncoder.encode(fileUrlPathEnd, "UTF-8");
							URL url=new URL(fileUrlPathBegin+fileUrlPathEnd);
							HttpURLConnection conn=(HttpURLConnection) url.openConnection();
							if(conn!=null){
								conn.setReadTimeout(10000);
								conn.setRequestMethod("GET");
								conn.setDoInput(true);
								conn.connect();
								if(conn.getResponseCode()==HttpURLConnection.HTTP_OK){
									// With a length of 2048 bytes, after 512 bytes the progress is
									// 512*100.0/2048 = 25.
									int fileSize=conn.getContentLength();
									is=conn.getInputStream();
									File file=new File(FunctionUtil.getLocalUrl(appParse.getUrl(),mcontext));
									// Any file left at that path is deleted before the new one is
									// written.
									if(file.exists()){
										file.delete();
									}
									fos=new FileOutputStream(file);
									byte[] buffer=new byte[1024];
									int len;
									int downloadedSize=0;
									progress=0;
									while(true){ //从InputStream中读取字节数据下载，并在下载时计算len和downloadedSize
										if((len=is.read(buffer))==-1){
											break;
										}
										downloadedSize+=len;
										progress=(int)(downloadedSize*100.0/fileSize);
										fos.write(buffer, 0, len);
										fos.flush();
										handler.sendEmptyMessage(1);
									}
									// Reached only when the read loop ends without an exception.
									handler.sendEmptyMessage(2);
								}else{
									flag=true;
								}
							}
						}catch(Exception e){
							bar.setProgress(0);
							flag=true;
							e.printStackTrace();
						}finally{ //出现异常也执行finally中的部分
							// Flag is true here only after an exception or a non-200 reply, so a
							// successful download never sends code 3.
							if(flag){
								handler.sendEmptyMessage(3);
							}
							try {
								if(fos!=null){
									fos.close();
								}
								if(is!=null){
									is.close();
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}).start();
			break;
		}
		
	}
	

}
