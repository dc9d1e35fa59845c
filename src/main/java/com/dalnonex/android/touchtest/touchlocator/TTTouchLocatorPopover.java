package com.dalnonex.android.touchtest.touchlocator;

import android.widget.PopupWindow;

/**
 * The touch locator's own popup; TTActivityManager does not track it as an app popup.
 */
public class TTTouchLocatorPopover extends PopupWindow {
}
