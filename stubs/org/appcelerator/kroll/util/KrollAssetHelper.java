// Stand-in for the Titanium SDK (not the real one): only the members this project calls.
package org.appcelerator.kroll.util;

/**
 * Reads the app's packaged scripts through the AssetCrypt the app installs.
 */
public class KrollAssetHelper
{
	public interface AssetCrypt
	{
		String readAsset(String path);
	}

	private static volatile AssetCrypt assetCrypt;

	public static void setAssetCrypt(AssetCrypt crypt)
	{
		assetCrypt = crypt;
	}

	/**
	 * Null when no AssetCrypt is installed or it does not know the path.
	 */
	public static String readAsset(String path)
	{
		AssetCrypt crypt = assetCrypt;
		return crypt != null ? crypt.readAsset(path) : null;
	}
}
