/*
 * Launch activity for the app; all of its behaviour is inherited from TiRootActivity.
 */
package com.pelmebex.ldc;

import org.appcelerator.titanium.TiRootActivity;

public final class LdcActivity extends TiRootActivity
{
}
