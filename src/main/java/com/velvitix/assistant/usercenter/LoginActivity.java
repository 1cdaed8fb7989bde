/*
 * Signs a user in with an email or mobile number and a password, and requests password recovery
 * for an account. Saved credentials from the "phoneassistant" preferences prefill both fields.
 * Each action validates input on the main thread, shows loginbar, calls setClick to lock the form
 * and starts an AsyncTask whose result code is read back in onPostExecute. A successful login
 * publishes the user through ConstantUtil.userID and ConstantUtil.personParse, saves the
 * credentials and moves on to PersonalCenterActivity.
 */
package com.velvitix.assistant.usercenter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.TALREVEL.phoneAssistant.R;
import com.velvitix.assistant.SuperActivity;
import com.velvitix.assistant.model.PersonParse;
import com.velvitix.assistant.net.PhoneAssistantWebService;
import com.velvitix.assistant.util.ConstantUtil;
import com.velvitix.assistant.util.FunctionUtil;

import java.net.SocketTimeoutException;

public class LoginActivity extends SuperActivity {
	
	private Context mContext;
	private EditText passContentET; //账号
	private EditText passwordET; //密码
	private SharedPreferences preferences; // 记录用户输入的密码和帐号
	private String passContent;// 帐号
	private String password; // 密码
	/**
	 * Result code of the password recovery request: 0 means sent, 1 unknown account, and 2 means
	 * timeout or the reset default.
	 */
	private int info;
	private Button loginBtn,registrationBtn;
	private PersonParse loginParse;
	/**
	 * Login result code: 0 success, 1 wrong password, 2 unregistered account, 3 network error, 4
	 * timeout. Because 3 is the default, a run that gets neither a response object nor a timeout
	 * reports a network error. onPostExecute resets it to 3.
	 */
	private int result = 3;
	private ProgressBar loginbar;
	private TextView get_password_back;
	private ImageView back;
	private TextView titletv;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_page_layout);
		mContext = this.getApplicationContext();
		// 初始化变量
		mContext = this.getApplicationContext();
		preferences = getSharedPreferences("phoneassistant", MODE_PRIVATE);
		passContentET = (EditText) findViewById(R.id.pass_content);
		passwordET = (EditText) findViewById(R.id.password);
		passContent = preferences.getString("passContent", "");
		password = preferences.getString("password", "");
		passContentET.setText(passContent);
		passwordET.setText(password);
		loginbar = (ProgressBar)findViewById(R.id.loginbar);
		// 初始化View
		loginBtn = (Button) findViewById(R.id.login);
		registrationBtn = (Button) findViewById(R.id.registration);
		get_password_back = (TextView)findViewById(R.id.get_password_back);
		back = (ImageView)findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		titletv = (TextView)findViewById(R.id.titletv);
		titletv.setText(R.string.login);
		FunctionUtil.setTypeface(titletv, this);
		loginBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				passContent = passContentET.getText().toString().trim();// 帐号
				password = passwordET.getText().toString().trim();// 密码
				// 登录操作
				if (!FunctionUtil.isNetworkAvailable(mContext)) {
					Toast.makeText(LoginActivity.this, R.string.outnet,
							Toast.LENGTH_SHORT).show();
				} else {
					// The account must match either the email or the mobile format. Failing both
					// is reported the same way as a wrong password.
					if (!FunctionUtil.checkEmail(passContent)
							&& !FunctionUtil.checkMobile(passContent)) {
						Toast.makeText(LoginActivity.this, R.string.accpwdwrong,
								Toast.LENGTH_SHORT).show();
					} else if (!FunctionUtil.checkPassword(password)) {
						Toast.makeText(LoginActivity.this, R.string.accpwdwrong,
								Toast.LENGTH_SHORT).show();
					} else {
						// Visibility is set before setClick because setClick reads it to decide
						// whether to disable the controls.
						loginbar.setVisibility(View.VISIBLE);
						setClick();
						getLoginResult();
					}
				}

			}
		});

		registrationBtn.setOnClickListener(new OnClickListener() {

			/**
			 * 注册
			 */

			@Override
			public void onClick(View v) {
				Intent mainIntent = new Intent(LoginActivity.this,RegisterActivity.class);
				// With FLAG_ACTIVITY_CLEAR_TOP, if RegisterActivity is already in the task, the
				// activities above it are cleared instead of a second copy being stacked.
				mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(mainIntent);
			}
		});
		
		get_password_back.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				passContent = passContentET.getText().toString().trim();// 帐号
				if(passContent == null|| passContent.equals("")){
					Toast.makeText(LoginActivity.this, R.string.please_enter_account,
							Toast.LENGTH_SHORT).show();
					
				}else{
					if (!FunctionUtil.isNetworkAvailable(mContext)) {
						Toast.makeText(LoginActivity.this, R.string.outnet,
								Toast.LENGTH_SHORT).show();
					}else if (!FunctionUtil.checkEmail(passContent)
						&& !FunctionUtil.checkMobile(passContent)) {
						Toast.makeText(LoginActivity.this, R.string.please_enter_your_account_name_successfully_registered,
								Toast.LENGTH_SHORT).show();
					}else if(ConstantUtil.getPassword_time+2*60*1000<System.currentTimeMillis()){
						loginbar.setVisibility(View.VISIBLE);
						setClick();
						getPassWord();
					}else{
						Toast.makeText(LoginActivity.this, R.string.get_password_later,
								Toast.LENGTH_SHORT).show();
					}
				}
			}
			
		});
	}
	
	private void getLoginResult() {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {

					loginParse = PhoneAssistantWebService.login(passContent,
							password);

				} catch (SocketTimeoutException e) {
					e.printStackTrace();
					result=4;
				}
				if(loginParse!=null){
					// The user is published globally only for code 0, from the background thread,
					// before onPostExecute navigates away.
					if(loginParse.getInfo()==0){
						ConstantUtil.userID=loginParse.getId();
						ConstantUtil.personParse = loginParse;
					}
					result = loginParse.getInfo();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void res) {
				loginbar.setVisibility(View.GONE);
				setClick();
				if (result == 0) {
					// Account and password are saved only after a successful login, so the next
					// launch prefills them. The user id is stored alongside.
					preferences.edit().putString("passContent", passContent)
							.putString("password", password).commit();
					preferences.edit().putLong("userid", ConstantUtil.userID)
							.commit();
					Intent mainIntent = new Intent(LoginActivity.this,PersonalCenterActivity.class);
					mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(mainIntent);
					ConstantUtil.photo_isShow=false;
					LoginActivity.this.finish();
				}else if(result==1){
					Toast.makeText(LoginActivity.this, R.string.accpwdwrong,
							Toast.LENGTH_SHORT).show();
				}else if(result==2){
					Toast.makeText(LoginActivity.this, R.string.please_enter_your_account_name_successfully_registered,
							Toast.LENGTH_SHORT).show();
				}else if(result == 3){
					Toast.makeText(LoginActivity.this, R.string.netexcption,
							Toast.LENGTH_SHORT).show();
				}
				else{
					Toast.makeText(LoginActivity.this, R.string.timeout,
							Toast.LENGTH_SHORT).show();
				}
				result = 3;
			}
		}.execute(null, null, null);
	}

	public void getPassWord(){
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... arg0) {
				try {
					info = PhoneAssistantWebService.getPassword(passContent);
				} catch (SocketTimeoutException e) {
					// A timeout maps to 2, which falls into the network error branch below
					// together with any other unexpected code.
					info = 2;
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void res) {
				loginbar.setVisibility(View.GONE);
				setClick();
				if(info==0){
					Toast.makeText(LoginActivity.this, R.string.getpwdsuccess,
							Toast.LENGTH_LONG).show();
					ConstantUtil.getPassword_time=System.currentTimeMillis();
				}else if(info==1){
					Toast.makeText(LoginActivity.this, R.string.please_enter_your_account_name_successfully_registered,
							Toast.LENGTH_SHORT).show();
				}
				else
					Toast.makeText(LoginActivity.this, R.string.netexcption,
							Toast.LENGTH_SHORT).show();
				info = 2;
			}
		}.execute(null, null, null);
	}
	
	public void setClick(){
		// Same rule as the other forms: a visible bar disables all inputs and buttons, and a
		// hidden bar re-enables them.
		boolean flag = loginbar.getVisibility()==View.VISIBLE?false:true;
		passContentET.setEnabled(flag);
		passwordET.setEnabled(flag);
		loginBtn.setClickable(flag);
		registrationBtn.setClickable(flag);
		get_password_back.setClickable(flag);
	}
}
