package com.dalnonex.android.touchtest.android.gestures;

import java.util.Map;

/**
 * Builds the gesture commands that the injected web script plays.
 */
public class GestureActions {

	/**
	 * A pan command from the start point by the offset, in the given number of steps, each of the
	 * given duration in ms.
	 */
	public static Map<String, Object> pan(float startX, float startY, float offsetX, float offsetY, int steps, long stepDuration) {
		throw new UnsupportedOperationException("Native playback: actions, locators, waits, outputs and validations");
	}
}
