/*
 * Shows the about screen and runs a manual update check. A click on the update button clears the
 * shared ConstantUtil.isNewVersion marker and calls getWebServerVersion, which queries the web
 * service on the shared ConstantUtil.getWebDataPool thread and stores any result in appParse. The
 * worker never touches views. Instead it posts a code to handler: 1 means the query finished, 2 a
 * socket timeout and 3 a MyException. Under code 1, a non-null appParse is handed to
 * DownloadManageService to fetch the update.
 */
package com.velvitix.assistant.usercenter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.TALREVEL.phoneAssistant.R;
import com.velvitix.assistant.SuperActivity;
import com.velvitix.assistant.erro.MyException;
import com.velvitix.assistant.model.AppParse;
import com.velvitix.assistant.net.PhoneAssistantWebService;
import com.velvitix.assistant.service.DownloadManageService;
import com.velvitix.assistant.util.ConstantUtil;
import com.velvitix.assistant.util.FunctionUtil;

import java.net.SocketTimeoutException;

public class AboutPageActivity extends SuperActivity{

	private ImageView back;
	private Button updatebt;
	private Context mContext;
	AppParse appParse;
	private TextView titletv;
	private TextView newVersionText;
	/**
	 * Built as a field with no Looper argument, so it binds to the looper of the thread that
	 * constructs the activity, and every branch below runs there, where toasts can be shown.
	 */
	private Handler handler=new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				// Under code 1, a null appParse means the server offered no newer version.
				if(appParse!=null){
					Toast.makeText(mContext, "正在下载本软件，稍后将为您进行更新！", Toast.LENGTH_SHORT).show();
					Intent intent=new Intent();
					Bundle b=new Bundle();
					// The local install path is derived from the download URL and set before the
					// object goes into the extras, so the service receives it with the path filled
					// in.
					appParse.setLocalUrl(FunctionUtil.getLocalUrl(appParse.getUrl(), AboutPageActivity.this));//保存安装文件路径
					b.putSerializable("AppParse", appParse);
					intent.putExtras(b);
					intent.setClass(mContext, DownloadManageService.class);
					mContext.startService(intent);
				}else{
					Toast.makeText(mContext, "已经是最新版本",Toast.LENGTH_SHORT).show();
				}
				break;
			case 2://链接服务器超时
				Toast.makeText(mContext, R.string.timeout,Toast.LENGTH_SHORT).show();
				break;
			case 3://网络异常
				Toast.makeText(mContext, R.string.netexcption,Toast.LENGTH_SHORT).show();
				break;
			}
		};
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_page);
		mContext = this.getApplicationContext();
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		titletv = (TextView)findViewById(R.id.titletv);
		titletv.setText(R.string.about);
		FunctionUtil.setTypeface(titletv, this);
		
		updatebt = (Button)findViewById(R.id.updatebt);
		newVersionText=(TextView) findViewById(R.id.about_numbers);
		// The marker appears only when the static flag was already set before this screen opened,
		// and it is hidden again on the first click below.
		if(ConstantUtil.isNewVersion){
			newVersionText.setVisibility(View.VISIBLE);
		}
		AppParse info = ConstantUtil.getVelvitixInfo(this);
		updatebt.setText("检测更新（当前版本: v"+info.getVersion()+")");
		updatebt.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ConstantUtil.isNewVersion=false;
				newVersionText.setVisibility(View.GONE);
				getWebServerVersion();
			}
		});
	}

	private void getWebServerVersion(){
		ConstantUtil.getWebDataPool.submit(new Runnable() {

			@Override
			public void run() {
				AppParse info = ConstantUtil.getVelvitixInfo(AboutPageActivity.this);

				try {
					// appParse is assigned only when the call returns. On either exception the
					// method posts its error code and returns, so code 1 is sent only after a
					// completed query.
					appParse = PhoneAssistantWebService.getCanUpdateVelvitix(
							info.getVersionCode(), info.getId(),
							AboutPageActivity.this);
				} catch (SocketTimeoutException e) {
					handler.sendEmptyMessage(2);
					e.printStackTrace();
					return;
				}catch (MyException e) {
					handler.sendEmptyMessage(3);
					e.printStackTrace();
					return;
				}
				handler.sendEmptyMessage(1);
			}
		});
	}
}
