package com.dalnonex.android.touchtest.automation.elements;

import android.widget.TextView;

/**
 * Represents a TouchTest automation native element that is a TextView
 */
public class TTNativeTextViewElement extends TTNativeElement {

	protected TTNativeTextViewElement(TextView view, boolean isMainActivityView) {
		super(view, isMainActivityView);
	}

	/**
	 * Readies the field for typing (focus and keyboard).
	 */
	protected void prepareForTyping() throws Exception {
		throw new UnsupportedOperationException("Native playback: actions, locators, waits, outputs and validations");
	}
}
