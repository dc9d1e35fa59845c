package com.dalnonex.android.utils;

/**
 * Told when the window manager's set of windows has changed.
 */
public interface TTViewChangeListener {
	void onViewChange();
}
