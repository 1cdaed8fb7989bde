/*
 * Shows a list of ApkInfo records as rows, each built from the apklist_item layout with icon,
 * title, formatted file size and install state. The list is given through setMlistApkInfo after
 * construction. getCount and getItem read it directly, so it must be set before any row is
 * requested. getView reuses recycled rows through a ViewHolder kept in each row's tag.
 */
package com.velvitix.assistant.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.TALREVEL.phoneAssistant.R;
import com.velvitix.assistant.model.ApkInfo;

import java.util.List;

public class ApkListAdapter extends BaseAdapter {
    private Context context;
    /**
     * Stays null until setMlistApkInfo is called, and getCount and getItem read it without a null
     * check.
     */
    private List<ApkInfo> mlistApkInfo = null;

    public List<ApkInfo> getMlistApkInfo() {
        return mlistApkInfo;
    }
    public void setMlistApkInfo(List<ApkInfo> mlistApkInfo) {
        this.mlistApkInfo = mlistApkInfo;
    }

    private LayoutInflater inflater = null;

    public ApkListAdapter(Context context) {
        this.context = context;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mlistApkInfo.size();
    }

    @Override
    public Object getItem(int position) {
        return mlistApkInfo.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell items apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertview, ViewGroup arg2) {
        ViewHolder holder = null;
        // A recycled view without a tag is handled like a missing one and a fresh row is inflated,
        // so the cast in the else branch only sees views that this method tagged.
        if (convertview == null || convertview.getTag() == null) {
            convertview = inflater.inflate(R.layout.apklist_item, null);
            holder = new ViewHolder(convertview);
            convertview.setTag(holder);
        } else {
            holder = (ViewHolder) convertview.getTag();
        }
        ApkInfo appInfo = (ApkInfo) getItem(position);
        if (appInfo != null) {
            holder.appIcon.setImageDrawable(appInfo.getIcon());
            holder.tvAppLabel.setText(appInfo.getTitle());
            // formatFileSize turns the raw byte count into a short locale-formatted string with a
            // unit such as KB or MB.
            String sizeformat = Formatter.formatFileSize(context, appInfo.getSize());
            holder.apk_size.setText(sizeformat);
            // An installed APK shows "已安装" in the label's colour. Otherwise the text turns opaque
            // red (ARGB 0xffff0000), and a damaged file shows "已损坏" ahead of "未安装".
            if (appInfo.isState()) {
                // Copying the label's colour list resets rows that were turned red earlier, before
                // the view was recycled.
                holder.apk_state.setTextColor(holder.tvAppLabel.getTextColors());
                holder.apk_state.setText("已安装");
            } else {
                holder.apk_state.setTextColor(Color.RED);
                if (appInfo.isDamage()) {
                    holder.apk_state.setText("已损坏");
                } else {
                    holder.apk_state.setText("未安装");
                }
            }

        }
        return convertview;
    }

    /**
     * Finds the four child views once per inflated row, so binding a recycled row needs no further
     * findViewById lookups.
     */
    class ViewHolder {
        ImageView appIcon;
        TextView tvAppLabel, apk_size,apk_state;

        public ViewHolder(View convertview) {
            appIcon = (ImageView) convertview.findViewById(R.id.imgApp);
            tvAppLabel = (TextView) convertview.findViewById(R.id.tvAppLabel);
            apk_size = (TextView) convertview.findViewById(R.id.apk_size);
            apk_state =(TextView) convertview.findViewById(R.id.apk_state);
        }
    }


}
