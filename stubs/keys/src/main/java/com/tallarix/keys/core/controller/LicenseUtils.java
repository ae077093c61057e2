/*
 * Stand-in for the licensing library of the maker (com.tallarix.keys), which is not served. It
 * refuses every licence: no key is valid here and no licence data is ever held.
 */
package com.tallarix.keys.core.controller;

import com.tallarix.keys.core.RKException;
import com.tallarix.keys.core.model.KeyData;
import com.tallarix.keys.core.model.LicenseData;
import com.tallarix.keys.core.model.RKResponse;
import com.tallarix.keys.core.model.RequestCode;

/**
 * The licensing services, registered as an OSGi service under this class's name.
 */
public class LicenseUtils {

	private static final int RESPONSE_NO_LICENSE = 3;

	private final LicenseDescriptorManager descriptorManager = new LicenseDescriptorManager();

	private final HardwareIDManager hardwareIDManager = new HardwareIDManager();

	/**
	 * Refuses every feature: there is no licence server to grant one.
	 */
	private final ILicenseDataManager dataManager = new ILicenseDataManager() {

		private RKResponse refuse(long fullFeatureID) throws RKException {
			String name = descriptorManager.getDescriptor(fullFeatureID) == null ? "feature " + fullFeatureID
					: descriptorManager.getDescriptor(fullFeatureID).getName();
			return new RKResponse(false, RESPONSE_NO_LICENSE, "No licence is installed for " + name + ".");
		}

		public RKResponse validate(long fullFeatureID, boolean silent) throws RKException {
			return refuse(fullFeatureID);
		}

		public RKResponse checkout(long fullFeatureID, boolean silent) throws RKException {
			return refuse(fullFeatureID);
		}

		public LicenseData getLicenseData(long fullFeatureID) throws RKException {
			return null;
		}

		public LicenseData getLicenseData(int product, int version, int feature) throws RKException {
			return null;
		}

		public void installKey(KeyData data, RequestCode requestCode) throws RKException {
			throw new RKException("The licence key cannot be installed: no licence server is available.");
		}

		public void removeLicense(long fullFeatureID) throws RKException {
			throw new RKException("No licence is installed.");
		}
	};

	public ILicenseDataManager getLicenseDataManager() {
		return dataManager;
	}

	public LicenseDescriptorManager getLicenseDescriptorManager() {
		return descriptorManager;
	}

	public HardwareIDManager getHardwareIDManager() {
		return hardwareIDManager;
	}
}
