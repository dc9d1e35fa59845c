package com.dalnonex.android.touchtest.automation.hud;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.taskhandler.TTAbstractAutomationTaskHandler;

/**
 * The playback HUD: while it is enabled (the HUDEnabled setting), each step of a task (the
 * locator searched, the action, a wait, an output, an error) becomes its message, and it is
 * logged. hide() clears it after each task.
 */
public final class TTAutomationHud {
	private static volatile String message;

	private TTAutomationHud() {
	}

	/**
	 * The message shown now, or null when the HUD is hidden.
	 */
	public static String getMessage() {
		return message;
	}

	public static void search(String locator) {
		show("Searching: " + locator);
	}

	public static void action(String name) {
		show("Action: " + name);
	}

	public static void wait(String name) {
		show("Wait: " + name);
	}

	public static void output(String name) {
		show("Output: " + name);
	}

	public static void error(String error) {
		show("Error: " + error);
	}

	public static void hide() {
		message = null;
	}

	private static void show(String text) {
		if (TTAbstractAutomationTaskHandler.isHUDEnabled()) {
			message = text;
			TTLog.log("HUD " + text);
		}
	}
}
