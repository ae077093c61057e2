/*
 * Stand-in for the web configuration interface of the Dashboard Suite (com.tallarix.httpconfig),
 * which is not part of this project.
 */
package com.tallarix.httpconfig.core;

import java.net.URL;

/**
 * A node that is configured in a web page.
 */
public interface ISimpleWebConfigElement {

	URL getConfigURL();

	URL getIconURL();

	boolean isWebConfigurable();

	/**
	 * Whether the page opens as the user signed in to the client.
	 */
	boolean isUseCurrentUser();
}
