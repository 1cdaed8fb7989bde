/*
 * A banner slide that inflates an ad layout holding one image, which shows the application's
 * default ad drawable as its background until a picture is bound. setPictureParse keeps the
 * picture so a tap handler can read it back, and hands the picture's image address and the image
 * view to the shared large-image loader.
 */
package com.velvitix.assistant.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.TALREVEL.phoneAssistant.R;
import com.velvitix.assistant.MyApplication;
import com.velvitix.assistant.download.ImageLargeLoader;
import com.velvitix.assistant.model.PictureParse;

public class MyAdInfo extends LinearLayout {
	private LinearLayout linear;
	private ImageView img;
	private PictureParse pictureParse;
	private ImageLargeLoader imageLargeLoader;

	public MyAdInfo(Context context) {
		super(context);
		init(context);
	}

	public MyAdInfo(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public void init(Context context) {
		imageLargeLoader = ImageLargeLoader.getInstance(context);
		// 在图片没有加载出来时先显示默认广告条
		linear = (LinearLayout) LayoutInflater.from(context).inflate(
				R.layout.ad_view1, null);
		img = (ImageView) linear.findViewById(R.id.image_item);
		img.setBackgroundDrawable(MyApplication.getInstance().getAd_default());
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.FILL_PARENT,
				android.view.ViewGroup.LayoutParams.FILL_PARENT);
		linear.setLayoutParams(params);
		addView(linear);
	}

	public PictureParse getPictureParse() {
		return pictureParse;
	}

	public void setPictureParse(PictureParse pictureParse) {
		this.pictureParse = pictureParse;
		// The image is only requested when the picture and its address are non-null; a null
		// picture leaves the earlier image in place.
		if (pictureParse != null && pictureParse.getImage() != null) {
			imageLargeLoader.DisplayImage(pictureParse.getImage(), img);
		}
	}

}
