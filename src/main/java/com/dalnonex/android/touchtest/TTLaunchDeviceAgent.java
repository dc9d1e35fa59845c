package com.dalnonex.android.touchtest;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.util.Map;

/**
 * Hands control back to the device agent when a session terminates.
 */
public class TTLaunchDeviceAgent {

	/** The device agent's URI for a terminated session; the SessionID is added as a query parameter. */
	public static final String DEVICE_AGENT_URI = "touchtestagent://sessionTerminated";

	/**
	 * Sends the intent that hands control back to the device agent, using the session's settings.
	 */
	public static void launchDeviceAgentOnSessionTerminate(Map<String, String> settings, Activity activity) {
		Uri uri = Uri.parse(DEVICE_AGENT_URI).buildUpon()
				.appendQueryParameter(TouchTestDriver.SESSION_ID, settings.get(TouchTestDriver.SESSION_ID)).build();
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		TTLog.log("TTLaunchDeviceAgent: handing back to the device agent: " + uri);
		activity.startActivity(intent);
	}
}
