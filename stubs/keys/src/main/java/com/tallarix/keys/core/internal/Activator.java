/*
 * Stand-in for the licensing library of the maker (com.tallarix.keys), which is not served. It
 * refuses every licence: no key is valid here and no licence data is ever held.
 */
package com.tallarix.keys.core.internal;

import com.tallarix.keys.core.controller.LicenseUtils;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Registers the licensing services.
 */
public class Activator implements BundleActivator {

	public void start(BundleContext context) {
		context.registerService(LicenseUtils.class.getName(), new LicenseUtils(), null);
	}

	public void stop(BundleContext context) {
	}
}
