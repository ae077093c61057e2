/*
 * Stand-in for the Dashboard Suite, the rich client that hosts the plug-ins
 * com.tallarix.rice.serverconfig and com.tallarix.urm.rice.admin, which is not part of this
 * project: its product tree, the tree nodes and the small client that shows them.
 */
package com.tallarix.rice.dashboardsuite.tree;

import com.tallarix.common.connection.ConnectionSettings;

/**
 * A node for a connected piece of equipment.
 */
public interface IConnectableTreeObject {

	/**
	 * Whether the settings are those of this node's equipment.
	 */
	boolean isConnectionMatch(ConnectionSettings settings);

	/**
	 * Whether the equipment was discovered rather than configured.
	 */
	boolean isAutoDetected();

	String getCategory();
}
