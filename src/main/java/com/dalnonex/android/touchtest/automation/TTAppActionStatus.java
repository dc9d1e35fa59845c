package com.dalnonex.android.touchtest.automation;

/**
 * Whether the last gesture that runs on its own (a scroll, a list selection) has finished. The
 * element that starts one sets it to false and back to true when it is done.
 */
public final class TTAppActionStatus {
	private static volatile boolean appActionComplete = true;

	private TTAppActionStatus() {
	}

	public static boolean isAppActionComplete() {
		return appActionComplete;
	}

	public static void setAppActionCompletionStatus(boolean complete) {
		appActionComplete = complete;
	}
}
