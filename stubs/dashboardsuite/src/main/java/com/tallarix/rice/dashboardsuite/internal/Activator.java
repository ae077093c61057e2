/*
 * Stand-in for the Dashboard Suite, the rich client that hosts the plug-ins
 * com.tallarix.rice.serverconfig and com.tallarix.urm.rice.admin, which is not part of this
 * project: its product tree, the tree nodes and the small client that shows them.
 */
package com.tallarix.rice.dashboardsuite.internal;

import com.tallarix.rice.dashboardsuite.tree.ProductTreeManager;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Registers the product tree.
 */
public class Activator implements BundleActivator {

	static final ProductTreeManager productTree = new ProductTreeManager();

	public void start(BundleContext context) {
		context.registerService(ProductTreeManager.class.getName(), productTree, null);
	}

	public void stop(BundleContext context) {
	}
}
