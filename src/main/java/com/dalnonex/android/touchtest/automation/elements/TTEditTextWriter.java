package com.dalnonex.android.touchtest.automation.elements;

import android.widget.EditText;

/**
 * Writes a text into an EditText; TTNativeEditTextElement.type runs it on the main thread.
 */
public class TTEditTextWriter implements Runnable {

	private final EditText editText;
	private final String text;

	public TTEditTextWriter(EditText editText, String text) {
		this.editText = editText;
		this.text = text;
	}

	@Override
	public void run() {
		throw new UnsupportedOperationException("Native playback: actions, locators, waits, outputs and validations");
	}
}
