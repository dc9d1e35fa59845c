package com.dalnonex.android.touchtest.automation.elements;

import android.widget.EditText;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.automation.TTAutomation;

import java.util.HashMap;

public class TTNativeEditTextElement extends TTNativeTextViewElement {

	/**
	 * Pause after prepareForTyping and before the first tap on the field.
	 */
	private static long keyPressDelay = 400;

	protected TTNativeEditTextElement(EditText view, boolean isMainActivityView) {
		super(view, isMainActivityView);
	}
	
	@Override
	public String getHint() {
		return ((EditText) getView()).getHint() != null ? ((EditText) getView()).getHint().toString() : null;
	}

	@Override
	public void type(String text) throws Exception {
		prepareForTyping();

		try {
			Thread.sleep(keyPressDelay);
		} catch (InterruptedException e) {
			TTLog.log("TTToucher.getLocationInWindow: Failed to sleep. Exception thrown: " + e.getMessage());
		}
		// Tap with no options on the element before clearing the text.
		this.tapWithOptions(new HashMap<String, String>(), false);

		// Clear the text from the edit text
		this.runOnMainThread(new Runnable() {

			@Override
			public void run() {
				((EditText) getView()).setText("");
			}

		});

		// Sleep 400ms
		try {
			Thread.sleep(400);
		} catch (InterruptedException e) {
		}

		// Iterate by key press until we see the clear textview generate the key
		// press on the returned substring
		int i;
		boolean foundKeyPress = false;
		boolean setTextRequired = false;
		final EditText textview = (EditText) this.getView();
		for (i = 0; i < text.length(); i++) {
			// Each character is sent as a key press, and the field is then compared with the
			// expected prefix. The first mismatch switches to writing the text directly.
			TTAutomation.keyPress(text.substring(i, i + 1));
			String testString = text.substring(0, i + 1);
			String returnedString = textview.getText().toString();
			if (!returnedString.equals(testString)) {
				// didn't get expected string
				if (!foundKeyPress) {
					foundKeyPress = true;
					setTextRequired = true;
				}
				// Example: for "abc" with a mismatch at 'b' (i=1), i becomes 2, startPos is 1, and
				// "ab" then "abc" are written.
				i++;
				break;
			}
			try {
				Thread.sleep(400);
			} catch (InterruptedException e) {
			}
		}

		if (setTextRequired) {
			// continue if the last character run didn't return the proper
			// string.
			// tap on the control
			this.tapWithOptions(new HashMap<String, String>());

			// i was incremented one past the break
			int startPos = i - 1;
			for (i = startPos; i < text.length(); i++) {
				String testString = text.substring(0, i + 1);
				this.runOnMainThread(new TTEditTextWriter(textview, testString));

				try {
					Thread.sleep(400);
				} catch (InterruptedException e) {
				}

			}
		}

		// prepareForTyping runs again once the text has been entered, by either path.
		prepareForTyping();
	}

}
