package com.dalnonex.android.touchtest;

import android.view.View;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Shared provider that TTActivityManager activates on each decor view it registers.
 */
public class TTLookupProvider {

	private static final TTLookupProvider SHARED_PROVIDER = new TTLookupProvider();

	/** The decor views the provider is active on. */
	private final Map<View, Boolean> decorViews = new WeakHashMap<View, Boolean>();

	private TTLookupProvider() {
	}

	public static TTLookupProvider getSharedProvider() {
		return SHARED_PROVIDER;
	}

	/**
	 * Activates the provider on the decor view; true when the view needs a new layout pass, that
	 * is the first time it is activated there.
	 */
	public synchronized boolean activateOnDecorView(View decorView) {
		return decorViews.put(decorView, Boolean.TRUE) == null;
	}
}
