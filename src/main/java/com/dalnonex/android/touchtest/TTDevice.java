/*
 * Reports the running device's API level, read from Build.VERSION.SDK_INT.
 */
package com.dalnonex.android.touchtest;

import android.os.Build;

public final class TTDevice {
	private TTDevice() {
	}

	public static int getAPILevel() {
		return Build.VERSION.SDK_INT;
	}
}
