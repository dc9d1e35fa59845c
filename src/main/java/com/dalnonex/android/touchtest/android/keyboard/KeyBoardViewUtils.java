package com.dalnonex.android.touchtest.android.keyboard;

/**
 * Keeps which KeyboardView each OnKeyboardActionListener was set on, for KeyBoardViewAspect.
 */
public class KeyBoardViewUtils {

	private static final KeyBoardViewUtils INSTANCE = new KeyBoardViewUtils();

	private KeyBoardViewUtils() {
	}

	public static KeyBoardViewUtils getInstance() {
		return INSTANCE;
	}

	public void addListenerToKeyBoardView(Object listener, Object keyboardView) {
		throw new UnsupportedOperationException("Recording: touch events to recorded actions");
	}

	/**
	 * The KeyboardView the listener was set on, or null.
	 */
	public Object getKeyBoardViewWithListener(Object listener) {
		throw new UnsupportedOperationException("Recording: touch events to recorded actions");
	}
}
