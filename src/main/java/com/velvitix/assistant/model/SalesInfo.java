/*
 * Read-only serializable holder for a salesperson's staff number and name, which CaptureActivity
 * decodes from scanned QR code JSON.
 */
package com.velvitix.assistant.model;

import java.io.Serializable;

/**
 * 营业员信息
 * @ClassName: SalesInfo 
 */
public class SalesInfo implements Serializable{

	private static final long serialVersionUID = 1L;

	/**
	 * 营业员工号
	 */
	private String id;

	/**
	 * 营业员姓名
	 */
	private String name;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

}
