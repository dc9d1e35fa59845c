// Stand-in for the Titanium SDK (not the real one): only the members this project calls.
package org.appcelerator.titanium.util;

/**
 * Conversions of script values.
 */
public class TiConvert
{
	/**
	 * Null stays null.
	 */
	public static String toString(Object value)
	{
		return value == null ? null : value.toString();
	}
}
