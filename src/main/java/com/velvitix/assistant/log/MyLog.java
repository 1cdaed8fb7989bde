/*
 * Static wrappers that pass a tag and message straight to android.util.Log at debug, error or info
 * level.
 */
package com.velvitix.assistant.log;

/**
 * 带标签的日志输出（android.util.Log）
 */
public class MyLog {

	public static void d(String tag, String msg) {
		android.util.Log.d(tag, msg);
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, msg);
	}

	public static void i(String tag, String msg) {
		android.util.Log.i(tag, msg);
	}
}
