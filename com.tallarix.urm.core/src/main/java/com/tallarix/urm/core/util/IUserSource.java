package com.tallarix.urm.core.util;

import com.tallarix.urm.core.UpdateException;
import com.tallarix.urm.core.userprofile.IPermissionHolder;
import com.tallarix.urm.core.userprofile.IRole;
import com.tallarix.urm.core.userprofile.IUser;

import java.io.IOException;

/**
 * Source of users and roles.
 *
 */
public interface IUserSource {
	
	/**
	 * The user source can be a read only user source which doesn't support
	 * modification of users.
	 */
	public boolean isReadOnly();
	
	/**
	 * Once closed, no further users or roles should be read from this source.
	 */
	public boolean isClosed();
	
	public void close();

	/**
	 * Reload all of the roles and users.
	 *
	 */
	public void reload(String[] reloadedUserIDs, IURMProgressMonitor progMon);

	/**
	 * Used to obtain the domain that users are located within.
	 *
	 * @return
	 */
	public String getUserDomain();

	/**
	 * A failed login comes back as a response with a null user. It may carry an optional message
	 * to show the user.
	 */
	public ILoginResponse getLoginResponse(String username, String password);

	/**
	 * @param userHolderID
	 * @param defaultDomain
	 * @param progMon
	 * @return
	 */
	public IUser getUser(String userHolderID, String defaultDomain, IURMProgressMonitor progMon);

	public IRole getRole(String roleHolderID, IURMProgressMonitor progMon);

	/**
	 * Same lookup as the overload taking defaultDomain, but without a domain to fall back on.
	 */
	public IUser getUser(String userHolderID, IURMProgressMonitor progMon);

	/**
	 * Looks up any kind of holder by ID, where getUser and getRole return one specific kind.
	 */
	public IPermissionHolder getPermissionHolder(String holderID, IURMProgressMonitor progMon);

	/**
	 * @param permissionHolderID
	 * @param progressMonitor
	 * @return
	 */
	public boolean isHolderIDInUse(String permissionHolderID, IURMProgressMonitor progressMonitor);

	/**
	 * Returns users only; roles come from getRoles.
	 */
	public IUser[] getUsers(IURMProgressMonitor progMon);

	/**
	 * Returns true if deleted the role, false if it did not.
	 * @throws IOException
	 */
	public boolean removeRole(String roleID, IURMProgressMonitor progMon) throws IOException;

	/**
	 * Saves the role.
	 *
	 * @param role
	 * @param progMon
	 * @return True if save successful, False if not
	 * @throws IOException
	 * @throws UpdateException
	 */
	public boolean saveRole(IRole role, IURMProgressMonitor progMon) throws IOException, UpdateException;

	/**
	 * @param user
	 * @param newClearPwd
	 * @param username
	 * @param progMon
	 * @return
	 */
	public boolean updateUserPassword(IUser user, String newClearPwd, String username, IURMProgressMonitor progMon);

	/**
	 * @param permissionHolderID
	 * @param assignedRoles
	 * @param progMon
	 * @return
	 */
	public boolean updateUserRoles(String permissionHolderID, String[] assignedRoles, IURMProgressMonitor progMon);

	/**
	 * Returns true if removed the user, false if not.
	 *
	 * @param userHolderID
	 * @param progMon
	 * @return
	 * @throws IOException
	 */
	public boolean removeUser(String userHolderID, IURMProgressMonitor progMon) throws IOException;

	/**
	 * Saves the user.
	 *
	 * @param user
	 * @param clearPassword
	 * @param progMon
	 * @return True if save successful, False if not
	 * @throws IOException
	 * @throws UpdateException
	 */
	public boolean saveUser(IUser user, String clearPassword, IURMProgressMonitor progMon) throws IOException, UpdateException;

	/**
	 * Returns every role.
	 *
	 * @param progMon
	 * @return
	 */
	public IRole[] getRoles(IURMProgressMonitor progMon);

	/**
	 * Takes the permission source directly, matching ICustomDataSourceProvider.createUserSource,
	 * which builds the user source on a permission source.
	 */
	public IUser createDefaultUser(IPermissionSource permSource);
}
