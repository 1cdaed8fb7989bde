/*
 * Serializable data holder for one app review: the review id and reviewer id, the reviewer's
 * avatar URL and nickname, the time as text, the review text and a numeric grade. It has only
 * getters and setters and applies no checks.
 */
package com.velvitix.assistant.model;

import java.io.Serializable;

/**
 * 应用评论
 * @ClassName: AppCommentParse 
 */
public class AppCommentParse implements Serializable{

	/**
	 * Fixed version id; changing it stops objects serialized before the change from being read
	 * back.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * 评论id
	 */
	private long id;

	/**
	 * 评论用户id
	 */
	private long mobileUserId;

	/**
	 * 用户头像URL
	 */
	private String icon;

	/**
	 * 用户昵称
	 */
	private String nickname;

	/**
	 * 评论时间
	 */
	private String updatedate;

	/**
	 * 评论内容
	 */
	private String remark;

	/**
	 * 评分
	 */
	private int grade;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getMobileUserId() {
		return mobileUserId;
	}

	public void setMobileUserId(long mobileUserId) {
		this.mobileUserId = mobileUserId;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getUpdatedate() {
		return updatedate;
	}

	public void setUpdatedate(String updatedate) {
		this.updatedate = updatedate;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	/**
	 * No range is enforced; any int given to setGrade is kept as is.
	 */
	public int getGrade() {
		return grade;
	}

	public void setGrade(int grade) {
		this.grade = grade;
	}

}
