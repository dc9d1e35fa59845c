/*
 * Holds one recorded action: its name, a map of fields that TTRecordedActionBuilder fills, the
 * string form of that map, and a timestamp.
 */
package com.dalnonex.android.touchtest.recording;

import java.util.HashMap;
import java.util.Map;

public class TTRecordedAction
{
	private static final String WAIT_PREFIX = "waitfor";	
	private Map<String, Object> map = new HashMap<String, Object>();

	private String action;
	private String stringValue;
	private long timestamp;

	public String getAction()
	{
		return action;
	}

	public void setAction(String action)
	{
		this.action = action;
	}

	/**
	 * The match ignores case, so WaitForText counts; the action must be set first, because a null
	 * action throws NullPointerException here.
	 */
	public boolean isWaitAction()
	{
		return this.action.toLowerCase().startsWith(WAIT_PREFIX);
	}

	public String getStringValue()
	{
		return stringValue;
	}

	public void setStringValue(String stringValue)
	{
		this.stringValue = stringValue;
	}

	@Override
	public String toString()
	{
		StringBuilder recordedActionString = new StringBuilder();
		recordedActionString.append("[");
		recordedActionString.append("action:").append(this.action);
		recordedActionString.append(" stringValue:").append(stringValue);
		recordedActionString.append("]");
		return recordedActionString.toString();
	}

	public long getTimestamp()
	{
		return timestamp;
	}

	public void setTimestamp(long currentTimeMillis)
	{
		this.timestamp = currentTimeMillis;
	}

	/**
	 * Returns the live map, not a copy, so a caller's changes show up in the action; the string
	 * value only changes when setStringValue is called again.
	 */
	public Map<String, Object> getMap()
	{
		return this.map;
	}

	public void addToMap(String key, Object value)
	{
		this.map.put(key, value);
	}
}
