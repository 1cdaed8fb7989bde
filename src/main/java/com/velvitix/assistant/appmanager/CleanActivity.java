/*
 * Lists the cache entries from CleanCache.appList and offers one-tap cleaning. The adapter gets a
 * separate list, mlistAppInfo, which is refreshed by clearing and refilling it from
 * CleanCache.appList when the handler receives message 0. The clean button calls oneKeyClean, then
 * getCacheInfo, then posts that message. When the activity is restarted, resetCache re-queries the
 * selected entry's size on the shared thread pool and then posts the same refresh.
 */
package com.velvitix.assistant.appmanager;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.TALREVEL.phoneAssistant.R;
import com.velvitix.assistant.SuperActivity;
import com.velvitix.assistant.adapter.CacheInfoAdapter;
import com.velvitix.assistant.model.CacheInfo;
import com.velvitix.assistant.util.CleanCache;
import com.velvitix.assistant.util.ConstantUtil;

import java.util.ArrayList;
import java.util.List;

public class CleanActivity extends SuperActivity {
  private ImageView back;
  private TextView titletv;
  private TextView oneKeyClean;
  private ListView listview = null;
  private CacheInfoAdapter browseAppAdapter;
  private List<CacheInfo> mlistAppInfo = null;
  private Handler handler;
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.browse_app_list);
    back = (ImageView) findViewById(R.id.back);
    back.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });
    titletv = (TextView) findViewById(R.id.titletv);
    titletv.setText("垃圾缓存");
    listview = (ListView) findViewById(R.id.listviewApp);  
    oneKeyClean = (TextView) findViewById(R.id.oneKey_clean_btn);  
    // A new instance always starts with this field null, so a fresh list is made; the adapter
    // works on this copy, not on CleanCache.appList itself.
    if(mlistAppInfo!=null){
      mlistAppInfo.clear();
    }else{
      mlistAppInfo = new ArrayList<CacheInfo>();
    }
    mlistAppInfo.addAll(CleanCache.appList);
    oneKeyClean.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        CleanCache.oneKeyClean(CleanActivity.this);
        CleanCache.getCacheInfo(CleanActivity.this);
        // The handler is assigned later in onCreate, but clicks are only delivered after onCreate
        // returns, so it is set by then.
        handler.sendEmptyMessage(0);
      }
    });
    
    browseAppAdapter = new CacheInfoAdapter(this);
    browseAppAdapter.setListAppInfo(mlistAppInfo);
    listview.setAdapter(browseAppAdapter);
    // Built on the main thread, so message 0 updates the adapter there even when it is sent from
    // the pool thread in resetCache.
    handler = new Handler(){
      @Override
      public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
        case 0:
          mlistAppInfo.clear();
          mlistAppInfo.addAll(CleanCache.appList);
          browseAppAdapter.notifyDataSetChanged();
          break;
        }
      }
    };
  }
  
  @Override
  protected void onRestart() {
    super.onRestart();
    resetCache();
  }
  
  public void resetCache(){
    ConstantUtil.getWebDataPool.submit(new Runnable() {
      public void run() {
        // Does nothing if no cache entry is selected.
        if(CleanCache.select_cache!=null){
          try {
            // Takes the entry's old size off the running total before its size is queried again.
            ConstantUtil.all_cachesize-=CleanCache.select_cache.getCachesize();
            CleanCache.queryPackageSize(CleanCache.select_cache,CleanActivity.this);
            // The refresh message is sent half a second after queryPackageSize returns.
            Thread.sleep(500);
            handler.sendEmptyMessage(0);
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }
    });
  }
  
}
