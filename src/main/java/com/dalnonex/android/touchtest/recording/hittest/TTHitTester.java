package com.dalnonex.android.touchtest.recording.hittest;

import android.view.MotionEvent;
import android.view.View;

import com.dalnonex.android.touchtest.TouchTestDriver;

/**
 * Finds the view under a touch while recording, over a DecorViewHitTest of each decor view
 * that TTActivityManager reports.
 */
public class TTHitTester implements DecorViewChangedListener {

	private static final TTHitTester INSTANCE = new TTHitTester();

	private TTHitTester() {
	}

	public static TTHitTester getInstance() {
		return INSTANCE;
	}

	public static boolean isInteractive(View view) {
		throw new UnsupportedOperationException("Recording: touch events to recorded actions");
	}

	public static boolean isVisibleOnScreen(View view) {
		throw new UnsupportedOperationException("Recording: touch events to recorded actions");
	}

	/**
	 * Starts keeping the hit-test snapshots of the decor views up to date.
	 */
	public void startUpdater() {
		throw new UnsupportedOperationException("Recording: touch events to recorded actions");
	}

	public void onMotionEvent(MotionEvent motionEvent) {
		throw new UnsupportedOperationException("Recording: touch events to recorded actions");
	}

	/**
	 * The view of the decor view that the event touches, or null.
	 */
	public View hitTest(View decorView, MotionEvent motionEvent) {
		throw new UnsupportedOperationException("Recording: touch events to recorded actions");
	}

	public void reset() {
		throw new UnsupportedOperationException("Recording: touch events to recorded actions");
	}

	@Override
	public void decorViewChanged(View decorView) {
		// TTActivityManager reports to this listener in every session; a playback session
		// keeps no hit-test snapshots.
		if (!TouchTestDriver.getInstance().isRecordSession()) {
			return;
		}
		throw new UnsupportedOperationException("Recording: touch events to recorded actions");
	}
}
