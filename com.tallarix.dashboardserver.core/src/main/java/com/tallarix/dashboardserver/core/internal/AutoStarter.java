package com.tallarix.dashboardserver.core.internal;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleException;
import org.osgi.framework.BundleListener;

/**
 * Class that auto-starts all bundles when it receives a certain flag.
 */
public class AutoStarter implements BundleListener {

	/** The flag that turns this autostarter on. */
	public static final String PROP_AUTO_START_ON = "bundles.autostart";
	
	/** Starts bundles as they become resolved.
	 * @param event
	 * @see org.osgi.framework.BundleListener#bundleChanged(org.osgi.framework.BundleEvent)
	 */
	public void bundleChanged(BundleEvent event) {
		// Bundles installed later are started once they resolve.
		if (event.getType() == BundleEvent.RESOLVED) {
			start(event.getBundle());
		}
	}

	/**
	 * Starts the bundle if it is a resolved non-fragment bundle or is starting.
	 * @param bundle
	 */
	private void start(Bundle bundle) {
		// Fragments cannot be started on their own; starting one throws.
		boolean isFragment = bundle.getHeaders().get("Fragment-Host") != null;
		if (!isFragment && bundle.getState() == Bundle.RESOLVED || bundle.getState() == Bundle.STARTING) {
			try {
				// Start failures are ignored, so one bad bundle does not stop the rest.
				bundle.start();
			} catch (BundleException e) { }
		}
	}

	/**
	 * <b>Description:</b><br>Registers the bundle listener and starts all current bundles, if the flag is on.
	 * @param context
	 * @throws Exception
	 */
	public void start(BundleContext context) throws Exception {
		// Only the exact string "true" enables auto-start. An absent property leaves bundles
		// alone.
		if (!"true".equals(System.getProperty(PROP_AUTO_START_ON))) return;
		// The listener is added before the scan, so bundles that resolve during the loop are not
		// missed.
		context.addBundleListener(this);
		Bundle[] bundles = context.getBundles();
		for (int i = 0; i < bundles.length; i++)
			start(bundles[i]);
	}

	/**
	 * <b>Description:</b><br>Removes the bundle listener, if the flag is on.
	 * @param context
	 * @throws Exception
	 */
	public void stop(BundleContext context) throws Exception {
		if (!"true".equals(System.getProperty(PROP_AUTO_START_ON))) return;
		context.removeBundleListener(this);
	}


}
