package com.dalnonex.json;

/**
 * A JSON text or value that could not be read.
 */
public class JsonException extends Exception
{
	public JsonException(String message)
	{
		super(message);
	}

	public JsonException(Throwable cause)
	{
		super(cause.getMessage(), cause);
	}
}
