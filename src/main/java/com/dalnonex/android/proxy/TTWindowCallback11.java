package com.dalnonex.android.proxy;

import android.view.Window;

/**
 * The window callback wrapper that TTActivityManager loads by name on API level 11.
 */
public class TTWindowCallback11 extends TTWindowCallback {

	public TTWindowCallback11(Window window, Window.Callback callback) {
		super(window, callback);
	}
}
