/*
 * Shows mobile data use as a pie of used against the plan total, a trend chart, and per-app
 * traffic lists for today, this week and this month. onCreate wires the views and draws the totals
 * from stored values through changeView. It then calls loadData, which runs queryData on a pool
 * thread to fill the list fields from the content provider and attach app names and icons. Message
 * 1 through the handler then redraws the chart and list on the main thread. The two edit dialogs
 * save a new plan size or used amount and send message 2, which redraws the totals.
 */
package com.velvitix.assistant.appmanager;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.TALREVEL.phoneAssistant.R;
import com.velvitix.assistant.SuperActivity;
import com.velvitix.assistant.adapter.TrafficInfoAdapter;
import com.velvitix.assistant.localdb.PhoneAssistantContentProvider;
import com.velvitix.assistant.model.TrafficInfo;
import com.velvitix.assistant.model.TrendInfo;
import com.velvitix.assistant.util.ConstantUtil;
import com.velvitix.assistant.util.FunctionUtil;
import com.velvitix.assistant.view.PieView;
import com.velvitix.assistant.view.TrendView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

//zh 流量管家
//en Flow Activity
public class FlowActivity extends SuperActivity implements View.OnClickListener{

	private Context mContext;
	//zh 进度条
	//en Circle progress bars
	private ProgressBar pb;
	//zh 返回
    //en Back
	private ImageView back;
	//zh 饼图
	//en Charts
	private PieView pie;
	//zh 趋势图
	//en Trend diagram
	private TrendView flow;
	//zh 剩余流量
	//en The remaining flow
	private TextView surplus_flow;
	//zh 已经使用的流量
	//en Already used flow
	private TextView use_flow;
	//zh 总流量
	//en Total flow
	private TextView all_flow;
	//zh 修改已经使用流量
	//en Modify the used traffic
	private Button change_use_flow;
	//zh 修改总流量
	//en To modify the total flow
	private Button change_flow;
	//zh 今日流量
	//en Today, the flow of
	private TextView day;
	//zh 一周流量
	//en A week traffic
	private TextView week;
	//zh 一月流量
	//en A a month flow rate
	private TextView month;
	
	/**
	 * Used by setName_Icon to load app labels and icons for matched uids.
	 */
	private PackageManager pm; 
	//zh 标志线程的执行情况
	//en Tag the execution result thread
	private Handler handler;
	//zh 运营商分配的流量套餐
	//en Operators assigned traffic allocation
	private int meal = 0;
	
	/**
	 * Holds the plan size in megabytes under the key "all_flow"; it is read in onCreate and
	 * written by the plan dialog.
	 */
	private SharedPreferences preferences;
	//zh 日，周，月的流量列表
	//en Traffic lists for the day, week, month
	private List<TrafficInfo> list_day,list_week,list_month;
    //zh 每天的流量使用趋势
	//en Every traffic usage trends
	private List<TrendInfo> list_Trend;
	
	/**
	 * Byte counts recomputed by changeView: all comes from the plan in megabytes and use from
	 * FunctionUtil.query_use. surplus changes only while all exceeds use.
	 */
	private long all = 0,use = 0,surplus = 0;
	private TrafficInfoAdapter adapter = null;
	private ListView listview = null;
	/**
	 * The last value accepted from the used-traffic dialog, in megabytes.
	 */
	private float use_history;
	private EditText all_input,use_input;
	private AlertDialog.Builder all_flow_builder;//zh 套餐 ---en meal
	private AlertDialog.Builder change_use_builder;//zh 已使用流量 ---en The flow used
	
	//zh 判断已经卸载的程序并删除
	//en Determine the program has been uninstalled and delete
	private boolean un_flag;
	//zh 删除已经卸载的应用程序位置
	//en Positions of the uninstalled applications to delete
	private ArrayList<Integer> un = new ArrayList<Integer>();
	
	/**
	 * Source of the trend and per-period lists, and the target of deleteByUid for records whose
	 * app is no longer installed.
	 */
	private PhoneAssistantContentProvider pacp;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.flow);
		mContext = this;
		pm = this.getPackageManager();
		pacp = new PhoneAssistantContentProvider(mContext);
		
		preferences = mContext.getSharedPreferences("phoneassistant", Context.MODE_PRIVATE);
		// Plan size in megabytes; it is 0 when never saved, so the total shows as zero until the
		// user sets it.
		meal = preferences.getInt("all_flow", 0);
		
		back = (ImageView) this.findViewById(R.id.back);
		back.setOnClickListener(this);
		
		pie = (PieView) this.findViewById(R.id.pie);
		flow = (TrendView) this.findViewById(R.id.flow);
		
		surplus_flow = (TextView) this.findViewById(R.id.surplus_flow);
		use_flow = (TextView) this.findViewById(R.id.use_flow);
		all_flow = (TextView) this.findViewById(R.id.all_flow);
		change_flow = (Button) this.findViewById(R.id.change_flow);
		change_flow.setOnClickListener(this);
		change_use_flow = (Button) this.findViewById(R.id.change_use_flow);
		change_use_flow.setOnClickListener(this);
		pb = (ProgressBar) this.findViewById(R.id.pb);
		
		day = (TextView) this.findViewById(R.id.day);
		day.setOnClickListener(this);
		week = (TextView) this.findViewById(R.id.week);
		week.setOnClickListener(this);
		month = (TextView) this.findViewById(R.id.month);
		month.setOnClickListener(this);
		
		listview = (ListView) this.findViewById(R.id.listviewApp);
		adapter = new TrafficInfoAdapter(mContext);
		
		list_day = new ArrayList<TrafficInfo>();
		list_week = new ArrayList<TrafficInfo>();
		list_month = new ArrayList<TrafficInfo>();
		
		// The adapter starts on an empty list so the ListView has an adapter before the background
		// query replaces the list fields.
		adapter.setListAppInfo(list_day);
		listview.setAdapter(adapter);
		
		pb.setVisibility(View.VISIBLE);
		
		// The first draw needs only the stored plan and the used amount, so it can run before the
		// background query finishes.
		changeView();
		
		handler = new Handler(){
			@SuppressWarnings("deprecation")
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 1://zh 是否查询完成 --en Query completed
					// Runs on the main thread after queryData. The adapter is handed list_day
					// again because queryData assigned new list objects, and the adapter still
					// holds the old empty one.
					pb.setVisibility(View.GONE);
					//zh 趋势变化图 --en Trend picture
					if(list_Trend != null){
						// list_Trend stays null if the query returned nothing, so the chart is
						// left untouched.
						flow.trend(list_Trend);
					}
					changeView();
					if(adapter != null && listview != null){
						adapter.setListAppInfo(list_day);
						listview.setAdapter(adapter);
						adapter.notifyDataSetChanged();
					}
					break;
				case 2:// zh 修改流量后刷新 --en Refresh after changing the flow
					changeView();
					break;
				}
			}
		};
		// Started once the handler is set: the pool thread posts message 1 through it.
		loadData();
	}

	/**
	 * Recomputes the byte totals and redraws the three labels and the pie. For example, a 500 MB
	 * plan gives all = 500*1024*1024 = 524288000 bytes. If use is at least that, the remaining
	 * label shows 0 and surplus keeps its previous value.
	 */
	public void changeView(){
		//zh 当前已花的流量 --en The current traffic has been spent
		use = FunctionUtil.query_use(mContext);
		// The l suffixes make the product long. With int arithmetic, 2048 MB would already give
		// 2^31 and overflow; the plan dialog allows up to 7 digits.
		all = meal * 1024l * 1024l;
		//zh 剩余的流量 --en The remaining flow
		if (all > use) {
			surplus = all - use;
			surplus_flow.setText(Formatter.formatFileSize(mContext, surplus));
		}else {
			surplus_flow.setText(Formatter.formatFileSize(mContext, 0));
		}
		use_flow.setText(Formatter.formatFileSize(mContext, use));
		all_flow.setText(Formatter.formatFileSize(mContext, all));
		pie.showPie(all, use);
	}
	
	@SuppressLint({ "NewApi"})
	@SuppressWarnings("deprecation")
	@Override
	public void onClick(View v) {
		
		int sdk = Build.VERSION.SDK_INT;
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
            //zh 修改已经使用流量
		    //en Modify the used flow
		case R.id.change_use_flow: {
			
			use_input = new EditText(this);
			use_input.setFocusable(true);
			// Allows at most 10 characters of digits and a decimal point.
			use_input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(10) });
			use_input.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
			use_input.setHint("请输入已使用流量,单位 M ");
			//zh 最多保留两位小数，且不能以'.'开头
			use_input.addTextChangedListener(new TextWatcher() {
			
				@Override
				public void onTextChanged(CharSequence arg0, int arg1, int arg2,int arg3) { }
			
				@Override
				public void beforeTextChanged(CharSequence arg0, int arg1,int arg2, int arg3) {}
			
				@Override
				public void afterTextChanged(Editable edt) {  
	                // temp holds the text before this pass's edits. Each deletion on edt triggers
	                // the watcher again, which re-checks the shortened text. Example: for "1.234",
	                // posDot is 1 and 5-1-1 = 3 > 2, so index 4 is deleted, leaving "1.23".
	                String temp = edt.toString();  
	                // if start with .  
	                if (temp.startsWith(".")) {  
	                    edt.delete(0, 1);  
	                }  
	                int posDot = temp.indexOf(".");  
	                // if contain .  
	                if (posDot > 0) {  
	                    // if decimal digits > 2  
	                    if (temp.length() - posDot - 1 > 2) {  
	                        edt.delete(posDot + 3, posDot + 4);  
	                    }  
	                } 
				}
			});
			
			change_use_builder = new AlertDialog.Builder(this);
			change_use_builder.setTitle("校正已使用流量").setView(use_input)
							  .setPositiveButton("确定", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					 String str = use_input.getText().toString();
					 
					 if (!TextUtils.isEmpty(str)) {
						
						 try {
							// Converts megabytes to bytes: "1.5" gives 1.5*1048576 = 1572864. A
							// string that fails to parse is caught, and nothing is saved.
							use_history = Float.parseFloat(str);
							use = (long) (use_history * 1024*1024);
							 FunctionUtil.setUseFlow(mContext, use);
							 // changeView reads the saved amount back through query_use rather
							 // than using this field directly.
							 handler.sendEmptyMessage(2);
						} catch (Exception e) {
							e.printStackTrace();
						}
						
					}
				}
			});
			change_use_builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}
			});
			change_use_builder.show();
		}
			break;
		//zh 修改每月分配的流量套餐
		//en Change the traffic allocated monthly packages
		case R.id.change_flow: {
			
			all_input = new EditText(this);
			all_input.setFocusable(true);
			// The 7-digit integer limit keeps Integer.valueOf within int range, and the long
			// product in changeView from overflowing.
			all_input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(7) });
			all_input.setInputType(InputType.TYPE_CLASS_NUMBER);
			all_input.setHint("请输入不超过7位的整数,单位 M ");
			
			all_flow_builder = new AlertDialog.Builder(this);
			all_flow_builder.setTitle("流量月套餐").setView(all_input)
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String str = all_input.getText().toString();
					if (!TextUtils.isEmpty(str)) {
						// A leading zero is rejected, which also rules out "0", so the plan cannot
						// be set to zero from this dialog.
						if (str.startsWith("0")) {
							Toast.makeText(FlowActivity.this, "数字开头不能为'0'", Toast.LENGTH_SHORT).show();
						}else {
							meal = Integer.valueOf(str).intValue();
							//zh 记忆所分配的流量，方便查看具体的详情
							//en Remember the flow distribution, easy to see the details
							preferences.edit().putInt("all_flow", meal).commit();
							handler.sendEmptyMessage(2);
						}
					}
				}
			});
			all_flow_builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}
			});
			all_flow_builder.show();
		}
			break;
		case R.id.day:
			day.setTextColor(getResources().getColor(R.color.white));
			week.setTextColor(getResources().getColor(R.color.flow_text));
			month.setTextColor(getResources().getColor(R.color.flow_text));
		
			// setBackground exists only from API 16, so older devices use setBackgroundDrawable.
			// The other two tabs have their backgrounds cleared.
			if (sdk < Build.VERSION_CODES.JELLY_BEAN) {
				day.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_left));
				week.setBackgroundColor(0);
				month.setBackgroundColor(0);
			}else {
				day.setBackground(getResources().getDrawable(R.drawable.tab_left));
				week.setBackgroundResource(0);
				month.setBackgroundResource(0);
			}
			// Handing the adapter another list and setting it again switches the visible period
			// without querying again.
			if(adapter != null && listview != null){
				adapter.setListAppInfo(list_day);
				listview.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			}
			break;
		case R.id.week:
			day.setTextColor(getResources().getColor(R.color.flow_text));
			week.setTextColor(getResources().getColor(R.color.white));
			month.setTextColor(getResources().getColor(R.color.flow_text));
			
			if (sdk < Build.VERSION_CODES.JELLY_BEAN) {
				day.setBackgroundColor(0);
				week.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_mid));
				month.setBackgroundColor(0);
			}else {
				day.setBackgroundResource(0);
				week.setBackground(getResources().getDrawable(R.drawable.tab_mid));
				month.setBackgroundResource(0);
			}
			if(adapter != null && listview != null){
				adapter.setListAppInfo(list_week);
				listview.setAdapter(adapter);
			    adapter.notifyDataSetChanged();
			}
			break;
		case R.id.month:
			day.setTextColor(getResources().getColor(R.color.flow_text));
			week.setTextColor(getResources().getColor(R.color.flow_text));
			month.setTextColor(getResources().getColor(R.color.white));
			
			if (sdk < Build.VERSION_CODES.JELLY_BEAN) {
				day.setBackgroundColor(0);
				week.setBackgroundColor(0);
				month.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_right));
			}else {
				day.setBackgroundResource(0);
				week.setBackgroundResource(0);
				month.setBackground(getResources().getDrawable(R.drawable.tab_right));
			}
			if(adapter != null && listview != null){
				adapter.setListAppInfo(list_month);
				listview.setAdapter(adapter);
			    adapter.notifyDataSetChanged();
			}
			
			break;
		}
	}
	
	/**
	 * queryData runs off the main thread. Message 1 must go through handler, so handler has to
	 * exist before this is called.
	 */
	private void loadData(){
		ConstantUtil.getWebDataPool.submit(new Runnable() {
			
			@Override
			public void run() {
				queryData();
				handler.sendEmptyMessage(1);
			}
		});
	}
	
	/**zh 
	 * 先统计流量写入数据库，然后再进行查询
	 */
	public void queryData(){
		FunctionUtil.queryTrafficInfo(false,mContext);
		list_Trend = pacp.queryTrend();
		list_day = pacp.queryToday();
		list_week = pacp.queryWeek();
		list_month = pacp.queryMonth();
		
		// One package query serves all three lists. GET_UNINSTALLED_PACKAGES also returns apps
		// removed with their data kept, so those still get names.
		List<PackageInfo> packinfos = pm.getInstalledPackages(PackageManager.GET_PERMISSIONS| PackageManager.GET_UNINSTALLED_PACKAGES);
		
		if (list_day != null && list_day.size() > 0) {
			setName_Icon(packinfos, list_day);
		}
		if (list_week != null && list_week.size() > 0) {
			setName_Icon(packinfos, list_week);
		}
		if (list_month != null && list_month.size() > 0) {
			setName_Icon(packinfos, list_month);
		}
	}
	
	/**
	 * Matches each record's uid to an installed package's uid to set its name and icon. It
	 * collects the positions of records with uid 1 or with no match, deleting provider rows only
	 * for the unmatched ones. It then removes all those positions and sorts by total bytes,
	 * largest first. un and un_flag are fields shared by all three calls, hence the clear at the
	 * start.
	 */
	public void setName_Icon(List<PackageInfo> packinfos,List<TrafficInfo> list){
		
		un.clear();
		//zh 设置名称和图标
		for(int i = 0;i < list.size();i++){
			
			un_flag = true;
			TrafficInfo info = list.get(i);
			if (info.getUid() == 1) {
				un.add(i);
			}
			if (info.getUid() != 1) {
				for(PackageInfo pkginfo : packinfos){
					if (info.getUid() == pkginfo.applicationInfo.uid) {
						info.setAppName(pkginfo.applicationInfo.loadLabel(pm).toString());
						info.setAppIcon(pkginfo.applicationInfo.loadIcon(pm));
						un_flag = false;
						break;
					}
				}
				if (un_flag) {
					un.add(i);
					pacp.deleteByUid(info.getUid());
				}
			}
		}

		//zh 每删除一项，后面的位置前移一位
		int j = 0;
		// Positions in un are ascending, and each removal shifts later items left by one, which j
		// offsets. Example: un = [1, 3] removes index 1, then index 3-1 = 2, the original item 3.
		// i - j is an int, so remove(int index) is called, not remove(Object).
		for(Integer i : un){
			list.remove(i - j);
			j++;
		}
		
		//zh 排序
		Collections.sort(list, new Comparator<TrafficInfo>() {
		
			@Override
			public int compare(TrafficInfo t1, TrafficInfo t2) {
				// The sort key is received plus sent bytes. l2.compareTo(l1) reverses the natural
				// order, so the heaviest users come first.
				Long l1 = t1.getUidrxbytes() + t1.getUidtxbytes();
				Long l2 = t2.getUidrxbytes() + t2.getUidtxbytes();
				return l2.compareTo(l1);
			}
		});
	}
}
