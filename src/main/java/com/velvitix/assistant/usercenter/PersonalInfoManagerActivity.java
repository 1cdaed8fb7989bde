/*
 * Lets the signed-in user edit their profile and send it to the server. The form is filled from
 * ConstantUtil.personParse. Tapping finish checks the network, shows the progress bar, locks the
 * inputs and submits the change on ConstantUtil.getWebDataPool. The worker stores the reply and
 * the result code in fields and then messages the handler. On the main thread the handler unlocks
 * the form, shows a toast for the code and, on success, replaces the shared profile and closes the
 * screen.
 */
package com.velvitix.assistant.usercenter;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.TALREVEL.phoneAssistant.R;
import com.velvitix.assistant.SuperActivity;
import com.velvitix.assistant.model.PersonParse;
import com.velvitix.assistant.net.PhoneAssistantWebService;
import com.velvitix.assistant.util.ConstantUtil;
import com.velvitix.assistant.util.FunctionUtil;

import java.net.SocketTimeoutException;

/**
 * 个人信息管理：修改真实姓名、昵称、性别（1 男，2 女）、生日和所在地
 */
public class PersonalInfoManagerActivity extends SuperActivity {

	private ImageView back;
	private TextView titletv;
	private EditText realnameet, nicknameet, birthdayet, placeet;
	private RadioGroup radioGroup;
	private Button finishbt;
	private ProgressBar personInfo_bar;
	private PersonParse personParse;
	/** 服务器返回 0 成功，1 失败，2 用户不存在；-1 超时，-2 没有返回（网络异常） */
	private int result = -2;

	/**
	 * The handler is bound to the thread that creates the activity, so the UI work below runs
	 * there; it ignores the message and reads the result field instead.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// The bar is hidden before setClick, because setClick reads the bar's visibility to
			// decide whether to re-enable the inputs.
			personInfo_bar.setVisibility(View.GONE);
			setClick();
			switch (result) {
			case 0:
				// The whole reply object becomes the shared profile, so the next visit to this
				// screen shows the saved values.
				ConstantUtil.personParse = personParse;
				// 左侧菜单回到前台时刷新昵称和头像
				ConstantUtil.photo_isShow = false;
				Toast.makeText(PersonalInfoManagerActivity.this, R.string.changepersoninfosuccess, Toast.LENGTH_SHORT).show();
				finish();
				break;
			case 1:
				Toast.makeText(PersonalInfoManagerActivity.this, R.string.changepersoninfofail, Toast.LENGTH_SHORT).show();
				break;
			case 2:
				Toast.makeText(PersonalInfoManagerActivity.this, R.string.idunexist, Toast.LENGTH_SHORT).show();
				break;
			case -1:
				Toast.makeText(PersonalInfoManagerActivity.this, R.string.timeout, Toast.LENGTH_SHORT).show();
				break;
			default:
				Toast.makeText(PersonalInfoManagerActivity.this, R.string.netexcption, Toast.LENGTH_SHORT).show();
				break;
			}
			// Reset to -2 so that a later null reply without a timeout is reported as a network
			// error, not as the previous code.
			result = -2;
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personal_info_manager_activity);
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		titletv = (TextView) findViewById(R.id.titletv);
		titletv.setText(R.string.personalManger);
		FunctionUtil.setTypeface(titletv, this);

		realnameet = (EditText) findViewById(R.id.realnameet);
		nicknameet = (EditText) findViewById(R.id.nicknameet);
		birthdayet = (EditText) findViewById(R.id.birthdayet);
		placeet = (EditText) findViewById(R.id.placeet);
		radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
		finishbt = (Button) findViewById(R.id.finishbt);
		personInfo_bar = (ProgressBar) findViewById(R.id.personInfo_bar);

		// ConstantUtil.personParse must be non-null when this screen opens, since its fields are
		// read directly.
		PersonParse user = ConstantUtil.personParse;
		realnameet.setText(user.getRealname());
		nicknameet.setText(user.getNickname());
		birthdayet.setText(user.getBirthdate());
		placeet.setText(user.getPlace());
		// Sex 2 selects female; any other value, including 0, selects male.
		radioGroup.check(user.getSex() == 2 ? R.id.radioFemale : R.id.radioMale);

		finishbt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!FunctionUtil.isNetworkAvailable(PersonalInfoManagerActivity.this)) {
					Toast.makeText(PersonalInfoManagerActivity.this, R.string.outnet, Toast.LENGTH_SHORT).show();
				} else {
					// The bar is shown first, so the setClick that follows disables the inputs
					// while the request runs.
					personInfo_bar.setVisibility(View.VISIBLE);
					setClick();
					changePersonInfo();
				}
			}
		});
	}

	/**
	 * 在线程池中提交修改，结果交给 handler
	 */
	private void changePersonInfo() {
		// Id, password and icon are sent unchanged from the current profile; only the names,
		// birthday, place and sex come from the form.
		final PersonParse user = ConstantUtil.personParse;
		final String realname = realnameet.getText().toString().trim();
		final String nickname = nicknameet.getText().toString().trim();
		final String birthdate = birthdayet.getText().toString().trim();
		final String place = placeet.getText().toString().trim();
		// Female maps to 2 and everything else to 1, matching how the form was filled.
		final int sex = radioGroup.getCheckedRadioButtonId() == R.id.radioFemale ? 2 : 1;
		ConstantUtil.getWebDataPool.submit(new Runnable() {

			@Override
			public void run() {
				try {
					personParse = PhoneAssistantWebService.changePersonInfo(user.getId(),
							user.getPassword(), realname, nickname, user.getIcon(), sex,
							birthdate, place, "");
					// A null reply leaves result at -2, which the handler reports as a network
					// error.
					if (personParse != null) {
						result = personParse.getInfo();
					}
				} catch (SocketTimeoutException e) {
					result = -1;
					e.printStackTrace();
				}
				// Sent after a reply and after a timeout, so in both cases the handler unlocks the
				// form and reports.
				handler.sendEmptyMessage(0);
			}
		});
	}

	/**
	 * Enables the text fields and the finish button while the bar is hidden and disables them
	 * while it shows; callers set the visibility first.
	 */
	public void setClick() {
		boolean flag = personInfo_bar.getVisibility() == View.VISIBLE ? false : true;
		realnameet.setEnabled(flag);
		nicknameet.setEnabled(flag);
		birthdayet.setEnabled(flag);
		placeet.setEnabled(flag);
		finishbt.setClickable(flag);
	}
}
