package com.velvitix.assistant.log;

/** 
 * log日志统一管理类 
 * 
 */
public final class Log {
	
	// LogCat的Tag 
	public static final String TAG = "VelvitixAssistant";

	// 是否使用系统的isLoggable方法来判断显示Log
	private static final boolean useIsLoggable = true;

	/**
	 * With useIsLoggable fixed to true, every method below logs only if
	 * android.util.Log.isLoggable allows the priority for TAG, so output follows the tag's
	 * configured level.
	 */
	private static boolean isLoggable(int priority) {
		if (useIsLoggable) {
			return android.util.Log.isLoggable(TAG, priority);
		}
		return true;
	}

	/** INFO **/

	/**
	 * Send a INFO log message 
	 */
	public static void i(Object... msg) {
		if (isLoggable(android.util.Log.INFO)) {
			android.util.Log.i(TAG,toString(msg) );
		}
	}

	/**
	 * @param tr An exception to log 
	 * 
	 * @see #i(Object ...)
	 */
    public static void i(Throwable tr, Object... msg) {
		// A Throwable passed first selects this overload over i(Object...), so it is logged with
		// its stack trace instead of being concatenated into the text.
		if (isLoggable(android.util.Log.INFO)) {
			android.util.Log.i(TAG, toString(msg), tr);
		}
	}

	/** DEBUG  **/

	/**
	 * Send a DEBUG log message 
	 */
	public static void d(Object... msg) {
		if (isLoggable(android.util.Log.DEBUG)) {
			android.util.Log.d(TAG, toString(msg));
				
		}
	}

	/**
	 * @param tr An exception to log 
	 * 
	 * @see #d(Object ... )
	 */
	public static void d(Throwable tr, Object... msg) {
		if (isLoggable(android.util.Log.DEBUG)) {
			android.util.Log.d(TAG, toString(msg), tr);
		}
	}

	/** WARNING **/

	/**
	 * Send a WARNING log message 
	 */
	public static void w(Object... msg) {
		if (isLoggable(android.util.Log.WARN)) {			 
			android.util.Log.w(TAG, toString(msg));
		}
	}

	/**
	 * @param tr An exception to log 
	 * 
	 * @see #w(Object ...)
	 */
	public static void w(Throwable tr, Object... msg) {
		if (isLoggable(android.util.Log.WARN)) {			
			android.util.Log.w(TAG, toString(msg), tr);
		}
	}

	/** ERROR **/

	/**
	 * Send a ERROR log message 
	 */
	public static void e(Object... msg) {
		if (isLoggable(android.util.Log.ERROR)) {		 	

			android.util.Log.e(TAG, toString(msg));
		}
	}

	/**
	 * @param tr An exception to log 
	 * 
	 * @see #e(Object ...)
	 */			
	public static void e(Throwable tr, Object... msg) {
		if (isLoggable(android.util.Log.ERROR)) {			 
			android.util.Log.e(TAG, toString(msg), tr);
		}
	}

	/** FATAL (android has no fatal, throws an exception here) **/

	/**
	 * Send a FATAL log message 
	 */
	public static void f(Object... msg) {
		if (isLoggable(android.util.Log.ERROR)) {
			 
			android.util.Log.e(TAG, toString(msg));
			// The exception is thrown only inside the loggable branch; when ERROR is not loggable
			// for TAG, f returns normally and nothing is thrown.
			throw new RuntimeException("Fatal error : " + toString(msg));
		}
	}

	/**
	 * @param tr An exception to log 
	 * 
	 * @see #f(Object ...)
	 */
	public static void f(Throwable tr, Object... msg) {
		if (isLoggable(android.util.Log.ERROR)) {			 
			android.util.Log.e(TAG, toString(msg), tr);
			throw new RuntimeException("Fatal error : " + toString(msg), tr);
		}
	}

	/**
	 * Joins the arguments with no separator, e.g. ("id=", 5) gives "id=5". A null element is
	 * appended as "null", and no arguments give an empty string.
	 */
	private static String toString(Object... msg) {
        StringBuilder sb=new StringBuilder();
        for (Object o:msg) {
            sb.append(o);
        }
        return sb.toString();
    }
}
