/*
 * Lets the logged-in user bind an email address to the account held in ConstantUtil.personParse.
 * When that object is null, only a prompt to log in is shown and the button gets no listener. When
 * it already has an email, isBind locks the form. Otherwise a click checks the typed password
 * against the stored one and the email format, then shows bindbar, calls setClick to disable input
 * and starts getBindResult, whose outcome code is mapped to a toast in onPostExecute.
 */
package com.velvitix.assistant.usercenter;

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

public class BindActivity extends SuperActivity{
	
	private ImageView back;
	private TextView login_pass;
	private EditText login_password;
	private EditText bind;
	private Button bind_but;
	private PersonParse personParse = null;
	private SharedPreferences preferences;
	private String password;
	private String email;
	private String passContent;
	private ProgressBar bindbar;
	private TextView titletv;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bind_layout);
		
		preferences = getSharedPreferences("phoneassistant", MODE_PRIVATE);
		
		back = (ImageView)findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		titletv = (TextView)findViewById(R.id.titletv);
		titletv.setText(R.string.passmanager);
		FunctionUtil.setTypeface(titletv, this);
		
		login_pass = (TextView)findViewById(R.id.login_pass);
		login_password = (EditText)findViewById(R.id.login_password);
		bind = (EditText)findViewById(R.id.bind);
		bind_but = (Button)findViewById(R.id.bind_but);
		bindbar = (ProgressBar)findViewById(R.id.bindbar);
		if(ConstantUtil.personParse!=null){
			if(!ConstantUtil.personParse.getMobileno().equals("")){
				login_pass.setText("手机："+ConstantUtil.personParse.getMobileno());
			}
			if(ConstantUtil.personParse.getEmail()==null){
				bind_but.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						password = login_password.getText().toString().trim();
						email = bind.getText().toString().trim();
						if(password.equals("")||password == null){
							Toast.makeText(BindActivity.this, R.string.phone_password_null,
									Toast.LENGTH_SHORT).show();
						}else if(email.equals("") || email== null){
							Toast.makeText(BindActivity.this, R.string.please_input_your_mail,
									Toast.LENGTH_SHORT).show();
						}else{
							// The password is compared locally with the one held in memory, so a
							// wrong password never reaches the server.
							if(ConstantUtil.personParse.getPassword().equals(password)){
								if(FunctionUtil.checkEmail(email)){
									// The bar must be made visible before setClick, because
									// setClick derives the enabled state from the bar's
									// visibility.
									bindbar.setVisibility(View.VISIBLE);
									setClick();
									getBindResult();
								}else{
									Toast.makeText(BindActivity.this, R.string.emailwrong,
											Toast.LENGTH_SHORT).show();
								}
							}else{
								Toast.makeText(BindActivity.this, R.string.accpwdwrong,
										Toast.LENGTH_SHORT).show();
							}
						}
					}
				});
			}else{
				isBind();
			}
		}else{
			Toast.makeText(this, R.string.loginorregist, Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * Outcome code shared by the background task and onPostExecute: 0 means bound, 1 wrong
	 * password and 3 timeout. Any other value, including the default 2 when no response object
	 * arrived, shows the network error toast. It is reset to 2 after each run.
	 */
	private int result = 2;
	public void getBindResult(){
		passContent = preferences.getString("passContent", "");
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					personParse = PhoneAssistantWebService.bindUsername(ConstantUtil.personParse.getId(),email,password,1);
				} catch (SocketTimeoutException e) {
					result = 3;
					e.printStackTrace();
				}
				if(personParse!=null){
					// When a response object is present, its info code replaces whatever value was
					// set so far.
					result=  personParse.getInfo();
				}
				return null;
			}
	
			@Override
			protected void onPostExecute(Void res) {
				bindbar.setVisibility(View.GONE);
				// setClick re-enables the form because the bar is now gone. On success, isBind
				// then disables it again, so isBind must stay after this call.
				setClick();
				if(result==0){
					// The returned object replaces the global user, so isBind reads the newly
					// bound email from it.
					ConstantUtil.personParse = personParse;
					isBind();
					Toast.makeText(BindActivity.this, R.string.bindsuccess, Toast.LENGTH_SHORT).show();
				}else if(result== 1){
					Toast.makeText(BindActivity.this, R.string.accpwdwrong, Toast.LENGTH_SHORT).show();
				}else if(result == 3){
					Toast.makeText(BindActivity.this, R.string.timeout, Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(BindActivity.this, R.string.netexcption, Toast.LENGTH_SHORT).show();
				}
				result = 2;
			}		
		}.execute(null,null,null);
	}
	
	public void setClick(){
		// Example: a VISIBLE bar gives flag false and disables both fields and the button, while a
		// GONE bar gives true and enables them.
		boolean flag = bindbar.getVisibility()==View.VISIBLE?false:true;
		login_password.setEnabled(flag);
		bind.setEnabled(flag);
		bind_but.setClickable(flag);
	}

	public void isBind(){
		login_password.setEnabled(false);
		bind.setEnabled(false);
		bind_but.setClickable(false);
		bind.setText("邮箱："+ConstantUtil.personParse.getEmail());
		bind_but.setText("已绑定");
		
	}
}
