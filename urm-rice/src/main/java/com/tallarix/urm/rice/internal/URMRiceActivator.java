package com.tallarix.urm.rice.internal;

import com.tallarix.urm.core.permission.IPermissionsService;
import com.tallarix.urm.core.permission.IPermissionsServiceConsumer;
import com.tallarix.urm.core.permission.IUserListener;
import com.tallarix.urm.core.userprofile.IUser;
import com.tallarix.urm.core.util.IDataSourceProvider;
import com.tallarix.urm.rice.prodtree.URMTreeObject;
import com.tallarix.urm.rice.prodtree.URMTreeObjectRegistry;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Receives the permissions service and keeps the URM nodes in step with it: the service tells of
 * a change of its active source as a change of its user.
 */
public class URMRiceActivator extends AbstractUIPlugin implements IPermissionsServiceConsumer, IUserListener {

	private static URMRiceActivator plugin;

	private volatile IPermissionsService permissionsService;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
		context.registerService(IPermissionsServiceConsumer.class.getName(), this, null);
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static IPermissionsService getPermissionsService() {
		URMRiceActivator plugin = URMRiceActivator.plugin;
		return plugin == null ? null : plugin.permissionsService;
	}

	/**
	 * Offers a URM node's data source to the permissions service, as an OSGi service.
	 */
	public static ServiceRegistration<?> offerSource(IDataSourceProvider source) {
		URMRiceActivator plugin = URMRiceActivator.plugin;
		return plugin == null ? null : plugin.getBundle().getBundleContext().registerService(IDataSourceProvider.class.getName(), source, null);
	}

	public static void withdrawSource(ServiceRegistration<?> registration) {
		if (registration != null) {
			try {
				registration.unregister();
			} catch (IllegalStateException e) {
				// already withdrawn with the bundle
			}
		}
	}

	public void setPermissionsService(IPermissionsService service) {
		permissionsService = service;
		service.addUserListener(this);
		userChanged(service, service.getActiveUser());
	}

	public void unsetPermissionsService(IPermissionsService service) {
		service.removeUserListener(this);
		if (permissionsService == service) {
			permissionsService = null;
		}
		userChanged(null, null);
	}

	public void userChanged(IPermissionsService service, IUser user) {
		for (URMTreeObject node : URMTreeObjectRegistry.getRegistry().getTreeObjects()) {
			node.updateSourceState(service);
		}
	}
}
