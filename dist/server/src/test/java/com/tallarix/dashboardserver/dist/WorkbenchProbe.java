package com.tallarix.dashboardserver.dist;

import org.eclipse.ui.PlatformUI;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Test bundle: prints one line once the server's workbench runs, that is once its application has
 * made its display on the main thread.
 */
public class WorkbenchProbe implements BundleActivator {

	public void start(BundleContext context) {
		Thread probe = new Thread(() -> {
			try {
				while (!PlatformUI.isWorkbenchRunning()) {
					Thread.sleep(200);
				}
				System.out.println("WORKBENCH RUNNING");
			} catch (InterruptedException e) {
				// the framework stopped
			}
		}, "Workbench probe");
		probe.setDaemon(true);
		probe.start();
	}

	public void stop(BundleContext context) {
	}
}
