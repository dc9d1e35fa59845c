// Stand-in for the Titanium SDK (not the real one): only the members this project calls.
package org.appcelerator.kroll.runtime.v8;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.appcelerator.kroll.KrollExternalModule;
import org.appcelerator.kroll.KrollRuntime;

/**
 * The V8 runtime. The JS engine is not rebuilt: it only keeps the external modules by id.
 */
public class V8Runtime extends KrollRuntime
{
	private final Map<String, Class<? extends KrollExternalModule>> externalModules = new LinkedHashMap<String, Class<? extends KrollExternalModule>>();

	public void addExternalModule(String id, Class<? extends KrollExternalModule> bootstrapClass)
	{
		externalModules.put(id, bootstrapClass);
	}

	public Map<String, Class<? extends KrollExternalModule>> getExternalModules()
	{
		return Collections.unmodifiableMap(externalModules);
	}
}
