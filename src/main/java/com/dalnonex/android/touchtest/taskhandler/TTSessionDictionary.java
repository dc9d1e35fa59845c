package com.dalnonex.android.touchtest.taskhandler;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The sessions that are running, by session id: each id maps to its task handler.
 */
public class TTSessionDictionary {
	private static final TTSessionDictionary SHARED = new TTSessionDictionary();

	private final Map<String, Object> objects = Collections.synchronizedMap(new HashMap<String, Object>());

	public static TTSessionDictionary getSharedManager() {
		return SHARED;
	}

	public void setObjectForKey(Object object, String key) {
		objects.put(key, object);
	}

	public Object objectForKey(String key) {
		return objects.get(key);
	}

	public void removeObjectForKey(String key) {
		objects.remove(key);
	}
}
