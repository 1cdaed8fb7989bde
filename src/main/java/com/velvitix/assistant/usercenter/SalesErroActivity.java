/*
 * Shown when a scan yields no salesperson. It sets the scan title, closes on the back arrow, and
 * its button reopens CaptureActivity while finishing itself, so the scanner and this screen don't
 * pile up on the back stack.
 */
package com.velvitix.assistant.usercenter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.TALREVEL.phoneAssistant.R;
import com.velvitix.assistant.SuperActivity;
import com.velvitix.assistant.util.FunctionUtil;

/**
 * 扫描结果中没有业务员信息时的提示
 */
public class SalesErroActivity extends SuperActivity {
	private TextView titletv;
	private ImageView back;
	private Button but;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sales_error);
		titletv = (TextView) findViewById(R.id.titletv);
		titletv.setText(getResources().getString(R.string.scan_title));
		FunctionUtil.setTypeface(titletv, this);
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		but = (Button) findViewById(R.id.but);
		but.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(SalesErroActivity.this, CaptureActivity.class));
				finish();
			}
		});
	}
}
