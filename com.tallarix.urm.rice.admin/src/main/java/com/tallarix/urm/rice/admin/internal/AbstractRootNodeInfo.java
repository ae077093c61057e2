package com.tallarix.urm.rice.admin.internal;

import com.tallarix.rice.dashboardsuite.tree.TreeObject;

import java.util.Observable;
import java.util.Set;

/**
 * Observable wrapper around one root of the permissions tree. Subclasses report loading and closed
 * state and map object IDs to the nodes they manage.
 */
public abstract class AbstractRootNodeInfo extends Observable {

	public AbstractRootNodeInfo() {
		super();
	}
	
	public abstract boolean isClosed();
	public abstract boolean isPopulationComplete();
	public abstract boolean isNewCheckComplete();
	
	public abstract TreeObject getRootNode();
	
	/**
	 * This closes the node observer
	 */
	public abstract void close();
	
	/**
	 * 
	 * @param objectID
	 * @return Returns the node if it is managed by this info object
	 */
	public abstract PermissionsObjectNode contains( String objectID );
	
	/**
	 * 
	 * @param objectID
	 * @return Returns the tree entry if it is managed by this info object
	 */
	public abstract PermissionsObjectNode getEntry( String objectID );
	
	/**
	 * 
	 * @return Returns a set of object IDs that can be passed to getEntry( String ).
	 */
	public abstract Set<String> getObjectIDs();

	
}
