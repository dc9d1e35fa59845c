package com.dalnonex.android.touchtest;

import java.util.HashMap;
import java.util.Map;

/**
 * A driver failure named by a message id such as "TouchTestDriverException.ElementNotFound",
 * with the values that go with it (a locator, a command, a timeout). An id that is not a known
 * one is taken as the message text itself.
 */
public class TouchTestDriverException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private static final Map<String, String> TEXTS = new HashMap<String, String>();

	static {
		TEXTS.put("TouchTestDriverException.ElementNotFound", "Element not found");
		TEXTS.put("TouchTestDriverException.ElementNotVisible", "Element not visible");
		TEXTS.put("TouchTestDriverException.CommandNotRecognized", "Command not recognized");
		TEXTS.put("TouchTestDriverException.CommandNotSupported", "Command not supported");
		TEXTS.put("TouchTestDriverException.AutomationWaitTimeExceeded", "Wait timeout exceeded (ms)");
		TEXTS.put("TouchTestDriverException.AutomationWebElementNotReady", "Web element not ready for action");
		TEXTS.put("TouchTestDriverException.InvalidFrameLocator", "Invalid frame locator");
		TEXTS.put("TouchTestDriverException.InvalidLocator", "Invalid locator");
		TEXTS.put("TouchTestDriverException.WebViewNotFound", "Web view not found");
		TEXTS.put("TouchTestDriverException.WebViewNotLoaded", "Web view not loaded");
		TEXTS.put("TouchTestDriverException.AppInternalActionNotFound", "No app-internal action registered under the name");
	}

	private final String messageID;
	private final Object[] args;

	public TouchTestDriverException(String messageID, Object... args) {
		super(messageID);
		this.messageID = messageID;
		this.args = args == null ? new Object[0] : args;
	}

	public TouchTestDriverException(String messageID, Throwable cause, Object... args) {
		super(messageID, cause);
		this.messageID = messageID;
		this.args = args == null ? new Object[0] : args;
	}

	public String getMessageID() {
		return messageID;
	}

	public Object[] getArgs() {
		return args;
	}

	/**
	 * The id's text followed by the arguments, e.g. "Element not found: text=OK".
	 */
	@Override
	public String getMessage() {
		String text = TEXTS.get(messageID);
		StringBuilder message = new StringBuilder(text != null ? text : String.valueOf(messageID));
		for (int i = 0; i < args.length; i++) {
			message.append(i == 0 ? ": " : ", ").append(String.valueOf(args[i]));
		}
		return message.toString();
	}
}
