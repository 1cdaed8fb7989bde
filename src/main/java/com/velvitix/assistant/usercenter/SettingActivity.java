/*
 * Settings screen with a back arrow and two rows that open the feedback screen and the about
 * screen. Both rows start their screen on top of this one without finishing it, so back returns
 * here.
 */
package com.velvitix.assistant.usercenter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.TALREVEL.phoneAssistant.R;
import com.velvitix.assistant.SuperActivity;
import com.velvitix.assistant.util.FunctionUtil;

/**
 * 设置：意见反馈和关于
 */
public class SettingActivity extends SuperActivity {

	private ImageView back;
	private TextView titletv;
	private LinearLayout feedback, about;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Routed through onBackPressed so it behaves the same as the system back key.
				onBackPressed();
			}
		});
		titletv = (TextView) findViewById(R.id.titletv);
		titletv.setText(R.string.my_setting);
		FunctionUtil.setTypeface(titletv, this);

		feedback = (LinearLayout) findViewById(R.id.feedback);
		about = (LinearLayout) findViewById(R.id.about);
		feedback.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(SettingActivity.this, UserFeedbackActivity.class));
			}
		});
		about.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(SettingActivity.this, AboutPageActivity.class));
			}
		});
	}
}
