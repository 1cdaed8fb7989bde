/*
 * Serializable holder for one top-level app category: its id and the list of its sub-category
 * items. It is only stored and returned, with no checks.
 */
package com.velvitix.assistant.model;

import java.io.Serializable;
import java.util.List;

/**
 * 应用分类大类
 * @ClassName: AppTypeParse 
 */
public class AppTypeParse implements Serializable{

	/**
	 * A fixed version id keeps serialized forms readable across compatible changes.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * 应用分类大类ID
	 */
	private long appTypeId;
	
	/**
	 * 应用分类小类集合
	 */
	private List<AppTypeItemParse> appTypeItemParseList;
	
	public long getAppTypeId() {
		return appTypeId;
	}

	public void setAppTypeId(long appTypeId) {
		this.appTypeId = appTypeId;
	}

	/**
	 * Returns the stored list reference itself, so changes made by the caller are seen by this
	 * object. Serialization succeeds only if the list and its elements are serializable at
	 * runtime.
	 */
	public List<AppTypeItemParse> getAppTypeItemParseList() {
		return appTypeItemParseList;
	}

	public void setAppTypeItemParseList(
			List<AppTypeItemParse> appTypeItemParseList) {
		this.appTypeItemParseList = appTypeItemParseList;
	}

}
