package com.tallarix.urm.core.permission;

/**
 * Interface for providing access to a permission service instance.
 */
public interface IPermissionServiceCache {

	/**
	 * Gives access to the permission service this object holds.
	 */
	public IPermissionsService getService();
}
