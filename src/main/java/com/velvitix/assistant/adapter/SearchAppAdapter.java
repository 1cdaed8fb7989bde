/*
 * Shows search results as app rows in a single layout, drawing each row's download state and
 * routing taps either to the detail screen or to a download action. getView binds a Viewholder and
 * creates new click listeners that capture the row position. The download listener reads the
 * visible state text to decide whether to open, install, show the shared dialog or check the
 * network and download. Service callbacks find an item by id, URL or package name, update it in
 * appParseList and redraw its visible row through updateView. getmSelectList collects checked
 * items, although this getView never sets the checked flag.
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
 * 类名称：SearchAppAdapter 
 * 类描述：搜索结果 
 */
public class SearchAppAdapter extends BaseAdapter implements AppStateListener
{

    private LayoutInflater layoutInflater;
    /**
     * Shared with the caller by reference. Callbacks change install state and local size directly
     * on these items.
     */
    private List<AppParse> appParseList;
    private Context context;
    /**
     * Result list reused by getmSelectList and returned as the same object on every call.
     */
    private ArrayList<AppParse> mSelectList;
    private ListView mListView;
    /**
     * Used to reset the stored download record when an app file is deleted.
     */
    private PhoneAssistantContentProvider pacp;

    /**
     * Must be called before any state callback arrives, because updateView reads this list view
     * without a null check.
     */
    public void setmListView(ListView mListView)
    {
        this.mListView = mListView;
    }

    /**
     * Registers this adapter in a static field, so the most recently built search adapter replaces
     * any earlier one as the receiver of state callbacks.
     */
    public SearchAppAdapter(Context context)
    {
        // The selection list exists before any setter runs, so getmSelectList can add to it on its
        // first call.
        mSelectList = new ArrayList<AppParse>();
        this.context = context;
        layoutInflater = LayoutInflater.from(context);
        pacp = new PhoneAssistantContentProvider(context);
        ConstantUtil.searchPageListener = this;
    }

    public SearchAppAdapter(Context context, List<AppParse> appParseList)
    {
        this(context);
        this.appParseList = appParseList;
    }

    public List<AppParse> getAppParseList()
    {
        return appParseList;
    }

    public void setAppParseList(List<AppParse> appParseList)
    {
        this.appParseList = appParseList;
    }

    /**
     * Rebuilds the shared list on every call from items that are checked and whose install state
     * is 0 or 6. It requires appParseList to be set first.
     */
    public ArrayList<AppParse> getmSelectList()
    {
        if (mSelectList != null && !mSelectList.isEmpty())
        {
            mSelectList.clear();
        }

        // For example, checked items in states 0, 2 and 6 give a selection of the first and the
        // third.
        for (int i = 0; i < appParseList.size(); i++)
        {
            int state = appParseList.get(i).getInstallStat();
            if (appParseList.get(i).isChecked() && (0 == state || 6 == state))
            {
                mSelectList.add(appParseList.get(i));
            }
        }
        return mSelectList;
    }

    public void setmSelectList(ArrayList<AppParse> mSelectList)
    {
        this.mSelectList = mSelectList;
    }

    @Override
    public int getCount()
    {
        // Returns 0 while no list is set, so the ListView can be attached before data arrives.
        // getItem does not have the same guard.
        int i = 0;
        if (appParseList != null)
        {
            i = appParseList.size();
        }
        return i;
    }

    @Override
    public Object getItem(int position)
    {
        // Has no null guard, so the list must be set before this is called.
        return appParseList.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The row position doubles as the id. BaseAdapter reports no stable ids by default.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        Viewholder viewholder;
        if (convertView == null)
        {
            // Inflated with a null parent, so the root layout parameters from the row XML are not
            // applied.
            convertView = layoutInflater.inflate(R.layout.item_general_software, null);
            viewholder = new Viewholder();
            // 获得layout中的实例
            viewholder.app_icon_imageView = (ImageView) convertView.findViewById(R.id.app_icon);
            viewholder.app_name = (TextView) convertView.findViewById(R.id.app_name);
            viewholder.app_size = (TextView) convertView.findViewById(R.id.app_size);
            viewholder.app_state = (TextView) convertView.findViewById(R.id.app_state_text);
            viewholder.download_button = (Button) convertView.findViewById(R.id.app_state_icon);
            // The download area is looked up and stored, but getView attaches no listener to it,
            // so only the button reacts to download taps.
            viewholder.download = (LinearLayout) convertView.findViewById(R.id.download_layout);
            viewholder.appdetail = (RelativeLayout) convertView.findViewById(R.id.softwarn_item);
            // updateView reads this tag back to reach the row's state widgets.
            convertView.setTag(viewholder);
        }
        else
        {
            viewholder = (Viewholder) convertView.getTag();
        }
        // With no list set, the row is returned with no data bound to it.
        if (appParseList != null)
        {
            AppParse appParse = appParseList.get(position);
            // A null item leaves a recycled row with its previous content and listeners.
            if (appParse != null)
            {
                // 给实例赋值
                viewholder.app_state.setTag("text" + appParse.getId());
                viewholder.download_button.setTag("button" + appParse.getId());
                viewholder.app_name.setText(appParse.getName());
                viewholder.app_size.setText(Formatter.formatFileSize(context, appParse.getAppSize()));
                // The icon tag is a fixed prefix followed by the app name. Nothing in this class
                // reads it back.
                viewholder.app_icon_imageView.setTag("搜索：" + appParse.getName());
                // The icon is loaded on every bind, so a recycled row never keeps the image of its
                // previous item.
                ImageLoader.getInstance().displayImage(appParse.getIcon(), viewholder.app_icon_imageView);

                // 设置app状态
                Adapterutil.setAppState(context, viewholder.app_state, viewholder.download_button, appParse);

                // 详细信息页面
                viewholder.appdetail.setOnClickListener(new appdetailOnClick(position));

                // 下载监听
                viewholder.download_button.setOnClickListener(new download_buttonOnClick(position, viewholder));
            }
        }
        return convertView;
    }

    /**
     * Row widgets found once at inflation and reused on every rebind.
     */
    static class Viewholder
    {
        ImageView app_icon_imageView;
        TextView app_name;
        TextView app_size;
        TextView app_state;
        Button download_button;
        RelativeLayout appdetail;
        LinearLayout download;
    }

    private class download_buttonOnClick implements View.OnClickListener
    {

        /**
         * Position and holder captured at bind time. The holder gives the handler the row's
         * current label and button.
         */
        int index;
        Viewholder viewholder;

        public download_buttonOnClick(int indexs, Viewholder viewholders)
        {
            index = indexs;
            viewholder = viewholders;
        }

        @Override
        public void onClick(View v)
        {
            // The action is chosen from the state text currently shown, not from the stored
            // install state.
            String textContent = viewholder.app_state.getText().toString().trim();
            if (textContent == null || "".equals(textContent))
            {
                textContent = "";
            }
            if (context.getString(R.string.open).equals(textContent))
            {
                // Open and install act on the item directly and skip the network check.
                AppDownloadEvent.openApp(context, appParseList.get(index));
            }
            else if (context.getString(R.string.install).equals(textContent))
            {
                AppDownloadEvent.installApp(context, appParseList.get(index));
            }
            else if (textContent.endsWith("%")
                     || textContent.equals("\u4e0b\u8f7d\u4e2d")
                     || textContent.equals("\u7b49\u5f85")
                     || textContent.equals("\u7ee7\u7eed"))
            {
                // A label ending in "%" or equal to one of the three listed words opens the shared
                // dialog, so a row already in progress never starts a second download.
                FunctionUtil.showDialog(context);
            }
            else
            {
                // 网络判断，下载
                AppDownloadEvent.judgmentNetwork(context);

                int netType = FunctionUtil.getAPNType(context);
                // Only the values -1, 1 and 2 are handled. For any other network type the click
                // does nothing.
                if (-1 == netType)
                {
                    Toast.makeText(context, R.string.nonet_tips, Toast.LENGTH_SHORT).show();
                    return;
                }
                else if (1 == netType)
                {
                    // The state is set to 1 before the download starts, so a rebind during the
                    // download already shows the new state.
                    appParseList.get(index).setInstallStat(ConstantUtil.INSTALLSTAT_DOWNLOADING);

                    // 下载
                    AppDownloadEvent.downloadApp(context, viewholder.app_state, viewholder.download_button,
                            appParseList.get(index));
                }
                else if (2 == netType)
                {
                    // For network type 2 the download starts only after the user confirms.
                    final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    // The builder is final so that the button callbacks can use it.
                    builder.setTitle(R.string.tips);
                    builder.setMessage(R.string.traffic_tips);
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            builder.create().dismiss();

                            // The index captured at click time is used again on confirm, so the
                            // item must still be at that position when the user answers.
                            appParseList.get(index).setInstallStat(ConstantUtil.INSTALLSTAT_DOWNLOADING);

                            // 下载
                            AppDownloadEvent.downloadApp(context, viewholder.app_state, viewholder.download_button,
                                    appParseList.get(index));
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                    {

                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            builder.create().dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }
    }

    private class appdetailOnClick implements View.OnClickListener
    {
        int index;

        public appdetailOnClick(int indexs)
        {
            index = indexs;
        }

        @Override
        public void onClick(View v)
        {
            // The index is resolved when the row is tapped, so if the list was replaced after
            // binding, the item now at that index is the one opened.
            Intent intent = new Intent();
            intent.setClass(context, AppDetailActivity.class);
            AppParse apparse = appParseList.get(index);
            // The whole AppParse goes in the extra, so it must be Serializable or Parcelable for
            // putExtra to accept it.
            intent.putExtra("AppParse", apparse);
            context.startActivity(intent);
        }
    }

    @Override
    public void keyPressProcess(Object object, String delAppName)
    {
        // An empty or missing list ignores every callback.
        if (appParseList != null && !appParseList.isEmpty())
        {

            // A non-null object takes priority, and delAppName is then ignored. Only the first
            // item with a matching id is updated.
            if (object != null)
            {
                // The object is cast without a check, so callers must pass an AppParse.
                AppParse app = (AppParse) object;
                for (int i = 0; i < appParseList.size(); i++)
                {
                    if (appParseList.get(i).getId() == app.getId())
                    {
                        appParseList.get(i).setLocalSize(app.getLocalSize());
                        appParseList.get(i).setInstallStat(app.getInstallStat());
                        updateView(i);
                        break;
                    }
                }
            }
            else if (delAppName != null)
            {
                // The provider is created again here if it has been cleared.
                if (pacp == null)
                {
                    pacp = new PhoneAssistantContentProvider(context);
                }

                for (int i = 0; i < appParseList.size(); i++)
                {
                    // Matches the deleted name against each item's URL. Only the first match has
                    // its download paused and its stored record reset to 0, and its state is set
                    // back to 0.
                    if (FunctionUtil.compareAppName(appParseList.get(i).getUrl(), delAppName))
                    {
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
    public void keyPressProcess(Object object, int processType, int position)
    {
    }

    @Override
    public void keyPressProcessState(String packageName, int processType)
    {
        if (appParseList != null && !appParseList.isEmpty())
        {
            for (int i = 0; i < appParseList.size(); i++)
            {
                // The package name must not be null. It is compared without regard to case against
                // the trimmed package name of each item, and only the first match is updated.
                if (packageName.equalsIgnoreCase(appParseList.get(i).getPackageName().trim()))
                {
                    appParseList.get(i).setInstallStat(processType);
                    updateView(i);
                    break;
                }
            }
        }
    }

    /**
     * Only rows that are on screen are redrawn. Off-screen rows pick up the new state from getView
     * when they scroll in.
     */
    private void updateView(int itemIndex)
    {
        // These positions count every ListView row, including rows placed before the adapter
        // items.
        int firstVisibleP = mListView.getFirstVisiblePosition();
        int lastVisibleP = mListView.getLastVisiblePosition();
        // For example, itemIndex 5 with first visible position 3 gives child index 3.
        int offset = itemIndex - firstVisibleP + 1;
        // The +1 assumes exactly one row before the adapter items. The right-hand bound compares
        // the item's list position, itemIndex + 1, with the last visible position.
        if (offset >= 0 && itemIndex + 1 <= lastVisibleP)
        {
            MyLog.d("tyl8080", "====SearchAppAdapter==itemIndex======" + itemIndex);
            // getChildAt uses indexes among the attached children, where 0 is the first visible
            // row.
            View view = mListView.getChildAt(offset);
            AppParse appParse = appParseList.get(itemIndex);
            // The cast assumes the row was inflated by this adapter's getView.
            Viewholder viewholder = (Viewholder) view.getTag();
            Adapterutil.setAppState(context, viewholder.app_state, viewholder.download_button, appParse);
        }
    }

}
