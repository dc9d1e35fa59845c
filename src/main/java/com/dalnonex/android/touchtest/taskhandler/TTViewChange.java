/*
 * Passes view-change notices from one shared instance to its registered listeners. They sit in a
 * copy-on-write list, so a listener added or removed during a notification affects only later
 * ones.
 */
package com.dalnonex.android.touchtest.taskhandler;

import com.dalnonex.android.utils.TTViewChangeListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Passes the activity manager's view changes on to the listeners registered at the time.
 */
public class TTViewChange {
	private static final TTViewChange INSTANCE = new TTViewChange();

	private final List<TTViewChangeListener> listeners = new CopyOnWriteArrayList<TTViewChangeListener>();

	public static TTViewChange getInstance() {
		return INSTANCE;
	}

	public void addListener(TTViewChangeListener listener) {
		// Null is ignored, and so is a listener already registered, so each one is told once per
		// change.
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeListener(TTViewChangeListener listener) {
		listeners.remove(listener);
	}

	public void notifyListenersViewChanged() {
		for (TTViewChangeListener listener : listeners) {
			listener.onViewChange();
		}
	}
}
