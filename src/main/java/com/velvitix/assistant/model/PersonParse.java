/*
 * Read-only serializable holder for a user's profile together with a server result code in info.
 * It has no setters, so these methods can't change any field.
 */
package com.velvitix.assistant.model;

import java.io.Serializable;

/**
 * 用户信息
 * @ClassName: PersonParse 
 */
public class PersonParse implements Serializable{

	private static final long serialVersionUID = 1L;

	/**
	 * 用户id
	 */
	private long id;

	/**
	 * 返回结果代码
	 */
	private int info;

	/**
	 * 密码
	 */
	private String password;

	/**
	 * 手机号码
	 */
	private String mobileno;

	/**
	 * 邮箱
	 */
	private String email;

	/**
	 * 昵称
	 */
	private String nickname;

	/**
	 * 头像URL
	 */
	private String icon;

	/**
	 * 真实姓名
	 */
	private String realname;

	/**
	 * 性别
	 */
	private int sex;

	/**
	 * 出生日期
	 */
	private String birthdate;

	/**
	 * 所在地
	 */
	private String place;

	public long getId() {
		return id;
	}

	/**
	 * PersonalInfoManagerActivity reads this as the reply code: 0 success, 1 failure, 2 user not
	 * found.
	 */
	public int getInfo() {
		return info;
	}

	public String getPassword() {
		return password;
	}

	public String getMobileno() {
		return mobileno;
	}

	public String getEmail() {
		return email;
	}

	public String getNickname() {
		return nickname;
	}

	public String getIcon() {
		return icon;
	}

	public String getRealname() {
		return realname;
	}

	/**
	 * PersonalInfoManagerActivity shows 2 as female and every other value as male.
	 */
	public int getSex() {
		return sex;
	}

	public String getBirthdate() {
		return birthdate;
	}

	public String getPlace() {
		return place;
	}

}
