/*
 * Shows one app category as a screen of two or three tabbed pages, each a Left_Page_View that
 * fetches its own app list. The host sets the title and the type IDs through the setters before
 * onCreateView, which builds the tab labels and then the ViewPager pages from those values. Tab
 * clicks drive the page switch, load a page's data the first time it is opened, and recolour the
 * labels. The title bar buttons open the sliding menu, open its secondary menu, or start
 * SearchPageActivity.
 */
package com.velvitix.assistant;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.TALREVEL.phoneAssistant.R;
import com.velvitix.assistant.search.SearchPageActivity;
import com.velvitix.assistant.util.FunctionUtil;
import com.velvitix.assistant.view.CustomViewPager;

import java.util.ArrayList;
import java.util.List;

public class LeftPageFragment extends Fragment {
	private String title;
	private CustomViewPager viewPager;
	private Button button;
	private TextView textView;
	private TextView textView1;
	private TextView textView2;
	private TextView textView3;
	private View view;
	private List<Left_Page_View> views;
	/**
	 * Index of the current page, written by MyOnPageChangeListener and reset to 0 in onCreateView;
	 * nothing else here reads it.
	 */
	private int tabpageno = 0;
	/**
	 * True only when the title is "应用", which adds the third tab label and the third page.
	 */
	private boolean has_all = false;
	private long appTypeParentID;// 应用的父类型ID
	private long jingpin_topParentID;// 精品所对应的总父类型ID
	private long jingping_topID;// 精品所对应的子类型（医疗健康...）
	private long xinrui_topParentID;// 新锐所对应的总父类型ID
	private long xinrui_topID;// 新锐所对应的子类型（医疗健康...）
	/**
	 * Passed as the topParentID of the third page, whose topID is fixed at 0.
	 */
	private long all_application;
    
	public static final int NO_LOADED = 0;
    public static final int LOADING = 1;
    public static final int LOADED = 2;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout is inflated without a parent because the returned view is attached by the
		// fragment machinery.
		view = LayoutInflater.from(getActivity())
				.inflate(R.layout.left_page, null, false);
		textView = (TextView) view.findViewById(R.id.title_text);
		textView.setText(title);
		// setTitle must run before this view is created, since equals is called on title; the test
		// must also come before InitAppTextView and InitAppViewPager, which both read has_all.
		if(title.equals("应用"))
			has_all = true;
	
		FunctionUtil.setTypeface(textView, getActivity());
		InitAppTextView();
		InitAppViewPager();
		// Highlights the first label to match setCurrentItem(0) in InitAppViewPager.
		updateTabBackground(0);
		tabpageno = 0;
		// 设置标题栏事件
		setTitleEvent(view);
		return view;
	}

	/**
	 * Wires the left button, the person area and the search area of the title bar; it runs after
	 * the tabs exist but depends on none of them.
	 */
	private void setTitleEvent(final View view) {
		button = (Button) view.findViewById(R.id.leftButton);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MyApplication.getInstance().getSlidingMenu().showMenu();
			}
		});
		LinearLayout personInfo = (LinearLayout) view
				.findViewById(R.id.person);// 设置里面的布局文件
		personInfo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 显示二级菜单
				MyApplication.getInstance().getSlidingMenu().showContent();
				MyApplication.getInstance().getSlidingMenu()
						.showSecondaryMenu();
			}
		});
		LinearLayout search = (LinearLayout) view.findViewById(R.id.search);
		search.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(getActivity(), SearchPageActivity.class);
				startActivity(i);
			}
		});
	}

	/**
	 * Labels map to page indexes 0, 1 and 2; without has_all textView3 stays null, so later code
	 * guards each use of it.
	 */
	private void InitAppTextView() {
		textView1 = (TextView) view.findViewById(R.id.tab_jingpin);
		textView2 = (TextView) view.findViewById(R.id.tab_xinrui);

		textView1.setOnClickListener(new MyOnClick(0));
		textView2.setOnClickListener(new MyOnClick(1));
		
		if (has_all) {
			textView3 = (TextView) view.findViewById(R.id.tab_all_app);
			textView3.setVisibility(View.VISIBLE);
			textView3.setOnClickListener(new MyOnClick(2));
		}
	}

	/**
	 * 加载ViewPager
	 */
	private void InitAppViewPager() {
		viewPager = (CustomViewPager) view.findViewById(R.id.games_vPager);
		// Pages change through the tab clicks in MyOnClick.
		viewPager.setScrollable(false);
		views = new ArrayList<Left_Page_View>();
		Left_Page_View jingpin;
		Left_Page_View xinrui;
		Left_Page_View app_all;
		// The first page is built with flag true, so it fetches at once; the second and third pass
		// false and wait for their first tab click.
		jingpin = new Left_Page_View(getActivity(), appTypeParentID,
				jingpin_topParentID, jingping_topID,true);
		xinrui = new Left_Page_View(getActivity(), appTypeParentID,
				xinrui_topParentID, xinrui_topID,false);
		views.add(jingpin);
		views.add(xinrui);
		if (has_all) {
			app_all = new Left_Page_View(getActivity(), appTypeParentID,
					all_application, 0,false);
			views.add(app_all);
		}
		// The adapter keeps the same list, so the position given to MyOnClick indexes both the
		// pager and views.
		viewPager.setAdapter(new MyViewPagerAdapter(views));
		viewPager.setOnPageChangeListener(new MyOnPageChangeListener());
		viewPager.setCurrentItem(0);
	}

	/**
	 * 每点击不同的tab项，修改对应的文字颜色
	 * 
	 * @param flag 选中的tab序号
	 */
	private void updateTabBackground(int flag) {
		// The selected label turns #00f4ff and the others #ffffff; any flag outside 0 to 2 changes
		// nothing.
		switch (flag) {
		case 0:
			textView1.setTextColor(Color.parseColor("#00f4ff"));// 根据flag来设置文字颜色
			textView2.setTextColor(Color.parseColor("#ffffff"));
			if (has_all)
				textView3.setTextColor(Color.parseColor("#ffffff"));
			break;
		case 1:
			textView1.setTextColor(Color.parseColor("#ffffff"));// 根据flag来设置文字颜色
			textView2.setTextColor(Color.parseColor("#00f4ff"));
			if (has_all)
				textView3.setTextColor(Color.parseColor("#ffffff"));
			break;
		case 2:
			textView1.setTextColor(Color.parseColor("#ffffff"));
			textView2.setTextColor(Color.parseColor("#ffffff"));
			if (has_all)
				textView3.setTextColor(Color.parseColor("#00f4ff"));
			break;

		default:
			break;
		}

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	/**
	 * tab之间滑动的事件
	 * 
	 */
	class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int arg0) {
			// Only records the index; label colours are updated by MyOnClick, not here.
			tabpageno = arg0;
			
		}

	}

	/**
	 * tab项点击事件
	 * 
	 */
	class MyOnClick implements View.OnClickListener {
		/**
		 * Holds the page index this label selects; index 2 is only created when has_all, so views
		 * has three entries whenever it is used.
		 */
		int index = 0;

		MyOnClick(int index) {
			this.index = index;
		}

		@Override
		public void onClick(View v) {
			viewPager.setCurrentItem(index);
			// Lazy load: a page built with flag false fetches its data on the first click, and
			// setLoaddate(true) stops a second click from fetching again.
			if(!views.get(index).isLoaddate()){
				views.get(index).loadServerData();
				views.get(index).setLoaddate(true);
			}
					
			updateTabBackground(index);
		}
	}

	/**
	 * ViewPager适配器
	 * 
	 */
	class MyViewPagerAdapter extends PagerAdapter {
		/**
		 * Serves the prebuilt pages; they stay in the list after destroyItem, so a page removed
		 * from the container is added back with its loaded data.
		 */
		private List<Left_Page_View> listViews;// content

		MyViewPagerAdapter(List<Left_Page_View> listViews) {
			this.listViews = listViews;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(listViews.get(position)); // 删除页卡

		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) { // 这个方法用来实例化页卡
			// The page view itself is returned as the key, which is why isViewFromObject can
			// compare by identity.
			container.addView(listViews.get(position), 0);
			return listViews.get(position);
		}

		@Override
		public int getCount() { // 返回页卡的数量
			return listViews.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * These IDs are read once, when InitAppViewPager builds the pages, so changing them after
	 * onCreateView does not reach the existing pages; the setters take int and widen it to long.
	 */
	public long getAppTypeParentID() {
		return appTypeParentID;
	}

	public void setAppTypeParentID(int appTypeParentID) {
		this.appTypeParentID = appTypeParentID;
	}

	public long getJingpin_topParentID() {
		return jingpin_topParentID;
	}

	public void setJingpin_topParentID(int jingpin_topParentID) {
		this.jingpin_topParentID = jingpin_topParentID;
	}

	public long getJingping_topID() {
		return jingping_topID;
	}

	public void setJingping_topID(int jingping_topID) {
		this.jingping_topID = jingping_topID;
	}

	public long getXinrui_topParentID() {
		return xinrui_topParentID;
	}

	public void setXinrui_topParentID(int xinrui_topParentID) {
		this.xinrui_topParentID = xinrui_topParentID;
	}

	public long getXinrui_topID() {
		return xinrui_topID;
	}

	public void setXinrui_topID(int xinrui_topID) {
		this.xinrui_topID = xinrui_topID;
	}

	public long getAll_application() {
		return all_application;
	}

	public void setAll_application(long all_application) {
		this.all_application = all_application;
	}

}
