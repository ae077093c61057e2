package com.tallarix.dashboardserver.dist;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Test bundle: once the server's workbench runs, that is once its application has made its display
 * on the main thread, writes a platform log entry beyond ISO-8859-1 and prints one line.
 */
public class WorkbenchProbe implements BundleActivator {

	public void start(BundleContext context) {
		Thread probe = new Thread(() -> {
			try {
				while (!PlatformUI.isWorkbenchRunning()) {
					Thread.sleep(200);
				}
				Platform.getLog(context.getBundle()).log(new Status(IStatus.INFO, "workbench.probe", "Grüße aus €uropa"));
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
