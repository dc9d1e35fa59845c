package com.dalnonex.android.touchtest.recording.hittest;

import android.view.View;

/**
 * Told, on the UI thread, which decor view is now on top.
 */
public interface DecorViewChangedListener {
	void decorViewChanged(View decorView);
}
