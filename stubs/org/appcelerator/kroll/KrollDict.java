// Stand-in for the Titanium SDK (not the real one): only the members this project calls.
package org.appcelerator.kroll;

import java.util.HashMap;

/**
 * Property and argument dictionary passed between scripts and native code.
 */
public class KrollDict extends HashMap<String, Object>
{
}
