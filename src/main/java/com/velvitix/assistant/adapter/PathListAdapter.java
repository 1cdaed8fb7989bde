/*
 * Shows a list of path strings, one TextView per row; setMlist must be called before the list is
 * shown, because getCount reads mlist directly.
 */
package com.velvitix.assistant.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.TALREVEL.phoneAssistant.R;

import java.util.List;

public class PathListAdapter extends BaseAdapter{
	private List<String> mlist = null;
	LayoutInflater inflater = null;
	public PathListAdapter(Context context) {
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	
	public List<String> getMlist() {
		return mlist;
	}
	public void setMlist(List<String> mlist) {
		this.mlist = mlist;
	}
	@Override
	public int getCount() {
		return mlist.size();
	}

	@Override
	public Object getItem(int position) {
		return mlist.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports the same id, 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertview, ViewGroup parent) {
		View view = null ;
		ViewHolder holder = null;
		// A recycled view without a holder tag is handled like a missing one and inflated again.
		if (convertview == null || convertview.getTag() == null) {
			view = inflater.inflate(R.layout.path_list_item, null);
			holder = new ViewHolder(view);
			view.setTag(holder);
		}else {
			view = convertview;
			holder = (ViewHolder)convertview.getTag();
		}
		String file_path = (String) getItem(position);
		// Empty paths are not written, so the row keeps the text it had before.
		if (!file_path.isEmpty()) {
			holder.path.setText(file_path);
		}
		return view;
	}
	class ViewHolder{
		TextView path;
		public ViewHolder(View view){
			path = (TextView) view.findViewById(R.id.path);
		}
	}

}
