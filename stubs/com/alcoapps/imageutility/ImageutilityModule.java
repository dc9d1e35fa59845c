// Stand-in for the third-party Titanium module com.alcoapps.imageutility (not the real one): only what LdcApplication uses.
package com.alcoapps.imageutility;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.titanium.TiApplication;

/**
 * The module's app-start hook; the stand-in only logs that it ran.
 */
public class ImageutilityModule extends KrollModule
{
	private static final String TAG = "ImageutilityModule";

	public static void onAppCreate(TiApplication app)
	{
		android.util.Log.d(TAG, "onAppCreate");
	}
}
