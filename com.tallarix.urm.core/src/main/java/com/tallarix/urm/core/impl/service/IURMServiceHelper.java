package com.tallarix.urm.core.impl.service;

/**
 * What the program that hosts a {@link DefaultPermissionsService} provides to it: where its data
 * source is kept, and how a user is asked to sign in. Registered as an OSGi service; the
 * permissions service hands itself to the helper it binds.
 */
public interface IURMServiceHelper {

	/**
	 * @return the preferences that keep the data source of the service.
	 */
	public AbstractLoginPreferences getLoginPreferences();

	/**
	 * Asks the user to sign in.
	 * @param reAuthenticate whether a signed-in user must sign in again.
	 * @param shouldCancel whether the user may cancel the sign-in.
	 */
	public void promptForSignIn(boolean reAuthenticate, boolean shouldCancel);

	/**
	 * @param service the permissions service that uses this helper.
	 */
	public void setPermissionsService(DefaultPermissionsService service);
}
