/*
 * Shows a caller-supplied list of views, one page each, inside an ADViewpager. The picture list is
 * stored alongside, but none of the paging methods read it.
 */
package com.velvitix.assistant.adapter;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;

import com.velvitix.assistant.model.PictureParse;
import com.velvitix.assistant.view.ADViewpager;

import java.util.ArrayList;
import java.util.List;

public class ADPagerAdapter extends PagerAdapter{
	private Context mContext;
	private List<View> adViews;
	private int mPageIndex;
	
	private ArrayList<PictureParse> mADPicList = new ArrayList<PictureParse>();

	/*
	 * 构造
	 */
	public ADPagerAdapter(Context context)
	{
		this.mContext = context;
		this.adViews = null;
	}
	
	/**
	 * There are zero pages until setAdViews supplies a list.
	 */
	public int getCount() {
		return (null != adViews) ? adViews.size() : 0;
	}
	
	
	public ArrayList<PictureParse> getmADPicList() {
		return mADPicList;
	}
	public void setmADPicList(ArrayList<PictureParse> mADPicList) {
		this.mADPicList = mADPicList;
	}

	public List<View> getAdViews() {
		return adViews;
	}
	public void setAdViews(List<View> adViews) {
		this.adViews = adViews;
	}
	
	/**
	 * The container must be an ADViewpager or the cast fails. The view itself is returned as the
	 * page key, so isViewFromObject can match it by identity and destroyItem can remove it.
	 */
	public Object instantiateItem(View arg0, int arg1) {
		((ADViewpager) arg0).addView(adViews.get(arg1));
		return adViews.get(arg1);
	}
	public void destroyItem(View arg0, int arg1, Object arg2) {
		((ADViewpager) arg0).removeView((View) arg2);
	}

	public boolean isViewFromObject(View arg0, Object arg1) {
		return arg0 == arg1;
	}

	public void restoreState(Parcelable arg0, ClassLoader arg1) {

	}

	/**
	 * Nothing is saved, so after a restore the pages are rebuilt from adViews.
	 */
	public Parcelable saveState() {
		return null;
	}

	public void startUpdate(View arg0) {

	}

	public void finishUpdate(View arg0) {

	}
}
