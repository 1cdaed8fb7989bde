/*
 * Holds the detail data for one app: its id, an embedded AppParse with the list-level fields, a
 * remark, an update remark and the screenshot addresses. The screenshot addresses are kept as a
 * single comma-separated string and only split into an array when read.
 */
package com.velvitix.assistant.model;

import java.io.Serializable;

/**
 * 应用数据
 * @ClassName: AppDetailParse 
 */
public class AppDetailParse implements Serializable{

	/**
	 * A fixed version id keeps old serialized forms readable after compatible changes to the
	 * class.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * 应用id
	 */
	private long appID;
	
	/**
	 * 应用列表消息
	 */
	private AppParse appParse;

	/**
	 * 备注
	 */
	private String remark;
	
	/**
	 * 应用截图地址
	 */
	private String appPictureArray;
	
	/**
	 * 应用更新内容
	 */
	private String updateRemark;
	
	
	public long getAppID() {
		return appID;
	}

	public void setAppID(long appID) {
		this.appID = appID;
	}

	public AppParse getAppParse() {
		return appParse;
	}

	public void setAppParse(AppParse appParse) {
		this.appParse = appParse;
	}

	/**
	 * Splits the stored string on commas each time it is called, so "a.png,b.png" gives two
	 * elements. A null field gives null rather than an empty array, and trailing empty entries are
	 * dropped by String.split.
	 */
	public String[] getAppPictureArray() {
		return appPictureArray!=null?appPictureArray.split(","):null;
	} 
	
	/**
	 * Returns the raw comma-joined string unchanged, for callers that need to store or send it
	 * as-is.
	 */
	public String getAppPictureArrayS() {
		return appPictureArray;
	}

	public void setAppPictureArray(String appPictureArray) {
		this.appPictureArray = appPictureArray;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}
	
	public void setUpdateRemark(String updateRemark){
		this.updateRemark=updateRemark;
	}
	
	public String getUpdateRemark(){
		return updateRemark;
	}
}
