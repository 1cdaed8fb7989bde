/*
 * Fills a list view with one row per app's traffic record, showing the app's icon, its name and
 * the sum of its received and sent bytes as a readable size. The list must be supplied through
 * setListAppInfo before the view asks for rows, since getCount reads it directly. Rows are
 * recycled through a ViewHolder kept in each row's tag.
 */
package com.velvitix.assistant.adapter;

import android.content.Context;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.TALREVEL.phoneAssistant.R;
import com.velvitix.assistant.model.TrafficInfo;

import java.util.List;

public class TrafficInfoAdapter extends BaseAdapter
{
    private List<TrafficInfo> listAppInfo = null;
    public Context mContext;
    public LayoutInflater inflater = null;

    public TrafficInfoAdapter(Context context)
    {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;
    }

    public List<TrafficInfo> getListAppInfo()
    {
        return listAppInfo;
    }

    public void setListAppInfo(List<TrafficInfo> listAppInfo)
    {
        this.listAppInfo = listAppInfo;
    }

    @Override
    public int getCount()
    {
        // If no list has been set yet, this throws, so the list must be set before the adapter is
        // attached.
        return listAppInfo.size();
    }

    @Override
    public Object getItem(int position)
    {
        return listAppInfo.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // Every row reports id 0, so ids cannot tell items apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertview, ViewGroup arg2)
    {
        ViewHolder holder;
        // A recycled view without a tag is inflated again, so the cast below only ever sees views
        // this adapter tagged.
        if (convertview == null || convertview.getTag() == null)
        {
            convertview = inflater.inflate(R.layout.trafficinfo_item, null);
            holder = new ViewHolder(convertview);
            convertview.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertview.getTag();
        }

        TrafficInfo appInfo = (TrafficInfo) getItem(position);
        holder.appIcon.setImageDrawable(appInfo.getAppIcon());
        holder.tvAppLabel.setText(appInfo.getAppName());
        // Received and sent bytes are added before formatting, so 1000000 received plus 500000
        // sent shows the size of 1500000 bytes.
        holder.size.setText(Formatter.formatFileSize(mContext, appInfo.getUidrxbytes() + appInfo.getUidtxbytes()));
        return convertview;
    }

    /**
     * Holds the three child views, found once per inflated row, so recycled rows skip the lookups.
     */
    class ViewHolder
    {
        ImageView appIcon;
        TextView tvAppLabel;
        TextView size;

        public ViewHolder(View view)
        {
            appIcon = (ImageView) view.findViewById(R.id.imgApp);
            tvAppLabel = (TextView) view.findViewById(R.id.tvAppLabel);
            size = (TextView) view.findViewById(R.id.size);
        }
    }
}
