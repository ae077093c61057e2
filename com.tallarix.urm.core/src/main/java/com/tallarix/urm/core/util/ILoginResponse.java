package com.tallarix.urm.core.util;

import com.tallarix.urm.core.userprofile.IUser;

/**
 * The response from a login request.
 *
 */
public interface ILoginResponse {

	/**
	 * The user that logged in if the login was successful, null if it wasn't.
	 *
	 */
	public IUser getUser();
	
	/**
	 * An optional message to display to the user.
	 *
	 */
	public String getResponseMessage();
}
