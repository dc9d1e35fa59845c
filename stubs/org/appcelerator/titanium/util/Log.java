// Stand-in for the Titanium SDK (not the real one): only the members this project calls.
package org.appcelerator.titanium.util;

/**
 * Logging, passed on to android.util.Log.
 */
public class Log
{
	public static int d(String tag, String msg)
	{
		return android.util.Log.d(tag, msg);
	}
}
