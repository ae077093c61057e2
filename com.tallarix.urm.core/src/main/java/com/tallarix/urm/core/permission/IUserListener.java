package com.tallarix.urm.core.permission;

import com.tallarix.urm.core.userprofile.IUser;

/**
 * Interface to inject into the permissions service to notify of
 * any changes to users logging into the service.
 */
public interface IUserListener {

	/**
	 * Called when the active user changes or is signed out.
	 * @param permissionsService the service calling the method.
	 * @param user the user that has just signed in, or the
	 * default user, or null
	 */
	public void userChanged(IPermissionsService permissionsService, IUser user);
}
