// Stand-in for the third-party Titanium module ti.imagefactory (not the real one): a host module bootstrap that does nothing, as the JS engine is not rebuilt.
package ti.imagefactory;

import org.appcelerator.kroll.KrollExternalModule;

/**
 * Host module bootstrap, registered under its module id. The JS engine is not rebuilt, so there
 * are no native bindings to set up.
 */
public class ImageFactoryBootstrap implements KrollExternalModule
{
	@Override
	public void bootstrap()
	{
	}
}
