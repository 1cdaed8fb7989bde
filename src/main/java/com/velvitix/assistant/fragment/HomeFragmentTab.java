/*
 * Builds a home screen with a title bar and a swipeable pager of five child-fragment pages, each
 * labelled by a tab strip. onCreateView inflates the layout, finds the views and attaches click
 * handlers. onActivityCreated then builds a TabsAdapter on the pager found earlier and binds the
 * tab strip to it, so the views must exist before the adapter is made. Title-bar clicks toggle the
 * application-wide sliding menu's left or right pane, and the search area opens the search screen.
 */
package com.velvitix.assistant.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.TALREVEL.phoneAssistant.R;
import com.velvitix.assistant.MyApplication;
import com.velvitix.assistant.search.SearchPageActivity;
import com.velvitix.assistant.util.FunctionUtil;
import com.velvitix.indicator.PagerSlidingTabStrip;
import com.velvitix.indicator.TitleProvider;

public class HomeFragmentTab extends Fragment implements View.OnClickListener {

	private Button button;
	
	private TabsAdapter mTabsAdapter;
	private ViewPager mViewPager;
	private PagerSlidingTabStrip tabs;
	private TextView title;
	
	private LinearLayout personInfo;
	
	private LinearLayout search;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.home_page_tab, container, false);
		initLayoutView(view);
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		
	     // The adapter's constructor already attaches itself to the pager and registers as its
	     // page listener; the next line sets the same instance again.
	     mTabsAdapter = new TabsAdapter(this, mViewPager);
	     mViewPager.setAdapter(mTabsAdapter);
	     mViewPager.setCurrentItem(0);
	     // Converts 4 dp to whole pixels for the gap between pages; at density 2.0 this gives 8
	     // px, and the cast truncates any fraction.
	     int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                 4, this.getResources().getDisplayMetrics());
	     mViewPager.setPageMargin(pageMargin);
	     // With five pages, a limit of 5 puts every page within range of any current page, so all
	     // five fragments are created at once and kept while swiping.
	     mViewPager.setOffscreenPageLimit(5);
	     // Runs after setAdapter, so the pager already holds the adapter when the strip is bound
	     // to it.
	     tabs.setViewPager(mViewPager);
	}
	
	private void initLayoutView(View v){
		mViewPager = (ViewPager) v.findViewById(R.id.pager);
		tabs = (PagerSlidingTabStrip) v.findViewById(R.id.indicator);
		title = (TextView) v.findViewById(R.id.title_text);
		button=(Button) v.findViewById(R.id.leftButton);
		personInfo=(LinearLayout) v.findViewById(R.id.person);
		search=(LinearLayout)v.findViewById(R.id.search);
		
    	title.setText(getResources().getString(R.string.app_title));
    	FunctionUtil.setTypeface(title, getActivity());
    	// All three clickable views share this fragment's onClick, which dispatches on the view
    	// id; other ids do nothing.
    	button.setOnClickListener(this);
    	personInfo.setOnClickListener(this);
    	search.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.leftButton:
			//点击显示左侧菜单
			if(MyApplication.getInstance().getSlidingMenu().isMenuShowing())
				MyApplication.getInstance().getSlidingMenu().showContent();
			else
				MyApplication.getInstance().getSlidingMenu().showMenu();
			break;
		// Opens the search screen with an explicit intent that carries no extras.
		case R.id.search:
			Intent intent=new Intent();
			intent.setClass(getActivity(), SearchPageActivity.class);
			startActivity(intent);
			break;
		case R.id.person:
			//点击显示右侧菜单
			if(MyApplication.getInstance().getSlidingMenu().isSecondaryMenuShowing())
				MyApplication.getInstance().getSlidingMenu().showContent();
			else
				MyApplication.getInstance().getSlidingMenu().showSecondaryMenu();
			break;
		}
	}
	
	 /**
	  * Serves the five pages and their tab titles through one object that is also the pager's page
	  * listener and the strip's title source.
	  */
	 public class TabsAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener,TitleProvider
	    {
	        private final ViewPager mViewPager;
	        /**
	         * Index i is the title of page i; the array length has to match getCount, or the title
	         * methods throw for the extra positions.
	         */
	        private final String[] titles = {"NO.1", "必备", "排行", "最新", "推荐"};
	        
	        public TabsAdapter(Fragment fragment, ViewPager pager)
	        {
	            // Uses the child fragment manager because the pages live inside this fragment
	            // rather than directly in the activity.
	            super(fragment.getChildFragmentManager());
	            mViewPager = pager;
	            mViewPager.setAdapter(this);
	            mViewPager.setOnPageChangeListener(this);
	        }

	        @Override
	        public int getCount()
	        {
	            return 5;
	        }

	        @Override
	        public Fragment getItem(int position)
	        {
	            // Each case creates the page class by name with no arguments; a position outside 0
	            // to 4 returns null.
	            Fragment fragment = null;
	            switch (position) {
	            case 0:
					fragment = Fragment.instantiate(HomeFragmentTab.this.getActivity(), FragmentOne.class.getName(), null);
					break;
				case 1:
					fragment = Fragment.instantiate(HomeFragmentTab.this.getActivity(), FragmentTwo.class.getName(), null);
					break;
				case 2:
					fragment = Fragment.instantiate(HomeFragmentTab.this.getActivity(), RankingFragment.class.getName(), null);
					break;
				case 3:
					fragment = Fragment.instantiate(HomeFragmentTab.this.getActivity(), FragmentFour.class.getName(), null);
					break;
				case 4:
					fragment = Fragment.instantiate(HomeFragmentTab.this.getActivity(), FragmentFive.class.getName(), null);
					break;
				default:
					break;
				}
	            return fragment;
	        }

	        @Override
	        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	        {
	        }

	        @Override
	        public void onPageSelected(int position)
	        {
	        }

	        @Override
	        public void onPageScrollStateChanged(int state)
	        {
	        }

	        

	        /**
	         * getTitle serves the TitleProvider interface and getPageTitle the standard pager API;
	         * both read the same array.
	         */
	        @Override
	        public String getTitle(int position)
	        {
	            return titles[position];
	        }

			@Override
			public CharSequence getPageTitle(int position) {
				return titles[position];
			}
	    }
}
