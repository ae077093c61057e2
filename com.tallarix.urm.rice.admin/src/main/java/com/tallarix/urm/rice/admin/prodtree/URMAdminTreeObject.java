/*
 * Wraps a data source provider as a production-tree node for the admin views. When the permission
 * service reports this source as active, updateSourceState fills the node with four child nodes
 * the first time. When the source is inactive, it removes them. Having children therefore doubles
 * as the active marker that getToolTipText reads. getPermissionObject builds a URMPermissionObject
 * only when the activator's permission service is a multi-source service whose active source
 * equals this node's data source. Web configuration rests on the "config-url" setting of
 * connection-settings sources: isWebConfigurable checks that the setting exists, and getConfigURL
 * parses it.
 */
package com.tallarix.urm.rice.admin.prodtree;

import com.tallarix.httpconfig.core.ISimpleWebConfigElement;
import com.tallarix.rice.dashboardsuite.tree.IActionProvider;
import com.tallarix.rice.dashboardsuite.tree.IRemovableTreeObject;
import com.tallarix.rice.dashboardsuite.tree.IToolTipProvider;
import com.tallarix.rice.dashboardsuite.util.IConditionallyPersistableElement;
import com.tallarix.rice.dashboardsuite.util.IImageDescriptorProvider;
import com.tallarix.urm.core.impl.datasource.CSDataSourceProvider;
import com.tallarix.urm.core.permission.IMultipleSourceService;
import com.tallarix.urm.core.permission.IPermissionObject;
import com.tallarix.urm.core.permission.IPermissionObjectProvider;
import com.tallarix.urm.core.permission.IPermissionsService;
import com.tallarix.urm.core.util.IDataSourceProvider;
import com.tallarix.urm.rice.admin.URMAdminActivator;
import com.tallarix.urm.rice.prodtree.URMTreeObject;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;

/**
 * Production tree node used by URM Admin Viewers.
 */
public class URMAdminTreeObject extends URMTreeObject
	implements IImageDescriptorProvider, IRemovableTreeObject, IToolTipProvider, IActionProvider, IConditionallyPersistableElement, ISimpleWebConfigElement, IPermissionObjectProvider {

	public URMAdminTreeObject(IDataSourceProvider src) {
		super(src);
	}

	@Override
	public void updateSourceState(IPermissionsService src) {
		super.updateSourceState(src);
		
		// if this is a new active source
		if (isActiveSource() && !hasChildren()) {
			// Children are added only when the node has none, so repeated updates for an already
			// active source never duplicate them; only the last addChild call passes true.
			addChild(new ConnectionSettingsTreeObject(this), false);
			addChild(new OpenDeviceView(), false);
			addChild(new OpenUserView(), false);
			addChild(new OpenOtherView(), true);
		} else if (!isActiveSource()) {
			// An inactive source loses all its children, which also turns the tooltip to
			// "Inactive".
			clearChildren();
		}
	}
	
	@Override
	public IPermissionObject getPermissionObject() {
		// Null comes back when the service is missing, is not an IMultipleSourceService, or has a
		// different active source; otherwise each call builds a new URMPermissionObject.
		IPermissionsService pserv = URMAdminActivator.getDefault().getPermissionsService();
		boolean isActive = false;
		if (pserv != null) {
			if (pserv instanceof IMultipleSourceService) {
				isActive = getDataSource().equals(((IMultipleSourceService)pserv).getActiveSource());
				if (isActive) {
					return new URMPermissionObject(pserv);
				}
			}
		}
		return null;
	}

	public String getToolTipText() {
		// The tooltip reads child presence, which updateSourceState keeps in step with the active
		// state, instead of asking the service again.
		if (hasChildren()) {
			return "Active Source"; //$NON-NLS-1$
		} else {
			return "Inactive"; //$NON-NLS-1$
		}
	}

	public boolean isUseCurrentUser() {
		return true;
	}

	public URL getConfigURL() {
		if(getDataSource() instanceof CSDataSourceProvider){
			try {
				// A value that cannot be parsed as a URL is printed as a stack trace and falls
				// through to the null return.
				return new URL(((CSDataSourceProvider)getDataSource()).getConnectionSettings().getSetting("config-url")); //$NON-NLS-1$
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see com.tallarix.rice.dashboardsuite.util.IImageDescriptorProvider#getIconURL()
	 */
	public URL getIconURL() {
		// Resolved inside the admin activator's bundle; FileLocator.find gives null when the path
		// is not found there.
		return FileLocator.find(URMAdminActivator.getDefault().getBundle(), new Path("icons/privilege_16.png"), null); //$NON-NLS-1$
	}

	public boolean isWebConfigurable() {
		if(getDataSource() instanceof CSDataSourceProvider){
			// Only the setting's presence is checked, so a value that getConfigURL cannot parse
			// still counts as configurable.
			if(((CSDataSourceProvider)getDataSource()).getConnectionSettings().getSetting("config-url") != null){ //$NON-NLS-1$
				return true;
			}
		}
		return false;
	}

}
