/*
 * Hides the soft keyboard through InputMethodManager, using the given view's window token to name
 * the window whose keyboard is closed.
 */
package com.velvitix.assistant.util;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * 系统相关工具
 */
public class SystemUtil {

	/**
	 * 隐藏软键盘
	 */
	public static void hideSoftKeyboard(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
}
