package com.tallarix.urm.core.permission;

/**
 * Interface used to consume an IPermissionsService instance. Classes that
 * are providing IPermissionsService instances will inject them into instances 
 * of this interface.
 */
public interface IPermissionsServiceConsumer {
	
	/** 
	 * Sets the permission service. 
	 * @param newService a new permission service. 
	 */
	public void setPermissionsService(IPermissionsService newService);
	
	/**
	 * Unsets the permission service. 
     * @param oldService the old service to unset.
	 */
	public void unsetPermissionsService(IPermissionsService oldService);

}
