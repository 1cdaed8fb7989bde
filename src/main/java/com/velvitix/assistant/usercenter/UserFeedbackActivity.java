/*
 * Collects free-text feedback and an optional phone number and sends them, together with the
 * current user's ID, to the web service on a background thread, then reports the outcome with a
 * toast. The user ID comes from the cached account in ConstantUtil when one exists. The result
 * code passes from the worker thread to onPostExecute through the info field.
 */
package com.velvitix.assistant.usercenter;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.TALREVEL.phoneAssistant.R;
import com.velvitix.assistant.SuperActivity;
import com.velvitix.assistant.net.PhoneAssistantWebService;
import com.velvitix.assistant.util.ConstantUtil;
import com.velvitix.assistant.util.FunctionUtil;

import java.net.SocketTimeoutException;

/**
 * 用户意见反馈
 * 
 */
public class UserFeedbackActivity extends SuperActivity {
	private TextView titletv;
	private ImageView back;
    private EditText feedbacket;
	private EditText mobilenoet;
	private Button submitbt;	
	/**
	 * Defaults to 0 and is only overwritten when a cached account exists, so without a login the
	 * feedback carries 0 or the ID seen on an earlier tap.
	 */
	private long userID; //用户ID
	private String mobileno;
	private String remark;
	private int info = 1;
    private Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_feedback);
		mContext = this.getApplicationContext();
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				UserFeedbackActivity.this.onBackPressed();
			}
		});

		titletv = (TextView) findViewById(R.id.titletv);
		titletv.setText(R.string.userfeedback );
		
		FunctionUtil.setTypeface(titletv, this);
		feedbacket = (EditText) findViewById(R.id.feedbacket);
		mobilenoet = (EditText) findViewById(R.id.mobilenoet);
		submitbt = (Button) findViewById(R.id.submitbt);		
		submitbt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View myView) {
				remark = feedbacket.getText().toString().trim();
				mobileno = mobilenoet.getText().toString().trim();	
				// Input made only of whitespace trims to empty and is rejected without contacting
				// the server.
				if(remark == null || remark.equals("")){
					Toast.makeText(UserFeedbackActivity.this, R.string.feedbackisnull, Toast.LENGTH_SHORT).show();
					return;
				}
				if(ConstantUtil.personParse != null){
					userID = ConstantUtil.personParse.getId();
				}
				// Reset before each submission so that a timeout, which leaves info untouched, is
				// reported as a failed submission; the network-error toast appears only for codes
				// other than 0 and 1.
				info = 1;
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... arg0) {
						try {
							// The three middle arguments are sent as empty strings, and the phone
							// number may also be empty because it is never checked.
							info = PhoneAssistantWebService.setFeedBack(userID,remark,"","","",mobileno);
						} catch (SocketTimeoutException e) {
							e.printStackTrace();
						}
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						if(info == 0){
							// Only the feedback text is cleared on success; the phone number stays
							// for the next message.
							feedbacket.setText("");
							Toast.makeText(UserFeedbackActivity.this, R.string.setfeedbacksuccess, Toast.LENGTH_SHORT).show();		
						}else if(info == 1){
							Toast.makeText(UserFeedbackActivity.this, R.string.setfeedbackfail, Toast.LENGTH_SHORT).show();
						}else {
							Toast.makeText(UserFeedbackActivity.this, R.string.netexcption, Toast.LENGTH_SHORT).show();
						}
					}
				}.execute();
			}			
		});
	}
}
