package com.tallarix.urm.core.admin;

import com.tallarix.urm.core.UpdateException;
import com.tallarix.urm.core.permission.CompletePermissionProperty;
import com.tallarix.urm.core.permission.IPermissionObject;
import com.tallarix.urm.core.permission.PermissionProperty;
import com.tallarix.urm.core.userprofile.IPermissionHolder;
import com.tallarix.urm.core.userprofile.IRole;
import com.tallarix.urm.core.userprofile.IUser;
import com.tallarix.urm.core.util.IURMProgressMonitor;

import java.io.IOException;

/**
 * Interface for performing permissions administration.
 */
public interface IPermissionsAdministration {

	/** 
	 * Indicates there is no licensed user limit, and users can be added indefinitely
	 */
	public static final int UNLIMITED_USERS	= 0;

	/**
	 * Relative identifier for permissions on objects
	 */
	public static final String RELATIVE_ID_OBJ = "permobj";
	/**
	 * Modify permission property identifier for permissions on objects
	 */
	public static final String PROP_ID_MOD_OBJ = "modifyobj";
	/**
	 * Admin view property identifier for permissions on objects
	 */
	public static final String PROP_ID_VIEW_OBJ = "viewobj";
	/**
	 * Admin view property identifier for permissions on application users
	 */
	public static final String PROP_ID_VIEW_USER = "viewuser";
	/**
	 * Admin modify property identifier for permissions on users
	 */
	public static final String PROP_ID_MOD_USER = "modifyuser";
	/**
	 * Admin modify property identifier for permissions on roles
	 */
	public static final String PROP_ID_MOD_ROLE = "modifyrole";
	/**
	 * Relative identifier for permissions on permission holders.
	 */
	public static final String RELATIVE_ID_USER = "permholders";
	/**
	 * Relative identifier for configuration (connection) settings.
	 */
	public static final String RELATIVE_ID_CONFIG = "connection";
	/**
	 * Permission property ID for modifying permission connections.
	 */
	public static final String PROP_ID_MOD_CONNECTION = "modifyconnection";
    /**
     * Permission property ID for viewing permission connections.
     */
    public static final String PROP_ID_VIEW_CONNECTION = "viewconnection";
	
	/**
	 * Returns all permission holders (roles and users) that have any permissions on an object.
	 * <p>A cached version of the permission properties may be returned. The cache of the object may
	 * be invalidated as appropriate using {@link #invalidateCachedData()}.</p>
	 * @param permObj the object for which to obtain permission holders for.
	 * @param monitor a progress monitor (optional).
	 * @return all permission holders of the object.
	 */
	public IPermissionHolder[] getPermissionHolders(IPermissionObject permObj, IURMProgressMonitor monitor);
	
	/**
	 * The same as {@link #getPermissionHolders(IPermissionObject, IURMProgressMonitor)} however only the
	 * object identifier is supplied.
	 * @param objectID the object identifier for which to obtain permission holders for.
	 * @param monitor a progress monitor (optional).
	 * @return all permission holders of the object.
	 */
	public IPermissionHolder[] getPermissionHolders(String objectID, IURMProgressMonitor monitor);
	
	/**
	 * Tells the admin service to invalidate its cached permission settings. To be used if it is believed that
	 * an external source has updated permissions.
	 */
	public void invalidateCachedData();
	
	/**
	 * Checks if the specified holder contains permission settings.
	 * @param holderID the holder to check.
	 * @param excludedLevelsGroups flag controlling which child items are considered.
	 * @return true if the holder contains settings.
	 */
	public boolean isContainsSettings(String holderID, boolean excludedLevelsGroups);
	
	/**
	 * Checks if the specified holder ID is already in use or not.
	 * @param holderID the ID to test.
	 * @return true if the ID is in use.
	 */
	public boolean isHolderIDInUse(String holderID);
	
	/**
	 * Obtains a single permission holder by specified identifier.
	 * @param holderID the identifier to obtain the holder for.
	 * @return the holder with the specified identifier.
	 */
	public IPermissionHolder getPermissionHolder(String holderID);
	
	/**
	 * Obtains a single user with the specified identifier.
	 * <p>This method is the same as {@link #getPermissionHolder(String)} but assumes the object 
	 * is a user (not a role).</p>
	 * @param holderID the identifier to obtain the user for.
	 * @return the user with the specified identifier.
	 */
	public IUser getUser(String holderID);
	
	/**
	 * Obtains a single role with the specified identifier.
	 * <p>This method is the same as {@link #getPermissionHolder(String)} but assumes the object 
	 * is a role.</p>
	 * @param holderID the identifier to obtain the role for.
	 * @return the role with the specified identifier.
	 */
	public IRole getRole(String holderID);
	
	/**
	 * Returns all users that exist in the directory.
	 * @param monitor a progress monitor (optional).
	 * @return all users that exist in the directory.
	 */
	public IUser[] getAllUsers(IURMProgressMonitor monitor);
	
	/**
	 * Returns all roles that exist in the directory.
	 * @param monitor a progress monitor (optional).
	 * @return all roles that exist in the directory.
	 */
	public IRole[] getAllRoles(IURMProgressMonitor monitor);
	
	/**
	 * Obtains the complete object with the specified identifier.
	 * @param objectID the object identifier to obtain the object for.
	 * @return the object in the system with the specified identifier.
	 */
	public IPermissionObject getPermissionObject(String objectID);
	
	/**
	 * Returns all permission objects in the system that have been explicitly acknowledged.
	 * @param monitor a progress monitor (optional).
	 * @return all permission objects that have been acknowledged.
	 */
	public IPermissionObject[] getAllAcknowledgedObjects(IURMProgressMonitor monitor);
	
	/**
	 * Returns all root objects of the data.
	 * @param monitor a progress monitor (optional).
	 * @return all permission objects that are at the root (top-level) of the system.
	 */
	public IPermissionObject[] getRootPermissionObjects(IURMProgressMonitor monitor);
	
	/**
	 * Updates all users or roles specified.
	 * @param users the users to update.
	 * @param monitor a progress monitor (optional).
	 * @return false if the objects could not be updated for some reason.
	 * @throws IOException if there is an IO error with the data source.
	 * @throws UpdateException if the update was unsuccessful.
	 */
	public boolean updateUsers(IPermissionHolder[] users, IURMProgressMonitor monitor) throws IOException, UpdateException;

	/**
	 * Updates a user, with a password if you wish to change it.
	 * @param user the user to update.
	 * @param password the password to change (can be null).
	 * @param monitor a progress monitor (optional).
	 * @return false if the object could not be updated.
	 * @throws IOException if there is an IO error with the data source.
	 * @throws UpdateException if the update was unsuccessful.
	 * @see #updateUsers(IPermissionHolder[], IURMProgressMonitor)
	 */
	public boolean updateUser(IUser user, String password, IURMProgressMonitor monitor) throws IOException, UpdateException;
	
	/**
	 * Updates all supplied permissions in one operation.
	 * @param holderID the holder to update permissions by.
	 * @param properties the properties to update.
	 * @param monitor a progress monitor (optional).
	 * @return true if the operation succeeded, false if it was unsuccessful or partially updated.
	 */
	public boolean updatePermissions(String holderID, CompletePermissionProperty[] properties, IURMProgressMonitor monitor);
	
	/**
	 * Removes the exact permission properties specified.
	 * @param holderID the holder to remove permissions for.
	 * @param properties the properties to remove for the specified object.
     * @param monitor a progress monitor (optional).
	 * @return true if all the specified properties were removed successfully.
	 */
	public boolean removePermissions(String holderID, PermissionProperty[] properties,
	        IURMProgressMonitor monitor);
	
	/**
	 * Convenience method to remove all permission properties from a holder for a particular object.
     * @param holderID the holder to remove permissions for.
     * @param objectID the object ID for which to remove properties from.
     * @param monitor a progress monitor (optional).
     * @return true if all the specified properties were removed successfully.
	 * @see #removePermissions(String, PermissionProperty[], IURMProgressMonitor)
	 */
	public boolean removePermissions(String holderID, String objectID, IURMProgressMonitor monitor);
	
	/**
	 * Removes all the specified users from the system.
     * @param holderIDs the users to remove.
	 * @param monitor a progress monitor (optional).
	 * @return true if the operation was successful, false if some of the users were not removed.
	 */
	public boolean removeUsers(String[] holderIDs, IURMProgressMonitor monitor);
	
	/**
	 * Removes all permissions assigned for the specified holderID.
     * @see #removePermissions(String, PermissionProperty[], IURMProgressMonitor)
     * @param holderID the holder ID to remove permissions for.
	 * @param recursive whether children of an item should also have the specified holder removed.
	 * @param monitor a progress monitor (optional).
	 * @return true if the operation was successful.
	 */
	public boolean removeAllPermissions(String holderID, boolean recursive, IURMProgressMonitor monitor);
	
	/**
	 * Same as the other removeAllPermissions however many holder IDs can be specified.
	 * @param holderIDs the holder IDs to remove permissions for.
	 * @param recursive whether children of an item should also have the specified holder removed.
	 * @param monitor a progress monitor (optional).
	 * @return true if the operation was successful.
	 */
	public boolean removeAllPermissions(String[] holderIDs, boolean recursive, IURMProgressMonitor monitor);
	
    /**
     * Checks if the profile data is read only and cannot be changed.
     * @return true if profile data cannot be changed.
     */
	public boolean isProfileDataReadOnly();
	
	/**
	 * Checks if the object has been acknowledged.
	 * @param objectID the object ID to check.
	 * @return true if the object has been acknowledged.
	 */
	public boolean isObjectAcknowledged(String objectID);
	
	/**
	 * Acknowledges a single object.
	 * @param permObj the permission object to acknowledge.
	 * @param monitor a progress monitor (optional).
	 * @return true if the object was successfully acknowledged.
	 * @see #acknowledgeObjects(IPermissionObject[], IURMProgressMonitor)
	 */
	public boolean acknowledgeObject(IPermissionObject permObj, IURMProgressMonitor monitor);
	
    /**
     * Acknowledges multiple objects in one operation.
     * @param permObjs the permission objects to acknowledge.
     * @param monitor a progress monitor (optional).
     * @return true if the objects were successfully acknowledged.
     * @see #acknowledgeObject(IPermissionObject, IURMProgressMonitor)
     */
	public boolean acknowledgeObjects(IPermissionObject[] permObjs, IURMProgressMonitor monitor);

	/**
	 * Copy permissions from one holder to another.
	 * @param sourceIdent the source permission holder.
	 * @param destIden the destination holder that all copied permissions will be assigned to.
	 * @param waitOnFinished if this call should wait for the new permissions to be updated.
	 * @param recursive also copy any permissions from children objects.
	 * @param monitor a progress monitor (optional).
	 * @return false if a partial copy was done (or none at all).
	 */
	public boolean copyPermissions(IPermissionHolder sourceIdent, IPermissionHolder destIden, boolean waitOnFinished,
	        boolean recursive, IURMProgressMonitor monitor);
	
	/**
	 * Copies permissions from one object to another.
	 * @param sourceObj the object for which to obtain all permission holders for.
     * @param destObj the destination object that all copied permissions will be assigned to.
     * @param waitOnFinished if this call should wait for the new permissions to be updated.
	 * @param monitor a progress monitor (optional).
	 * @return true if all permissions for all permission holders on the object were successfully copied.
	 * @see #copyPermissions(IPermissionHolder, IPermissionHolder, boolean, boolean, IURMProgressMonitor)
	 */
	public boolean copyPermissions(IPermissionObject sourceObj, IPermissionObject destObj, boolean waitOnFinished,
	        IURMProgressMonitor monitor);
	
    /**
     * Checks if a particular holder is configurable or not.
     * @param holderID the holder to check (or null to perform a global check).
     * @return false if user cannot have specific settings, true if user can have specific settings.
     */
    public boolean isPermissionsConfigurable(String holderID);
    
    /**
     * The counts here are of user-based configurations, the same unit as getNumLicensedUsersUsed
     * and getNumLicensedUsersAllowed. An allowed count of UNLIMITED_USERS (0) means there is no
     * limit, not that none are allowed. So a caller deciding whether another holder may be made
     * configurable through setPermissionsConfigurable should read getNumLicensedUsersAllowed first
     * and not treat this value alone as the cap. The interface does not say what this method
     * returns when there is no limit.
     */
    public int getNumLicensedUsersRemaining();
    
    /**
     * Set whether permissions for this holder are configurable or not.
     * @param holderID the holder to change.
     * @param isConfigurable set whether the holder can be configured or not.
     * @return true if the operation was successful.
     */
    public boolean setPermissionsConfigurable(String holderID, boolean isConfigurable);
    
    /**
     * Returns the number of user-based configurations that are being used. 
     * @return the number of used user-based configurations.
     */
    public int getNumLicensedUsersUsed();

    /**
     * Returns the number of user-based configurations that can be used.
     * @return the allowed number, or {@link #UNLIMITED_USERS} if there is no limit.
     */
    public int getNumLicensedUsersAllowed();
    
    /**
     * Returns the configurable users as plain strings rather than IUser or IPermissionHolder
     * objects, so callers needing more than the string must look each entry up. The interface
     * states no ordering and does not say whether an empty result is an empty array or null, so
     * callers should handle both.
     */
    public String[] getConfigurableUserList();
}
