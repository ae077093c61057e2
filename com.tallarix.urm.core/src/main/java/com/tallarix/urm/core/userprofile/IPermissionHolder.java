package com.tallarix.urm.core.userprofile;

import com.tallarix.urm.core.permission.IPermissions;

/**
 * Interface for an object that contains permissions. Can be extended to be a
 * user, role, etc.
 * 
 */
public interface IPermissionHolder {
  /**
   * Gets the name of the holder.
   * 
   * @return The holder name
   */
  public String getHolderName();

  /**
   * Gets the ID of the holder.
   * 
   * @return The holder ID
   */
  public String getHolderID();

  /**
   * Gets the display name of the holder.
   * 
   * @return The holder display name
   */
  public String getDisplayName();

  /**
   * Gets the {@link IPermissions} on the holder.
   * 
   * @return holder permissions
   */
  public IPermissions getPermissions();

  /**
   * Whether or not the holder is active.
   * 
   * @return <code>true</code> if active, <code>false</code> if not
   */
  public boolean isActive();

  /**
   * Whether or not the holder is configurable
   * 
   * @return <code>true</code> if configurable, <code>false</code> if not
   */
  public boolean isConfigurable();

  /**
   * Whether or not the holder is an ldap holder.
   * 
   * @return <code>true</code> if ldap, <code>false</code> if not
   */
  public boolean isLDAP();

}
