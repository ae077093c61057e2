/*
 * Stand-in for the licensing library of the maker (com.tallarix.keys), which is not served. It
 * refuses every licence: no key is valid here and no licence data is ever held.
 */
package com.tallarix.keys.core.model;

import com.tallarix.keys.core.util.RKUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Describes a licensable feature: read from a properties file naming its product, version and
 * feature numbers and its name.
 */
public class LicenseDescriptor {

	private final long fullFeatureID;

	private final String name;

	public LicenseDescriptor(InputStream in) throws IOException {
		Properties p = new Properties();
		p.load(in);
		try {
			fullFeatureID = RKUtils.joinFullFeatureID(Integer.parseInt(p.getProperty("product")),
					Integer.parseInt(p.getProperty("version")), Integer.parseInt(p.getProperty("feature")));
		} catch (NumberFormatException e) {
			throw new IOException("Not a licence descriptor", e);
		}
		name = p.getProperty("name");
	}

	public long getFullFeatureID() {
		return fullFeatureID;
	}

	public String getName() {
		return name;
	}
}
