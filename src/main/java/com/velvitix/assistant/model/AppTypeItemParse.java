/*
 * Serializable data holder for one app category subtype: id, name and a sort value that is stored
 * but not applied here.
 */
package com.velvitix.assistant.model;

import java.io.Serializable;

/**
 * 应用分类小类
 * @ClassName: AppTypeItemParse 
 */
public class AppTypeItemParse implements Serializable{

	private static final long serialVersionUID = 1L;

	/**
	 * 应用分类小类ID
	 */
	private long id;

	/**
	 * 小类名称
	 */
	private String name;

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

	public int getSort() {
		return sort;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}

}
