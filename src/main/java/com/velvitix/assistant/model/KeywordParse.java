/*
 * Serializable data holder that pairs a search keyword with its id.
 */
package com.velvitix.assistant.model;

import java.io.Serializable;

/**
 * 搜索关键字
 * @ClassName: KeywordParse 
 */
public class KeywordParse implements Serializable{

	private static final long serialVersionUID = 1L;

	/**
	 * 关键字id
	 */
	private long id;

	/**
	 * 关键字
	 */
	private String keyword;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getKeyword() {
		return keyword;
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}

}
