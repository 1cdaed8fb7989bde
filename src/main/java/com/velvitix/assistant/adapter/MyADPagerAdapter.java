/*
 * Feeds a pager of advertisement pages in which each page is one MyAdInfo view from adViews. The
 * view is added to the ADViewpager container when instantiated and removed when destroyed. The
 * view itself serves as the page key, so isViewFromObject is an identity check.
 */
package com.velvitix.assistant.adapter;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;

import com.velvitix.assistant.model.PictureParse;
import com.velvitix.assistant.view.ADViewpager;
import com.velvitix.assistant.view.MyAdInfo;

import java.util.ArrayList;
import java.util.List;

public class MyADPagerAdapter extends PagerAdapter {
	/**
	 * Only stored and returned here; the paging methods read adViews alone.
	 */
	private ArrayList<PictureParse> mADPicList = new ArrayList<PictureParse>();
	private Context mContext;
	private List<MyAdInfo> adViews;
	private int mPageIndex;

	public MyADPagerAdapter(Context context) {
		mContext = context;
		adViews = null;
	}

	@Override
	public void startUpdate(View container) {
	}

	@Override
	public int getCount() {
		// There are zero pages until setAdViews supplies a list.
		if (adViews == null)
			return 0;
		return adViews.size();
	}

	public ArrayList<PictureParse> getmADPicList() {
		return mADPicList;
	}

	public void setmADPicList(ArrayList<PictureParse> mADPicList) {
		this.mADPicList = mADPicList;
	}

	public List<MyAdInfo> getAdViews() {
		return adViews;
	}

	public void setAdViews(List<MyAdInfo> adViews) {
		this.adViews = adViews;
	}

	@Override
	public Object instantiateItem(View container, int position) {
		((ADViewpager) container).addView(adViews.get(position));
		// Returns the same view that was added, which is the key destroyItem later receives and
		// removes.
		return  adViews.get(position);
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		((ADViewpager) container).removeView((View)object);
	}

	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		return arg0 == arg1;
	}

	@Override
	public void finishUpdate(View arg0) {
	}

	@Override
	public void restoreState(Parcelable arg0, ClassLoader arg1) {
	}

	@Override
	public Parcelable saveState() {
		// No pager state is saved, so restoreState has nothing to restore.
		return null;
	}
}
