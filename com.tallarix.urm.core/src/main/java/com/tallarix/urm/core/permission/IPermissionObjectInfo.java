package com.tallarix.urm.core.permission;

/**
 * Classes implementing this interface denote that they can provide the basic information into the
 * nature of a permission object. This does not include any permissions and is general information
 * on how the object is displayed and what type it is.
 */
public interface IPermissionObjectInfo {

	/**
	 * Gets the type of the object.
	 * @return the object type.
	 */
	public String getObjectType();
	
	/**
	 * The client friendly version for displaying the permission object.
	 * @return the display name of the object.
	 */
	public String getDisplayName();
	
	/**
	 * The unique object identifier for this object.
	 * @return the unique identifier for the object.
	 */
	public String getObjectIdentifier();
	
}
