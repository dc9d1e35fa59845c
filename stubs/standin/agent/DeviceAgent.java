// Stand-in part of the test server / device agent (not project code): launches the app with a
// session intent and finds the session's task handler, as the device agent and server would.
package standin.agent;

import android.content.Intent;
import android.net.Uri;

import com.dalnonex.android.touchtest.TTActivityManager;
import com.dalnonex.android.touchtest.TouchTestDriver;
import com.dalnonex.android.touchtest.automation.TTAutomationTaskHandler;
import com.dalnonex.android.touchtest.taskhandler.TTSessionDictionary;
import com.dalnonex.android.utils.ContextUtils;
import com.pelmebex.ldc.LdcActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public final class DeviceAgent {

	private DeviceAgent() {
	}

	/**
	 * The intent that launches LdcActivity for a session: touchtest://session?SessionID=...&amp;...
	 * with each setting as a query parameter.
	 */
	public static Intent sessionIntent(Map<String, String> settings) {
		Uri.Builder uri = new Uri.Builder().scheme(TouchTestDriver.SCHEME).authority("session");
		for (Map.Entry<String, String> setting : settings.entrySet()) {
			uri.appendQueryParameter(setting.getKey(), setting.getValue());
		}
		return new Intent(Intent.ACTION_VIEW, uri.build()).setClass(RuntimeEnvironment.getApplication(), LdcActivity.class);
	}

	/**
	 * Launches LdcActivity with the intent until it is resumed and visible. As on a device, the
	 * window manager marks the app's windows visible.
	 */
	public static ActivityController<LdcActivity> launch(Intent intent) {
		System.setProperty("robolectric.areWindowsMarkedVisible", "true");
		return Robolectric.buildActivity(LdcActivity.class, intent).setup();
	}

	/**
	 * The task handler registered for the session, or null.
	 */
	public static TTAutomationTaskHandler handler(String sessionId) {
		return (TTAutomationTaskHandler) TTSessionDictionary.getSharedManager().objectForKey(sessionId);
	}

	/**
	 * Stands for the end of the app's process: the agent's singletons are dropped (the window
	 * tracker's thread stops), so the next launch starts as in a new process.
	 */
	public static void endProcess() throws Exception {
		Object manager = get(TTActivityManager.class, "INSTANCE", null);
		if (manager != null) {
			set(TTActivityManager.class, "running", manager, false);
		}
		set(TTActivityManager.class, "INSTANCE", null, null);
		set(TTActivityManager.class, "GLOBAL_WINDOW_MANAGER", null, null);
		set(TTActivityManager.class, "ROOTS_FIELD", null, null);
		set(TouchTestDriver.class, "INSTANCE", null, null);
		set(ContextUtils.class, "instance", null, null);
	}

	private static Object get(Class<?> type, String name, Object target) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(target);
	}

	private static void set(Class<?> type, String name, Object target, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}

	/**
	 * JSON as the server hands it over: objects as maps, arrays as lists, null as null.
	 */
	public static Object toJava(Object json) throws Exception {
		if (json instanceof JSONObject) {
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext();) {
				String key = keys.next();
				map.put(key, toJava(((JSONObject) json).get(key)));
			}
			return map;
		}
		if (json instanceof JSONArray) {
			List<Object> list = new ArrayList<Object>();
			for (int i = 0; i < ((JSONArray) json).length(); i++) {
				list.add(toJava(((JSONArray) json).get(i)));
			}
			return list;
		}
		return json == JSONObject.NULL ? null : json;
	}
}
