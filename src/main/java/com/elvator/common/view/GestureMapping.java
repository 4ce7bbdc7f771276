/*
 * Holds an int-keyed table of gesture handlers from the subclass's createListeners; registerAll
 * passes each key and handler to a GestureManager, while register hands this whole object to bind.
 */
package com.elvator.common.view;

import android.util.SparseArray;

import com.elvator.common.gesture.GestureManager;

abstract class GestureMapping implements GestureManager.GestureBindable {
	/**
	 * createListeners runs during this field's initialization, before any subclass field or
	 * constructor body, so it must not depend on subclass state.
	 */
	private SparseArray<GestureManager.GestureHandler> listeners = createListeners();

	abstract protected SparseArray<GestureManager.GestureHandler> createListeners();

	public void registerAll(GestureManager gestureManager) {
		for (int i = 0, count = listeners.size(); i < count; ++i) {
			gestureManager.registerHandler(listeners.keyAt(i), listeners.valueAt(i));
		}
	}

	public void register(GestureManager gestureManager) {
		gestureManager.bind(this);
	}
}
