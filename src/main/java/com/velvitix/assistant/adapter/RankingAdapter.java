/*
 * Binds AppParse items to list rows and keeps each row's download state in step with service
 * callbacks. getView fills a holder for the current Adapter_Type, draws the state label and button
 * through Adapterutil.setAppState, and attaches new listeners that capture the row position.
 * Download taps pick their action from the label text and then from FunctionUtil.getAPNType. The
 * AppStateListener methods change the matching item in appParseList and redraw only its visible
 * row through updateView, which needs setmListView to have been called first. In select mode,
 * checkbox changes are written into the items, and getmSelectList collects them from there.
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

/**
 * List adapter for app rows with two layouts chosen by Adapter_Type (1 or 2), an optional
 * multi-select mode, and in-place refresh of download state when service callbacks arrive.
 */
public class RankingAdapter extends BaseAdapter implements AppStateListener {

    /**
     * Shared by getView, the click listeners and the state callbacks. The setter stores the
     * caller's list reference without copying it, so changes made here to install state or checked
     * flags land on the caller's own objects.
     */
    private List<AppParse> appParseList;
    private LayoutInflater layoutInflater;
    private Context context;
    /**
     * Used by keyPressProcess to reset the stored download record of an app whose file was
     * deleted.
     */
    private PhoneAssistantContentProvider pacp;

    /**
     * Defaults to 0, and with 0 getView binds nothing. It must be set before the first getView and
     * left unchanged while rows exist, because both getView and updateView cast the row tag
     * according to its value.
     */
    private int Adapter_Type;
    /**
     * Read by updateView to locate rows on screen. Neither constructor sets it, so setmListView
     * must be called before any state callback arrives.
     */
    private ListView mListView;
    public void setmListView(ListView mListView) {
        this.mListView = mListView;
    }


    /**
     * This is a boxed Boolean that getView auto-unboxes, so passing null to setIsShowCheckBox
     * makes the next bind throw.
     */
    private Boolean isShowCheckBox = false;

    /**
     * Reused result list for getmSelectList. Callers get this same object back each time, so a
     * reference kept from an earlier call is changed by the next call.
     */
    private ArrayList<AppParse> mSelectList = new ArrayList<AppParse>();

    public RankingAdapter(Context context) {
        this.context = context;
        this.layoutInflater = LayoutInflater.from(context);
        this.pacp = new PhoneAssistantContentProvider(context);
        // Registers this adapter as ConstantUtil.hotsellListener, so the most recently constructed
        // instance replaces any earlier one as the receiver of those callbacks.
        ConstantUtil.hotsellListener = this;
    }

    public RankingAdapter(Context context, List<AppParse> appParseList) {
        this(context);
        this.appParseList = appParseList;
    }

    public List<AppParse> getAppParseList() {
        return appParseList;
    }

    public void setAppParseList(List<AppParse> appParseList) {
        this.appParseList = appParseList;
    }

    public int getAdapter_Type() {
        return Adapter_Type;
    }

    public void setAdapter_Type(int adapter_Type) {
        Adapter_Type = adapter_Type;
    }

    /**
     * Rebuilds the selection on every call from checked items whose install state is 0 or 6, the
     * same states that show a checkbox in getView. The same list object is returned and cleared
     * next time. appParseList must be set before calling.
     */
    public ArrayList<AppParse> getmSelectList() {
        // Clearing first means an item that has been unchecked since the previous call drops out,
        // and an item that is still checked is not added a second time.
        if(mSelectList!= null && !mSelectList.isEmpty()){
            mSelectList.clear();
        }
        // For example, three checked items in states 0, 1 and 6 give a selection of the first and
        // the third. An unchecked item in state 0 is left out.
        for(int i = 0 ; i< appParseList.size();i++){
            int state = appParseList.get(i).getInstallStat();
            if(appParseList.get(i).isChecked()){
                if((state==0 || 6 ==state)){
                    mSelectList.add(appParseList.get(i));
                }
            }
        }
        return mSelectList;
    }

    /**
     * The list passed here is the one the next getmSelectList call clears and refills.
     */
    public void setmSelectList(ArrayList<AppParse> mSelectList) {
        this.mSelectList = mSelectList;
    }

    public Boolean getIsShowCheckBox() {
        return isShowCheckBox;
    }

    public void setIsShowCheckBox(Boolean isShowCheckBox) {
        this.isShowCheckBox = isShowCheckBox;
    }


    @Override
    public int getCount() {
        // Stays 0 while no list is set, so the ListView can be attached before the data arrives.
        int count = 0;
        if (appParseList != null){
            count = appParseList.size();
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        // Unlike getCount, this has no null guard, so appParseList must be set before it is
        // called.
        return appParseList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position, not the app id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Final copy of the position, captured by the checkbox listener built below.
        final int index = position;
        // Only types 1 and 2 bind a row. With any other type the recycled view is returned
        // unchanged, or null if there was none.
        if (Adapter_Type == 1) {
            User_ViewHolder user_ViewHolder;
            if (convertView == null) {
                user_ViewHolder = new User_ViewHolder();
                // Inflating with a null parent means the root layout parameters from the row XML
                // are not applied to the new view.
                convertView = layoutInflater.inflate(R.layout.item_user_recommendation_listview, null);
                user_ViewHolder.itemLayout=(RelativeLayout)convertView.findViewById(R.id.itam_detail);
                user_ViewHolder.download_layout=(RelativeLayout)convertView.findViewById(R.id.linearlayout_out_3);
                user_ViewHolder.appIcon = (ImageView)convertView.findViewById(R.id.app_icon);
                user_ViewHolder.appName = (TextView)convertView.findViewById(R.id.app_name);
                user_ViewHolder.appSize = (TextView)convertView.findViewById(R.id.app_size);
                user_ViewHolder.appType = (TextView)convertView.findViewById(R.id.app_type);
                user_ViewHolder.appPrice=(TextView)convertView.findViewById(R.id.app_price);
                user_ViewHolder.downloadicon=(Button)convertView.findViewById(R.id.download_img);
                user_ViewHolder.checkBox = (CheckBox)convertView.findViewById(R.id.checkBoxSelect);
                user_ViewHolder.recommNum= (TextView) convertView.findViewById(R.id.recommNum);
                user_ViewHolder.unRecommNum= (TextView) convertView.findViewById(R.id.unRecommNum);

                // The holder is stored as the view's tag. updateView later reads this tag back to
                // reach the row's label and button without a new lookup.
                convertView.setTag(user_ViewHolder);
            } else {
                user_ViewHolder = (User_ViewHolder) convertView.getTag();
            }
            // If no list is set, a freshly inflated row is returned without any data bound to it.
            if (appParseList != null) {
                AppParse appParse = appParseList.get(position);
                // A null item leaves a recycled row showing the previous item's content and
                // listeners.
                if (appParse!=null) {

                    // The tags are set again on every bind because a recycled view may still carry
                    // another app's id.
                    user_ViewHolder.appPrice.setTag("text"+appParse.getId());
                    user_ViewHolder.downloadicon.setTag("button"+appParse.getId());

                    user_ViewHolder.appName.setText(appParse.getName());
                    // Formatter turns the byte count into a short readable size string with a unit
                    // suited to the context's locale.
                    user_ViewHolder.appSize.setText(Formatter.formatFileSize(context,appParse.getAppSize()));
                    // Each count is concatenated with an empty string so that setText receives
                    // text. Passing the int directly would make setText treat it as a string
                    // resource id.
                    user_ViewHolder.recommNum.setText(appParse.getRecommNum() + "");
                    user_ViewHolder.unRecommNum.setText(appParse.getUnRecommNum() + "");

                    // In select mode only items in state 0 or 6 trade the price label and button
                    // for a checkbox. Rows in any other state keep the normal controls.
                    if(isShowCheckBox){
                        // The install state decides whether this row can be selected. The same
                        // states, 0 and 6, are the ones getmSelectList accepts.
                        int state = appParse.getInstallStat();
                        if(state == 0 || 6 ==state){
                            user_ViewHolder.checkBox.setVisibility(View.VISIBLE);
                            user_ViewHolder.appPrice.setVisibility(View.GONE);
                            user_ViewHolder.downloadicon.setVisibility(View.GONE);
                            // The new listener must be attached before setChecked. Otherwise the
                            // old listener from a recycled row would write this item's checked
                            // value into the previous row's item. In this order the callback only
                            // writes back the value it already holds.
                            user_ViewHolder.checkBox.setOnCheckedChangeListener(new SelectOnCheckedChangeListener(index));
                            user_ViewHolder.checkBox.setChecked(appParse.isChecked());
                        }else{
                            user_ViewHolder.checkBox.setVisibility(View.GONE);
                            user_ViewHolder.appPrice.setVisibility(View.VISIBLE);
                            user_ViewHolder.downloadicon.setVisibility(View.VISIBLE);
                        }
                    }else{
                        user_ViewHolder.checkBox.setVisibility(View.GONE);
                        user_ViewHolder.appPrice.setVisibility(View.VISIBLE);
                        user_ViewHolder.downloadicon.setVisibility(View.VISIBLE);
                    }

                    // The icon tag is a fixed prefix followed by the app name. No code in this
                    // class reads it back.
                    user_ViewHolder.appIcon.setTag("Fragment3:"+appParse.getName());
                    // displayImage runs on every bind, so a reused row has its previous image
                    // replaced by this item's icon.
                    ImageLoader.getInstance().displayImage(appParse.getIcon(), user_ViewHolder.appIcon);
                    // setAppState sets the label text that the download click handler later reads
                    // to pick its action.
                    Adapterutil.setAppState(context, user_ViewHolder.appPrice, user_ViewHolder.downloadicon, appParse);
                    // Listeners are rebuilt on every bind so that the captured position follows
                    // the item now shown in the recycled view.
                    user_ViewHolder.itemLayout.setOnClickListener(new appdetailOnClick(position));
                    // The whole download area and the button each get their own listener with the
                    // same position and holder, so a tap on either one runs the same action.
                    user_ViewHolder.download_layout.setOnClickListener(new download_iconOnClick(position, user_ViewHolder));
                    user_ViewHolder.downloadicon.setOnClickListener(new download_iconOnClick(position, user_ViewHolder));
                }
            }
        } else if (Adapter_Type == 2) {
            Viewholder viewholder;
            if (convertView == null) {
                viewholder = new Viewholder();
                // Type 2 inflates a different layout with its own holder class. A row inflated
                // under one type cannot be rebound under the other.
                convertView = layoutInflater.inflate(R.layout.item_general_software, null);
                viewholder.app_icon_imageView = (ImageView)convertView.findViewById(R.id.app_icon);
                viewholder.app_name = (TextView)convertView.findViewById(R.id.app_name);
                viewholder.app_size = (TextView)convertView.findViewById(R.id.app_size);
                viewholder.app_state = (TextView)convertView.findViewById(R.id.app_state_text);
                viewholder.download_button=(Button)convertView.findViewById(R.id.app_state_icon);
                viewholder.download_layout=(LinearLayout)convertView.findViewById(R.id.download_layout);
                viewholder.appdetail= (RelativeLayout) convertView.findViewById(R.id.softwarn_item);
                viewholder.checkBox = (CheckBox)convertView.findViewById(R.id.checkBoxSelect);
                convertView.setTag(viewholder);
            } else {
                viewholder = (Viewholder) convertView.getTag();
            }
            if (appParseList != null) {
                AppParse appParse = appParseList.get(position);
                if (appParse != null) {
                    // As with type 1, the id-carrying tags are rewritten on every bind so that a
                    // recycled row is tagged with the item it now shows.
                    viewholder.app_state.setTag("text"+appParse.getId());
                    viewholder.download_button.setTag("button"+appParse.getId());
                    viewholder.app_name.setText(appParse.getName());
                    viewholder.app_size.setText(Formatter.formatFileSize(context,appParse.getAppSize()));
                    // This is the same select-mode rule as type 1: only states 0 and 6 swap the
                    // label and button for the checkbox, and the listener is attached before
                    // setChecked.
                    if(isShowCheckBox){
                        int state = appParse.getInstallStat();
                        if(state == 0 || 6 ==state){
                            viewholder.checkBox.setVisibility(View.VISIBLE);
                            viewholder.app_state.setVisibility(View.GONE);
                            viewholder.download_button.setVisibility(View.GONE);
                            viewholder.checkBox.setOnCheckedChangeListener(new SelectOnCheckedChangeListener(index));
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
                    // Unlike type 1, this branch sets no tag on the icon.
                    ImageLoader.getInstance().displayImage(appParse.getIcon(), viewholder.app_icon_imageView);
                    Adapterutil.setAppState(context, viewholder.app_state, viewholder.download_button, appParse);
                    viewholder.appdetail.setOnClickListener(new appdetailOnClick(position));
                    // Both the download area and the button are wired, with the handler that reads
                    // app_state rather than appPrice.
                    viewholder.download_layout.setOnClickListener(new download_buttonOnClick(position,viewholder));
                    viewholder.download_button.setOnClickListener(new download_buttonOnClick(position, viewholder));

                }
            }
        }
        // With type 1 the ViewHolder tag is User_ViewHolder and with type 2 it is Viewholder.
        // updateView casts according to the same rule.
        return convertView;
    }

    /**
     * Holds the type-1 row widgets found once at inflation, so a rebind does not repeat the
     * findViewById calls.
     */
    static class User_ViewHolder {
        RelativeLayout itemLayout;
        RelativeLayout download_layout;
        ImageView appIcon;
        TextView appName;
        TextView appSize;
        TextView appType;
        TextView appPrice;
        Button downloadicon;
        CheckBox checkBox;
        TextView recommNum;
        TextView unRecommNum;
    }

    /**
     * Type-2 counterpart of User_ViewHolder. Here download_layout is a LinearLayout and the state
     * label is app_state.
     */
    static class Viewholder {
        ImageView app_icon_imageView;
        TextView app_name;
        TextView app_size;
        TextView app_state;
        Button download_button;
        CheckBox checkBox;
        RelativeLayout appdetail;
        LinearLayout download_layout;
    }

    /**
     * Opens the detail screen for the item at the bound position and passes the whole AppParse
     * object as the "AppParse" extra. For putExtra to accept it, AppParse must be Serializable or
     * Parcelable.
     */
    private class appdetailOnClick implements View.OnClickListener{
        int index;
        public appdetailOnClick(int indexs) {
            this.index=indexs;
        }
        public void onClick(View v) {
            Intent intent =new Intent();
            intent.setClass(context,AppDetailActivity.class);
            // The index is resolved at click time, so if the list was replaced after binding, the
            // item now at that index is the one opened.
            AppParse apparse=appParseList.get(index);
            intent.putExtra("AppParse",apparse);
            context.startActivity(intent);

        }
    }

    /**
     * Click handler for type-1 rows. The action is chosen from the text currently shown in
     * appPrice, not from the item's stored state.
     */
    private class download_iconOnClick implements View.OnClickListener {
        /**
         * Position and holder captured when the row was bound. The holder gives access to the
         * label and button that are passed on to downloadApp.
         */
        int index;
        User_ViewHolder user_ViewHolder;

        public download_iconOnClick(int indexs, User_ViewHolder viewholders) {
            this.index = indexs;
            this.user_ViewHolder = viewholders;
        }

        public void onClick(View v) {
            String textContent = user_ViewHolder.appPrice.getText().toString().trim();
            if(textContent==null||"".equals(textContent)){
                textContent="";
            }
            // "Open" and "install" labels act on the item directly, and neither checks the
            // network.
            if(context.getString(R.string.open).equals(textContent)){
                AppDownloadEvent.openApp(context, appParseList.get(index));
            } else if (context.getString(R.string.install).equals(textContent)) {
                AppDownloadEvent.installApp(context, appParseList.get(index));
            } else {
                // A label ending in "%" or equal to one of the listed in-progress words sends the
                // click to FunctionUtil.showDialog. Only other labels start a new download.
                if (!textContent.endsWith("%") && !textContent.equals("下载中") && !textContent.equals("等待") && !textContent.equals("继续")) {
                    // judgmentNetwork runs before the network type is read. Its result is not used
                    // here, and the branches below depend only on getAPNType.
                    AppDownloadEvent.judgmentNetwork(context);

                    // -1 shows the no-network toast, 1 downloads at once, and 2 downloads only
                    // after the dialog is confirmed. Any other value does nothing.
                    int netType = FunctionUtil.getAPNType(context);
                    if (-1 == netType){
                        Toast.makeText(context, R.string.nonet_tips, Toast.LENGTH_SHORT).show();
                    }else if (1 == netType){
                        // Setting state 1 before downloading takes the item out of the 0/6 states,
                        // so it no longer offers a checkbox and getmSelectList leaves it out.
                        appParseList.get(index).setInstallStat(ConstantUtil.INSTALLSTAT_DOWNLOADING);
                        AppDownloadEvent.downloadApp(context,user_ViewHolder.appPrice, user_ViewHolder.downloadicon, appParseList.get(index));
                    }else if (2 == netType) {
                        // The builder is declared final so that both button callbacks can
                        // reference it.
                        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(R.string.tips);
                        builder.setMessage(R.string.traffic_tips);
                        //点击确定按钮处理事件
                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                builder.create().dismiss();
                                // The index captured at click time is used again when the user
                                // confirms, so the item must still be at that position when the
                                // dialog is answered.
                                appParseList.get(index).setInstallStat(ConstantUtil.INSTALLSTAT_DOWNLOADING);
                                AppDownloadEvent.downloadApp(context,
                                        user_ViewHolder.appPrice,
                                        user_ViewHolder.downloadicon,
                                        appParseList.get(index));
                            }
                        });
                        //点击取消按钮处理事件
                        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                builder.create().dismiss();
                            }
                        });
                        //创建并显示对话框
                        builder.create().show();
                    }
                }else{
                    // A tap on a row whose label shows progress or one of the listed words only
                    // opens the shared dialog and never starts a second download.
                    FunctionUtil.showDialog(context);
                }
            }

        }
    }
    /**
     * Click handler for type-2 rows, with the same rules as download_iconOnClick except that an
     * "等待" label is also sent to showDialog.
     */
    private class download_buttonOnClick implements View.OnClickListener {
        int index;
        Viewholder viewholder;

        /**
         * Same captured-position scheme as download_iconOnClick, but built on the type-2 holder.
         */
        public download_buttonOnClick(int indexs, Viewholder viewholders) {
            this.index = indexs;
            this.viewholder = viewholders;
        }

        public void onClick(View v) {
            // The text of app_state, written by setAppState at bind time and again by updateView,
            // decides the action.
            String textContent = viewholder.app_state.getText().toString().trim();
            if(textContent==null||"".equals(textContent)){
                textContent="";
            }
            if (context.getString(R.string.open).equals(textContent)) {
                AppDownloadEvent.openApp(context, appParseList.get(index));
            } else if (context.getString(R.string.install).equals(textContent)) {
                AppDownloadEvent.installApp(context, appParseList.get(index));
            } else if (!textContent.endsWith("%") && !textContent.equals("下载中") && !textContent.equals("等待")
                    && !textContent.equals("继续")) {
                // The network handling follows the type-1 handler: -1 shows a toast, 1 starts at
                // once, and 2 waits for confirmation.
                AppDownloadEvent.judgmentNetwork(context);
                int netType = FunctionUtil.getAPNType(context);
                if (-1 == netType){
                    Toast.makeText(context, R.string.nonet_tips, Toast.LENGTH_SHORT).show();
                }else if (1 == netType){
                    appParseList.get(index).setInstallStat(ConstantUtil.INSTALLSTAT_DOWNLOADING);
                    AppDownloadEvent.downloadApp(context,viewholder.app_state, viewholder.download_button, appParseList.get(index));
                }else if (2 == netType){
                    final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(R.string.tips);
                    builder.setMessage(R.string.traffic_tips);
                    //点击确定按钮处理事件
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            builder.create().dismiss();
                            appParseList.get(index).setInstallStat(ConstantUtil.INSTALLSTAT_DOWNLOADING);
                            AppDownloadEvent.downloadApp(context, viewholder.app_state, viewholder.download_button, appParseList.get(index));
                        }
                    });
                    //点击取消按钮处理事件
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            builder.create().dismiss();
                        }
                    });
                    //创建并显示对话框
                    builder.create().show();
                }
            }else{
                // Rows already in progress go to the shared dialog instead of starting a new
                // download.
                FunctionUtil.showDialog(context);
            }
        }
    }


    /**
     * Copies the checkbox state into the item at the position captured at bind time.
     * getmSelectList later reads that stored flag.
     */
    private class SelectOnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener{
        /**
         * Position captured at bind time. Each rebind attaches a new listener, so the position
         * follows the item the recycled row now shows.
         */
        private int position;
        public SelectOnCheckedChangeListener(int position){
            this.position = position;
        }
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The flag is kept in the item rather than in the view, so it survives scrolling and
            // is restored by setChecked at the next bind.
            appParseList.get(position).setChecked(isChecked);
        }
    }

    @Override
    public void keyPressProcess(Object object, String delAppName) {
        // Handles two kinds of callback: an AppParse carrying new progress and state, or the name
        // of a deleted app file. A non-null object wins, and delAppName is then ignored.
        if (appParseList != null && !appParseList.isEmpty()) {
            if (object != null) {
                // The object is cast without a type check, so callers must pass an AppParse.
                AppParse app = (AppParse) object;
                for (int i = 0; i < appParseList.size(); i++) {
                    // The first item with the same id gets the new local size and install state,
                    // and the loop stops there.
                    if (appParseList.get(i).getId() == app.getId()) {
                        appParseList.get(i).setLocalSize(app.getLocalSize());
                        appParseList.get(i).setInstallStat(app.getInstallStat());
                        updateView(i);
                        break;
                    }
                }
            } else if (delAppName != null) {
                // Recreated when null before the stored records are written.
                if (pacp == null)
                    pacp = new PhoneAssistantContentProvider(context);
                // Every item whose URL matches delAppName is reset, not only the first one.
                for (int i = 0; i < appParseList.size(); i++) {
                    // compareAppName matches the deleted name against each item's download URL
                    // rather than its package name.
                    if (FunctionUtil.compareAppName(appParseList.get(i).getUrl(),
                            delAppName)) {
                        // Pauses the download and deletes the item's file before the stored record
                        // is reset.
                        AppDownloadEvent.delAppFilepauseDownload(appParseList.get(i));
                        // The stored download record goes back to size 0 and state 0, which
                        // matches the in-memory state set on the next line.
                        pacp.updateDownloadApp(appParseList.get(i).getId(), 0L, ConstantUtil.INSTALLSTAT_NOINSTALLSTAT);
                        appParseList.get(i).setInstallStat(ConstantUtil.INSTALLSTAT_NOINSTALLSTAT);
                        updateView(i);
                    }
                }
            }
        }
    }

    /**
     * Per-position callbacks are ignored by this adapter.
     */
    @Override
    public void keyPressProcess(Object object, int processType, int position){

    }

    @Override
    public void keyPressProcessState(String packageName ,int processType){
        // packageName must not be null, and every item needs a package name, because both are
        // dereferenced in the comparison below.
        if(appParseList!=null &&!appParseList.isEmpty()){
            for(int i=0;i<appParseList.size();i++){
                // For example, a callback for "Example.App" matches an item whose package name is
                // " example.app ", because the item's name is trimmed and case is ignored.
                if (packageName.equalsIgnoreCase(appParseList.get(i).getPackageName().trim())){
                    // processType is stored directly as the install state, so callers must pass
                    // the same state codes that the items use.
                    appParseList.get(i).setInstallStat(processType);
                    updateView(i);
                    break;
                }
            }
        }
    }
    /**
     * Refreshes only the state label and button of a row that is on screen. Rows off screen pick
     * up the new state at their next getView.
     */
    private void updateView(int itemIndex) {
        // These positions count every row in the ListView, including any rows before the adapter
        // items, which is why the index is shifted below.
        int firstVisibleP = mListView.getFirstVisiblePosition();
        int lastVisibleP = mListView.getLastVisiblePosition();
        int offset = itemIndex-firstVisibleP;
        // The +3 converts an adapter index into a ListView position, which assumes exactly three
        // rows (for example header views) come before the adapter items. For example, with
        // itemIndex 5 and first visible position 4, the offset is 4, and child 4 is list position
        // 8, which holds item 5.
        offset +=3;
        // Both bounds are checked in list positions (itemIndex + 3), so getChildAt receives an
        // index of a child that is actually shown.
        if (offset >= 0 && itemIndex+3 <= lastVisibleP){
            MyLog.d("devtag", "====RankingAdapter==itemIndex======"+itemIndex);
            if (Adapter_Type == 1) {
                User_ViewHolder user_ViewHolder;
                // getChildAt indexes only the attached children, so child 0 is the first visible
                // row, not adapter item 0.
                View view = mListView.getChildAt(offset);
                AppParse appParse = appParseList.get(itemIndex);
                // The cast relies on Adapter_Type being unchanged since the row was inflated.
                user_ViewHolder = (User_ViewHolder) view.getTag();
                // Only the label and button are redrawn. Name, size and checkbox keep what was
                // last bound.
                Adapterutil.setAppState(context, user_ViewHolder.appPrice, user_ViewHolder.downloadicon, appParse);
            } else if (Adapter_Type == 2) {
                Viewholder viewholder;
                View view = mListView.getChildAt(offset);
                AppParse appParse = appParseList.get(itemIndex);
                viewholder = (Viewholder) view.getTag();
                Adapterutil.setAppState(context, viewholder.app_state, viewholder.download_button, appParse);
            }
        }
    }
}
