package com.dalnonex.android.touchtest;

import android.view.View;

/**
 * Shared provider that TTActivityManager activates on each decor view it registers.
 */
public class TTLookupProvider {

	private static final TTLookupProvider SHARED_PROVIDER = new TTLookupProvider();

	private TTLookupProvider() {
	}

	public static TTLookupProvider getSharedProvider() {
		return SHARED_PROVIDER;
	}

	/**
	 * Activates the provider on the decor view; true when the view needs a new layout pass.
	 */
	public boolean activateOnDecorView(View decorView) {
		throw new UnsupportedOperationException("Session start from the launch intent, terminate, the app's module, and the start command");
	}
}
