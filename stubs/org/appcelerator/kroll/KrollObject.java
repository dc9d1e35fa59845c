// Stand-in for the Titanium SDK (not the real one): only the members this project calls.
package org.appcelerator.kroll;

/**
 * The script-side counterpart of a proxy. The JS engine is not rebuilt, so it holds nothing.
 */
public class KrollObject
{
}
