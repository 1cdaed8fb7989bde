/*
 * Collects a comment and a 0 to 100 grade for the app whose id arrives in the intent, and submits
 * them to the web service. The submit handler validates the input on the UI thread, then a
 * background thread calls setAppComment and posts the result back. Result 0 shows a success toast
 * and closes the screen, 1 reports failure and any other value reports a network error.
 */
package com.velvitix.assistant.appdetail;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.TALREVEL.phoneAssistant.R;
import com.velvitix.assistant.SuperActivity;
import com.velvitix.assistant.log.MyLog;
import com.velvitix.assistant.model.AppParse;
import com.velvitix.assistant.net.PhoneAssistantWebService;
import com.velvitix.assistant.util.ConstantUtil;

import java.net.SocketTimeoutException;

/**
 * 发表评论界面
 */
public class SendCommentAvtivity extends SuperActivity implements View.OnClickListener {
	private static final String TAG = "SendCommentAvtivity";
	private ImageView back;
	private TextView titletv;
	private EditText commentet;
	private EditText gradeet;
	private Button submitbt;
	private long appid;
	private AppParse app;
	private long userID;
	private String remark;
	private String mobileno;
	private int grade = 0;
    /**
     * Starts at 1 and keeps its last value, so a request that throws shows the failure toast for
     * the value already stored, not the network message.
     */
    private int info = 1;

	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_detail_sendcomment);

		initLayoutView();

	}

	private void initLayoutView() {

		Intent intent = getIntent();
		// A missing extra gives appid 0.
		appid = intent.getLongExtra("appid", 0);
		app = (AppParse) intent.getSerializableExtra("app");

		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				onBackPressed();
			}
		});

		titletv = (TextView) findViewById(R.id.titletv);
		titletv.setText(R.string.appcomment);
		commentet = (EditText) findViewById(R.id.commentet);
		gradeet = (EditText) findViewById(R.id.gradeet);
		submitbt = (Button) findViewById(R.id.submitbt);
		submitbt.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.submitbt:
			
			remark = commentet.getText().toString().trim();
			String gradestr = gradeet.getText().toString().trim();
			// An empty or non-numeric grade becomes 0, which passes the range check. Example:
			// "abc" gives 0 and is accepted; "150" is rejected with a toast.
			if (gradestr != null && !gradestr.equals("")) {

				try {
					grade = Integer.parseInt(gradestr);
				} catch (NumberFormatException e) {
					e.printStackTrace();
					grade = 0;
				}
				
			} else {
				grade = 0;
			}
			
			// The grade is checked before the comment, so an out-of-range grade is reported first
			// even when the comment is empty.
			if(grade > 100 || grade < 0){
				Toast.makeText(this, R.string.gradevalueerr, Toast.LENGTH_SHORT).show();
				return;
			}
			
			if (remark == null || remark.equals("")) {
				Toast.makeText(this, R.string.commentnull, Toast.LENGTH_SHORT).show();
				return;
			}
			
			// Without a logged-in person the comment is sent with userID 0.
			if (ConstantUtil.personParse != null) {
				userID = ConstantUtil.personParse.getId();
			} else {

				userID = 0;
			}
			// Sent once: the button is enabled again when the answer is shown.
			submitbt.setEnabled(false);
			Thread sendCommentThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						info = PhoneAssistantWebService.setAppComment(appid,userID,grade, remark);
						MyLog.d(TAG, "net result info : " + info);
					} catch (SocketTimeoutException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
					// The UI thread does not wait for the request; the answer is shown on it once
					// info has been written.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							submitbt.setEnabled(true);
							// Only 0 clears the text and closes the screen; on the other results
							// the user stays on the screen with the button enabled again.
							if (info == 0) {
								commentet.setText("");
								Toast.makeText(SendCommentAvtivity.this, R.string.commentsuccess, Toast.LENGTH_SHORT).show();
								finish();
							} else if (info == 1) {
								Toast.makeText(SendCommentAvtivity.this, R.string.commentfail, Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(SendCommentAvtivity.this, R.string.netexcption, Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
			});

			sendCommentThread.start();
			break;
		}

	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
