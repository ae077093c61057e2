package com.tallarix.urm.core.admin;

/**
 * Interface used to consume an IPermissionsAdministration instance. Classes that
 * are providing IPermissionsAdministration instances will inject them into instances 
 * of this interface.
 */
public interface IPermissionsAdminConsumer {
    
    /**
     * Injection pair: the provider calls set to supply an instance and unset to withdraw it.
     */
    void setPermissionsAdmin(IPermissionsAdministration permissionsAdmin);
    void unsetPermissionsAdmin(IPermissionsAdministration permissionsAdmin);
}
