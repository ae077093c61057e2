/*
 * Root permission object for user-rights administration, with the parent ID "userRights" and an
 * identifier made of the service's primary ID plus ".admin". The constructor builds three
 * children: connection, user accounts and permissions objects. Each child takes its acknowledged
 * flag from the service at construction and receives this object as its parent, so the child
 * identifiers nest under this one. isChildrenAcknowledged checks every child before it checks this
 * object's own flag, which comes from the service.
 */
package com.tallarix.urm.rice.admin.prodtree;

import com.tallarix.urm.core.permission.CompletePermissionProperty;
import com.tallarix.urm.core.permission.IPermissionObject;
import com.tallarix.urm.core.permission.IPermissionsService;

/**
 * Permissions Object for the URM Admin, that has children for the connection,
 * user accounts, and permissions sub-objects.
 */
public class URMPermissionObject implements IPermissionObject {

	public static final String TYPE_ID = "com.tallarix.dashboardserver.urm.Admin"; //$NON-NLS-1$
	
	private IPermissionsService service;
	/**
	 * The constructor replaces this initial array, so getChildObjects returns the constructor's
	 * set, ordered connection, users, permissions.
	 */
	private IPermissionObject[] children = { new ConnectionPermObj(this), new PermissionsObjectPermObj(this), new UserAccountPermObj(this) };
	
	private boolean acknowledgedCached = false;
	private boolean acknowledgedResult = false;

	public URMPermissionObject(IPermissionsService service) {
		this.service = service;
		
		UserAccountPermObj usersPermObj = new UserAccountPermObj(this);
		// Each child's flag is read once here by its own nested identifier and then held by the
		// child.
		usersPermObj.setAcknowledged(service.isAcknowledged(usersPermObj.getObjectIdentifier()));
		
		PermissionsObjectPermObj permissionsPermObj = new PermissionsObjectPermObj(this);
		permissionsPermObj.setAcknowledged(service.isAcknowledged(permissionsPermObj.getObjectIdentifier()));

		ConnectionPermObj connectionPermObj = new ConnectionPermObj(this);
		connectionPermObj.setAcknowledged(service.isAcknowledged(connectionPermObj.getObjectIdentifier()));
		
		children = new IPermissionObject[] { connectionPermObj, usersPermObj, permissionsPermObj };
	}
	
	public IPermissionObject[] getChildObjects() {
		return children;
	}

	public String getDisplayName() {
		return "User Rights Administration"; //$NON-NLS-1$
	}

	public String getObjectIdentifier() {
		// Children prefix their identifiers with this value, e.g. a primary ID of "S" gives
		// "S.admin" here and "S.admin,permholders" for the user accounts child.
		return service.getServicePrimaryID()+".admin"; //$NON-NLS-1$
	}

	public String getObjectType() {
		return TYPE_ID;
	}

	public String getParentID() {
		return "userRights"; //$NON-NLS-1$
	}

	public CompletePermissionProperty[] getProperties() {
		return null;
	}

	public boolean hasChildObjects() {
		return true;
	}

	public boolean isAcknowledged() {
		if (!acknowledgedCached) { 
			// The service is asked about this object's own identifier and not about any child's.
			acknowledgedResult = service.isAcknowledged(getObjectIdentifier()); 
		}
		return acknowledgedResult;
	}

	public boolean isChildrenAcknowledged() {
		// first, make sure our children are acknowledged
		if (hasChildObjects()) {
			for (IPermissionObject child : getChildObjects()) {
				// One unacknowledged child anywhere below returns false before this object's own
				// flag is consulted; null entries are skipped.
				if (child != null && !child.isChildrenAcknowledged()) {
					return false;
				}
			}
		}
		// if all the children are acknowledged, then we need to make sure we're acknowledged
		return isAcknowledged();
	}

}
