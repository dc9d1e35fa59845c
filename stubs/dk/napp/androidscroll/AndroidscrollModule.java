// Stand-in for the third-party Titanium module dk.napp.androidscroll (not the real one): only what LdcApplication uses.
package dk.napp.androidscroll;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.titanium.TiApplication;

/**
 * The module's app-start hook; the stand-in only logs that it ran.
 */
public class AndroidscrollModule extends KrollModule
{
	private static final String TAG = "AndroidscrollModule";

	public static void onAppCreate(TiApplication app)
	{
		android.util.Log.d(TAG, "onAppCreate");
	}
}
