/*
 * Shows a sales contact passed in the launching intent under the key sales, filling the name and
 * ID views from it. When the extra is missing it opens SalesErroActivity and closes this screen.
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
import com.velvitix.assistant.model.SalesInfo;
import com.velvitix.assistant.util.FunctionUtil;

public class SalesActivity extends SuperActivity {
	private TextView titletv;
	private ImageView back;
	private TextView text_name;
	private TextView text_id;
	private TextView text_experience;
	private Button download;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sales);
		Intent intent = getIntent();
		// Null when the intent carries no sales extra.
		SalesInfo sales = (SalesInfo) intent.getSerializableExtra("sales");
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
		text_name = (TextView) findViewById(R.id.sales_name);
		text_id = (TextView) findViewById(R.id.sales_id);
		text_experience = (TextView) findViewById(R.id.sales_experienec);
		download = (Button) findViewById(R.id.sales_download);
		if (sales != null) {
			text_name.setText(sales.getName());
			text_id.setText(sales.getId());
		} else {
			Intent intent_error = new Intent(this, SalesErroActivity.class);
			startActivity(intent_error);
			// finish() does not end onCreate, so the lines below still run on the closing screen.
			finish();
		}
		// The experience line is a fixed literal and is not taken from sales.
		text_experience.setText("经验..........");
		download.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The download button only closes this screen.
				finish();
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}
}
