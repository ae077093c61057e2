/*
 * Plug-in activator that publishes itself as the shared instance on start and registers itself in
 * the OSGi service registry as a permissions-service consumer, so that a permissions service can
 * be handed in through setPermissionsService and withdrawn through unsetPermissionsService. The
 * service sits in an AtomicReference, so the tree objects that read it through getDefault see the
 * latest value without locking. stop undoes the registration and clears the shared instance before
 * the superclass shuts down, after which getDefault returns null.
 */
package com.tallarix.rice.serverconfig;

import com.tallarix.common.connection.util.QueueThread;
import com.tallarix.urm.core.permission.IPermissionsService;
import com.tallarix.urm.core.permission.IPermissionsServiceConsumer;

import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * The activator class controls the plug-in life cycle
 */
public class ServerCoreActivator extends AbstractUIPlugin implements IPermissionsServiceConsumer {

	// The plug-in ID
	public static final String PLUGIN_ID = "com.tallarix.rice.serverconfig"; //$NON-NLS-1$

	// The shared instance
	private static ServerCoreActivator plugin;
	
	/**
	 * Built with the instance rather than in start, so the queue exists before the bundle starts
	 * and is reached through getQueueThread.
	 */
	private QueueThread initFromXMLThread = new QueueThread("Server XML Loader",1,true);
	
	private AtomicReference<IPermissionsService> permissionsService = new AtomicReference<IPermissionsService>();
	
	private ServiceRegistration permissionsListenerRegistration = null;
	
	/**
	 * The constructor
	 */
	public ServerCoreActivator() {
		super();
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
		
		// Registered under the consumer interface name with no properties; the handle is kept so
		// stop can unregister it.
		permissionsListenerRegistration = context.registerService(IPermissionsServiceConsumer.class.getName(), this, null);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
		
		// Guards against stop running when start never reached the registration.
		if(permissionsListenerRegistration != null){
			permissionsListenerRegistration.unregister();
			permissionsListenerRegistration = null;
		}
		// Cleared before super.stop so callers of getDefault stop seeing a shutting-down plug-in.
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance
	 * 
	 * @return the shared instance
	 */
	public static ServerCoreActivator getDefault() {
		return plugin;
	}

	public IPermissionsService getPermissionsService() {
		return permissionsService.get();
	}

	public void setPermissionsService(IPermissionsService service) {
		permissionsService.set(service);
	}

	public void unsetPermissionsService(IPermissionsService service) {
		// Only clears the slot if it still holds this service: after set(A), set(B), unset(A) the
		// reference stays B.
		permissionsService.compareAndSet(service, null);
	}
	
	public QueueThread getQueueThread() {
		return initFromXMLThread;
	}
}
