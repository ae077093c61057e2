/*
 * A tree entry labelled "Connection" that forwards the config URL, icon URL, web-configurable flag
 * and current-user flag to its parent URMAdminTreeObject. Only the label and icon are its own, and
 * a null parent makes the forwarded calls throw.
 */
package com.tallarix.urm.rice.admin.prodtree;

import com.tallarix.httpconfig.core.ISimpleWebConfigElement;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.rice.dashboardsuite.util.IImageDescriptorProvider;
import com.tallarix.urm.rice.admin.URMAdminActivator;

import java.net.URL;

import org.eclipse.jface.resource.ImageDescriptor;

public class ConnectionSettingsTreeObject extends TreeObject implements IImageDescriptorProvider,ISimpleWebConfigElement {

    private URMAdminTreeObject parentObj;

    /**
     * The parent supplies all web-config answers, so it must be non-null before any of them is
     * called.
     */
    public ConnectionSettingsTreeObject(URMAdminTreeObject parent) {
        parentObj=parent;
    }

    @Override
    public String getDisplayName() {
        return "Connection";
    }

    @Override
    public ImageDescriptor getImageDescriptor(int size) {
        return URMAdminActivator.imageDescriptorFromPlugin("com.tallarix.urm.rice.admin", "icons/wan_16.png");
    }

    @Override
    public URL getConfigURL() {
        return parentObj.getConfigURL();
    }
    @Override
    public URL getIconURL() {
        return parentObj.getIconURL();
    }

    @Override
    public boolean isWebConfigurable() {
        return parentObj.isWebConfigurable();
    }

    @Override
    public boolean isUseCurrentUser() {
        return parentObj.isUseCurrentUser();
    }
}
