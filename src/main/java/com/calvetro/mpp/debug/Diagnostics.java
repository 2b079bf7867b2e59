/*
 * Forwards each message at debug, info, warning or verbose level to android.util.Log under the
 * caller's tag, unchanged.
 */
package com.calvetro.mpp.debug;

import android.util.Log;

/**
 * The app's logging, to Android's log.
 */
public class Diagnostics {
	public static void d(String tag, String message) {
		Log.d(tag, message);
	}
	
	public static void i(String tag, String message) {
		Log.i(tag, message);
	}
	
	public static void w(String tag, String message) {
		Log.w(tag, message);
	}
	
	public static void v(String tag, String message) {
		Log.v(tag, message);
	}
}
