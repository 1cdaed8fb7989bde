/*
 * Serializable holder for one advertising image: its id, the id of the page it belongs to, the
 * image URL, a link, a sort value and the link type. How the link is read depends on type, and
 * nothing here checks that the two agree.
 */
package com.velvitix.assistant.model;

import java.io.Serializable;

/**
 * 广告图片
 * @ClassName: PictureParse 
 */
public class PictureParse implements Serializable{

	private static final long serialVersionUID = 1L;

	/**
	 * 图片id
	 */
	private long id;

	/**
	 * 所属页面id
	 */
	private long parentID;

	/**
	 * 图片URL
	 */
	private String image;

	/**
	 * 链接（type为0时是应用id，为1时是网页地址）
	 */
	private String url;

	/**
	 * 排序
	 */
	private int sort;

	/**
	 * 链接类型
	 */
	private int type;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getParentID() {
		return parentID;
	}

	public void setParentID(long parentID) {
		this.parentID = parentID;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getSort() {
		return sort;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

}
