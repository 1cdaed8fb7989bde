/*
 * Serializable holder for one picture statistic: the picture id, a count and a time kept as text.
 */
package com.velvitix.assistant.model;

import java.io.Serializable;

/**
 * 图片统计对象实体类
 * @ClassName: PictureStatistic   
 */
public class PictureStatistic implements Serializable{

	/**
	 * Fixed at 1L. Changing it stops instances serialized before the change from being read back.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * 图片id
	 */
	private long picture_id;
	
	/**
	 * 图片统计次数
	 */
	private int picture_count;
	
	/**
	 * 图片统计时间
	 */
	private String picture_time;
	
	public long getPicture_id() {
		return picture_id;
	}

	public void setPicture_id(long picture_id) {
		this.picture_id = picture_id;
	}

	/**
	 * The count is stored as given, with no lower bound and no increment logic here.
	 */
	public int getPicture_count() {
		return picture_count;
	}

	public void setPicture_count(int picture_count) {
		this.picture_count = picture_count;
	}

	/**
	 * Kept as free text; no time format is checked here.
	 */
	public String getPicture_time() {
		return picture_time;
	}

	public void setPicture_time(String picture_time) {
		this.picture_time = picture_time;
	}
	
}
