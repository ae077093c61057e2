/*
 * Stand-in for the Dashboard Suite, the rich client that hosts the plug-ins
 * com.tallarix.rice.serverconfig and com.tallarix.urm.rice.admin, which is not part of this
 * project: its product tree, the tree nodes and the small client that shows them.
 */
package com.tallarix.rice.dashboardsuite.internal;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.rice.dashboardsuite.tree.ICSTreeObjectFactory;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.rice.dashboardsuite.tree.xmlbased.XMLTreeHelper;

import java.net.URL;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;
import org.eclipse.ui.application.IWorkbenchConfigurer;

/**
 * The client: one window with the product tree. The setting dashboardserver.index-url names a
 * DashBoard Server by its index, as the server's monitor advertises it; the node of its equipment
 * type "dashboardserver" is put at the top of the tree.
 */
public class ClientApplication implements IApplication {

	public Object start(IApplicationContext context) throws Exception {
		String index = System.getProperty("dashboardserver.index-url");
		if (index != null) {
			URL url = new URL(index);
			ConnectionSettings settings = new ConnectionSettings();
			settings.setPersistentSetting("equipmentType", "dashboardserver");
			settings.setPersistentSetting("address", url.getHost());
			settings.setPersistentSetting("port", String.valueOf(url.getPort()));
			settings.setPersistentSetting("index-url", index);
			ICSTreeObjectFactory factory = XMLTreeHelper.getFactory("dashboardserver");
			TreeObject server = factory == null ? null : factory.getTreeObject(settings);
			if (server != null) {
				Activator.productTree.getProductTreeRoot().addChild(server);
			}
		}
		Display display = PlatformUI.createDisplay();
		try {
			int code = PlatformUI.createAndRunWorkbench(display, new WorkbenchAdvisor() {
				@Override
				public String getInitialWindowPerspectiveId() {
					return ProductTreeView.PERSPECTIVE_ID;
				}

				@Override
				public void initialize(IWorkbenchConfigurer configurer) {
					configurer.setSaveAndRestore(false);
				}

				@Override
				public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
					return new WorkbenchWindowAdvisor(configurer) {
						@Override
						public void preWindowOpen() {
							getWindowConfigurer().setTitle("Dashboard Suite");
							getWindowConfigurer().setShowCoolBar(false);
							getWindowConfigurer().setShowStatusLine(false);
						}
					};
				}
			});
			return code == PlatformUI.RETURN_RESTART ? IApplication.EXIT_RESTART : IApplication.EXIT_OK;
		} finally {
			display.dispose();
		}
	}

	public void stop() {
		if (PlatformUI.isWorkbenchRunning()) {
			Display display = PlatformUI.getWorkbench().getDisplay();
			display.syncExec(() -> PlatformUI.getWorkbench().close());
		}
	}
}
