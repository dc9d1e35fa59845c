package com.dalnonex.android.touchtest.taskhandler;

import java.util.Map;

/**
 * Handles the tasks of one session: set up from the session's attributes, one response map per
 * task, and the session's end.
 */
public interface TTTaskHandler {
	void initWithSessionAttributes(String sessionAttributes);

	Map<String, Object> handleTask(String name, Task task);

	void handleTerminate();
}
