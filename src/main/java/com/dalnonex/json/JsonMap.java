package com.dalnonex.json;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON object built from a map (nested maps and collections included) or parsed from text.
 */
public class JsonMap
{
	/** What getValue gives for a JSON null. */
	public static final Object NULL_VALUE = JSONObject.NULL;

	private final JSONObject object;

	public JsonMap(Map map)
	{
		object = new JSONObject(map);
	}

	public JsonMap(String json) throws JsonFormatException
	{
		try {
			object = new JSONObject(json);
		} catch (JSONException e) {
			throw new JsonFormatException(e);
		}
	}

	/**
	 * Throws when the entry is missing.
	 */
	public Object getValue(String name) throws JsonFormatException
	{
		try {
			return object.get(name);
		} catch (JSONException e) {
			throw new JsonFormatException(e);
		}
	}

	@Override
	public String toString()
	{
		return object.toString();
	}
}
