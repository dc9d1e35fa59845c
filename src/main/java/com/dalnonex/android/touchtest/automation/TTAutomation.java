package com.dalnonex.android.touchtest.automation;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;

import com.dalnonex.android.touchtest.TTActivityManager;
import com.dalnonex.android.touchtest.TTCurrentActivity;
import com.dalnonex.android.touchtest.TouchTestDriver;
import com.dalnonex.android.touchtest.TouchTestDriverException;
import com.dalnonex.android.touchtest.TouchTestHelper;
import com.dalnonex.android.touchtest.automation.elements.TTNativeElement;
import com.dalnonex.android.utils.TTUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Device and keyboard actions that need no element (back, menu, dismiss, keys, orientation,
 * shake, reset), and the view-change and web-page-load flags that the waits read.
 */
public class TTAutomation {

	/**
	 * Set by the view-change listener of the running task; read by the view-change wait.
	 */
	private static volatile boolean viewChanged = false;

	private static final AtomicBoolean webPageLoaded = new AtomicBoolean();

	/** UIDeviceOrientation and UIInterfaceOrientation names by quarter turns from portrait. */
	private static final String[] DEVICE_ORIENTATIONS = { "UIDeviceOrientationPortrait", "UIDeviceOrientationLandscapeLeft",
			"UIDeviceOrientationPortraitUpsideDown", "UIDeviceOrientationLandscapeRight" };
	private static final String[] INTERFACE_ORIENTATIONS = { "UIInterfaceOrientationPortrait", "UIInterfaceOrientationLandscapeRight",
			"UIInterfaceOrientationPortraitUpsideDown", "UIInterfaceOrientationLandscapeLeft" };
	/** The fixed requested orientations, by the same quarter turns. */
	private static final int[] REQUESTED_ORIENTATIONS = { ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
			ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE };

	public TTAutomation() {
	}

	public static void setViewChange(boolean changed) {
		viewChanged = changed;
	}

	public static boolean didViewChange() {
		return viewChanged;
	}

	/**
	 * Set when a web view of the app has finished loading a page.
	 */
	public static void setWebPageLoad(boolean loaded) {
		webPageLoaded.set(loaded);
	}

	/**
	 * True once a web page has finished loading since the flag was last cleared; reading it
	 * clears it, so each load is seen once.
	 */
	public static boolean didWebPageLoad() {
		return webPageLoaded.getAndSet(false);
	}

	/**
	 * Types the text as key presses on the focused view.
	 */
	public static void keyPress(String text) throws Exception {
		KeyEvent[] events = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray());
		if (events == null) {
			// characters that no key gives go as one multiple-character event
			sendKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), text, KeyCharacterMap.VIRTUAL_KEYBOARD, 0), false);
			return;
		}
		for (KeyEvent event : events) {
			sendKeyEvent(event, false);
		}
	}

	public static void resetAppState() throws Exception {
		// Back to the activity the session started on, closing every activity above it.
		Activity main = TTActivityManager.getInstance().getMainActivity();
		Intent intent = new Intent(main, main.getClass());
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		main.startActivity(intent);
	}

	public void back() throws Exception {
		pressKey(KeyEvent.KEYCODE_BACK, false);
	}

	public void menu() throws Exception {
		pressKey(KeyEvent.KEYCODE_MENU, false);
	}

	public void dismiss() throws Exception {
		// Hides the soft keyboard, from the view that owns it or else the top window.
		final View owner = TouchTestDriver.getInstance().getKeyboardOwner();
		TouchTestHelper.runOnUiThread(() -> TTUtils.dismissKeyboard(owner != null ? owner : topWindow(), 0));
		TouchTestDriver.getInstance().setKeyboardOwner(null);
	}

	public void capsLockOn() throws Exception {
		pressKey(KeyEvent.KEYCODE_CAPS_LOCK, false);
	}

	public void shake() throws Exception {
		// Shakes reach apps through the accelerometer, whose events an app cannot inject.
		throw new TouchTestDriverException("TouchTestDriverException.CommandNotSupported", "shake");
	}

	public void keyPressPreIme(int keyCode) throws Exception {
		pressKey(keyCode, true);
	}

	public void keyboardReturn(TTNativeElement element, String value) throws Exception {
		focus(element);
		pressKey(KeyEvent.KEYCODE_ENTER, false);
	}

	public void keyboardTab(TTNativeElement element, String value) throws Exception {
		focus(element);
		pressKey(KeyEvent.KEYCODE_TAB, false);
	}

	public void selectItem(String locator) throws Exception {
		// The item that the locator finds is tapped; without a locator the focused item is selected.
		if (locator == null || locator.isEmpty()) {
			pressKey(KeyEvent.KEYCODE_DPAD_CENTER, false);
		} else {
			TTAutomationTaskHandler.findElementWithWait(locator, TTAutomationTaskHandler.getWaitInterval(), true)
					.tapWithOptions(new HashMap<String, String>());
		}
	}

	/**
	 * Sets the requested orientation, an ActivityInfo.SCREEN_ORIENTATION_* value.
	 */
	public void setOrientation(int orientation) throws Exception {
		final Activity activity = TTActivityManager.getInstance().getCurrentActivity().getActivity();
		TouchTestHelper.runOnUiThread(() -> activity.setRequestedOrientation(orientation));
	}

	/**
	 * Sets the orientation that the name gives.
	 */
	public void setOrientation(String orientation) throws Exception {
		// UIInterfaceOrientation names, or their endings ("portrait", "landscapeLeft", ...)
		String name = orientation.toLowerCase(Locale.US).replace("uiinterfaceorientation", "");
		for (int turns = 0; turns < INTERFACE_ORIENTATIONS.length; turns++) {
			if (!name.isEmpty() && INTERFACE_ORIENTATIONS[turns].toLowerCase(Locale.US).endsWith(name)) {
				setOrientation(REQUESTED_ORIENTATIONS[turns]);
				return;
			}
		}
		throw new TouchTestDriverException("TouchTestDriverException.CommandNotSupported", "setOrientation " + orientation);
	}

	/**
	 * The device orientation as a UIDeviceOrientation* name.
	 */
	public String getOrientation() throws Exception {
		return DEVICE_ORIENTATIONS[displayTurns()];
	}

	/**
	 * The interface orientation as a UIInterfaceOrientation* name.
	 */
	public String getInterfaceOrientation() throws Exception {
		// A fixed orientation that the activity asks for, else the display's
		int requested = TTActivityManager.getInstance().getCurrentActivity().getActivity().getRequestedOrientation();
		for (int turns = 0; turns < REQUESTED_ORIENTATIONS.length; turns++) {
			if (REQUESTED_ORIENTATIONS[turns] == requested) {
				return INTERFACE_ORIENTATIONS[turns];
			}
		}
		return INTERFACE_ORIENTATIONS[displayTurns()];
	}

	/**
	 * Quarter turns of the display from portrait; a device whose natural orientation is
	 * landscape counts one more.
	 */
	private static int displayTurns() {
		Activity activity = TTActivityManager.getInstance().getCurrentActivity().getActivity();
		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		boolean landscape = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		return landscape == (rotation % 2 == 1) ? rotation : (rotation + 1) % 4;
	}

	/**
	 * The top window's root view, where keys go as to the focused window.
	 */
	private static View topWindow() {
		TTCurrentActivity current = TTActivityManager.getInstance().getCurrentActivity();
		return current.getDecorView() != null ? current.getDecorView() : current.getActivity().getWindow().getDecorView();
	}

	private static void focus(TTNativeElement element) {
		if (element != null) {
			final View view = element.getView();
			TouchTestHelper.runOnUiThread(() -> view.requestFocus());
		}
	}

	/**
	 * Presses and releases the key.
	 */
	private static void pressKey(int keyCode, boolean preIme) {
		long now = SystemClock.uptimeMillis();
		KeyEvent down = new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0);
		sendKeyEvent(down, preIme);
		sendKeyEvent(KeyEvent.changeAction(KeyEvent.changeTimeRepeat(down, SystemClock.uptimeMillis(), 0), KeyEvent.ACTION_UP), preIme);
	}

	/**
	 * Sends the key to the top window on the main thread: its root view hands it to the window
	 * callback and on to the focused view. Pre-IME, the views see it before any input method, as
	 * the system first delivers it, and it goes on when none of them takes it.
	 */
	private static void sendKeyEvent(final KeyEvent event, final boolean preIme) {
		TouchTestHelper.runOnUiThread(() -> {
			View window = topWindow();
			if (!preIme || !window.dispatchKeyEventPreIme(event)) {
				window.dispatchKeyEvent(event);
			}
		});
	}
}
