// Stand-in for the Titanium SDK (not the real one): only the members this project calls.
package org.appcelerator.kroll;

/**
 * Native object exposed to scripts, with its properties kept in a KrollDict.
 */
public class KrollProxy
{
	private final KrollObject krollObject = new KrollObject();
	private final KrollDict properties = new KrollDict();

	public KrollObject getKrollObject()
	{
		return krollObject;
	}

	/**
	 * The creation options become the proxy's properties.
	 */
	public void handleCreationDict(KrollDict options)
	{
		if (options != null) {
			properties.putAll(options);
		}
	}

	public boolean hasProperty(String name)
	{
		return properties.containsKey(name);
	}

	public Object getProperty(String name)
	{
		return properties.get(name);
	}

	public void setProperty(String name, Object value)
	{
		properties.put(name, value);
	}
}
