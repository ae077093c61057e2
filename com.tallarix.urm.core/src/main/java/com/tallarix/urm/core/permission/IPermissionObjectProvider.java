package com.tallarix.urm.core.permission;

/**
 * Interface used by classes that are providing a permission object
 * instance.
 *
 */
public interface IPermissionObjectProvider {

	/**
	 * @return the permission object provided by this instance.
	 */
	public IPermissionObject getPermissionObject();
}
