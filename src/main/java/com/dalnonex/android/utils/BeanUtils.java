/*
 * Reads a view property by reflection, trying a public no-argument getX method and then isX, where
 * capitalize upper-cases only the first letter.
 */
package com.dalnonex.android.utils;

import android.view.View;

import com.dalnonex.android.touchtest.TTLog;

public class BeanUtils {
	static String capitalize(String s) {
		if (s == null || s.length() == 0) {
			return s;
		}
		return s.substring(0, 1).toUpperCase() + s.substring(1);
	}

	// disable constructor
	private BeanUtils() {}

	public static Object getPropertyValue(View aView, String propertyName) {
		Object theValue = "";
		try {
			// A getter result comes back as its toString text and an is-method result as the raw
			// object; a null getter result throws here and so falls back to isX.
			theValue = aView.getClass()
							.getMethod("get" + BeanUtils.capitalize(propertyName))
							.invoke(aView).toString();
		} catch (Exception e) {
			TTLog.debug("Unable to invoke method get" + BeanUtils.capitalize(propertyName));
			try {
				theValue = aView.getClass().getMethod("is" + BeanUtils.capitalize(propertyName)).invoke(aView);
			} catch (Exception e2) {
				TTLog.debug("Unable to invoke method is" + BeanUtils.capitalize(propertyName));
				e2.printStackTrace();
			}
		}
		return theValue;
	}
	
}
