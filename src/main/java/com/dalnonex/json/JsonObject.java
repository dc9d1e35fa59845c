package com.dalnonex.json;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A parsed JSON object over org.json. Nested objects and arrays come back as JsonObject and
 * JsonArray.
 */
public class JsonObject
{
	private final JSONObject object;

	public JsonObject(String json) throws JsonException
	{
		try {
			object = new JSONObject(json);
		} catch (JSONException e) {
			throw new JsonException(e);
		}
	}

	JsonObject(JSONObject object)
	{
		this.object = object;
	}

	public Object get(String name) throws JsonException
	{
		try {
			return wrap(object.get(name));
		} catch (JSONException e) {
			throw new JsonException(e);
		}
	}

	/**
	 * Any value as text; a nested object or array as its JSON text.
	 */
	public String getString(String name) throws JsonException
	{
		try {
			return object.getString(name);
		} catch (JSONException e) {
			throw new JsonException(e);
		}
	}

	public Iterator<String> keys()
	{
		return object.keys();
	}

	@Override
	public String toString()
	{
		return object.toString();
	}

	static Object wrap(Object value)
	{
		if (value instanceof JSONObject) {
			return new JsonObject((JSONObject) value);
		}
		if (value instanceof JSONArray) {
			return new JsonArray((JSONArray) value);
		}
		return value;
	}
}
