/*
 * Plain serializable record of one app download count, tied to an app id and package name, with
 * the phone number and IMEI it relates to. No method checks or combines the fields.
 */
package com.velvitix.assistant.model;

import java.io.Serializable;

/**
 * 应用统计
 * @ClassName: AppDownloadStatistic 
 */
public class AppDownloadStatistic implements Serializable{

	/**
	 * A fixed version id keeps previously serialized instances readable after compatible field
	 * changes.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * 应用id
	 */
	private long appID;
	
	/**
	 * 下载次数
	 */
	private int count;
	
	/**
	 * 包名
	 */
	private String packageName;

	/**
	 * 手机号
	 */
	private String mNumber;
	
	/**
	 * 手机IMEI
	 */
	private String imei;
	
	public long getAppID() {
		return appID;
	}

	public void setAppID(long appID) {
		this.appID = appID;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	/**
	 * The accessor name keeps the field's lowercase m, so reflection-based mappers see a property
	 * spelled from "getmNumber", not "getMNumber".
	 */
	public String getmNumber() {
		return mNumber;
	}

	public void setmNumber(String mNumber) {
		this.mNumber = mNumber;
	}

	public String getImei() {
		return imei;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}
	
}
