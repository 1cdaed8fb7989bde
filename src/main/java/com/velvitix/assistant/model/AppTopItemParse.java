/*
 * Serializable data holder for one ranking subcategory: id, name, icon URL and a sort value.
 * Nothing here orders entries; sort is only stored for callers to use.
 */
package com.velvitix.assistant.model;

import java.io.Serializable;

/**
 * 应用排行小类
 * @ClassName: AppTopItemParse 
 */
public class AppTopItemParse implements Serializable{

	private static final long serialVersionUID = 1L;

	/**
	 * 排行小类id
	 */
	private long id;

	/**
	 * 名称
	 */
	private String name;

	/**
	 * 图标URL
	 */
	private String icon;

	/**
	 * 排序
	 */
	private int sort;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public int getSort() {
		return sort;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}

}
