// Stand-in for the third-party Titanium module ti.ga (not the real one): only what LdcApplication uses.
package ti.ga;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.titanium.TiApplication;

/**
 * The module's app-start hook; the stand-in only logs that it ran.
 */
public class TigaModule extends KrollModule
{
	private static final String TAG = "TigaModule";

	public static void onAppCreate(TiApplication app)
	{
		android.util.Log.d(TAG, "onAppCreate");
	}
}
