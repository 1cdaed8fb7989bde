/*
 * Shows the apps from FunctionUtil.getLocalUninstallAppList that are not yet in
 * ConstantUtil.white_list, and lets the user tick them and add them to the white list.
 * mProcessData is shared by the adapter, the add button and the handler, and each row's tick is
 * stored on its AppInfo through isChecked/setChecked. The add button saves each ticked app through
 * the content provider and to the in-memory white list. It then posts REFRESH_DATA, whose handler
 * rebuilds the list with lastls and redraws it. Apps just added drop out of the list because
 * lastls filters against white_list.
 */
package com.velvitix.assistant.appmanager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.TALREVEL.phoneAssistant.R;
import com.velvitix.assistant.SuperActivity;
import com.velvitix.assistant.localdb.PhoneAssistantContentProvider;
import com.velvitix.assistant.model.AppInfo;
import com.velvitix.assistant.util.ConstantUtil;
import com.velvitix.assistant.util.FunctionUtil;

import java.util.ArrayList;

public class AddWhiteListActivity extends SuperActivity {
  
  private TextView mPartsaddWhitelist;
  private ListView addwhiteview = null;
  private addwhiteListViewAdapter addwhiteAdapter;
  /**
   * Created in init(), which onCreate calls before any click handler can use it.
   */
  private PhoneAssistantContentProvider pacp = null;
  private ArrayList<AppInfo> mProcessData = null;
  private ImageView back;
  private TextView titletv;
  private final int REFRESH_DATA = 1;
  
  @SuppressLint("InflateParams")
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.addwhitelist_layout);
    
    init();
    
    mPartsaddWhitelist = (TextView) findViewById(R.id.parts_addwhitelist);
    addwhiteview = (ListView) findViewById(R.id.addwhiteview);
    addwhiteAdapter = new addwhiteListViewAdapter(this);
    addwhiteview.setAdapter(addwhiteAdapter);
    
    // getCount reads this field on every call and returns 0 while it is null, so filling it after
    // setAdapter is picked up when the list lays out.
    mProcessData = lastls();
    
    back = (ImageView) findViewById(R.id.back);
    back.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View arg0) {
        onBackPressed();
      }
    });
    titletv = (TextView) findViewById(R.id.titletv);
    titletv.setText(R.string.addwhitelist);
    FunctionUtil.setTypeface(titletv, AddWhiteListActivity.this);
    
    
    mPartsaddWhitelist.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View arg0) {
        for(int i=0;i<mProcessData.size();i++){
          if(mProcessData.get(i).isChecked()){
            if(mProcessData.get(i) != null){
              pacp.insertWhite(mProcessData.get(i));
              ConstantUtil.white_list.add(mProcessData.get(i));
            }
          }
          
        }
        // Posts a message to the handler instead of reloading here, so the list is rebuilt by the
        // handler on the thread that created it.
        mHandler.sendEmptyMessage(REFRESH_DATA);
      }
    });
  }
  
  private Handler mHandler = new Handler(){
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
      case REFRESH_DATA:
        // Builds a new list rather than editing the old one, so ticks on apps that were not added
        // are replaced by whatever isChecked reports on the newly loaded objects.
        mProcessData = lastls();
        addwhiteAdapter.notifyDataSetChanged();
        break;
      }
    }
  };

  
  private void init() {
    pacp = new PhoneAssistantContentProvider(this);
  }

  /**
   * @return last all , has remove the white list data
   */
  public ArrayList<AppInfo> lastls(){
    ArrayList<AppInfo> ap1 = FunctionUtil.getLocalUninstallAppList(this);
    ArrayList<AppInfo> ap;
    ap = new ArrayList<AppInfo>() ;
    for(int j=0;j<ap1.size();j++){
      if(iscontains(ap1.get(j).getPackageName())==false){
        ap.add(ap1.get(j));
      }
    }
    return ap;
  }
  /**
   * @param pname the pakcagename want to determine whether is a white
   * @return if it is ,true . vice vera , false
   */
  private boolean iscontains(String pname) {
    boolean flag = false;
    for(AppInfo appInfo : ConstantUtil.white_list){
      if(appInfo.getPackageName().equals(pname)){
        flag = true;
      }
    }
    return flag;
  }

  /**
   * Cached in each row's tag so recycled rows reuse their child views instead of looking them up
   * again.
   */
  static class ViewHolder {
    public ImageView appIcon;
    public TextView appName;
    public CheckBox selectCheckBox;
    public RelativeLayout rl;
  }

  private class addwhiteListViewAdapter extends BaseAdapter {

    private LayoutInflater mInflater;

    public addwhiteListViewAdapter(Context ctx) {
      mInflater = LayoutInflater.from(ctx);
    }

    @Override
    public int getCount() {
      return mProcessData == null ? 0 : mProcessData.size();
    }

    @Override
    public Object getItem(int arg0) {
      return null;
    }

    @Override
    public long getItemId(int position) {
      // Row ids are simply positions in mProcessData.
      return position;
    }

    @SuppressLint("ViewHolder")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
      final ViewHolder holder;
      if (convertView == null) {
        convertView = mInflater.inflate(R.layout.item_for_addtowhite_listview,
            null);
        holder = new ViewHolder();
        holder.appIcon = (ImageView) convertView.findViewById(R.id.white_appicon);
        holder.appName = (TextView) convertView.findViewById(R.id.white_appname);
        holder.selectCheckBox = (CheckBox) convertView.findViewById(R.id.white_checkbox);
        holder.rl = (RelativeLayout) convertView.findViewById(R.id.addwhite_detail);
        convertView.setTag(holder);
      } else {
        holder = (ViewHolder) convertView.getTag();
      }
      holder.appIcon.setImageDrawable(mProcessData
          .get(position).getAppIcon());
      holder.appName.setText(mProcessData.get(position)
          .getAppName());
      // The listener is replaced before setChecked. Otherwise a recycled row's old listener, bound
      // to another position, would write this row's state into the wrong AppInfo.
      holder.selectCheckBox
          .setOnCheckedChangeListener(new SelectOnCheckedChangeListener(position));
      holder.selectCheckBox.setChecked(mProcessData.get(position).isChecked());
      // Tapping anywhere on the row flips the checkbox, which fires SelectOnCheckedChangeListener
      // and updates the model before the redraw.
      holder.rl.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if(holder.selectCheckBox.isChecked()){
            holder.selectCheckBox.setChecked(false);
          }else{
            holder.selectCheckBox.setChecked(true);
          }
          addwhiteListViewAdapter.this.notifyDataSetChanged();
        }
      });
      return convertView;
    }

    private class SelectOnCheckedChangeListener implements
        CompoundButton.OnCheckedChangeListener {

      /**
       * Fixed when the row is bound; the row is rebound with a new listener whenever it is reused.
       */
      private int position;

      public SelectOnCheckedChangeListener(int position) {
        this.position = position;
      }

      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        mProcessData.get(position)
            .setChecked(isChecked);
      }
    }

  }
}
