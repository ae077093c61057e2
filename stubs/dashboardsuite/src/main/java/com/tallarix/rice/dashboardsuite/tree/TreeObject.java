/*
 * Stand-in for the Dashboard Suite, the rich client that hosts the plug-ins
 * com.tallarix.rice.serverconfig and com.tallarix.urm.rice.admin, which is not part of this
 * project: its product tree, the tree nodes and the small client that shows them.
 */
package com.tallarix.rice.dashboardsuite.tree;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.PlatformObject;

/**
 * A node of the product tree. A change is told to the node's listeners and then passed up to its
 * parent, so that whoever listens at the root hears of every change below it.
 */
public abstract class TreeObject extends PlatformObject {

	private volatile TreeParent parent;

	private final Collection<ITreeObjectListener> listeners = new CopyOnWriteArrayList<ITreeObjectListener>();

	public abstract String getDisplayName();

	public TreeParent getParent() {
		return parent;
	}

	void setParent(TreeParent parent) {
		this.parent = parent;
	}

	public void addTreeObjectListener(ITreeObjectListener listener) {
		listeners.add(listener);
	}

	public void removeTreeObjectListener(ITreeObjectListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Tells that the node, or one below this one, changed.
	 */
	public void fireChange(TreeObject changed) {
		for (ITreeObjectListener listener : listeners) {
			listener.treeObjectUpdated(changed);
		}
		TreeParent parent = this.parent;
		if (parent != null) {
			parent.fireChange(changed);
		}
	}

	/**
	 * Tells that the node was closed.
	 */
	public void fireClosed(TreeObject closed) {
		for (ITreeObjectListener listener : listeners) {
			listener.treeObjectClosed(closed);
		}
	}
}
