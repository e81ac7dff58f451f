/*
 * Static logging wrappers that write to android.util.Log only while enabled is true. enabled
 * starts as whether the "LogUtil" tag is loggable at VERBOSE. startTimer and logElapsedTime share
 * the static startTime to log the milliseconds between the two calls.
 */
package com.pelrofen.salesforcecard.util;

import android.util.Log;

public class LogUtil {

	public static boolean enabled;
	public static long startTime;

	static {
		// Checked once at class load. Changing the tag's level later has no effect unless enabled
		// is assigned directly.
		enabled = Log.isLoggable("LogUtil", Log.VERBOSE);
	}

	public static void logDebug(String str) {
		if (enabled) {
			Log.d("LogUtil", str);
		}
	}

	public static void logDebugWithTag(String tag, String str) {
		if (enabled) {
			Log.d(tag, str);
		}
	}

	public static void startTimer() {
		if (enabled) {
			startTime = System.currentTimeMillis();
		}
	}

	public static void logElapsedTime(String prefix) {
		if (enabled) {
			// The elapsed milliseconds follow the prefix with no separator, so "load " gives "load
			// 250".
			Log.e("LogUtil", prefix + (System.currentTimeMillis() - startTime));
		}
	}

	public static void logError(String str) {
		if (enabled) {
			Log.e("LogUtil", str);
		}
	}

	public static void logErrorWithTag(String tag, String str) {
		if (enabled) {
			Log.e(tag, str);
		}
	}
}
