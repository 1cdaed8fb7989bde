/*
 * Opens a screen listing the APK entries held in ConstantUtil.list_apk, with a back button that
 * closes it. The list is read once in onCreate, so the screen shows whatever the shared list holds
 * at that moment.
 */
package com.velvitix.assistant.appmanager;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.TALREVEL.phoneAssistant.R;
import com.velvitix.assistant.SuperActivity;
import com.velvitix.assistant.adapter.ApkListAdapter;
import com.velvitix.assistant.model.ApkInfo;
import com.velvitix.assistant.util.ConstantUtil;

import java.util.ArrayList;

public class ApkActivity extends SuperActivity {
  private ImageView back;
  private TextView titletv;
  private ListView listview = null;
  private ApkListAdapter ApkAdapter;
  private ArrayList<ApkInfo> mlistApkInfo = null;
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.apk_list);
    back = (ImageView) findViewById(R.id.back);
    back.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });
    titletv = (TextView) findViewById(R.id.titletv);
    titletv.setText("APK文件");
    listview = (ListView) findViewById(R.id.listviewApk);
    
    // The field points to the same list object as ConstantUtil.list_apk; nothing here copies it.
    mlistApkInfo=ConstantUtil.list_apk;
    ApkAdapter = new ApkListAdapter(this);
    ApkAdapter.setMlistApkInfo(mlistApkInfo);
    listview.setAdapter(ApkAdapter);
  }
}
