/*
 * Binds a list of CacheInfo entries to rows that show each app's icon, label and cache size, with
 * the size turned into a readable unit by Formatter. The list comes in through setListAppInfo and
 * must be set before the list view queries the adapter, because getCount and getItem read it
 * directly. On every bind, each row's clean icon gets a new listener. That listener opens the
 * installed-app details screen for the row's package through CleanCache, then stores the entry in
 * the static CleanCache.select_cache.
 */
package com.velvitix.assistant.adapter;

import android.content.Context;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.TALREVEL.phoneAssistant.R;
import com.velvitix.assistant.model.CacheInfo;
import com.velvitix.assistant.util.CleanCache;

import java.util.List;

/**
 * 
 * @Description: 缓存
 * 
 */
public class CacheInfoAdapter extends BaseAdapter {

    /**
     * Stays null until setListAppInfo supplies it; the adapter keeps the caller's list reference
     * itself, so later changes to that list show up here.
     */
    private List<CacheInfo> listAppInfo = null;
    public LayoutInflater inflater = null;
    public Context mContext;

    public CacheInfoAdapter(Context c) {
        inflater = (LayoutInflater) c
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext=c;
    }

    public List<CacheInfo> getListAppInfo() {
        return listAppInfo;
    }

    public void setListAppInfo(List<CacheInfo> listAppInfo) {
        this.listAppInfo = listAppInfo;
    }

    public int getCount() {
        return listAppInfo.size();
    }

    public Object getItem(int position) {
        return listAppInfo.get(position);
    }

    /**
     * Every row reports id 0, so ids cannot be used to tell rows apart.
     */
    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertview, ViewGroup vg) {
        ViewHolder holder;
        // A recycled view is reused only when it carries a holder tag; otherwise a new row is
        // inflated and its holder stored as the tag, so later binds skip the findViewById lookups.
        if (convertview != null && convertview.getTag() != null) {
            holder = (ViewHolder) convertview.getTag();
        } else {
            convertview = inflater.inflate(R.layout.browse_app_item, null);
            holder = new ViewHolder(convertview);
            convertview.setTag(holder);
        }
        CacheInfo appInfo = (CacheInfo) getItem(position);
        holder.appIcon.setImageDrawable(appInfo.getAppIcon());
        holder.tvAppLabel.setText(appInfo.getAppLabel());
        holder.tvSize.setText("缓存:"
                + Formatter.formatFileSize(mContext, appInfo.getCachesize()));
        // A new listener is attached on every bind so that a recycled row's clean icon always
        // refers to the entry now shown, not the one it displayed before.
        CleanOnClick cleanOnClick=new CleanOnClick(holder, appInfo);
        holder.app_clean.setOnClickListener(cleanOnClick);

        return convertview;

    }

    private class CleanOnClick implements View.OnClickListener {
        CacheInfo appInfo;
        ViewHolder holder;

        public CleanOnClick(ViewHolder viewholder, CacheInfo appInfo) {
            this.appInfo = appInfo;
            this.holder = viewholder;
        }

        @Override
        public void onClick(View view) {
            try {
                CleanCache.showInstalledAppDetails(
                        appInfo.getPkgName(),
                        mContext);
                // The selection is recorded only after the details screen was opened without an
                // exception; if showInstalledAppDetails throws, select_cache keeps its previous
                // value.
                CleanCache.select_cache=appInfo;
            } catch (Exception e) {
                e.printStackTrace();
            }
            
        }

    }
    /**
     * Holds the row's child views, looked up once when the row is inflated and then reached
     * through the view's tag.
     */
    class ViewHolder {
        LinearLayout browse_app_item;
        ImageView appIcon;
        ImageView app_clean;
        TextView tvAppLabel; // 应用名
        TextView tvSize; // 应用大小

        public ViewHolder(View convertview) {
            browse_app_item=(LinearLayout) convertview.findViewById(R.id.browse_app_item);
            appIcon=(ImageView) convertview.findViewById(R.id.imgApp);
            app_clean=(ImageView) convertview.findViewById(R.id.app_icon_clean);
            tvAppLabel= (TextView) convertview.findViewById(R.id.tvAppLabel);
            tvSize= (TextView) convertview.findViewById(R.id.tvSize);
        }
    }
}
