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

	/**
	 * Replaces the field's text and puts the cursor after it, where typing would leave it.
	 */
	@Override
	public void run() {
		editText.setText(text);
		editText.setSelection(editText.getText().length());
	}
}
