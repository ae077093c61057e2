package com.tallarix.urm.core.userprofile.impl;

import com.tallarix.urm.core.permission.IPermissions;
import com.tallarix.urm.core.userprofile.IRole;
import com.tallarix.urm.core.userprofile.IUser;

/**
 * An implementation of {@link IUser}.
 * 
 */
public class User extends PermissionHolder implements IUser {

  /**
   * The roles a user could belong to.
   */
  private IRole[] roles;

  /**
   * The {@link UnifiedPermissions} of the user.
   */
  private UnifiedPermissions unifiedPermissions = null;

  /**
   * Creates the {@link IUser}.
   */
  public User() {
    super();
  }

  /**
   * Creates the {@link IUser}.
   * 
   * @param userID username of the user.
   * @param displayName the dislay name of the user.
   * @param roles the roles the user belongs to.
   * @param permissions permissions the holder possesses.
   * @param active <code>true</code> if the user is active, <code>false</code> if not.
   * @param configurable <code>true</code> if the user is configurable, <code>false</code> if not.
   */
  public User(String userID, String displayName, IRole[] roles, IPermissions permissions,
      boolean active, boolean configurable) {
    super(userID, displayName, permissions, active, configurable);
    setRoles(roles);
  }

  /**
   * Adds a role to the user.
   * 
   * @param role the role to add.
   */
  public void addRole(IRole role) {
    // A null or empty array becomes a one-element array; otherwise a copy one longer is made with
    // the role last.
    if (roles == null || roles.length == 0) {
      roles = new IRole[] {role};
    } else {
      IRole[] newRoles = new IRole[roles.length + 1];
      System.arraycopy(roles, 0, newRoles, 0, roles.length);
      newRoles[newRoles.length - 1] = role;
      roles = newRoles;
    }
  }

  /**
   * Sets the roles the user belongs to.
   * 
   * @param roles the roles.
   */
  public void setRoles(IRole[] roles) {
    // Unified permissions already built are kept; only reloadUnifiedPermissions clears them.
    this.roles = roles;
  }

  /**
   * {@inheritDoc}
   */
  public IRole[] getRoles() {
    return roles;
  }

  /**
   * Reloads the {@link UnifiedPermissions}.
   */
  protected void reloadUnifiedPermissions() {
    // The next getUnifiedPermissions call builds a fresh instance from the current roles and
    // permissions.
    unifiedPermissions = null;
  }

  /**
   * {@inheritDoc}
   */
  public IPermissions getUnifiedPermissions() {
    if (unifiedPermissions == null) {
      // Built lazily from the roles active at this moment; later role or activity changes are not
      // seen until a reload.
      unifiedPermissions = new UnifiedPermissions(this);
    }
    return unifiedPermissions;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isLDAP() {
    // Users of this class always report not LDAP.
    return false;
  }

}
