/*
 * Bundle activator for the rights administration UI. It keeps the shared instance and registers
 * itself as a consumer of the permissions administration and permissions services. It then holds
 * whichever instances of those services are handed to it through the set and unset methods.
 * Actions and dialogs reach the services through getDefault(), which returns null before start and
 * after stop. The dialog factory and icon provider are plain settable hooks that callers read
 * back. The product tree manager is looked up from the service registry on every call.
 */
package com.tallarix.urm.rice.admin;

import com.tallarix.rice.dashboardsuite.tree.ProductTreeManager;
import com.tallarix.urm.core.admin.IPermissionsAdminConsumer;
import com.tallarix.urm.core.admin.IPermissionsAdministration;
import com.tallarix.urm.core.permission.IPermissionsService;
import com.tallarix.urm.core.permission.IPermissionsServiceConsumer;
import com.tallarix.urm.rice.admin.dialogs.IPermissionHolderIconProvider;
import com.tallarix.urm.rice.admin.dialogs.IUrmDialogFactory;

import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

public class URMAdminActivator extends AbstractUIPlugin implements IPermissionsAdminConsumer, IPermissionsServiceConsumer {

	// The plug-in ID
	public static final String PLUGIN_ID = "com.tallarix.urm.rice.admin";

	// The shared instance
	private static URMAdminActivator plugin;

	/**
	 * Atomic so that unset can clear only the instance it was given, and so that readers on any
	 * thread see the latest value that was set.
	 */
	private AtomicReference<IPermissionsAdministration> permissionsAdmin = new AtomicReference<IPermissionsAdministration>();
	private AtomicReference<IPermissionsService> permissionsService = new AtomicReference<IPermissionsService>();
	/**
	 * Registration of this instance under both consumer interfaces; it is kept so that stop can
	 * withdraw it.
	 */
	private ServiceRegistration permissionsListenerRegistration = null;
	
	private IUrmDialogFactory dialogFactory = null;
	private IPermissionHolderIconProvider iconProvider = null;
	
	public URMAdminActivator() {
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.plugin.AbstractUIPlugin#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// getDefault returns null until this assignment runs, so the instance is published only
		// after super.start has completed.
		plugin = this;
		
		// Publishes this object under both consumer interface names with no properties. Code that
		// looks up either consumer service gets this instance and can push services in through the
		// set methods.
		permissionsListenerRegistration = context.registerService(new String[] {IPermissionsAdminConsumer.class.getName(), IPermissionsServiceConsumer.class.getName()}, this, null);
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
		// The field is null if start failed before registering or if stop already ran. Clearing it
		// after unregistering keeps a repeated stop from unregistering twice.
		if (permissionsListenerRegistration != null) {
			permissionsListenerRegistration.unregister();
			permissionsListenerRegistration = null;
		}
		dialogFactory = null;
		// Cleared before super.stop, so getDefault returns null while the bundle shuts down;
		// OpenPermissionsConfigAction checks for that null.
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static URMAdminActivator getDefault() {
		return plugin;
	}
	
	public ProductTreeManager getProductTreeManager() {
		// Resolved on each call, so the result is null whenever no ProductTreeManager service is
		// registered at that moment.
		ServiceReference ref = this.getBundle().getBundleContext().getServiceReference(ProductTreeManager.class.getName());
		if (ref != null) {
			// The use is given back at once; the host's manager lives as long as the host.
			ProductTreeManager manager = (ProductTreeManager)this.getBundle().getBundleContext().getService(ref);
			this.getBundle().getBundleContext().ungetService(ref);
			return manager;
		}
		return null;
	}

	public IPermissionsAdministration getPermissionsAdmin() {
		return permissionsAdmin.get();
	}
	public void setPermissionsAdmin(IPermissionsAdministration service) {
		permissionsAdmin.set(service);
	}
	public void unsetPermissionsAdmin(IPermissionsAdministration service) {
		// Clears only when the departing service is the one currently held. If service B was set
		// before A's unset arrives, B stays in place.
		permissionsAdmin.compareAndSet(service, null);
	}

	public IPermissionsService getPermissionsService() {
		return permissionsService.get();
	}
	public void setPermissionsService(IPermissionsService service) {
		permissionsService.set(service);
	}
	public void unsetPermissionsService(IPermissionsService service) {
		// Same compare-and-clear rule as unsetPermissionsAdmin.
		permissionsService.compareAndSet(service, null);
	}

	public IUrmDialogFactory getDialogFactory() {
		return dialogFactory;
	}
	/**
	 * Plain field, unlike the two services; stop resets it to null.
	 */
	public void setUrmDialogFactory(IUrmDialogFactory factory) {
		this.dialogFactory = factory;
	}
	
	public IPermissionHolderIconProvider getPermissionHolderIconProvider() {
		return iconProvider;
	}
	public void setPermissionHolderIconProvider(IPermissionHolderIconProvider iconProvider) {
		this.iconProvider = iconProvider;
	}
}
