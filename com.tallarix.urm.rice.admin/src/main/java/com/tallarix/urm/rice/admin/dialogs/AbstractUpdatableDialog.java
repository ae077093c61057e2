/*
 * Keeps a list of update listeners and calls each of them, in the order added, with the object a
 * dialog has changed.
 */
package com.tallarix.urm.rice.admin.dialogs;

import java.util.Collection;
import java.util.LinkedList;

public abstract class AbstractUpdatableDialog {
	/**
	 * A list, not a set: a listener added twice is notified twice.
	 */
	private Collection<IDialogUpdateListener> updateListeners = new LinkedList<IDialogUpdateListener>();
	
	public void addDialogUpdateListener(IDialogUpdateListener listener) {
		updateListeners.add(listener);
	}
	
	public void removeDialogUpdateListener(IDialogUpdateListener listener) {
		updateListeners.remove(listener);
	}
	
	protected void notifyUpdateListeners(Object updatedObject) {
		for (IDialogUpdateListener listener : updateListeners) {
			listener.dialogUpdated(updatedObject);
		}
	}
}
