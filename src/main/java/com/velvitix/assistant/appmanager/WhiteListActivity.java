/*
 * Shows the apps in the shared whitelist (ConstantUtil.white_list) as rows with an icon and a
 * name, and lets the user remove one after a confirm dialog. A removal deletes the package from
 * the local content provider, then removes the same index from the shared in-memory list, so the
 * two stay in step. A REFRESH_DATA message on the handler points the adapter at the shared list
 * again and redraws it. The title button opens AddWhiteListActivity, and onRestart posts the same
 * refresh, so changes made there show up on return.
 */
package com.velvitix.assistant.appmanager;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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

public class WhiteListActivity extends SuperActivity{
	private ImageView back;
	private TextView mPartsWhitelist;
	private ListView whiteview;	
	private WhiteViewAdapter whiteviewadapter;
	private ArrayList<AppInfo> mWhiteData=null;
	/**
	 * Holds the same list object as ConstantUtil.white_list rather than a copy, so a removal from
	 * the shared list changes what the adapter draws.
	 */
	private ArrayList<AppInfo> initWhiteData=null;
	/**
	 * Created in init() and used only to delete a package from stored whitelist data when a
	 * removal is confirmed.
	 */
	private PhoneAssistantContentProvider pacp=null;
	private TextView titletv;
	private final int REFRESH_DATA=1;
	@SuppressLint("HandlerLeak")
	private Handler mHandler=new Handler(){
		// The handler is built with no looper argument, so it binds to the looper of the thread
		// that creates the activity, and the adapter is notified on that thread.
		public void handleMessage(android.os.Message msg) {
			switch(msg.what){
			case REFRESH_DATA:
				initWhiteData = ConstantUtil.white_list;
				whiteviewadapter.notifyDataSetChanged();
			break;
		}
		};
	};
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.whitelist_layout);
		// Runs before the adapter is attached, so pacp exists before any row's delete button can
		// be pressed.
		init();
		mPartsWhitelist=(TextView)this.findViewById(R.id.parts_whitelist);
		whiteview=(ListView)this.findViewById(R.id.whiteview);
		whiteviewadapter=new WhiteViewAdapter(this);
		whiteview.setAdapter(whiteviewadapter);
		// getCount treats a null list as zero rows, so the adapter can be attached before this
		// reference is set.
		initWhiteData=ConstantUtil.white_list;
		back = (ImageView) this.findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
		titletv=(TextView)this.findViewById(R.id.titletv);
		titletv.setText(R.string.whitelist);
		FunctionUtil.setTypeface(titletv, this);
		// The add screen is a separate activity, and returning from it goes through onRestart,
		// which refreshes this list.
		mPartsWhitelist.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent iaddwhitelist=new Intent(WhiteListActivity.this,AddWhiteListActivity.class);
				startActivity(iaddwhitelist);
				
			}
		});
		
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// onRestart runs when the activity comes back after being stopped, so edits made on
		// another screen reach the adapter here.
		mHandler.sendEmptyMessage(REFRESH_DATA);
	}

	private void init() {
		pacp=new PhoneAssistantContentProvider(this);
	}

	private class WhiteViewAdapter extends BaseAdapter{
		private LayoutInflater mInflater;
		public WhiteViewAdapter(Context context){
			mInflater = LayoutInflater.from(context);
		}
		@Override
		public int getCount() {			
			// A null list gives an empty ListView instead of an exception.
			return initWhiteData==null? 0:initWhiteData.size(); 
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			// The row position doubles as its id.
			return arg0;
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup arg2) {
			// View-holder pattern: a recycled row keeps its child views in its tag, so
			// findViewById runs only when a row is first inflated.
			ListViewHolder holder = null;
	        if (convertView == null) {
	            convertView = mInflater.inflate(R.layout.item_for_white_listview,null);
	            holder = new ListViewHolder();
	            holder.appIcon = (ImageView) convertView.findViewById(R.id.wall_icon);
	            holder.appName = (TextView) convertView.findViewById(R.id.wall_name);
	            holder.state=(TextView) convertView.findViewById(R.id.wall_state);
	            holder.rl=(RelativeLayout)convertView.findViewById(R.id.wall_detail);
	            convertView.setTag(holder);
	        } 
	        else {
	            holder = (ListViewHolder) convertView.getTag();
	        }
	        // Icon and name come from the list entry at this position each time the row is bound,
	        // because a recycled view may show a different app.
	        Drawable d=initWhiteData.get(position).getAppIcon();
	        holder.appIcon.setImageDrawable(d);
	        holder.appName.setText(initWhiteData.get(position).getAppName());
	        // The listener captures this bind's position, and the dialog removes that index from
	        // the shared list.
	        holder.state.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// Name and package are read when the button is tapped, and the confirm button
					// then uses these captured values.
					final String aname=initWhiteData.get(position).getAppName();
					final String pname=initWhiteData.get(position).getPackageName();
					AlertDialog.Builder dia=new AlertDialog.Builder(WhiteListActivity.this);
					dia.setTitle("确定将"+aname+"移除白名单？")
					.setNegativeButton("取消", new DialogInterface.OnClickListener() {						
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
						}
					})
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {						
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							// Deletes the stored entry by package name first, then drops the same
							// position from the shared list so stored and in-memory data agree.
							pacp.deleteWhiteApp(pname);
							ConstantUtil.white_list.remove(position);
							// Re-reads the list and redraws the rows.
							mHandler.sendEmptyMessage(REFRESH_DATA);
						}
					}).show();
				}
			});
	        return convertView;
		}
	}
    /**
     * Caches one row's child views so rebinding a recycled row skips view lookups.
     */
    private class ListViewHolder {
        public ImageView appIcon;
        public TextView appName,state;
        public RelativeLayout rl;
	}
}
