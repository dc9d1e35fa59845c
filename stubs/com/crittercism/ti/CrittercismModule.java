// Stand-in for the third-party Titanium module com.appcelerator.apm (not the real one): only what LdcApplication uses.
package com.crittercism.ti;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.titanium.TiApplication;

/**
 * The module's app-start hook; the stand-in only logs that it ran.
 */
public class CrittercismModule extends KrollModule
{
	private static final String TAG = "CrittercismModule";

	public static void onAppCreate(TiApplication app)
	{
		android.util.Log.d(TAG, "onAppCreate");
	}
}
