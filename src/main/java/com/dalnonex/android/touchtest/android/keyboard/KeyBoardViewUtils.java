package com.dalnonex.android.touchtest.android.keyboard;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Keeps which KeyboardView each OnKeyboardActionListener was set on, for KeyBoardViewAspect.
 */
public class KeyBoardViewUtils {

	private static final KeyBoardViewUtils INSTANCE = new KeyBoardViewUtils();

	/**
	 * Listener to KeyboardView; the map keeps neither alive (the view holds its listener).
	 */
	private final Map<Object, WeakReference<Object>> keyboardViews = new WeakHashMap<Object, WeakReference<Object>>();

	private KeyBoardViewUtils() {
	}

	public static KeyBoardViewUtils getInstance() {
		return INSTANCE;
	}

	public synchronized void addListenerToKeyBoardView(Object listener, Object keyboardView) {
		keyboardViews.put(listener, new WeakReference<Object>(keyboardView));
	}

	/**
	 * The KeyboardView the listener was set on, or null.
	 */
	public synchronized Object getKeyBoardViewWithListener(Object listener) {
		WeakReference<Object> keyboardView = keyboardViews.get(listener);
		return keyboardView == null ? null : keyboardView.get();
	}
}
