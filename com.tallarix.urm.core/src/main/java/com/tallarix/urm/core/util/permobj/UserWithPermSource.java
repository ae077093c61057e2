package com.tallarix.urm.core.util.permobj;

import com.tallarix.urm.core.permission.IPermissions;
import com.tallarix.urm.core.userprofile.IRole;
import com.tallarix.urm.core.userprofile.impl.Permissions;
import com.tallarix.urm.core.userprofile.impl.User;
import com.tallarix.urm.core.util.IPermissionSource;

/**
 * A user whose permissions and configurable flag are read from the permission source on first
 * access and cached until reload() is called.
 */
public class UserWithPermSource extends User {

	/**
	 * The permission source which retrieve permissions for this user.
	 */
	protected IPermissionSource permSource;

	/** Whether or not the permissions have been retrieved. */
	protected volatile boolean permissionsCached = false;

	/**
	 * whether or not the "Configurable" attribute has been initialized.
	 */
	private volatile boolean configurableCached = false;

	public UserWithPermSource(IPermissionSource permSource) {
		super();
		this.permSource = permSource;
	}

	public UserWithPermSource(String userID, String displayName, IRole[] roles, IPermissions permissions, boolean active,
			boolean configurable) {
		super(userID, displayName, roles, permissions, active, configurable);
	}

	@Override
	public IPermissions getPermissions() {
		// The source is queried under this user's holder ID only while the flag is clear, and
		// later calls return the stored set; a user made without a source keeps the given set.
		if (!permissionsCached && permSource != null) {
			Permissions perms = new Permissions();
			perms.initializeCache(permSource.getPermissions(getHolderID(), null));
			setPermissions(perms);
			permissionsCached = true;
		}
		return super.getPermissions();
	}

	@Override
	public boolean isConfigurable() {
		if (!configurableCached && permSource != null) {
			setConfigurable(permSource.isPermissionsConfigurable(getHolderID()));
			configurableCached = true;
		}
		return super.isConfigurable();
	}


	/**
	 * Causes this user to "reload" it all the permissions for this user from permSource.
	 */
	public void reload() {
		permissionsCached = false;
		configurableCached = false;
		// Besides clearing both flags, this also calls reloadUnifiedPermissions() on the User base
		// right away.
		reloadUnifiedPermissions();
	}

	public IPermissionSource getPermissionSource() {
		return permSource;
	}
}
