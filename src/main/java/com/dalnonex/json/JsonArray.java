package com.dalnonex.json;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A parsed JSON array over org.json. Nested objects and arrays come back as JsonObject and
 * JsonArray.
 */
public class JsonArray
{
	private final JSONArray array;

	JsonArray(JSONArray array)
	{
		this.array = array;
	}

	public Object get(int index) throws JsonException
	{
		try {
			return JsonObject.wrap(array.get(index));
		} catch (JSONException e) {
			throw new JsonException(e);
		}
	}

	public int length()
	{
		return array.length();
	}

	@Override
	public String toString()
	{
		return array.toString();
	}
}
