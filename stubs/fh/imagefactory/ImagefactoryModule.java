// Stand-in for the third-party Titanium module fh.imagefactory (not the real one): only what LdcApplication uses.
package fh.imagefactory;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.titanium.TiApplication;

/**
 * The module's app-start hook; the stand-in only logs that it ran.
 */
public class ImagefactoryModule extends KrollModule
{
	private static final String TAG = "ImagefactoryModule";

	public static void onAppCreate(TiApplication app)
	{
		android.util.Log.d(TAG, "onAppCreate");
	}
}
