/*
 * Base activity that registers each created instance with the application so that closeApp can
 * finish it.
 */
package com.velvitix.assistant;

import android.app.Activity;
import android.os.Bundle;

public class SuperActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (MyApplication.getInstance()!=null) {
			MyApplication.getInstance().addActivity(this);
		}
	}
}
