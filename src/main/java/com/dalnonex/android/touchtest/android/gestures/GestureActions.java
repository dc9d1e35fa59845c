package com.dalnonex.android.touchtest.android.gestures;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the gesture commands that the injected web script plays.
 */
public class GestureActions {

	/**
	 * A pan command from the start point by the offset, in the given number of steps, each of the
	 * given duration in ms: {"name": "pan", "data": {"params": {"arg1": "x,y", "arg2": "dx,dy",
	 * "arg3": steps, "arg4": stepDuration}}}, the shape of the element's other web actions.
	 */
	public static Map<String, Object> pan(float startX, float startY, float offsetX, float offsetY, int steps, long stepDuration) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("arg1", startX + "," + startY);
		params.put("arg2", offsetX + "," + offsetY);
		params.put("arg3", String.valueOf(steps));
		params.put("arg4", String.valueOf(stepDuration));
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("params", params);
		Map<String, Object> command = new HashMap<String, Object>();
		command.put("name", "pan");
		command.put("data", data);
		return command;
	}
}
