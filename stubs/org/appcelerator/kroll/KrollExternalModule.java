// Stand-in for the Titanium SDK (not the real one): only the members this project calls.
package org.appcelerator.kroll;

/**
 * A module whose native bindings are set up by hand when the runtime starts.
 */
public interface KrollExternalModule
{
	void bootstrap();
}
