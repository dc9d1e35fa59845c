// Stand-in for the Titanium SDK (not the real one): only the members this project calls.
package org.appcelerator.titanium;

import java.util.Arrays;

/**
 * The real class decodes the app's asset table; this stand-in decodes nothing.
 */
public class TiVerify
{
	/**
	 * Hands back that range of the bytes as they are.
	 */
	public static byte[] filterDataInRange(byte[] data, int offset, int length)
	{
		return Arrays.copyOfRange(data, offset, offset + length);
	}
}
