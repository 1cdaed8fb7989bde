/*
 * Holds one background app in the process list: the package name used as its key, label, icon,
 * memory in bytes and whether it is selected for cleaning. FunctionUtil.getTaskList merges all
 * processes of one package into one entry by adding their memory, and cleanTask kills the checked
 * entries.
 */
package com.velvitix.assistant.model;

import android.graphics.drawable.Drawable;

/**
 * 后台运行的进程
 */
public class ProcessInfo {

	/**
	 * 进程所属包名（task_map 的键）
	 */
	private String processName;

	/**
	 * 应用名称
	 */
	private String appName;

	/**
	 * 应用图标
	 */
	private Drawable icon;

	/**
	 * 占用内存（字节）
	 */
	private long memory;

	/**
	 * 是否选中清理
	 */
	private boolean checked;

	public String getProcessName() {
		return processName;
	}

	public void setProcessName(String processName) {
		this.processName = processName;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public Drawable getIcon() {
		return icon;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public long getMemory() {
		return memory;
	}

	public void setMemory(long memory) {
		this.memory = memory;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
