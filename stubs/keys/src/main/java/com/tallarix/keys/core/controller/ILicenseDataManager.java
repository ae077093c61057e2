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

public interface ILicenseDataManager {

	RKResponse validate(long fullFeatureID, boolean silent) throws RKException;

	RKResponse checkout(long fullFeatureID, boolean silent) throws RKException;

	LicenseData getLicenseData(long fullFeatureID) throws RKException;

	LicenseData getLicenseData(int product, int version, int feature) throws RKException;

	void installKey(KeyData data, RequestCode requestCode) throws RKException;

	void removeLicense(long fullFeatureID) throws RKException;
}
