/*
 * Runs a two-step phone registration screen. The send button validates the phone and password,
 * then a background task generates a six-digit code, asks the web service to send it to that phone
 * and records the send time. The register button checks that the phone is unchanged and that the
 * typed code matches the generated one before a second background task creates the account. The
 * phone, password and generated code pass between the two steps through fields. While either task
 * runs, the progress bar is shown and setClick locks every input; on success the account is cached
 * in ConstantUtil and SharedPreferences and the personal center opens.
 */
package com.velvitix.assistant.usercenter;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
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
import java.security.SecureRandom;

public class RegisterActivity extends SuperActivity {
	private TextView titletv;
	private ImageView back;
	private EditText phone_numberet;
	private EditText login_password;
	private EditText verify_codeet;
	private Button send_code;
	private Button register;
	private ProgressBar registerbar;
	/**
	 * Set only by the send-code handler, so register can later compare the current input with the
	 * number the code was sent to.
	 */
	private String phone;
	private String password;
	private String code;
	/**
	 * Written on the worker thread in getCode and null until a code has been requested;
	 * equalsIgnoreCase against null is false, so register rejects any code before a send.
	 */
	private String randomCode;
	private PersonParse personParse;
	private SharedPreferences preferences;
	/**
	 * Result code of the last web call, written on the worker thread and read in onPostExecute; 2
	 * is the resting value getCode reports as a network error when the call times out.
	 */
	private int info = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_layout);

		preferences = getSharedPreferences("phoneassistant", MODE_PRIVATE);
		titletv = (TextView) findViewById(R.id.titletv);
		titletv.setText(R.string.register);
		FunctionUtil.setTypeface(titletv, this);
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				onBackPressed();
			}
		});
		phone_numberet = (EditText) findViewById(R.id.login_pass);
		login_password = (EditText) findViewById(R.id.login_password);
		verify_codeet = (EditText) findViewById(R.id.vertifi_codeet);
		send_code = (Button) findViewById(R.id.send_code);
		register = (Button) findViewById(R.id.register);
		registerbar = (ProgressBar) findViewById(R.id.registerbar);
		send_code.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				phone = phone_numberet.getText().toString().trim();
				password = login_password.getText().toString().trim();
				if (phone.equals("") || password.equals("")) {
					Toast.makeText(RegisterActivity.this,
							R.string.phone_password_null, Toast.LENGTH_SHORT)
							.show();
				} else if (!FunctionUtil.checkMobile(phone)) {
					Toast.makeText(RegisterActivity.this,
							R.string.please_input_your_phonenum,
							Toast.LENGTH_SHORT).show();
				} else if (!FunctionUtil.checkPassword(password)) {
					Toast.makeText(RegisterActivity.this, R.string.pwdwrong,
							Toast.LENGTH_SHORT).show();
				} else if (!FunctionUtil.isNetworkAvailable(RegisterActivity.this)) {
					Toast.makeText(RegisterActivity.this, R.string.outnet,
							Toast.LENGTH_SHORT).show();
				} else if ((ConstantUtil.getCode + 120 * 1000) < System
						.currentTimeMillis()) {
					// Reached only when at least 120 * 1000 ms have passed since the last
					// successful send: with a send at t = 0, a tap at 90000 ms gets the wait
					// message and a tap at 130000 ms gets here. The bar is shown before setClick
					// because setClick decides from its visibility.
					registerbar.setVisibility(View.VISIBLE);
					setClick();
					getCode();
				} else {
					Toast.makeText(RegisterActivity.this,
							R.string.get_code_later, Toast.LENGTH_SHORT).show();
				}
			}

		});
		register.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The phone is read again only to compare it with the number the code went to. The
				// password is re-read, so an edit made after sending is accepted if it still
				// passes checkPassword.
				String onephone = phone_numberet.getText().toString().trim();
				password = login_password.getText().toString().trim();
				code = verify_codeet.getText().toString().trim();
				// Tests the stored phone field, which is still null if no code was ever requested;
				// TextUtils.isEmpty treats null as empty, so that case gets the empty-input
				// message.
				if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(password)) {
					Toast.makeText(RegisterActivity.this,
							R.string.phone_password_code_null,
							Toast.LENGTH_SHORT)
							.show();
				} else if (!phone.equalsIgnoreCase(onephone)) {
					Toast.makeText(RegisterActivity.this,
							R.string.phone_changer,
							Toast.LENGTH_SHORT)
							.show();
				} else if (!FunctionUtil.checkPassword(password)) {
					Toast.makeText(RegisterActivity.this, R.string.pwdwrong,
							Toast.LENGTH_SHORT).show();
				} else if (code.equals("") || !code.equalsIgnoreCase(randomCode)) {
					Toast.makeText(RegisterActivity.this,
							R.string.vertifiCodewrong, Toast.LENGTH_SHORT)
							.show();
				} else if (!FunctionUtil.isNetworkAvailable(RegisterActivity.this)) {
					Toast.makeText(RegisterActivity.this, R.string.outnet,
							Toast.LENGTH_SHORT).show();
				} else {
					registerbar.setVisibility(View.VISIBLE);
					setClick();
					setRegister();
				}
			}
		});
	}

	/**
	 * Produces a code in 100000..999998: nextInt(999999) yields 0..999998, and a draw below
	 * 100000, for example 4271, triggers another draw by recursion, so roughly one draw in ten is
	 * repeated.
	 */
	public int getRandom() {
		SecureRandom rd = new SecureRandom();
		int i = rd.nextInt(999999);
		// retry until the code has six digits
		if (i < 100000)
			return getRandom();
		return i;
	}

	public void getCode() {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... arg0) {
				// A new code replaces randomCode on every send attempt, even one that then fails.
				randomCode = Integer.toString(getRandom());
				try {
					info = PhoneAssistantWebService.sendRandomCode(phone,
							randomCode);
				} catch (SocketTimeoutException e) {
					// On timeout info keeps the value 2, which onPostExecute reports as a network
					// error.
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				registerbar.setVisibility(View.GONE);
				if (info == 0) {
					Toast.makeText(RegisterActivity.this,
							R.string.sendcodesuccess, Toast.LENGTH_SHORT)
							.show();
					// Only a successful send starts the two-minute wait checked by the send
					// button.
					ConstantUtil.getCode = System.currentTimeMillis();
				} else if (info == 1)
					Toast.makeText(RegisterActivity.this,
							R.string.sendcodefail, Toast.LENGTH_SHORT).show();
				else
					Toast.makeText(RegisterActivity.this, R.string.netexcption,
							Toast.LENGTH_SHORT).show();
				// Reset so that the next request is reported as a network error if it times out.
				info = 2;
				// Runs after the bar is hidden, so the inputs are enabled again.
				setClick();
			}
		}.execute(null, null, null);
	}

	public void setRegister() {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... arg0) {
				long userID = 0;
				try {
					personParse = PhoneAssistantWebService.bindUsername(userID,
							phone, password, 0);
				} catch (SocketTimeoutException e) {
					e.printStackTrace();
				}
				// A null result maps to code 4, which onPostExecute shows as a registration
				// failure.
				if (personParse != null) {
					info = personParse.getInfo();
				} else {
					info = 4;
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				registerbar.setVisibility(View.GONE);
				// Code 0 is success: the account becomes the current user in ConstantUtil, the
				// phone and password are saved under passContent and password, and the personal
				// center opens with CLEAR_TOP, which removes activities above an existing
				// instance.
				if (info == 0) {
					Toast.makeText(RegisterActivity.this,
							R.string.registsuccess, Toast.LENGTH_SHORT).show();
					ConstantUtil.personParse = personParse;
					ConstantUtil.userID = personParse.getId();
					preferences.edit().putString("passContent", phone)
							.putString("password", password).commit();
					Intent intent = new Intent(RegisterActivity.this,
							PersonalCenterActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
				} else if (info == 2)
					Toast.makeText(RegisterActivity.this,
							R.string.loginorregist, Toast.LENGTH_SHORT).show();
				else if (info == 3)
					Toast.makeText(RegisterActivity.this, R.string.accexist,
							Toast.LENGTH_SHORT).show();
				else if (info == 4)
					Toast.makeText(RegisterActivity.this, R.string.registfail,
							Toast.LENGTH_SHORT).show();
				else
					Toast.makeText(RegisterActivity.this, R.string.netexcption,
							Toast.LENGTH_SHORT).show();
				// Runs for every outcome, success included, after the bar was hidden above.
				setClick();
			}
		}.execute(null, null, null);
	}

	/**
	 * Enables the three fields and both buttons exactly when the progress bar is not visible, so
	 * callers must change the bar's visibility first; the buttons are made non-clickable rather
	 * than disabled.
	 */
	public void setClick() {
		boolean flag = true;
		if (registerbar.getVisibility() == View.VISIBLE) {
			flag = false;
		}
		phone_numberet.setEnabled(flag);
		login_password.setEnabled(flag);
		verify_codeet.setEnabled(flag);
		send_code.setClickable(flag);
		register.setClickable(flag);
	}
}
