/*
 * Mutable holder for one installed app in the uninstall and whitelist lists: name, package name,
 * icon and a selection flag that starts unchecked. FunctionUtil fills it from PackageManager, and
 * whitelist matching compares only the package name.
 */
package com.velvitix.assistant.model;

import android.graphics.drawable.Drawable;

/**
 * 本机已安装应用（卸载管理、白名单）
 */
public class AppInfo {

	/**
	 * 应用名称
	 */
	private String appName;

	/**
	 * 应用包名
	 */
	private String packageName;

	/**
	 * 应用图标（不存入数据库）
	 */
	private Drawable appIcon;

	/**
	 * 是否选中
	 */
	private boolean checked = false;

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public Drawable getAppIcon() {
		return appIcon;
	}

	public void setAppIcon(Drawable appIcon) {
		this.appIcon = appIcon;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
