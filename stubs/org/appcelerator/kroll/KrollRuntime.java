// Stand-in for the Titanium SDK (not the real one): only the members this project calls.
package org.appcelerator.kroll;

import android.content.Context;

/**
 * The script runtime. The JS engine is not rebuilt: init only keeps the runtime it is given.
 */
public class KrollRuntime
{
	private static KrollRuntime instance;

	public static void init(Context context, KrollRuntime runtime)
	{
		instance = runtime;
	}

	public static KrollRuntime getInstance()
	{
		return instance;
	}
}
