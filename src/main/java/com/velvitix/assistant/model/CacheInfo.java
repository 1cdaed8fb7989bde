/*
 * Holds one app's cache figures for the cache list: icon, label, package name and cache size in
 * bytes. CleanCache creates one for each app whose cache folder is non-empty and overwrites the
 * size when it rescans that app.
 */
package com.velvitix.assistant.model;

import android.graphics.drawable.Drawable;

/**
 * 应用缓存信息
 */
public class CacheInfo {

	/**
	 * 应用图标
	 */
	private Drawable appIcon;

	/**
	 * 应用名称
	 */
	private String appLabel;

	/**
	 * 应用包名
	 */
	private String pkgName;

	/**
	 * 缓存大小（字节）
	 */
	private long cachesize;

	public Drawable getAppIcon() {
		return appIcon;
	}

	public void setAppIcon(Drawable appIcon) {
		this.appIcon = appIcon;
	}

	public String getAppLabel() {
		return appLabel;
	}

	public void setAppLabel(String appLabel) {
		this.appLabel = appLabel;
	}

	public String getPkgName() {
		return pkgName;
	}

	public void setPkgName(String pkgName) {
		this.pkgName = pkgName;
	}

	public long getCachesize() {
		return cachesize;
	}

	public void setCachesize(long cachesize) {
		this.cachesize = cachesize;
	}
}
