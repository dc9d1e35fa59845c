package com.dalnonex.android.touchtest.automation;

import com.dalnonex.android.touchtest.automation.elements.TTNativeElement;

/**
 * Device and keyboard actions that need no element (back, menu, dismiss, keys, orientation,
 * shake, reset), and the view-change and web-page-load flags that the waits read.
 */
public class TTAutomation {

	/**
	 * Set by the view-change listener of the running task; read by the view-change wait.
	 */
	private static volatile boolean viewChanged = false;

	public TTAutomation() {
	}

	public static void setViewChange(boolean changed) {
		viewChanged = changed;
	}

	public static boolean didViewChange() {
		return viewChanged;
	}

	/**
	 * True once a web page has finished loading since the flag was last cleared.
	 */
	public static boolean didWebPageLoad() {
		throw new UnsupportedOperationException("Native playback: actions, locators, waits, outputs and validations");
	}

	/**
	 * Types the text as key presses on the focused view.
	 */
	public static void keyPress(String text) throws Exception {
		throw new UnsupportedOperationException("Native playback: actions, locators, waits, outputs and validations");
	}

	public static void resetAppState() throws Exception {
		throw new UnsupportedOperationException("Native playback: actions, locators, waits, outputs and validations");
	}

	public void back() throws Exception {
		throw new UnsupportedOperationException("Native playback: actions, locators, waits, outputs and validations");
	}

	public void menu() throws Exception {
		throw new UnsupportedOperationException("Native playback: actions, locators, waits, outputs and validations");
	}

	public void dismiss() throws Exception {
		throw new UnsupportedOperationException("Native playback: actions, locators, waits, outputs and validations");
	}

	public void capsLockOn() throws Exception {
		throw new UnsupportedOperationException("Native playback: actions, locators, waits, outputs and validations");
	}

	public void shake() throws Exception {
		throw new UnsupportedOperationException("Native playback: actions, locators, waits, outputs and validations");
	}

	public void keyPressPreIme(int keyCode) throws Exception {
		throw new UnsupportedOperationException("Native playback: actions, locators, waits, outputs and validations");
	}

	public void keyboardReturn(TTNativeElement element, String value) throws Exception {
		throw new UnsupportedOperationException("Native playback: actions, locators, waits, outputs and validations");
	}

	public void keyboardTab(TTNativeElement element, String value) throws Exception {
		throw new UnsupportedOperationException("Native playback: actions, locators, waits, outputs and validations");
	}

	public void selectItem(String locator) throws Exception {
		throw new UnsupportedOperationException("Native playback: actions, locators, waits, outputs and validations");
	}

	/**
	 * Sets the requested orientation, an ActivityInfo.SCREEN_ORIENTATION_* value.
	 */
	public void setOrientation(int orientation) throws Exception {
		throw new UnsupportedOperationException("Native playback: actions, locators, waits, outputs and validations");
	}

	/**
	 * Sets the orientation that the name gives.
	 */
	public void setOrientation(String orientation) throws Exception {
		throw new UnsupportedOperationException("Native playback: actions, locators, waits, outputs and validations");
	}

	/**
	 * The device orientation as a UIDeviceOrientation* name.
	 */
	public String getOrientation() throws Exception {
		throw new UnsupportedOperationException("Native playback: actions, locators, waits, outputs and validations");
	}

	/**
	 * The interface orientation as a UIInterfaceOrientation* name.
	 */
	public String getInterfaceOrientation() throws Exception {
		throw new UnsupportedOperationException("Native playback: actions, locators, waits, outputs and validations");
	}
}
