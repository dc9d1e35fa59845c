package com.dalnonex.android.touchtest;

import android.util.Log;

/**
 * The agent's log, written through android.util.Log under one tag. debug() writes only while
 * s_debug is on; s_debugHud turns on the hit-test overlay drawing.
 */
public final class TTLog {
	public static final String TAG = "TouchTest";

	public static boolean s_debug = false;
	public static boolean s_debugHud = false;

	private TTLog() {
	}

	public static void log(String message) {
		Log.d(TAG, String.valueOf(message));
	}

	public static void log(String message, Throwable t) {
		Log.d(TAG, String.valueOf(message), t);
	}

	public static void logInfo(String message) {
		Log.i(TAG, String.valueOf(message));
	}

	public static void logInfo(String message, Throwable t) {
		Log.i(TAG, String.valueOf(message), t);
	}

	public static void debug(String message) {
		if (s_debug) {
			Log.d(TAG, String.valueOf(message));
		}
	}
}
