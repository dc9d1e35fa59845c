package com.dalnonex.android.touchtest;

import android.app.Activity;

import java.util.Map;

/**
 * Hands control back to the device agent when a session terminates.
 */
public class TTLaunchDeviceAgent {

	/**
	 * Sends the intent that hands control back to the device agent, using the session's settings.
	 */
	public static void launchDeviceAgentOnSessionTerminate(Map<String, String> settings, Activity activity) {
		throw new UnsupportedOperationException("Session start from the launch intent, terminate, the app's module, and the start command");
	}
}
