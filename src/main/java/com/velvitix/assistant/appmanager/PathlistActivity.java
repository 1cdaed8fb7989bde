/*
 * Shows one of three file lists held in static ConstantUtil fields, chosen by the "type" extra of
 * the launching intent. When the chosen list is empty, the head view is made visible instead, and
 * no adapter is attached.
 */
package com.velvitix.assistant.appmanager;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.TALREVEL.phoneAssistant.R;
import com.velvitix.assistant.SuperActivity;
import com.velvitix.assistant.adapter.PathListAdapter;
import com.velvitix.assistant.util.ConstantUtil;

/**
 * 空文件夹、日志文件和临时文件的列表
 *
 */
public class PathlistActivity extends SuperActivity{

	private ImageView back;
	private ListView listview;
	private PathListAdapter adapter;
	private TextView head,titletv;
	//zh 列表是否有数据
	//en Whether the list has data
	private boolean flag = true;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pathlist);
		
		back = (ImageView) this.findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		titletv = (TextView) this.findViewById(R.id.titletv);
		adapter = new PathListAdapter(this);
		
		listview = (ListView) this.findViewById(R.id.apklist);
		head = (TextView) this.findViewById(R.id.head);
		
		// The "type" extra must be present, since equals is called on it directly.
		String type = getIntent().getStringExtra("type");
		if (type.equals("empty_file")) {
			
			// For an empty list, flag is cleared so the adapter is never attached, and the visible
			// head is shown instead.
			if (ConstantUtil.list_empty_file.size() == 0) {
				head.setVisibility(View.VISIBLE);
				flag = false;
			}else {
				adapter.setMlist(ConstantUtil.list_empty_file);
				titletv.setText("空文件夹");
			}
		}else if(type.equals("rubbish_log")) {
			
			if (ConstantUtil.list_rubbish_log.size() == 0) {
				head.setVisibility(View.VISIBLE);
				flag = false;
			}else {
				adapter.setMlist(ConstantUtil.list_rubbish_log);
				titletv.setText("日志文件");
			}
		}else if(type.equals("rubbish_temp")) {
			
			if (ConstantUtil.list_rubbish_tmp.size() == 0) {
				head.setVisibility(View.VISIBLE);
				flag = false;
			}else {
				adapter.setMlist(ConstantUtil.list_rubbish_tmp);
				titletv.setText("临时文件");
			}
		}
		
		// flag stays true for any type other than the three checked, so the adapter is attached
		// without a list having been set on it here.
		if (flag) {
			listview.setAdapter(adapter);
		}
	}
}
