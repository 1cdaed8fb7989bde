/*
 * Holds one installation package found on storage: its path, size in bytes, display title, icon,
 * whether a package of that name is already installed, and whether it failed to parse.
 * FunctionUtil.getApkInfo fills it, and the file scan collects these objects into
 * ConstantUtil.list_apk.
 */
package com.velvitix.assistant.model;

import android.graphics.drawable.Drawable;

/**
 * SD卡上扫描到的安装包
 */
public class ApkInfo {

	/**
	 * 文件路径
	 */
	private String path;

	/**
	 * 应用名称（解析失败时为文件名）
	 */
	private String title;

	/**
	 * 应用图标
	 */
	private Drawable icon;

	/**
	 * 文件大小（字节）
	 */
	private long size;

	/**
	 * 是否已安装
	 */
	private boolean state;

	/**
	 * 是否已损坏（无法解析）
	 */
	private boolean damage;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Drawable getIcon() {
		return icon;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	/**
	 * True when the package manager already knows this package name; the versions are not
	 * compared.
	 */
	public boolean isState() {
		return state;
	}

	public void setState(boolean state) {
		this.state = state;
	}

	/**
	 * Set together with the default activity icon, leaving the title as the file name.
	 */
	public boolean isDamage() {
		return damage;
	}

	public void setDamage(boolean damage) {
		this.damage = damage;
	}
}
