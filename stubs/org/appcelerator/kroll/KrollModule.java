// Stand-in for the Titanium SDK (not the real one): only the members this project calls.
package org.appcelerator.kroll;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A proxy that is a module; also keeps the metadata of the app's custom modules by id.
 */
public class KrollModule extends KrollProxy
{
	private static final Map<String, KrollModuleInfo> customModuleInfos = new LinkedHashMap<String, KrollModuleInfo>();

	public static synchronized void addCustomModuleInfo(KrollModuleInfo info)
	{
		customModuleInfos.put(info.getId(), info);
	}

	public static synchronized Map<String, KrollModuleInfo> getCustomModuleInfos()
	{
		return Collections.unmodifiableMap(new LinkedHashMap<String, KrollModuleInfo>(customModuleInfos));
	}
}
