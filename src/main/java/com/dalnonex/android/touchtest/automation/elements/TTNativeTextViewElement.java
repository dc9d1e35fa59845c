package com.dalnonex.android.touchtest.automation.elements;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.dalnonex.android.touchtest.TouchTestDriver;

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
		final TextView textView = (TextView) getView();
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				textView.requestFocus();
				InputMethodManager imm = (InputMethodManager) textView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(textView, InputMethodManager.SHOW_IMPLICIT);
			}
		});
		// the keyboard is hidden again when an action targets another view
		TouchTestDriver.getInstance().setKeyboardOwner(textView);
	}
}
