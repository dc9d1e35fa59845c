package com.dalnonex.android.proxy;

import android.view.Window;

/**
 * The window callback wrapper that TTActivityManager loads by name on API level 12 and above.
 */
public class TTWindowCallback12 extends TTWindowCallback {

	public TTWindowCallback12(Window window, Window.Callback callback) {
		super(window, callback);
	}
}
