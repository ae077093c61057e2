/*
 * Stand-in for the Dashboard Suite, the rich client that hosts the plug-ins
 * com.tallarix.rice.serverconfig and com.tallarix.urm.rice.admin, which is not part of this
 * project: its product tree, the tree nodes and the small client that shows them.
 */
package com.tallarix.rice.dashboardsuite.identifiable;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The listeners of one identifiable object.
 */
public class IdentifiableObjectListenerManager {

	private final Collection<IIdentifiableObjectListener> listeners = new CopyOnWriteArrayList<IIdentifiableObjectListener>();

	public IdentifiableObjectListenerManager(IIdentifiableObject owner) {
	}

	public void addListener(IIdentifiableObjectListener listener) {
		listeners.add(listener);
	}

	public void removeListener(IIdentifiableObjectListener listener) {
		listeners.remove(listener);
	}

	public void removeAllListeners() {
		listeners.clear();
	}

	public void fireObjectClosed(IIdentifiableObject object) {
		for (IIdentifiableObjectListener listener : listeners) {
			listener.objectClosed(object);
		}
	}
}
