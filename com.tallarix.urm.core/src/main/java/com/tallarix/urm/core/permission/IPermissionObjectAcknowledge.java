package com.tallarix.urm.core.permission;

/**
 * Permission object that has the mutator to allow setting the acknowledge value.
 */
public interface IPermissionObjectAcknowledge extends IPermissionObject {

	/**
	 * Sets if this object is acknowledged.
	 * @param acknowledged set if this object is acknowledged.
	 */
	public void setAcknowledged(boolean acknowledged);
	
}
