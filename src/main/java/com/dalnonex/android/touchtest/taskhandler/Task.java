package com.dalnonex.android.touchtest.taskhandler;

/**
 * One task handed to a task handler: its data, for an automation task the driver-action map.
 */
public class Task {
	private final Object data;

	public Task(Object data) {
		this.data = data;
	}

	public Object getData() {
		return data;
	}

	@Override
	public String toString() {
		return "Task[data=" + data + "]";
	}
}
