/*
 * Stand-in for the Dashboard Suite, the rich client that hosts the plug-ins
 * com.tallarix.rice.serverconfig and com.tallarix.urm.rice.admin, which is not part of this
 * project: its product tree, the tree nodes and the small client that shows them.
 */
package com.tallarix.rice.dashboardsuite.tree;

/**
 * A node with a status: 0 OK, 1 warning, 2 error, 3 not known yet. Unless a subclass says
 * otherwise, the status is the worst of its children's.
 */
public class StatusTreeParent extends TreeParent {

	private final boolean childStatus;

	private final StatusListenerManager statusListenerManager = new StatusListenerManager();

	/**
	 * @param childStatus whether the status is taken from the children.
	 */
	public StatusTreeParent(boolean childStatus) {
		this.childStatus = childStatus;
	}

	public int getStatus() {
		int status = 0;
		if (childStatus) {
			for (TreeObject child : getChildren()) {
				if (child instanceof StatusTreeParent) {
					status = Math.max(status, ((StatusTreeParent) child).getStatus());
				}
			}
		}
		return status;
	}

	/**
	 * @return the message of the first child that is not OK, or null.
	 */
	public String getStatusMessage() {
		if (childStatus) {
			for (TreeObject child : getChildren()) {
				if (child instanceof StatusTreeParent && ((StatusTreeParent) child).getStatus() != 0) {
					return ((StatusTreeParent) child).getStatusMessage();
				}
			}
		}
		return null;
	}

	public StatusListenerManager getStatusListenerManager() {
		return statusListenerManager;
	}

	/**
	 * Tells of status changes, as changes of the node.
	 */
	public static class StatusListenerManager {

		public void fireStatusChanged(TreeObject obj, int status, String message) {
			obj.fireChange(obj);
		}
	}
}
