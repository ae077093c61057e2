package com.tallarix.urm.core.userprofile;

import com.tallarix.urm.core.permission.IPermissions;

/**
 * Interface representing a user in the system. Can be extended to support a
 * local, LDAP, etc user.
 * 
 */
public interface IUser extends IPermissionHolder {
  /**
   * Gets the {@link IPermissions} on the holder and all roles the holder
   * belongs to.
   * 
   * @return holder permissions
   */
  public IPermissions getUnifiedPermissions();

  /**
   * Gets the roles the user belongs to.
   * 
   * @return user's roles
   */
  public IRole[] getRoles();

}
