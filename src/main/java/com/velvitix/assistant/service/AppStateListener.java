/*
 * Listener that FunctionUtil.appStateSynchronization calls on the main thread with changed apps,
 * removed file names, or a package name and install state.
 */
package com.velvitix.assistant.service;

/**
* @Description: 下载监听器
*
 */
public interface AppStateListener {
	/**
	 * Callbacks that take a message with either a size and type or a state string.
	 */
	public abstract void keyPressProcess(Object msg,int sizeBack,int pressType);

	public abstract void keyPressProcess(Object msg,String state);

	public abstract void keyPressProcessState(String key,int type);
}
