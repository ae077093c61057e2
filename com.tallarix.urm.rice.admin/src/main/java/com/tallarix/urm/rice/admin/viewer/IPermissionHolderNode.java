package com.tallarix.urm.rice.admin.viewer;

import com.tallarix.urm.core.userprofile.IPermissionHolder;

/**
 * A node that represents a Permission Holder
 */
public interface IPermissionHolderNode {
	public IPermissionHolder getPermissionHolder();
}
