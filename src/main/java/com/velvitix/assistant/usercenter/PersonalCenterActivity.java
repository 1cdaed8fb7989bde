/*
 * Hub screen of the user center with three entries. Personal info opens only when
 * ConstantUtil.personParse is set and otherwise asks the user to log in. Email binding opens
 * BindActivity with no check, since that screen handles a missing login itself. Account switching
 * opens LoginActivity. Leaving the screen reveals the sliding menu held by MyApplication.
 */
package com.velvitix.assistant.usercenter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.TALREVEL.phoneAssistant.R;
import com.velvitix.assistant.MyApplication;
import com.velvitix.assistant.SuperActivity;
import com.velvitix.assistant.util.ConstantUtil;
import com.velvitix.assistant.util.FunctionUtil;

public class PersonalCenterActivity extends SuperActivity{

	private ImageView back;
	private TextView titletv;
	private LinearLayout personManager,passManagement,changeAccount;
	private Context mContext;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personinfocenter);
		mContext=getApplicationContext();
		back = (ImageView)findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Goes through the overridden onBackPressed, so the back arrow also reveals the
				// sliding menu.
				onBackPressed();
			}
		});
		titletv = (TextView)findViewById(R.id.titletv);
		titletv.setText(R.string.personalcenter);
		FunctionUtil.setTypeface(titletv, this);
		
		personManager = (LinearLayout)findViewById(R.id.personalInfoManager);
		passManagement = (LinearLayout)findViewById(R.id.passManagement);
		changeAccount = (LinearLayout)findViewById(R.id.change_account);
		
		personManager.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(ConstantUtil.personParse==null){
					Toast.makeText(PersonalCenterActivity.this, R.string.loginorregist, Toast.LENGTH_SHORT).show();
				}else{
					Intent i = new Intent(PersonalCenterActivity.this,PersonalInfoManagerActivity.class);
					startActivity(i);
				}
			}
		});
		passManagement.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				//不判断是否绑定邮箱
				Intent i = new Intent();
				i.setClass(mContext,BindActivity.class);
				startActivity(i);
			}
		});
		changeAccount.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(mContext,LoginActivity.class);
				startActivity(i);
			}
		});
	}
	@Override
	public void onBackPressed() {
		// The menu is shown before the activity finishes, so it is what the user sees once this
		// screen closes. The hardware back key and the back arrow share this path.
		MyApplication.getInstance().getSlidingMenu().showMenu();
		finish();
		super.onBackPressed();
	}
}
