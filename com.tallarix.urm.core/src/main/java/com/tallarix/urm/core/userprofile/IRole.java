package com.tallarix.urm.core.userprofile;

/**
 * Interface for all role types.
 * 
 */
public interface IRole extends IPermissionHolder {

  /**
   * Gets the users in the role.
   * 
   * @return users in role
   */
  public IUser[] getUsers();
}
