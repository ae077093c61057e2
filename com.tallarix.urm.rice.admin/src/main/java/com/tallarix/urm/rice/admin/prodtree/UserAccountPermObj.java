/*
 * Leaf permission object for the user accounts node. It has no children and offers three
 * properties: view users, modify users and modify roles. Its acknowledged flag is set from outside
 * through setAcknowledged. Its identifier is the parent's identifier followed by ",permholders".
 */
package com.tallarix.urm.rice.admin.prodtree;

import com.tallarix.urm.core.permission.CompletePermissionProperty;
import com.tallarix.urm.core.permission.IPermissionObject;
import com.tallarix.urm.core.permission.IPermissionObjectAcknowledge;

/**
 * Permission object for the URM Product Tree's "User Accounts" object.
 */
public class UserAccountPermObj implements IPermissionObject, IPermissionObjectAcknowledge {

	public static final String TYPE_ID = "com.tallarix.dashboardserver.urm.admin.User"; //$NON-NLS-1$
	
	private IPermissionObject parentObj;
	private boolean acknowledged;
	
	public UserAccountPermObj(IPermissionObject parentObj) {
		super();
		this.parentObj = parentObj;
	}

	public IPermissionObject[] getChildObjects() {
		return null;
	}

	public String getDisplayName() {
		return "User Accounts"; //$NON-NLS-1$
	}

	public String getObjectIdentifier() {
		// getParentID returns the parent's full identifier, so a parent "P.admin" yields
		// "P.admin,permholders".
		return getParentID()+","+"permholders"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	public String getObjectType() {
		return TYPE_ID; 
	}

	public String getParentID() {
		return parentObj.getObjectIdentifier();
	}

	public CompletePermissionProperty[] getProperties() {
		// Each call builds a new array of new property objects, each constructed with null, this
		// object, a key, a label and 0.
		return new CompletePermissionProperty[]{
				new CompletePermissionProperty(null,this,"viewuser","View Users",0), //$NON-NLS-1$ //$NON-NLS-2$
				new CompletePermissionProperty(null,this,"modifyuser","Modify Users",0), //$NON-NLS-1$ //$NON-NLS-2$
				new CompletePermissionProperty(null,this,"modifyrole","Modify Roles",0), //$NON-NLS-1$ //$NON-NLS-2$
				};
	}

	public boolean hasChildObjects() {
		return false;
	}

	public boolean isAcknowledged() {
		return acknowledged;
	}

	public void setAcknowledged(boolean acknowledged) {
		this.acknowledged = acknowledged;
	}

	public boolean isChildrenAcknowledged() {
		// As a leaf, children-acknowledged equals its own flag.
		return isAcknowledged();
	}

}
