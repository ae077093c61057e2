package com.tallarix.urm.core.permission;

/**
 * Interface for an object that can contain permissions.
 */
public interface IPermissionObject extends IPermissionObjectInfo {

	/**
	 * Gets the ID of the parent object.
	 * @return the identifier of the parent.
	 */
	public String getParentID();
	
	/**
	 * Checks if this object has child objects.
	 * @return true if this object has children, false if it has no children.
	 */
	public boolean hasChildObjects();

	/**
	 * Gets the children of the object.
	 * @return all children contained within this object.
	 */
	public IPermissionObject[] getChildObjects();
	
	/**
	 * Obtains all the properties of this object.
	 * @return all properties of this object.
	 */
	public CompletePermissionProperty[] getProperties();
	
	/**
	 * Checks if this object is acknowledged or not.
	 * @return true if the object has been acknowledged.
	 */
	public boolean isAcknowledged();
	
	/**
	 * Checks if this object and all the children are acknowledged or not.
	 * @return true if all objects and child objects are acknowledged, false if any are not.
	 */
	public boolean isChildrenAcknowledged();
	
}
