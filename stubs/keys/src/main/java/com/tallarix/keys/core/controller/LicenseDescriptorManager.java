/*
 * Stand-in for the licensing library of the maker (com.tallarix.keys), which is not served. It
 * refuses every licence: no key is valid here and no licence data is ever held.
 */
package com.tallarix.keys.core.controller;

import com.tallarix.keys.core.RKException;
import com.tallarix.keys.core.model.LicenseDescriptor;
import com.tallarix.keys.core.util.RKUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The descriptors installed in this process, by full feature ID.
 */
public class LicenseDescriptorManager {

	private final Map<Long, LicenseDescriptor> descriptors = new ConcurrentHashMap<Long, LicenseDescriptor>();

	public LicenseDescriptor getDescriptor(long fullFeatureID) throws RKException {
		return descriptors.get(fullFeatureID);
	}

	public LicenseDescriptor getDescriptor(int product, int version, int feature) throws RKException {
		return getDescriptor(RKUtils.joinFullFeatureID(product, version, feature));
	}

	public void installDescriptor(LicenseDescriptor descriptor) throws RKException {
		descriptors.put(descriptor.getFullFeatureID(), descriptor);
	}
}
