/*
 * Stand-in for the Dashboard Suite, the rich client that hosts the plug-ins
 * com.tallarix.rice.serverconfig and com.tallarix.urm.rice.admin, which is not part of this
 * project: its product tree, the tree nodes and the small client that shows them.
 */
package com.tallarix.rice.dashboardsuite.identifiable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The client's registry of identifiable objects.
 */
public class IdentifiableObjectRegistryFactory {

	private static final Registry registry = new Registry();

	public static Registry getIdentifiableObjectRegistry() {
		return registry;
	}

	/**
	 * The objects by their primary identifiers, each kept until it is closed.
	 */
	public static class Registry implements IIdentifiableObjectListener {

		private final Map<IIdentifiableObject, Boolean> objects = new ConcurrentHashMap<IIdentifiableObject, Boolean>();

		public void addIdentifiableObject(IIdentifiableObject object) {
			objects.put(object, Boolean.TRUE);
			object.addIdentifiableObjectListener(this);
		}

		public void objectClosed(IIdentifiableObject object) {
			objects.remove(object);
		}
	}
}
