/*
 * Permission object for a server's settings, created by
 * ServerConfigTreeObject.getPermissionObject, with one property and no children or parent.
 * isAcknowledged asks the activator's permissions service once and caches the answer. Until an
 * activator and a service are both present it returns false and asks again on the next call.
 * Identity comes from the object identifier, a fixed string, so all instances are equal and share
 * one hash whichever server they wrap.
 */
package com.tallarix.rice.serverconfig.tree;

import com.tallarix.rice.serverconfig.ServerCoreActivator;
import com.tallarix.urm.core.permission.CompletePermissionProperty;
import com.tallarix.urm.core.permission.IPermissionObject;
import com.tallarix.urm.core.permission.IPermissionsService;

public class ServerConfigPermObj implements IPermissionObject{

	
	
	public final static String TYPE_ID="com.tallarix.dashboardserver.serverSettings";
	
	/**
	 * Cached answer; only meaningful once permissionCached is true, and never invalidated for the
	 * life of this instance.
	 */
	private boolean permissionCacheValue = false;
	private boolean permissionCached = false;
	
	private ServerConfigTreeObject serverObj;
	
	public ServerConfigPermObj(ServerConfigTreeObject obj)
	{
		serverObj = obj;
	}
	
	@Override
	public IPermissionObject[] getChildObjects() {
		return null;
	}

	@Override
	public String getParentID() {
		return null;
	}

	@Override
	public CompletePermissionProperty[] getProperties() {
		// The server checks this one property of its settings.
		return new CompletePermissionProperty[]{new CompletePermissionProperty(null, this, "modifyconnection", "Modify Server Settings", 0)};
	}

	@Override
	public boolean hasChildObjects() {
		return false;
	}

	@Override
	public boolean isAcknowledged() {
		
		// After the first successful lookup the service is not consulted again.
		if(permissionCached)
			return permissionCacheValue;
		
		ServerCoreActivator activator = ServerCoreActivator.getDefault();
		if(activator != null)
		{
			IPermissionsService service = activator.getPermissionsService();
			// With no activator or no service nothing is cached, so the false initial value is
			// returned and a later call retries.
			if(service != null){
				permissionCached = true;
				permissionCacheValue = service.isAcknowledged(getObjectIdentifier());
			}
		}
		
		return permissionCacheValue;
	}

	@Override
	public boolean isChildrenAcknowledged() {
		//no children
		return isAcknowledged();
	}

	@Override
	public String getObjectIdentifier() {
		// the same identifier is shared by every server
		return "serverConfig.admin";
	}

	@Override
	public String getObjectType() {
		return TYPE_ID;
	}

	@Override
	public String getDisplayName() {
		// The display name is the only part taken from the wrapped server.
		return serverObj.getDisplayName();
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) 
	{

		// if the object is not the correct type it cant be the same
		if (!(obj instanceof ServerConfigPermObj)) {
			return false;
		}

		// cast the object
		ServerConfigPermObj editObj = (ServerConfigPermObj) obj;

		// if it matches return true
		if (getObjectIdentifier().equals(editObj.getObjectIdentifier())) {
			return true;
		}

		return false;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Uses the same identifier as equals, so equal objects always hash alike.
		return getObjectIdentifier().hashCode();
	}
}
