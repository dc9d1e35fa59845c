package com.dalnonex.android.touchtest.automation;

import android.graphics.PointF;
import android.view.View;

import java.util.LinkedList;

/**
 * Plays touches as real MotionEvents into a view's window.
 */
public class TTToucher {

	/**
	 * One step of a recorded gesture to play back, built by TTNativeElement.parsePrecisionData.
	 */
	public static class TTMotionEventPlayer {
	}

	/**
	 * Taps the view at the point (in view coordinates) with the given number of fingers, held for
	 * the duration in ms, tapCount times.
	 */
	public static void tap(int touchCount, View view, PointF point, long duration, int tapCount) {
		throw new UnsupportedOperationException("Native playback: actions, locators, waits, outputs and validations");
	}

	/**
	 * Plays the positions as a pan on the view, starting at the point; the scale maps the
	 * positions to screen pixels.
	 */
	public static void pan(float scale, View view, PointF start, LinkedList<TTMotionEventPlayer> positions) {
		throw new UnsupportedOperationException("Native playback: actions, locators, waits, outputs and validations");
	}
}
