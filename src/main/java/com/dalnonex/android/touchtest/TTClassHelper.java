package com.dalnonex.android.touchtest;

import android.view.View;

/**
 * Class lookups by name, so the agent can recognise optional libraries without linking them.
 */
public final class TTClassHelper {
	private TTClassHelper() {
	}

	/**
	 * The named class if it is loadable and a View, else null.
	 */
	public static Class<? extends View> getViewClassOrNull(String className) {
		try {
			Class<?> candidate = Class.forName(className, false, TTClassHelper.class.getClassLoader());
			return View.class.isAssignableFrom(candidate) ? candidate.asSubclass(View.class) : null;
		} catch (ClassNotFoundException | LinkageError e) {
			return null;
		}
	}

	/**
	 * True when the view's class, a superclass or an implemented interface belongs to Cordova
	 * (org.apache.cordova.*), e.g. CordovaWebView or the engine's SystemWebView.
	 */
	public static boolean isCordovaWebView(View view) {
		return view != null && hierarchyHasName(view.getClass(), "org.apache.cordova.", true);
	}

	/**
	 * True for android.widget.NumberPicker, its parts (e.g. NumberPicker$CustomEditText) and any
	 * class in the hierarchy whose name contains "NumberPicker".
	 */
	public static boolean isNumberPicker(View view) {
		return view != null && hierarchyHasName(view.getClass(), "NumberPicker", false);
	}

	private static boolean hierarchyHasName(Class<?> type, String text, boolean prefix) {
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			if (nameMatches(c, text, prefix)) {
				return true;
			}
			for (Class<?> i : c.getInterfaces()) {
				if (nameMatches(i, text, prefix)) {
					return true;
				}
			}
		}
		return false;
	}

	private static boolean nameMatches(Class<?> c, String text, boolean prefix) {
		String name = c.getName();
		return prefix ? name.startsWith(text) : name.contains(text);
	}
}
