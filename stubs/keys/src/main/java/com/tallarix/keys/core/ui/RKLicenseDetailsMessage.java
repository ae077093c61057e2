/*
 * Stand-in for the licensing library of the maker (com.tallarix.keys), which is not served. It
 * refuses every licence: no key is valid here and no licence data is ever held.
 */
package com.tallarix.keys.core.ui;

import com.tallarix.keys.core.model.LicenseData;
import com.tallarix.keys.core.model.LicenseDescriptor;
import com.tallarix.keys.core.model.RKResponse;

/**
 * The licence state of a feature as a message for the user.
 */
public class RKLicenseDetailsMessage {

	private final LicenseDescriptor descriptor;

	private final LicenseData data;

	private final RKResponse response;

	public RKLicenseDetailsMessage(LicenseDescriptor descriptor, LicenseData data, RKResponse response) {
		this.descriptor = descriptor;
		this.data = data;
		this.response = response;
	}

	public String getFormattedMessage(boolean html, boolean verbose) {
		String name = descriptor == null ? "Unknown feature" : descriptor.getName();
		String state = response == null ? "Not checked" : response.getLongMessage();
		String keys = data == null ? "no licence installed" : "licence installed";
		String text = name + ": " + state + " (" + keys + ")";
		return html ? "<html>" + text.replace("&", "&amp;").replace("<", "&lt;") + "</html>" : text;
	}
}
