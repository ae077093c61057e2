/*
 * A tree leaf labelled "Devices" with its own icon. Its default action opens the admin
 * configuration on the devices view, and that single action instance is created once per object
 * and returned on every call.
 */
package com.tallarix.urm.rice.admin.prodtree;

import com.tallarix.rice.dashboardsuite.tree.IActionProvider;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.rice.dashboardsuite.util.IImageDescriptorProvider;
import com.tallarix.urm.rice.admin.URMAdminActivator;
import com.tallarix.urm.rice.admin.actions.OpenPermConfigSpecAction;
import com.tallarix.urm.rice.admin.dialogs.AdminDialog;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;

public class OpenDeviceView extends TreeObject implements IImageDescriptorProvider, IActionProvider {

    /**
     * Built with the object, so each call to getDefaultAction returns the same action.
     */
    private IAction action=new OpenPermConfigSpecAction(AdminDialog.VIEW_DEVICES);

    @Override
    public String getDisplayName() {
      return "Devices";
    }

    @Override
    public ImageDescriptor getImageDescriptor(int size) {
      return URMAdminActivator.imageDescriptorFromPlugin("com.tallarix.urm.rice.admin",
                    "icons/slow_connection_16.png");
    }

    @Override
    public IAction getDefaultAction() {
        return action;
    }

}
