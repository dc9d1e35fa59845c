// Stand-in for the Titanium SDK (not the real one): only the members this project calls.
package org.appcelerator.titanium.view;

import android.view.View;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.titanium.proxy.TiViewProxy;

/**
 * The native side of a view proxy: holds the native view and its layout params.
 */
public class TiUIView
{
	protected final TiViewProxy proxy;
	private final TiCompositeLayout.LayoutParams layoutParams = new TiCompositeLayout.LayoutParams();
	private View nativeView;

	public TiUIView(TiViewProxy proxy)
	{
		this.proxy = proxy;
	}

	/**
	 * The view gets this TiUIView's layout params.
	 */
	public void setNativeView(View view)
	{
		nativeView = view;
		if (view != null) {
			view.setLayoutParams(layoutParams);
		}
	}

	public View getNativeView()
	{
		return nativeView;
	}

	/**
	 * Applies the proxy's properties to the view; the stand-in has none to apply.
	 */
	public void processProperties(KrollDict d)
	{
	}

	public TiCompositeLayout.LayoutParams getLayoutParams()
	{
		return layoutParams;
	}
}
