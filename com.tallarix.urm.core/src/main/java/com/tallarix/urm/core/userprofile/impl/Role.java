package com.tallarix.urm.core.userprofile.impl;

import com.tallarix.urm.core.permission.IPermissions;
import com.tallarix.urm.core.userprofile.IRole;
import com.tallarix.urm.core.userprofile.IUser;

/**
 * An implementation of {@link IRole}.
 * 
 */
public class Role extends PermissionHolder implements IRole {

  /**
   * The users within the role.
   */
  private IUser[] users;

  /**
   * Creates the {@link IRole}.
   */
  public Role() {
    super();
  }

  /**
   * Creates the {@link IRole}.
   * 
   * @param roleID role ID.
   * @param displayName the dislay name of the role.
   * @param users the users within the role.
   * @param permissions permissions the holder possesses.
   * @param active <code>true</code> if the role is active, <code>false</code> if not.
   * @param configurable <code>true</code> if the role is configurable, <code>false</code> if not.
   */
  public Role(String roleID, String displayName, IUser[] users, IPermissions permissions,
      boolean active, boolean configurable) {
    super(roleID, displayName, permissions, active, configurable);
    setUsers(users);
  }

  /**
   * {@inheritDoc}
   */
  public IUser[] getUsers() {
    return users;
  }

  /**
   * Adds a user to the role.
   * 
   * @param user the user to add.
   */
  public void addUser(IUser user) {
    // A null or empty array becomes a one-element array; otherwise a copy one longer is made with
    // the user last. Duplicates and null users are stored as given.
    if (users == null || users.length == 0) {
      users = new IUser[] {user};
    } else {
      IUser[] newUsers = new IUser[users.length + 1];
      System.arraycopy(users, 0, newUsers, 0, users.length);
      newUsers[newUsers.length - 1] = user;
      users = newUsers;
    }
  }

  /**
   * Sets the users within the role.
   * 
   * @param users the users.
   */
  public void setUsers(IUser[] users) {
    // The array is kept as given; addUser builds a new array, so the caller's array is left
    // unchanged.
    this.users = users;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isLDAP() {
    // Roles of this class always report not LDAP.
    return false;
  }

}
