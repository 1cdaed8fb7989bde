/*
 * Shows a list of AppParse entries as download rows with icon, name, size and a state label and
 * button. It also redraws rows when download or install state changes are pushed to it as an
 * AppStateListener. The constructor stores the adapter in the static ConstantUtil.guesslistener,
 * so each new instance replaces the previous one there. Callers supply the data with
 * setAppParseList and the ListView with setmListView. The ListView must be set before any state
 * callback, because updateView reads visible positions from it to refresh just the affected row.
 * In checkbox mode, rows in install state 0 or 6 show a checkbox whose value is written back into
 * the AppParse, and getmSelectList collects the checked ones.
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

public class GeneralSoftwareAdapter extends BaseAdapter implements
        AppStateListener {

    private List<AppParse> appParseList;

    private Context context;
    private LayoutInflater layoutInflater;
    /**
     * Helper used to persist download state; keyPressProcess recreates it if it is null.
     */
    private PhoneAssistantContentProvider pacp;
    /**
     * Read by updateView; null until setmListView is called.
     */
    private ListView mListView;
    /**
     * Compared by name in updateView to choose a row offset of 1 or 2.
     */
    private String activityName; 
    //显示checkbox标识
    private Boolean isShowCheckBox = false;
    /**
     * Reused buffer that getmSelectList clears and refills, so a list returned earlier changes on
     * the next call.
     */
    private ArrayList<AppParse> mSelectList = new ArrayList<AppParse>();

    /**
     * 
     * desc:构造。
     * 
     * @param context
     * @param activityName
     */
    public GeneralSoftwareAdapter(Context context, String activityName) {
        this.context = context;
        this.activityName = activityName;
        this.layoutInflater = LayoutInflater.from(context);
        pacp = new PhoneAssistantContentProvider(context);
        ConstantUtil.guesslistener = this;
    }
    
    public void setmListView(ListView mListView) {
        this.mListView = mListView;
    }

    public List<AppParse> getAppParseList() {
        return appParseList;
    }

    public void setAppParseList(List<AppParse> appParseList) {
        this.appParseList = appParseList;
    }

    /**
     * Rebuilds the selection from scratch. An item is included only if it is checked and its
     * install state is 0 or 6, the same states for which getView shows a checkbox. For example,
     * three checked items in states 0, 3 and 6 yield two entries.
     */
    public ArrayList<AppParse> getmSelectList() {

        if (mSelectList != null && !mSelectList.isEmpty()) {
            mSelectList.clear();
        }

        for (int i = 0; i < appParseList.size(); i++) {
            int state = appParseList.get(i).getInstallStat();
            if (appParseList.get(i).isChecked()) {
                // state为0或6时加入选中列表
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

    /**
     * 
     * desc: 获取条目数量。
     * 
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount() {
        // A null list counts as zero rows, so the adapter can be attached to the list before data
        // is set.
        int count = 0;
        if (this.appParseList != null) {
            count = this.appParseList.size();
        }
        return count;
    }

    /**
     * 
     * desc: 根据索引获取对象
     * 
     * @see android.widget.Adapter#getItem(int)
     * @param position
     */
    @Override
    public Object getItem(int position) {
        return this.appParseList.get(position);
    }

    /**
     * 
     * desc: 根据索引获取id。
     * 
     * @see android.widget.Adapter#getItemId(int)
     * @param position
     */
    @Override
    public long getItemId(int position) {
        // Ids are simply positions, so they shift whenever the list's contents change.
        return position;
    }

    /**
     * 
     * desc: 获得item视图
     * 
     * @see android.widget.Adapter#getView(int, android.view.View,
     *      android.view.ViewGroup)
     * @param position
     * @param convertView
     * @param parent
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final int index = position;
        Viewholder viewholder;
        // Child views are looked up only when a new row is inflated; a recycled view already
        // carries the Viewholder stored as its tag when it was inflated.
        if (convertView == null) {
            // 加载View
            convertView = this.layoutInflater.inflate(
                    R.layout.item_general_software, null);
            viewholder = new Viewholder();
            viewholder.app_icon_imageView = (ImageView) convertView
                    .findViewById(R.id.app_icon);
            viewholder.app_name = (TextView) convertView
                    .findViewById(R.id.app_name);
            viewholder.app_size = (TextView) convertView
                    .findViewById(R.id.app_size);
            viewholder.app_state = (TextView) convertView
                    .findViewById(R.id.app_state_text);
            viewholder.download_button = (Button) convertView
                    .findViewById(R.id.app_state_icon);
            viewholder.download = (LinearLayout) convertView
                    .findViewById(R.id.download_layout);
            viewholder.appdetail = (RelativeLayout) convertView
                    .findViewById(R.id.softwarn_item);
            viewholder.checkBox = (CheckBox) convertView
                    .findViewById(R.id.checkBoxSelect);

            convertView.setTag(viewholder);
        } else {
            viewholder = (Viewholder) convertView.getTag();
        }
        if (this.appParseList != null) {
            // 获取当前位置的应用实体
            AppParse appParse = this.appParseList.get(position);
            if (appParse != null) {
                // 将唯一标示存入状态TextView对象和按钮对象的Tag中
                viewholder.app_state.setTag("text" + appParse.getId());
                viewholder.download_button.setTag("button" + appParse.getId());
                // 设置应用名称和应用大小
                viewholder.app_name.setText(appParse.getName());
                viewholder.app_size.setText(Formatter.formatFileSize(
                        this.context, appParse.getAppSize()));

                // In checkbox mode, only rows in state 0 or 6 swap the state text and button for a
                // checkbox; other rows look as they do in normal mode.
                if (isShowCheckBox) {
                    int state = appParse.getInstallStat();
                    if (state != 0 && 6 != state) {
                        viewholder.checkBox.setVisibility(View.GONE);
                        viewholder.app_state.setVisibility(View.VISIBLE);
                        viewholder.download_button.setVisibility(View.VISIBLE);
                    } else {
                        viewholder.checkBox.setVisibility(View.VISIBLE);
                        viewholder.app_state.setVisibility(View.GONE);
                        viewholder.download_button.setVisibility(View.GONE);
                        // The listener for this position is installed before setChecked, so the
                        // restored check state is written to this item. In the other order, a
                        // listener left over from the row's previous position would copy the value
                        // into that other item.
                        viewholder.checkBox
                                .setOnCheckedChangeListener(new SelectOnCheckedChangeListener(
                                        index));
                        viewholder.checkBox.setChecked(appParse.isChecked());
                    }

                } else {
                    viewholder.checkBox.setVisibility(View.GONE);
                    viewholder.app_state.setVisibility(View.VISIBLE);
                    viewholder.download_button.setVisibility(View.VISIBLE);
                }
                // 设置应用ICON
                viewholder.app_icon_imageView.setTag("FragmentFive:"
                        + appParse.getName());
                // ImageLoader fetches the icon URL asynchronously and places the image into the
                // view when it is ready.
                ImageLoader.getInstance().displayImage(appParse.getIcon(),
                        viewholder.app_icon_imageView);

                // 设置状态
                Adapterutil.setAppState(context, viewholder.app_state,
                        viewholder.download_button, appParse);
                // 设置监听器
                viewholder.appdetail
                        .setOnClickListener(new appdetailOnClick(position));
                // The download layout and its button get the same action. New listeners are made
                // on every bind so they capture the current position and holder.
                viewholder.download.setOnClickListener(new download_buttonOnClick(
                        position, viewholder));
                viewholder.download_button
                        .setOnClickListener(new download_buttonOnClick(position,
                                viewholder));
            }
        }

        return convertView;
    }

    @Override
    public void keyPressProcess(Object object, String delAppName) {
        // Ignores callbacks that arrive before any data is set or while the list is empty.
        if (appParseList == null || appParseList.isEmpty())
            return;
        // With an object, the item with the same id takes the reported local size and install
        // state. With only a name, the item whose URL matches the name is treated as deleted. Only
        // the first match is changed, and if both arguments are null nothing happens.
        if (object != null) {
            AppParse app = (AppParse) object;
            for (int i = 0; i < appParseList.size(); i++) {
                if (appParseList.get(i).getId() == app.getId()) {
                    appParseList.get(i).setLocalSize(app.getLocalSize());
                    appParseList.get(i).setInstallStat(app.getInstallStat());
                    updateView(i);
                    break;
                }
            }
        } else if (delAppName != null) {
            if (pacp == null) {
                pacp = new PhoneAssistantContentProvider(context);
            } // 遍历应用数组
            for (int i = 0; i < appParseList.size(); i++) {
                if (FunctionUtil.compareAppName(
                        appParseList.get(i).getUrl(),
                        delAppName)) {
                    // The item's download is paused through AppDownloadEvent and its stored row is
                    // reset to size 0 and INSTALLSTAT_NOINSTALLSTAT. The in-memory item gets the
                    // same state, so the redrawn row agrees with the stored one.
                    AppDownloadEvent
                            .delAppFilepauseDownload(appParseList.get(i));
                    pacp.updateDownloadApp(appParseList.get(i).getId(),
                            0L, ConstantUtil.INSTALLSTAT_NOINSTALLSTAT);
                    appParseList.get(i).setInstallStat(ConstantUtil.INSTALLSTAT_NOINSTALLSTAT);
                    updateView(i);
                    break;
                }
            }
        }
    }

    @Override
    public void keyPressProcessState(String packageName, int processType) {
        // Compares the package name case-insensitively with each item's trimmed package name, sets
        // the first match's install state to processType and redraws that row.
        if (appParseList == null ||
                appParseList.isEmpty())
            return;
        for (int i = 0; i < appParseList.size(); i++) {
            if (packageName.equalsIgnoreCase(appParseList.get(i)
                    .getPackageName().trim())) {
                appParseList.get(i).setInstallStat(processType);
                updateView(i);
                break;
            }
        }
    }

    @Override
    public void keyPressProcess(Object object, int processType, int position) {

    }

    /**
     * Caches a row's child views; it is stored as the row's tag so that both getView and
     * updateView can reach them.
     */
    static class Viewholder {
        RelativeLayout appdetail;
        ImageView app_icon_imageView;
        TextView app_name;
        TextView app_size;
        TextView app_state;
        Button download_button;
        CheckBox checkBox;
        LinearLayout download;
    }

    /**
     * Opens AppDetailActivity for the clicked item, passing the AppParse itself as the "AppParse"
     * extra.
     */
    private class appdetailOnClick implements View.OnClickListener {
        int index;

        public appdetailOnClick(int indexs) {
            this.index = indexs;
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
     * Chooses its action from the state text currently shown in the row, which
     * Adapterutil.setAppState writes.
     */
    private class download_buttonOnClick implements View.OnClickListener {
        int index;
        Viewholder viewholder;

        public download_buttonOnClick(int indexs, Viewholder viewholders) {
            this.index = indexs;
            this.viewholder = viewholders;
        }

        @Override
        public void onClick(View v) {
            String textContent = viewholder.app_state.getText().toString().trim();
            if (textContent == null || "".equals(textContent)) {
                textContent = "";
            }
            // The open and install labels are read from string resources, while a progress value
            // ending in % and the three in-progress labels are literal strings that only bring up
            // FunctionUtil's dialog. Any other text leads to a download attempt.
            if (context.getString(R.string.open).equals(textContent)) {
                AppDownloadEvent.openApp(context,
                        appParseList.get(index));
            } else if (context.getString(R.string.install).equals(textContent)) {
                AppDownloadEvent.installApp(context,
                        appParseList.get(index));
            } else if (textContent.endsWith("%")
                    || textContent.equals("下载中")
                    || textContent.equals("等待")
                    || textContent.equals("继续")) {
                FunctionUtil.showDialog(context);
            } else {
                AppDownloadEvent.judgmentNetwork(context);
                // A network type of -1 only shows a toast, 1 starts the download at once, and 2
                // asks for confirmation first; any other value does nothing.
                int netType = FunctionUtil.getAPNType(context);
                if (-1 == netType) {
                    Toast.makeText(context, R.string.nonet_tips, Toast.LENGTH_SHORT)
                            .show();
                }
                // 如果当前是wifi网络
                else if (1 == netType) {
                    // The item is marked as downloading before the download call, in the same
                    // order as in the confirmation path.
                    appParseList.get(index).setInstallStat(ConstantUtil.INSTALLSTAT_DOWNLOADING);
                    AppDownloadEvent.downloadApp(context,
                            viewholder.app_state, viewholder.download_button,
                            appParseList.get(index));
                }
                // 如果当前是移动网络
                else if (2 == netType) {
                    // 弹出提示框
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(R.string.tips);
                    builder.setMessage(R.string.traffic_tips);
                    builder.setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    builder.create().dismiss();
                                    // Only the positive button marks the item as downloading and
                                    // starts the download; cancelling leaves its state unchanged.
                                    appParseList.get(index).setInstallStat(ConstantUtil.INSTALLSTAT_DOWNLOADING);

                                    AppDownloadEvent.downloadApp(
                                            context, viewholder.app_state,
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

    /**
     * Writes the checkbox value into the item at the bound position, which is where getmSelectList
     * reads the selection from.
     */
    private class SelectOnCheckedChangeListener implements
            CompoundButton.OnCheckedChangeListener {

        private int position;

        public SelectOnCheckedChangeListener(int position) {
            this.position = position;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView,
                boolean isChecked) {
            appParseList.get(position).setChecked(isChecked);

        }
    }

    /**
     * 
     * Description:更新可见区域内对应条目的状态视图
     * 
     * @param itemIndex
     */
    private void updateView(int itemIndex) {
        // Redraws one row without notifyDataSetChanged by finding its view among the visible
        // children. The index is shifted by 1 for the BooksPageFragment and ChildrenFragment names
        // and by 2 otherwise. Example: itemIndex 5, first visible 3, last visible 9,
        // ChildrenFragment gives child 5-3+1=3 and shifted index 6, which is at most 9, so child 3
        // is refreshed.
        int firstVisibleP = mListView.getFirstVisiblePosition();
        int lastVisibleP = mListView.getLastVisiblePosition();
        int item = itemIndex - firstVisibleP;
        int indexs = itemIndex;
        
        if(activityName.equals("BooksPageFragment") ||
                activityName.equals("ChildrenFragment")){
            item = item + 1;
            indexs = itemIndex + 1;
        }else{
            item = item + 2;
            indexs = itemIndex + 2;
        }
        // Both bounds must hold before getChildAt is called; a row outside them is skipped here
        // and gets its state on its next getView.
        if (item >= 0 && indexs <= lastVisibleP) {
            View vitem = mListView.getChildAt(item);
            MyLog.d("tyl8080",
                    "====GeneralSoftwareAdapter==itemIndex======" + itemIndex);
            AppParse appParse = appParseList.get(itemIndex);
            Viewholder viewholder = (Viewholder) vitem.getTag();
            Adapterutil.setAppState(context, viewholder.app_state,
                    viewholder.download_button, appParse);
        }

    }
}
