/*
 * Supplies list rows for a page of recommended apps, each showing icon, name, size and an
 * install-state label and button, with an optional checkbox mode for batch selection. On
 * construction the adapter registers itself in one static listener slot of ConstantUtil chosen by
 * the app type and top category, so download and install events reach it through the
 * AppStateListener callbacks. Those callbacks update the matching AppParse in the list and repaint
 * only that row through updateView, which needs the ListView passed to setmListView. Row clicks
 * open the detail screen, and the state button chooses open, install, a progress dialog or a
 * network-checked download from the label's current text.
 */
package com.velvitix.assistant.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.TALREVEL.phoneAssistant.R;
import com.velvitix.assistant.appdetail.AppDetailActivity;
import com.velvitix.assistant.event.AppDownloadEvent;
import com.velvitix.assistant.localdb.PhoneAssistantContentProvider;
import com.velvitix.assistant.log.MyLog;
import com.velvitix.assistant.model.AppParse;
import com.velvitix.assistant.service.AppStateListener;
import com.velvitix.assistant.util.Adapterutil;
import com.velvitix.assistant.util.ConstantUtil;
import com.velvitix.assistant.util.FunctionUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/***
 * 推荐适配器
 ***/

public class LeftPageAdapter extends BaseAdapter implements AppStateListener {
	/**
	 * Backing list held by reference, so the callbacks and click handlers change its entries in
	 * place; it may be null until set, and getCount and getView allow for that.
	 */
	private List<AppParse> appParseList;
	private LayoutInflater layoutInflater;
	/**
	 * Provider used by the deletion callback to reset a download record; that callback recreates
	 * it if it is null.
	 */
	private PhoneAssistantContentProvider pacp;
    private Context context;
    /**
     * When true, rows in install state 0 or 6 show a checkbox instead of the state label and
     * button.
     */
    private Boolean isShowCheckBox = false;
    /**
     * List that updateView uses to find the on-screen row; it must be set before any state
     * callback arrives.
     */
    private ListView mListView;
    /**
     * Cleared and refilled on each getmSelectList call, so a list returned earlier changes on the
     * next call.
     */
    private ArrayList<AppParse> mSelectList = new ArrayList<AppParse>();
    
	public LeftPageAdapter(Context context , long appTypeParentID , long topParentID) {
		this.context = context;
		layoutInflater = LayoutInflater.from(context);
		// The listener slot is static, so a later adapter built with the same type pair replaces
		// this one as the receiver of callbacks.
		setAppStateListener(appTypeParentID, topParentID);
		pacp = new PhoneAssistantContentProvider(context);
	}
	
	public void setmListView(ListView listView) {
        mListView = listView;
    }

	/**
	 * Only five type pairs map to a slot. Any other pair, such as game with APPLICATION_ALL,
	 * leaves every slot untouched, and this adapter then gets no callbacks.
	 */
	public void setAppStateListener(long appTypeParentID , long topParentID){
        if (appTypeParentID == ConstantUtil.TYPE_APPLICATION_PARENT) {
            if (topParentID == ConstantUtil.TOP_CHOICE_PARENT) {
                ConstantUtil.appPagejingpin_Listener = this;
            } else if (topParentID == ConstantUtil.TOP_XINRUI_PARENT) {
                ConstantUtil.appPagexinrui_Listener = this;
            } else if (topParentID == ConstantUtil.APPLICATION_ALL) {
                ConstantUtil.applicationall_Listener = this;
            }
        } else if (appTypeParentID == ConstantUtil.TYPE_GAME_PARENT) {
            if (topParentID == ConstantUtil.TOP_CHOICE_PARENT) {
                ConstantUtil.gamePagejingpin_Listener = this;
            } else if (topParentID == ConstantUtil.TOP_XINRUI_PARENT) {
                ConstantUtil.gamePagexinrui_Listener = this;
            }
        }
	}
	
	/*
	 * 构造方法
	 * @param context 上下文
	 * @param appParseList AppParse集合
	 */
    public LeftPageAdapter(Context context, List<AppParse> appParseList,
            long appTypeParentID , long topParentID) {
    	// Delegates inflater setup, listener registration and provider creation to the other
    	// constructor before storing the list.
    	this(context , appTypeParentID, topParentID);
        this.appParseList = appParseList;
    }

	public List<AppParse> getAppParseList() {
		return appParseList;
	}

	public void setAppParseList(List<AppParse> appParseList) {
		this.appParseList = appParseList;
	}
	
	/**
	 * Keeps entries that are both checked and in install state 0 or 6, the same states that get a
	 * checkbox in getView. A checked entry whose state has since changed is left out. For example,
	 * three checked entries in states 0, 6 and 2 yield a list of two.
	 */
	public ArrayList<AppParse> getmSelectList() {
        if (mSelectList != null && !mSelectList.isEmpty()) mSelectList.clear();
        int state;
        for (int i = 0; i < appParseList.size(); i++) {
            state = appParseList.get(i).getInstallStat();
            if (appParseList.get(i).isChecked()) {
                if (state == 0 || 6 == state) {
                    mSelectList.add(appParseList.get(i));
                }
            }
        }
        return mSelectList;
    }

    public void setmSelectList(ArrayList<AppParse> mSelectList) {
        this.mSelectList = mSelectList;
    }

    public Boolean getIsShowCheckBox() {
        return isShowCheckBox;
    }

    public void setIsShowCheckBox(Boolean isShowCheckBox) {
        this.isShowCheckBox = isShowCheckBox;
    }

	/*
	 * List集合元素的个数
	 */
	@Override
	public int getCount() {
		int count = 0;
		if (appParseList != null)
			count = appParseList.size();
		return count;
	}

	/*
	 * 根据位置返回List集合的对象
	 */
	@Override
	public Object getItem(int position) {
		return appParseList.get(position);
	}

	/*
	 * 根据位置获得对象的ID
	 */
	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an item's id shifts whenever the list changes.
		return position;
	}

	/*
	 * 得到view
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Viewholder viewholder;
		if (convertView == null) {
			// Inflated only when no recycled row is given; the holder stored as the tag lets
			// reused rows skip findViewById.
			convertView = layoutInflater.inflate(R.layout.item_general_software, null);
			viewholder = new Viewholder();
			viewholder.app_icon_imageView = (ImageView) convertView.findViewById(R.id.app_icon);
			viewholder.app_name = (TextView) convertView.findViewById(R.id.app_name);
			viewholder.app_size = (TextView) convertView.findViewById(R.id.app_size);
			viewholder.app_state = (TextView) convertView.findViewById(R.id.app_state_text);
			viewholder.download_button = (Button) convertView.findViewById(R.id.app_state_icon);
			viewholder.download = (LinearLayout) convertView.findViewById(R.id.download_layout);
			viewholder.appdetail = (RelativeLayout) convertView.findViewById(R.id.softwarn_item);
            viewholder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBoxSelect);
			convertView.setTag(viewholder);
		} else {
			viewholder = (Viewholder) convertView.getTag();
		}

		if (appParseList != null) {
			AppParse appParse = appParseList.get(position);
			if (appParse != null) {
				viewholder.app_state.setTag("text" + appParse.getId());
				viewholder.download_button.setTag("button"+appParse.getId());
				viewholder.app_name.setText(appParse.getName());
                viewholder.app_size.setText(Formatter.formatFileSize(context, appParse.getAppSize()));
                // Every branch sets all three visibilities because a recycled row keeps whatever
                // the previous row set.
                if(isShowCheckBox){
                    int state = appParse.getInstallStat();
                    if (state == 0 || 6 == state){
                        viewholder.checkBox.setVisibility(View.VISIBLE);
                        viewholder.app_state.setVisibility(View.GONE);
                        viewholder.download_button.setVisibility(View.GONE);
                        // The listener is replaced before setChecked, so the change event that
                        // setChecked fires writes into this position's item rather than the row's
                        // previous one.
                        viewholder.checkBox.setOnCheckedChangeListener(new SelectOnCheckedChangeListener(position));
                        viewholder.checkBox.setChecked(appParse.isChecked());
                    }else{
                        viewholder.checkBox.setVisibility(View.GONE);
                        viewholder.app_state.setVisibility(View.VISIBLE);
                        viewholder.download_button.setVisibility(View.VISIBLE);
                    }
                }else{
                    viewholder.checkBox.setVisibility(View.GONE);
                    viewholder.app_state.setVisibility(View.VISIBLE);
                    viewholder.download_button.setVisibility(View.VISIBLE);
                }
				ImageLoader.getInstance().displayImage(appParse.getIcon(),viewholder.app_icon_imageView);
				// Sets the label text and button from the install state; the download click
				// handler later reads this label text to decide what to do.
				Adapterutil.setAppState(context, viewholder.app_state, viewholder.download_button, appParse);
				viewholder.appdetail.setOnClickListener(new appdetailOnClick(position));
				// The whole download area and the button share the same behaviour, each with its
				// own handler bound to this position and holder.
				viewholder.download.setOnClickListener(new download_buttonOnClick(position,viewholder));
				viewholder.download_button.setOnClickListener(new download_buttonOnClick(position,viewholder));
		}
		}
		return convertView;
	}

	/* 
	 * 刷新界面 
	 * @param object 刷新APP对象实体
	 * @param delAppName 被删除APP的名称
	 */
	@Override
	public void keyPressProcess(Object object , String delAppName) {
		// An app object takes precedence: its local size and install state are copied to the first
		// entry with the same id. Otherwise the deleted app name is compared with each entry's
		// url. The first match has its file removed and its download paused, its stored record
		// reset to size 0 and not-installed, and its row repainted.
		if(appParseList != null){
			if(object != null){
				AppParse app = (AppParse)object;
				for(int i=0;i<appParseList.size();i++){
					if (appParseList.get(i).getId() == app.getId()) {
						appParseList.get(i).setLocalSize(app.getLocalSize());
						appParseList.get(i).setInstallStat(app.getInstallStat());
						updateView(i);
						break;
					}
				}
			}else if(delAppName != null){
				// Recreates the provider if it is absent before writing to it.
				if(pacp  == null){
					pacp = new PhoneAssistantContentProvider(context);
				}
				for(int i=0;i<appParseList.size();i++){
					if (FunctionUtil.compareAppName(appParseList.get(i).getUrl(), delAppName)) {
						AppDownloadEvent.delAppFilepauseDownload(appParseList.get(i));
						pacp.updateDownloadApp(appParseList.get(i).getId(), 0L, ConstantUtil.INSTALLSTAT_NOINSTALLSTAT);
						appParseList.get(i).setInstallStat(ConstantUtil.INSTALLSTAT_NOINSTALLSTAT);
						updateView(i);
						break;
					}
				}
			}
		}
	}

    @Override
    public void keyPressProcessState(String packageName, int processType) {
       if(appParseList != null){
            for(int i=0;i<appParseList.size();i++){
                // The match ignores case and is made against the trimmed package name; only the
                // first match gets processType as its install state.
                if (packageName.equalsIgnoreCase(appParseList.get(i).getPackageName().trim())) {
                    appParseList.get(i).setInstallStat(processType);
                    updateView(i);
                    break;
                }
            }
        }
    }
    
	/**
	 * Left empty, so this form of the callback has no effect on the list.
	 */
	@Override
	public void keyPressProcess(Object object, int processType, int position) {
		
	}
	
	/**
	 * Repaints a single row in place instead of refreshing the whole list. The child index is the
	 * item's distance from the first visible position plus one. For example, first visible 3 and
	 * item 5 give child 3. Nothing happens when the offset is below zero or when itemIndex+1
	 * exceeds the last visible position.
	 */
	private void updateView(int itemIndex) {
        int visibleFirstPosi = mListView.getFirstVisiblePosition();
        int visibleLastPosi = mListView.getLastVisiblePosition();
        int offset = itemIndex - visibleFirstPosi ;
        offset=offset+1;
    	if ((offset >= 0) && (itemIndex+1 <= visibleLastPosi)) {

	    	  MyLog.d("tyl8080", "====LeftPageAdapter==itemIndex======"+itemIndex);
	        	  View view = mListView.getChildAt(offset);
	              AppParse appParse = appParseList.get(itemIndex);
	              // Reads the holder that getView set as the row's tag, so the child found must be
	              // a row inflated by this adapter.
	              Adapterutil.setAppState(context, ((Viewholder) view.getTag()).app_state,
	                      ((Viewholder) view.getTag()).download_button, appParse);
    	} 

    }
	
	/**
	 * Caches one row's views and is stored as the row view's tag.
	 */
	static class Viewholder {
		ImageView app_icon_imageView;
		TextView app_name;
		TextView app_size;
		TextView app_state;
		Button download_button;
		LinearLayout download;
		RelativeLayout appdetail;
        CheckBox checkBox;
	}
	
	/**
	 * Keeps the position and holder captured when the row was bound and acts on
	 * appParseList.get(index) when clicked.
	 */
	private class download_buttonOnClick implements View.OnClickListener {
		int index;
		Viewholder viewholder;

		public download_buttonOnClick(int indexs,Viewholder viewholders) {
			index = indexs;
			viewholder = viewholders;
		}

		@Override
		public void onClick(View v) {
			// The action depends on the exact label strings written by Adapterutil.setAppState,
			// including the localized open and install strings.
			String TextContent = viewholder.app_state.getText().toString().trim();
			if(TextContent==null||"".equals(TextContent)){
				TextContent = "";
			}
			if (context.getString(R.string.open).equals(TextContent)) {
				AppDownloadEvent.openApp(context, appParseList.get(index));
			} else if (context.getString(R.string.install).equals(TextContent)) {
				AppDownloadEvent.installApp(context, appParseList.get(index));
			} else {
			    // These texts are checked before the download branch. A row showing a percentage
			    // or one of these labels opens the dialog and never starts another download.
			    if(TextContent.endsWith("%")
			            || TextContent.equals("下载中")
			            || TextContent.equals("等待")
			            || TextContent.equals("继续")) {
			        FunctionUtil.showDialog(context);
			    } else {
			        AppDownloadEvent.judgmentNetwork(context);
	                // A value of -1 shows the no-network tip, 1 starts the download at once, and 2
	                // first asks for confirmation with the traffic tip. Any other value does
	                // nothing.
	                int APN = FunctionUtil.getAPNType(context);
	                if (-1 == APN) {
	                    Toast.makeText(context, R.string.nonet_tips,
	                            Toast.LENGTH_SHORT).show();
	                } else if (1 == APN) {
	                    // The install state is set to downloading before the download call, and
	                    // the confirmation path does the same.
	                    appParseList.get(index).setInstallStat(ConstantUtil.INSTALLSTAT_DOWNLOADING);
	                    AppDownloadEvent.downloadApp(context, viewholder.app_state,
	                            viewholder.download_button,
	                            appParseList.get(index));
	                } else if (2 == APN) {
	                    final AlertDialog.Builder builder = new AlertDialog.Builder(
	                            context);
	                    builder.setTitle(R.string.tips);
	                    builder.setMessage(R.string.traffic_tips);
	                    builder.setPositiveButton(R.string.ok,
	                            new DialogInterface.OnClickListener() {

	                                @Override
	                                public void onClick(DialogInterface dialog,
	                                        int which) {
	                                    builder.create().dismiss();
	                                    appParseList.get(index)
	                                            .setInstallStat(ConstantUtil.INSTALLSTAT_DOWNLOADING);
	                                    AppDownloadEvent.downloadApp(context,
	                                            viewholder.app_state,
	                                            viewholder.download_button,
	                                            appParseList.get(index));
	                                }
	                            });
	                    builder.setNegativeButton(R.string.cancel,
	                            new DialogInterface.OnClickListener() {

	                                @Override
	                                public void onClick(DialogInterface dialog,
	                                        int which) {
	                                    builder.create().dismiss();
	                                }
	                            });
	                    builder.create().show();
	                }
			    }
			}
		}
	}
	
	/**
	 * Opens AppDetailActivity with the row's AppParse passed under the extra key "AppParse".
	 */
	private class appdetailOnClick implements View.OnClickListener {
		int index;

		public appdetailOnClick(int indexs) {
			index = indexs;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(context, AppDetailActivity.class);
			AppParse apparse = appParseList.get(index);
			intent.putExtra("AppParse", apparse);
			context.startActivity(intent);
		}
	}
	
    /**
     * Writes the checkbox state back to the item so getmSelectList and later rebinding see it.
     */
    private class SelectOnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener{
        private int position;
        public SelectOnCheckedChangeListener(int position){
            this.position = position;
        }
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            appParseList.get(position).setChecked(isChecked);
        }
        
    }
}
