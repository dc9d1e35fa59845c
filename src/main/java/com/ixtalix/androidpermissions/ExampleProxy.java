/*
 * A view proxy that scripts can create from the module. createView builds an ExampleView, which
 * wraps a TiCompositeLayout arranged by the proxy's layout property and flagged to fill both
 * height and width. The message property is a stub: the getter returns a fixed string and the
 * setter only logs, so nothing set is stored. printMessage and the creation dict's message key are
 * likewise only logged.
 */
package com.ixtalix.androidpermissions;

import android.app.Activity;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.annotations.Kroll;
import org.appcelerator.titanium.proxy.TiViewProxy;
import org.appcelerator.titanium.util.Log;
import org.appcelerator.titanium.util.TiConfig;
import org.appcelerator.titanium.util.TiConvert;
import org.appcelerator.titanium.view.TiCompositeLayout;
import org.appcelerator.titanium.view.TiUIView;

@Kroll.proxy(creatableInModule=AndroidpermissionsModule.class)
public class ExampleProxy extends TiViewProxy
{
	// Standard Debugging variables
	private static final String LCAT = "ExampleProxy";
	private static final boolean DBG = TiConfig.LOGD;
	
	private class ExampleView extends TiUIView
	{
		public ExampleView(TiViewProxy proxy)
		{
			super(proxy);

			// Stays DEFAULT unless layout is exactly horizontal or vertical; any other value, such
			// as grid, falls back to it.
			TiCompositeLayout.LayoutArrangement arrangement = TiCompositeLayout.LayoutArrangement.DEFAULT;
			
			if (proxy.hasProperty("layout")) {
				String layout = TiConvert.toString(proxy.getProperty("layout"));
				if (layout.equals("horizontal")) {
					arrangement = TiCompositeLayout.LayoutArrangement.HORIZONTAL;
				} else if (layout.equals("vertical")) {
					arrangement = TiCompositeLayout.LayoutArrangement.VERTICAL;
				}
			}
			
			// The layout is built on the proxy's activity and becomes the native view.
			TiCompositeLayout layout = new TiCompositeLayout(proxy.getActivity(), arrangement);
			setNativeView(layout);
		}

		@Override
		public void processProperties(KrollDict d)
		{
			// Adds nothing, so all property handling is the base view's.
			super.processProperties(d);
		}		
	}

	@Override
	public TiUIView createView(Activity activity)
	{
		TiUIView view = new ExampleView(this);
		// Both fill flags are set on the new view's layout params before the view is returned.
		view.getLayoutParams().autoFillsHeight = true;
		view.getLayoutParams().autoFillsWidth = true;
		return view;
	}
	
	@Override
	public void handleCreationDict(KrollDict options)
	{
		// Base creation handling runs first; the message key is only logged, not kept.
		super.handleCreationDict(options);
		
		if (options.containsKey("message")){
			Log.d(LCAT, "example created with message: " + options.get("message"));
		}
	}

	// Methods
	@Kroll.method 
	public void printMessage(String message){
		Log.d(LCAT, "printing message: " + message);
	}
	
	// Properties
	@Kroll.getProperty
	public String getMessage(){
		// Ignores anything passed to setMessage, since that setter stores nothing.
		String message = "Hello World from my module";
		return message;
	}
	
	@Kroll.setProperty
	public void setMessage(String message){
		Log.d(LCAT, "Tried setting module message to: " + message);
	}
}
