/*
 * License operations a feature offers: its license utilities, the numeric feature ID used for
 * license lookups, a license check, and key installation that returns a license response.
 */
package com.tallarix.dashboardserver.core;

import com.tallarix.keys.core.RKException;
import com.tallarix.keys.core.controller.LicenseUtils;
import com.tallarix.keys.core.model.KeyData;
import com.tallarix.keys.core.model.RKResponse;
import com.tallarix.keys.core.model.RequestCode;

public interface ILicensedFeature
{
    LicenseUtils getLicenseUtils();

    long getFullFeatureID();

    RKResponse checkLicense() throws RKException;

    RKResponse installKey(KeyData data, RequestCode requestCode) throws RKException;

}
