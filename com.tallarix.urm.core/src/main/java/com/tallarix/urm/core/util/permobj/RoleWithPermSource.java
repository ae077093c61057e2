package com.tallarix.urm.core.util.permobj;

import com.tallarix.urm.core.permission.IPermissions;
import com.tallarix.urm.core.userprofile.IUser;
import com.tallarix.urm.core.userprofile.impl.Permissions;
import com.tallarix.urm.core.userprofile.impl.Role;
import com.tallarix.urm.core.util.IPermissionSource;

/**
 * A role whose permissions and configurable flag are read from the permission source on first
 * access and cached until reload() is called.
 */
public class RoleWithPermSource extends Role {

    /**
     * The permission source which retrieve permissions for this role.
     */
    protected IPermissionSource permSource;

    /**
     * whether or not the "Configurable" attribute has been initialized.
     */
    private volatile boolean configurableCached = false;

    /**
     * Whether or not the permissions have been retrieved.
     */
    protected boolean permissionsCached = false;

    public RoleWithPermSource(IPermissionSource permSource) {
        super();
        this.permSource = permSource;
    }

    public RoleWithPermSource(String roleID, String displayName, IUser[] users, IPermissions permissions,
            boolean active, boolean configurable) {
        super(roleID, displayName, users, permissions, active, configurable);
    }

    @Override
    public IPermissions getPermissions() {
        // The source is queried under this role's holder ID only while the flag is clear, and
        // later calls return the stored set; a role made without a source keeps the given set.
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
     * Causes this role to "reload" it all the permissions for this role from permSource.
     */
    public void reload() {
        // Only the flags are cleared here, so the source is not contacted until the next
        // getPermissions() or isConfigurable() call.
        permissionsCached = false;
        configurableCached = false;
    }
}
