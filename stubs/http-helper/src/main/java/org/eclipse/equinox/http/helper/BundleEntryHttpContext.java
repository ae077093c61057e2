/*
 * Stand-in for org.eclipse.equinox.http.helper, the Equinox HTTP helpers, which no registry serves
 * as a bundle.
 */
package org.eclipse.equinox.http.helper;

import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.Bundle;
import org.osgi.service.http.HttpContext;

/**
 * Serves resources from a folder of a bundle; every request is allowed.
 */
public class BundleEntryHttpContext implements HttpContext {

	private final Bundle bundle;

	private final String bundlePath;

	public BundleEntryHttpContext(Bundle bundle, String bundlePath) {
		this.bundle = bundle;
		this.bundlePath = bundlePath.endsWith("/") ? bundlePath.substring(0, bundlePath.length() - 1) : bundlePath;
	}

	public boolean handleSecurity(HttpServletRequest request, HttpServletResponse response) {
		return true;
	}

	public URL getResource(String name) {
		return bundle.getEntry(bundlePath + (name.startsWith("/") ? name : "/" + name));
	}

	public String getMimeType(String name) {
		return null;
	}
}
