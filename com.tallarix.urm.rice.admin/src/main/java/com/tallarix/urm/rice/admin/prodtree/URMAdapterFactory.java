package com.tallarix.urm.rice.admin.prodtree;

import com.tallarix.urm.core.permission.IPermissionObject;
import com.tallarix.urm.core.permission.IPermissionObjectProvider;

import org.eclipse.core.runtime.IAdapterFactory;

/**Implements a factory to convert the IPermissionObjectProvider objects stored
 * inside of this RiCE tree object into IPermissionObjects for default and
 * exposed permissions handling within the URM services.
 *
 */
public class URMAdapterFactory implements IAdapterFactory {

    /* (non-Javadoc)
     * @see org.eclipse.core.runtime.IAdapterFactory#getAdapter(java.lang.Object, java.lang.Class)
     */
    @Override
    public Object getAdapter(Object adaptableObject, @SuppressWarnings("rawtypes") Class adapterType) {
        // Only adaptation to IPermissionObject is handled. Any other type, or an object that is
        // not a provider, yields null, meaning no adapter. The provider's result is returned as
        // is.
        if(IPermissionObject.class.equals(adapterType)) {
            if(adaptableObject instanceof IPermissionObjectProvider) {
                return ((IPermissionObjectProvider)adaptableObject).getPermissionObject();
            }
        }
        return null;
    }

    /* (non-Javadoc)
     * @see org.eclipse.core.runtime.IAdapterFactory#getAdapterList()
     */
    @SuppressWarnings("rawtypes")
    @Override
    public Class[] getAdapterList() {
        // Lists the one type that getAdapter can produce.
        return new Class[]{IPermissionObject.class};
    }

}
