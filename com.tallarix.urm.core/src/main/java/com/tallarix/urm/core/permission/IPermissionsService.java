package com.tallarix.urm.core.permission;

import com.tallarix.urm.core.userprofile.IPermissionHolder;
import com.tallarix.urm.core.userprofile.IUser;

/**
 * This is the top level interface defined in the URM. 
 * This provides a basic interface to define "anything that can provide permissions".
 * 
 * <p>See {@link IMultipleSourceService} for services with more than one source.</p>
 */
public interface IPermissionsService extends ISimplePermissionsService {


	/** Fixed ID for the default user. */
	public static final String DEFAULT_USER_ID = "@default";
	
	/** Primary service identifier. */
	public static final String PRIMARY_SERVICE_ID = "userRightsManagement";
	
	/**
	 * Get the current user domain used by this source of permissions.
	 */
	public String getUserDomain();
	
	/**
	 * Returns the identifier for the service that is deemed to be the primary.
	 * @return the identifier of the primary instance of this service.
	 */
	public String getServicePrimaryID();
	
	/**
	 * Obtains the default user, used when no user has signed in.
	 * <p>If no default user exists, this method should return null.</p>
	 * @return the default user or null.
	 */
	public IUser getDefaultUser();
	
	/**
	 * Checks if the active user is the default user.
	 * @return true if this is the default user, false otherwise.
	 */
	public boolean isDefaultUser();
	
	/**
	 * Obtains the active user for this permission service (can be null if no user is active).
	 * @return the user for this session.
	 */
	public IUser getActiveUser();
	
	/**
	 * Signs out the active user from this service.
	 * @param signOutExplicit whether the sign out was explicitly requested.
	 */
	public void signOut(boolean signOutExplicit);
	
	/**
	 * Obtains the user with the specified username.
	 * <p>If the username does not exist, this method should return null.</p>
	 * @param username the user to look up.
	 * @return the user that corresponds to the specified username.
	 */
	public IUser getUser(String username);

	/**
	 * Same as {@link #getUser(String)} however the domain is also specified.
	 * @param domain the domain in which the user exists.
	 * @param username the username to search for.
	 * @return the user for the given username and domain.
	 */
	public IUser getUser(String domain, String username);
	
	/**
	 * Performs a manual sign in.
	 * @param user the user to sign in.
	 * @param secret the secret from the user, for example a password or authentication token.
	 * @return the signed in user.
	 */
	public IUser signIn(String user, String secret);
	
	/**
	 * Tests if a permission is allowed on the specified object or any object below it for
	 * the specified holder.
	 * @param permHolder the holder to check.
	 * @param objectID the identifier of the object.
	 * @param propertyID the property name of the object.
	 * @return true if the permission is allowed.
	 */
	public boolean isAllowedAtOrBelow(IPermissionHolder permHolder, String objectID, String propertyID);

	/**
	 * Tests if a permission is allowed on the specified object for the specified holder.
	 * @param permHolder the holder to check.
	 * @param objectID the identifier of the object.
	 * @param propertyID the property name of the object.
	 * @return true if the permission is allowed.
	 */
	public boolean isAllowed(IPermissionHolder permHolder, String objectID, String propertyID);
	
	/**
	 * Obtains the active user ID, or null if a user is not signed in.
	 * @return the user identifier of the user signed in
	 */
	public String getActiveUserID();

	/**
	 * Changes the password on the user if this service has the capability of changing passwords.
	 * @param user the user to change.
	 * @param oldPassword the old password
	 * @param newPassword the new password
	 * @return false if the password could not be changed.
	 */
	public boolean changePassword(String user, String oldPassword, String newPassword);
	
	/**
	 * Checks to see if the specified object has been acknowledged.
	 * @param objectID the object identifier to check.
	 * @return true if the object has been acknowledged.
	 */
	public boolean isAcknowledged(String objectID);
	
	/**
	 * Checks if this service is activated.
	 * @return true if the service is activated and available.
	 */
	public boolean isServiceActive();
	
	/**
	 * Checks to see if this permission service is initialised in a state where permissions
	 * can be reliably obtained from it.
	 * @return true if this service is initialised, false if this service should not be relied upon.
	 * @see #isSystemInitialised()
	 */
	public boolean checkInitialisation();
	
	/**
	 * Returns if this permission service system has been initialised.
	 * @return false if the permission service has not been initialised, true if
	 * implementations can safely rely on this service.
	 */
	public boolean isSystemInitialised();
	
	/**
	 * Returns if all permissions are allowed by default.
	 * @return true if the settings are set to all allow by default
	 * @see #isAllowByDefault(IPermissionHolder)
	 */
	public boolean isAllowByDefault();
	
	/**
	 * Returns if permissions should be allowed by default, if a permission does 
	 * not exist for the particular holder.
	 * @param permHolder the permission holder for which to obtain the default settings on.
	 * @return true if the settings are set to all allow by default, false if all properties 
	 * should be denied.
	 */
	public boolean isAllowByDefault(IPermissionHolder permHolder);
	
	/**
	 * Returns if the current user has any administration privileges.
	 * @return true if the current user can perform any administration operation.
	 */
	public boolean hasAdminPrivileges();
}
