// Stand-in for the Titanium SDK (not the real one): only the members this project calls.
package org.appcelerator.titanium.util;

/**
 * Debug logging switch.
 */
public class TiConfig
{
	public static boolean LOGD = false;
}
