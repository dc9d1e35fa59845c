package com.dalnonex.json;

import java.util.Map;

import org.json.JSONObject;

/**
 * Serializes a map, nested maps and collections included, as JSON text.
 */
public class JsonTree
{
	private final JSONObject object;

	public JsonTree(Map<String, Object> map)
	{
		object = new JSONObject(map);
	}

	@Override
	public String toString()
	{
		return object.toString();
	}
}
