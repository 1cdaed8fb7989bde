/*
 * Callback for reporting a download's size so far and its progress value.
 */
package com.velvitix.assistant.service;

/**
* @Description: 下载进度接口
*
 */
public interface AppDownloadProgress {
	public abstract void sendProgressValue(long downsize , int progress);
}
