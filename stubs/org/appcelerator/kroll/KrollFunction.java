// Stand-in for the Titanium SDK (not the real one): only the members this project calls.
package org.appcelerator.kroll;

import java.util.HashMap;

/**
 * A script function handed to native code.
 */
public interface KrollFunction
{
	Object call(KrollObject krollObject, Object[] args);

	void callAsync(KrollObject krollObject, HashMap args);
}
