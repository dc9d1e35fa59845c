/*
 * Lazily creates one shared instance that captures the application context of the current activity
 * on first use and keeps it for every later lookup. It uses that context to turn resource ids into
 * entry names or strings, and both lookups return an empty string rather than throwing when an id
 * has no resource.
 */
package com.dalnonex.android.utils;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import com.dalnonex.android.touchtest.TTActivityManager;
import com.dalnonex.android.touchtest.TTLog;

public final class ContextUtils {
	private Context context = null;

	private static ContextUtils instance = null;

	/**
	 * A current activity must already be registered with TTActivityManager when getInstance is
	 * first called.
	 */
	private ContextUtils() {
		context = TTActivityManager.getInstance().getCurrentActivity()
				.getActivity().getApplicationContext();

	}

	public static ContextUtils getInstance() {
		if (null == instance) {
			instance = new ContextUtils();
		}
		return instance;
	}

	/**
	 * Id View.NO_ID yields "" without a lookup; an unknown id is logged and also yields "".
	 */
	public String getResourceEntryName(int resourceId) {
		String result = "";
		try {
			result = resourceId == View.NO_ID ? ""
					: context.getResources().getResourceEntryName(resourceId);
		} catch (Resources.NotFoundException e) {
			TTLog.log("Unable to find android resource entry for: "
					+ resourceId + ". Exception thrown: " + e.getMessage());
		}
		return result;
	}
	
	/**
	 * Follows the same rules as getResourceEntryName: View.NO_ID gives "" with no lookup, and a
	 * missing string resource is logged and also gives "".
	 */
	public String getString(int resourceId) {
		String result = "";
		try {
			result = resourceId == View.NO_ID ? ""
					: context.getResources().getString(resourceId);
		} catch (Resources.NotFoundException e) {
			TTLog.log("Unable to find android string entry for: "
					+ resourceId + ". Exception thrown: " + e.getMessage());
		}
		return result;
	}
}
