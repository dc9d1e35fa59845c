package com.dalnonex.json;

/**
 * Text that is not a JSON object, or an entry that is missing from one.
 */
public class JsonFormatException extends JsonException
{
	public JsonFormatException(Throwable cause)
	{
		super(cause);
	}
}
