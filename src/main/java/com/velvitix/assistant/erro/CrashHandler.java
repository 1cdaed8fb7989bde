/*
 * Logs each uncaught exception, with the thread name and stack trace, through MyLog, then passes
 * it to whatever handler was the default before init. The single instance is created eagerly, but
 * it has no effect until init has run.
 */
package com.velvitix.assistant.erro;

import android.content.Context;
import android.util.Log;

import com.velvitix.assistant.log.MyLog;
import com.velvitix.assistant.util.ConstantUtil;

/**
 * 全局未捕获异常处理：记录日志后交给系统原来的处理器
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static CrashHandler instance = new CrashHandler();

	/** 系统默认的异常处理器 */
	private Thread.UncaughtExceptionHandler mDefaultHandler;

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return instance;
	}

	/**
	 * 注册为默认异常处理器（重复调用时不会把自己当作原处理器）
	 */
	public void init(Context context) {
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// Comparing with this keeps a repeated init from saving itself as the previous handler,
		// which would forward to itself without end.
		if (current != this) {
			mDefaultHandler = current;
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		MyLog.e(ConstantUtil.MY_LOG, "uncaught exception in " + thread.getName() + "\n" + Log.getStackTraceString(ex));
		// With no earlier default handler, the exception is only logged.
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}
}
