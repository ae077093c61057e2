package com.tallarix.urm.core.permission;

/** 
 * Interface to denote an object that has permissions.
 */
public interface IPermissions {
	
	/**
	 * Obtains the first allowed permission at or below the specified object.
	 * @param objectID the identifier of the object.
	 * @param propertyID the property identifier to search for.
	 * @return the matching permission, or null if none exists.
	 */
	public PermissionProperty getFirstAllowedAtOrBelow(String objectID, String propertyID);
	
    /**
     * Obtains the permission for a specific object and property.
     * @param objectID the identifier of the object.
     * @param propertyID the property identifier to search for.
     * @return the permission for the object and property, or null if none exists.
     * @see #getFirstAllowedAtOrBelow(String, String)
     */
	public PermissionProperty getPermissions(String objectID, String propertyID);
	
	/**
	 * Obtains the permissions for the specified object.
	 * @param objectID the identifier of the object.
	 * @return the permissions for the object.
	 * @see #getFirstAllowedAtOrBelow(String, String)
	 */
	public PermissionProperty[] getPermissions(String objectID);
	
	/**
	 * The same as {@link #getPermissions(String)} except it returns all of the
	 * permissions.
	 * @return the full list of permissions.
	 */
	public PermissionProperty[] getPermissions();
}
