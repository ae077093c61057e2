package com.tallarix.urm.core.util;

import com.tallarix.urm.core.permission.CompletePermissionProperty;
import com.tallarix.urm.core.permission.IPermissionObject;
import com.tallarix.urm.core.permission.IPermissionObjectInfo;
import com.tallarix.urm.core.permission.PermissionProperty;
import com.tallarix.urm.core.userprofile.IPermissionHolder;

import java.util.Collection;

/**
 * The permission source houses the source of all permission data.
 *
 */
public interface IPermissionSource {
	
	public String getSourceName();

	public boolean isClosed();
	
	public void close();
	
	public PermissionProperty[] getPermissions(String objPath, IURMProgressMonitor progMon);

	/**
	 * pattern selects which holder IDs are returned. Holders are identified by ID strings, not
	 * objects.
	 */
	public Collection<String> getPermissionHolders(String pattern, IURMProgressMonitor progMon);
	
	/**
	 * Returns the template properties for the object.
	 * 
	 * @param expectPropertiesAgainst The object being referenced
	 * @param progMon
	 * @return
	 */
	public Collection<CompletePermissionProperty> getTemplatePropertiesFor(IPermissionObjectInfo expectPropertiesAgainst, IURMProgressMonitor progMon);
	
	public Collection<String> getPropertyNamesFor(String objPath, IURMProgressMonitor progMon);
	
	public IPermissionObject[] getAllAcknowledgedObjects(IURMProgressMonitor progMon);
	
	public IPermissionObject[] getPermissionRoots(IURMProgressMonitor progMon);
	
	/**
	 * Unlike most lookups in this interface, this one takes no progress monitor.
	 */
	public IPermissionObject getPermissionObject(String objPath);
	
	public IPermissionObject[] getChildObjects(String objPath, IURMProgressMonitor progMon);
	
	public PermissionProperty getPermission(String objPath, String propName, String userID, IURMProgressMonitor progMon);
	
	/**
	 * Returns all of the permissions for the passed in object.
	 * 
	 * @param objPath
	 * @param ifNeedsAcknowledgePermFileExists The permission file to check
	 * @param progMon A progress monitor to report progress to
	 * @return
	 */
	public PermissionProperty[] getPermissions(String objPath, String ifNeedsAcknowledgePermFileExists, IURMProgressMonitor progMon);
	/**
	 * Removes all the permissions for this object and any sub objects.
	 * 
	 * @param objPath
	 * @param doneLoading
	 * @param progMon
	 * @return True global save successful, False some part of it failed.
	 */
	public boolean removeAllPermissions(String objPath, boolean doneLoading, IURMProgressMonitor progMon);

	/**
	 * Acknowledges the passed in object.
	 *
	 * @param o
	 * @param progMon
	 * @return
	 */
	public boolean acknowledgeObject(IPermissionObjectInfo o, IURMProgressMonitor progMon);
	
	/**
	 * @param objPath
	 * @param createIfNotExists
	 * @param progMon
	 * @return
	 */
	public boolean isContainsSettings(String objPath, boolean createIfNotExists, IURMProgressMonitor progMon);
	
	public boolean isAcknowledged(String objPath, IURMProgressMonitor progMon);
		
	/**
	 * Removes all permissions for the user
	 *
	 * @param userHolderID
	 * @return
	 */
	public boolean removePermissions(String objectID, String ifNeedsAcknowledgePermFileExists, String userHolderID, IURMProgressMonitor progMon);
	
	public boolean updatePermission(String objectID, CompletePermissionProperty prop, IURMProgressMonitor progMon);
	
	/**
	 * The argument order here is source first, target second. The overload below puts the target
	 * first.
	 */
	public boolean copyPermissions(String fromObjID, String toObjID, boolean replaceOld, boolean copySubFiles, IURMProgressMonitor progMon);
	
	/**
	 * @param toObjID
	 * @param fromObj
	 * @return
	 */
	public boolean copyPermissions(String toObjID, IPermissionObjectInfo fromObj, boolean recursive, IURMProgressMonitor progMon);
	
	public String[] getAllowedUsers(String objPath, String propertyName, IURMProgressMonitor progMon); 
	
	/**
	 * Commits any pending changes.
	 * 
	 */
	public void commit(IURMProgressMonitor progMon);
	
	public boolean isAllowByDefault();
	
	/**
	 * The overload taking a holder lets the default differ per holder. The no-argument form has no
	 * holder to go by.
	 */
	public boolean isAllowByDefault(IPermissionHolder user);
	
	/**
	 * Pairs with setPermissionsConfigurable. getConfigurableUserList and
	 * rebuildConfigurableUserList cover the same set of holders.
	 */
	public boolean isPermissionsConfigurable(String holderID);
	
	public boolean setPermissionsConfigurable(String holderID, boolean configurable);
	
	/**
	 * If this is -1 it means there is no limit on the number of users that can
	 * be used on the system.
	 *
	 * @return
	 */
	public int getNumLicensedUsersAllowed();

	/**
	 * Compare this with getNumLicensedUsersAllowed. A value of -1 there means no cap, so this
	 * count alone is not a limit check.
	 */
	public int getNumLicensedUsersUsed();

	public boolean rebuildConfigurableUserList();

	public String[] getConfigurableUserList();

	public void invalidateCachedData();

	/**
	 * Enables permissions on the passed in object.
	 * 
	 * @param rootToEnable
	 */
	public boolean enablePermissions(IPermissionObject rootToEnable);

	/**
	 * Returns nothing despite the get prefix.
	 */
	public void getServerDefaultPermission();
}
