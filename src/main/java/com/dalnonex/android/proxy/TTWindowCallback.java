package com.dalnonex.android.proxy;

import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.KeyboardShortcutGroup;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.PopupWindow;

import java.util.List;

/**
 * Wraps the Window.Callback of a window of the app under test: every call is forwarded to the
 * wrapped callback, and while recording the touch events also reach the gesture recorder. Built
 * from a PopupWindow, it serves as that popup's touch interceptor.
 */
public class TTWindowCallback implements Window.Callback, View.OnTouchListener {

	protected final Window window;
	protected final Window.Callback callback;
	protected final PopupWindow popupWindow;

	public TTWindowCallback(Window window, Window.Callback callback) {
		this.window = window;
		this.callback = callback;
		this.popupWindow = null;
	}

	public TTWindowCallback(PopupWindow popupWindow) {
		this.window = null;
		this.callback = null;
		this.popupWindow = popupWindow;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		throw new UnsupportedOperationException("Session start from the launch intent, terminate, the app's module, and the start command");
	}

	@Override
	public boolean dispatchKeyShortcutEvent(KeyEvent event) {
		throw new UnsupportedOperationException("Session start from the launch intent, terminate, the app's module, and the start command");
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		throw new UnsupportedOperationException("Session start from the launch intent, terminate, the app's module, and the start command");
	}

	@Override
	public boolean dispatchTrackballEvent(MotionEvent event) {
		throw new UnsupportedOperationException("Session start from the launch intent, terminate, the app's module, and the start command");
	}

	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent event) {
		throw new UnsupportedOperationException("Session start from the launch intent, terminate, the app's module, and the start command");
	}

	@Override
	public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
		throw new UnsupportedOperationException("Session start from the launch intent, terminate, the app's module, and the start command");
	}

	@Override
	public View onCreatePanelView(int featureId) {
		throw new UnsupportedOperationException("Session start from the launch intent, terminate, the app's module, and the start command");
	}

	@Override
	public boolean onCreatePanelMenu(int featureId, Menu menu) {
		throw new UnsupportedOperationException("Session start from the launch intent, terminate, the app's module, and the start command");
	}

	@Override
	public boolean onPreparePanel(int featureId, View view, Menu menu) {
		throw new UnsupportedOperationException("Session start from the launch intent, terminate, the app's module, and the start command");
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		throw new UnsupportedOperationException("Session start from the launch intent, terminate, the app's module, and the start command");
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		throw new UnsupportedOperationException("Session start from the launch intent, terminate, the app's module, and the start command");
	}

	@Override
	public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
		throw new UnsupportedOperationException("Session start from the launch intent, terminate, the app's module, and the start command");
	}

	@Override
	public void onContentChanged() {
		throw new UnsupportedOperationException("Session start from the launch intent, terminate, the app's module, and the start command");
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		throw new UnsupportedOperationException("Session start from the launch intent, terminate, the app's module, and the start command");
	}

	@Override
	public void onAttachedToWindow() {
		throw new UnsupportedOperationException("Session start from the launch intent, terminate, the app's module, and the start command");
	}

	@Override
	public void onDetachedFromWindow() {
		throw new UnsupportedOperationException("Session start from the launch intent, terminate, the app's module, and the start command");
	}

	@Override
	public void onPanelClosed(int featureId, Menu menu) {
		throw new UnsupportedOperationException("Session start from the launch intent, terminate, the app's module, and the start command");
	}

	@Override
	public boolean onSearchRequested() {
		throw new UnsupportedOperationException("Session start from the launch intent, terminate, the app's module, and the start command");
	}

	@Override
	public boolean onSearchRequested(SearchEvent searchEvent) {
		throw new UnsupportedOperationException("Session start from the launch intent, terminate, the app's module, and the start command");
	}

	@Override
	public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
		throw new UnsupportedOperationException("Session start from the launch intent, terminate, the app's module, and the start command");
	}

	@Override
	public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
		throw new UnsupportedOperationException("Session start from the launch intent, terminate, the app's module, and the start command");
	}

	@Override
	public void onActionModeStarted(ActionMode mode) {
		throw new UnsupportedOperationException("Session start from the launch intent, terminate, the app's module, and the start command");
	}

	@Override
	public void onActionModeFinished(ActionMode mode) {
		throw new UnsupportedOperationException("Session start from the launch intent, terminate, the app's module, and the start command");
	}

	@Override
	public void onProvideKeyboardShortcuts(List<KeyboardShortcutGroup> data, Menu menu, int deviceId) {
		throw new UnsupportedOperationException("Session start from the launch intent, terminate, the app's module, and the start command");
	}

	@Override
	public void onPointerCaptureChanged(boolean hasCapture) {
		throw new UnsupportedOperationException("Session start from the launch intent, terminate, the app's module, and the start command");
	}

	/**
	 * Touch interceptor of the wrapped PopupWindow; false lets the popup handle the event.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		throw new UnsupportedOperationException("Recording: touch events to recorded actions");
	}
}
