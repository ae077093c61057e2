package com.tallarix.urm.core.userprofile.impl;

import com.tallarix.urm.core.permission.PermissionProperty;

/**
 * A concrete implementation of {@link AbstractPermissions} that exposes the
 * cache operations publicly.
 * 
 */
public class Permissions extends AbstractPermissions {

  /**
   * {@inheritDoc}
   */
  @Override
  public void addToCache(String objectID, PermissionProperty prop) {
    // Widens the protected cache operations to public so code outside the class hierarchy can fill
    // or clear the cache.
    super.addToCache(objectID, prop);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void addToCache(String objectID, PermissionProperty[] props) {
    super.addToCache(objectID, props);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void clearCache() {
    super.clearCache();

  }
}
