// Stand-in for the Titanium SDK (not the real one): only the members this project calls.
package org.appcelerator.titanium.view;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Titanium's layout container. The stand-in keeps its arrangement but lays out as a FrameLayout.
 */
public class TiCompositeLayout extends FrameLayout
{
	public enum LayoutArrangement { DEFAULT, VERTICAL, HORIZONTAL }

	/**
	 * Layout params with Titanium's fill flags.
	 */
	public static class LayoutParams extends FrameLayout.LayoutParams
	{
		public boolean autoFillsHeight = false;
		public boolean autoFillsWidth = false;

		public LayoutParams()
		{
			super(WRAP_CONTENT, WRAP_CONTENT);
		}
	}

	private final LayoutArrangement arrangement;

	public TiCompositeLayout(Context context, LayoutArrangement arrangement)
	{
		super(context);
		this.arrangement = arrangement;
	}

	public LayoutArrangement getLayoutArrangement()
	{
		return arrangement;
	}
}
