package com.tallarix.urm.rice.admin.viewer;

import com.tallarix.rice.dashboardsuite.tree.TreeParent;
import com.tallarix.urm.core.userprofile.IPermissionHolder;
import com.tallarix.urm.core.userprofile.IRole;
import com.tallarix.urm.core.userprofile.IUser;

/**
 * The model node for a {@link IRole} object.  This will add all users belonging
 * to the role as child nodes.
 * 
 *
 */
public class RoleNode extends TreeParent implements IPermissionHolderNode {
	private IRole role;

	/**
	 * Constructor
	 * @param role underlying object
	 */
	public RoleNode(IRole role) {
		super();
		// role must be non-null; init and every accessor dereference it.
		this.role = role;
		// Each non-null user of the role becomes a child UserNode. A null user array leaves the
		// node without children.
		init(role);
	}
	
	protected void init(IRole role) {
		final IUser [] users = role.getUsers();
		if (users != null) {
			for (final IUser user : users) {
				if (user != null) {
					addChild(new UserNode(user));
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.tallarix.urm.rice.admin.viewer.IPermissionHolderNode#getDisplayName()
	 */
	public String getDisplayName() {
		return role.getDisplayName();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.tallarix.urm.rice.admin.viewer.IPermissionHolderNode#getPermissionHolder()
	 */
	public IPermissionHolder getPermissionHolder() {
		return role;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		// Roles are equal by holder ID. Without an ID, the display name plus a marker is used, so
		// two ID-less roles with the same name compare equal.
		if ( obj instanceof RoleNode ) {
			String roleID1 = role.getHolderID();
			if ( roleID1 == null ) roleID1 = role.getDisplayName()+"[NULLID]"; //$NON-NLS-1$
			String roleID2 = ((RoleNode)obj).getPermissionHolder().getHolderID();
			if ( roleID2 == null ) roleID2 = ((RoleNode)obj).getPermissionHolder().getDisplayName()+"[NULLID]"; //$NON-NLS-1$
			
			return roleID1.equals(roleID2);
		}

		return super.equals(obj);
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		return role.hashCode();
	}
	
	
	
}
