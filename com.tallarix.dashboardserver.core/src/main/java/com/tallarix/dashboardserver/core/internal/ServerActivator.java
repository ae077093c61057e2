package com.tallarix.dashboardserver.core.internal;

import com.tallarix.dashboardserver.core.IDashBoardServerMonitor;
import com.tallarix.dashboardserver.core.http.HttpConfigurableService;
import com.tallarix.dashboardserver.core.http.ServerConfigurationService;
import com.tallarix.urm.core.permission.IPermissionsService;
import com.tallarix.urm.core.permission.IPermissionsServiceConsumer;

import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * The activator class controls the native lifecycle of the plugin.
 */
public class ServerActivator extends AbstractUIPlugin implements IPermissionsServiceConsumer {

	/** the plugin ID. */
    public static final String PLUGIN_ID = "com.tallarix.dashboardserver.core";
    
	// The shared instance
	private static ServerActivator plugin;
	
	/** The autostarter. */
	private AutoStarter autoStarter = new AutoStarter();

	/** The configuration pages under /ServerConfig. */
	private HttpConfigurableService configurationService = new ServerConfigurationService();

	/** The server info object. */
	private ServerInfo serverInfo;

	/** The permissions service. */
    private IPermissionsService permissionsService;

    /** The permissions service listener registration. */
    private ServiceRegistration permissionsListenerRegistration = null;
    
	/** The native monitor, if there is one. */
	private AtomicReference<DashBoardServerMonitor> monitor = new AtomicReference<DashBoardServerMonitor>();

	/**
	 * Constructor.
	 */
	public ServerActivator() {
	}

	/**
	 * <b>Description:</b><br> {@link org.eclipse.ui.plugin.AbstractUIPlugin#start(org.osgi.framework.BundleContext)}
	 * @param context
	 * @see org.eclipse.ui.plugin.AbstractUIPlugin#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// plugin is set only after super.start, so getDefault returns null before start and after
		// stop.
		plugin = this;
		// A new ServerInfo is created on every start, so values set at runtime, such as the server
		// name, do not outlast a restart.
		serverInfo = new ServerInfo();
		// The activator is registered as a permissions service consumer; the registration is kept
		// so stop can withdraw it.
		permissionsListenerRegistration = context.registerService(IPermissionsServiceConsumer.class.getName(), this, null);
		configurationService.start(context);
		// Auto-start runs last, so started bundles already see the shared instance and server
		// info.
		autoStarter.start(context);
	}

	/**
	 * <b>Description:</b><br>{@link org.eclipse.ui.plugin.AbstractUIPlugin#stop(org.osgi.framework.BundleContext)}
	 * @param context
	 * @see org.eclipse.ui.plugin.AbstractUIPlugin#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
        // Teardown runs in reverse order of start.
        autoStarter.stop(context);
        configurationService.stop(context);
        // Unregister the permissions service consumer
        if (permissionsListenerRegistration != null) {
            permissionsListenerRegistration.unregister();
            permissionsListenerRegistration = null;
        }
		plugin = null;
		super.stop(context);
	}


	/**
	 * Returns the registered monitor, if there is one.
	 *
	 * @return the monitor, or null if there isn't one registered
	 */
	public IDashBoardServerMonitor getMonitor() {
		return monitor.get();
	}

	/**
	 * Sets the monitor.
	 *
	 * @param theMonitor the monitor
	 */
	public void setMonitor(DashBoardServerMonitor theMonitor) {
		this.monitor.set(theMonitor);
	}

	/**
	 * Unsets the monitor.
	 *
	 * @param theMonitor the monitor to unset
	 */
	public void unsetMonitor(DashBoardServerMonitor theMonitor) {
		// compareAndSet keeps a newer monitor from being cleared when an older one deactivates.
		this.monitor.compareAndSet(theMonitor, null);
	}


	/**
	 * Returns the shared instance.
	 */
	public static ServerActivator getDefault() {
		return plugin;
	}

	/**
	 * Returns an image descriptor for the image file at the given
	 * plugin relative path.
	 *
	 * @param path the path
	 * @return the image descriptor
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}

	/**
	 * Returns the server info object.
	 *
	 * @return the serverInfo object.
	 */
	public ServerInfo getServerInfo() {
		return serverInfo;
	}

	/**
     * Returns the PermissionService
     *
     * @return the PermissionService
     */
    public IPermissionsService getPermissionsService() {
        return permissionsService;
    }

    /**
     * Sets the PermissionService.
     *
     * @param thePermissionsService
     *            the IPermissionsService to set
     */
    public void setPermissionsService(IPermissionsService thePermissionsService) {
        // A null argument is ignored, so only unsetPermissionsService can clear the service.
        if ((this.permissionsService != thePermissionsService) && (thePermissionsService != null)) {
            this.permissionsService = thePermissionsService;
        }
    }

    /**
     * Unsets the permission service
     *
     * @param thePermissionsService
     *            the PermissionsService to unset
     */
    public void unsetPermissionsService(IPermissionsService thePermissionsService) {
        // Only the instance currently held can be unset; any other is ignored.
        if (this.permissionsService == thePermissionsService) {
            this.permissionsService = null;
        }
    }

}
