/*
 * Stand-in for the Dashboard Suite, the rich client that hosts the plug-ins
 * com.tallarix.rice.serverconfig and com.tallarix.urm.rice.admin, which is not part of this
 * project: its product tree, the tree nodes and the small client that shows them.
 */
package com.tallarix.rice.dashboardsuite.tree;

import com.tallarix.common.connection.ConnectionSettings;

/**
 * Makes the node for a piece of equipment from its connection settings. Registered for an
 * equipment type in the extension point com.tallarix.rice.dashboardsuite.treeObjectFactories.
 */
public interface ICSTreeObjectFactory {

	/**
	 * @return the node, or null when the settings make none.
	 */
	TreeObject getTreeObject(ConnectionSettings settings);
}
