package com.dalnonex.android.touchtest.automation.elements;

import android.inputmethodservice.KeyboardView;

/**
 * Represents a TouchTest automation native element that is a custom KeyboardView
 */
public class TTNativeKeyboardViewElement extends TTNativeElement {

	protected TTNativeKeyboardViewElement(KeyboardView view, boolean isMainActivityView) {
		super(view, isMainActivityView);
	}

	/**
	 * Presses the key of the keyboard view that the value names.
	 */
	public void keyPress(String key) throws Exception {
		throw new UnsupportedOperationException("Native playback: actions, locators, waits, outputs and validations");
	}
}
