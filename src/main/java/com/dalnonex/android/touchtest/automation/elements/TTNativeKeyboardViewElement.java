package com.dalnonex.android.touchtest.automation.elements;

import android.graphics.PointF;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;

import com.dalnonex.android.touchtest.TouchTestDriverException;
import com.dalnonex.android.touchtest.automation.TTToucher;

/**
 * Represents a TouchTest automation native element that is a custom KeyboardView
 */
public class TTNativeKeyboardViewElement extends TTNativeElement {

	protected TTNativeKeyboardViewElement(KeyboardView view, boolean isMainActivityView) {
		super(view, isMainActivityView);
	}

	/**
	 * Presses the key of the keyboard view that the value names: its primary code, as the
	 * recording writes it, or its label. The key is tapped at its centre.
	 */
	public void keyPress(String key) throws Exception {
		KeyboardView view = (KeyboardView) getView();
		for (Keyboard.Key each : view.getKeyboard().getKeys()) {
			if (key.equals(String.valueOf(each.codes[0])) || (each.label != null && key.contentEquals(each.label))) {
				PointF centre = new PointF(view.getPaddingLeft() + each.x + each.width / 2f, view.getPaddingTop() + each.y + each.height / 2f);
				TTToucher.tap(1, view, centre, TTToucher.DEFAULT_TAP_DURATION, 1);
				return;
			}
		}
		throw new TouchTestDriverException("TouchTestDriverException.ElementNotFound", key);
	}
}
