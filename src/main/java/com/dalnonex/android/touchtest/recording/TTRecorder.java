package com.dalnonex.android.touchtest.recording;

import android.graphics.PointF;
import android.inputmethodservice.KeyboardView;
import android.view.View;
import android.widget.ListView;

import com.dalnonex.android.touchtest.locator.Locator;

/**
 * Turns what the recording sees into recorded actions (built with TTRecordedActionBuilder) and
 * hands them on in order.
 */
public class TTRecorder {

	private static final TTRecorder INSTANCE = new TTRecorder();

	private TTRecorder() {
	}

	public static TTRecorder getInstance() {
		return INSTANCE;
	}

	/**
	 * True while a recording session runs.
	 */
	public static boolean isRecording() {
		throw new UnsupportedOperationException("Recording: touch events to recorded actions");
	}

	public static void addAction(TTRecordedAction action) {
		throw new UnsupportedOperationException("Recording: touch events to recorded actions");
	}

	/**
	 * Records an action made on the view (null when no view is involved).
	 */
	public static void addRecordedAction(View view, TTRecordedAction action) {
		throw new UnsupportedOperationException("Recording: touch events to recorded actions");
	}

	public static TTRecordedAction getLastRecordedAction() {
		throw new UnsupportedOperationException("Recording: touch events to recorded actions");
	}

	public static void setDidRecordAnAction(boolean didRecordAnAction) {
		throw new UnsupportedOperationException("Recording: touch events to recorded actions");
	}

	/**
	 * The Locator of the view with every strategy, in the order of LocatorSettings.
	 */
	public static Locator getAllLocator(View decorView, View view, boolean smartLocator, String action, boolean forceRefresh) {
		throw new UnsupportedOperationException("Recording: touch events to recorded actions");
	}

	public static void recordTapWithOptions(View view, Locator locator, PointF offset, String precision, float duration, int tapCount) {
		throw new UnsupportedOperationException("Recording: touch events to recorded actions");
	}

	public static void recordPanWithOptions(View view, Locator locator, float xOffset, float yOffset, String precision) {
		throw new UnsupportedOperationException("Recording: touch events to recorded actions");
	}

	public static void recordTapPanWithOptions(View view, Locator locator, float xOffset, float yOffset, String precision) {
		throw new UnsupportedOperationException("Recording: touch events to recorded actions");
	}

	public static void recordSelectWebView(Locator locator) {
		throw new UnsupportedOperationException("Recording: touch events to recorded actions");
	}

	/**
	 * Records the text typed so far as a type action.
	 */
	public static void recordPendingType() {
		throw new UnsupportedOperationException("Recording: touch events to recorded actions");
	}

	public static void recordCustomKeyboardViewKey(KeyboardView keyboardView, String key) {
		throw new UnsupportedOperationException("Recording: touch events to recorded actions");
	}

	/**
	 * Adds the recorder's listeners to the list view of a ListActivity.
	 */
	public void injectListeners(ListView listView) {
		throw new UnsupportedOperationException("Recording: touch events to recorded actions");
	}
}
