/*
 * Wraps a server feature with license checks that go through a LicenseUtils and its license data
 * manager, looked up by getFullFeatureID(). Every license call goes through getLicenseUtils(),
 * which runs the subclass's checkDescriptor() once, before it first returns the utils. The latest
 * validate or checkout response is cached in licenseCheck. checkLicense, checkoutLicense and
 * installKey replace that cached response. isLicensed and getLicenseCheckResponse read it, and
 * they validate lazily only while nothing is cached. setLicenseUtils and unsetLicenseUtils let the
 * utils be rebound at runtime under the object's lock.
 */
package com.tallarix.dashboardserver.core;

import com.tallarix.keys.core.RKException;
import com.tallarix.keys.core.controller.ILicenseDataManager;
import com.tallarix.keys.core.controller.LicenseUtils;
import com.tallarix.keys.core.model.KeyData;
import com.tallarix.keys.core.model.LicenseData;
import com.tallarix.keys.core.model.RKResponse;
import com.tallarix.keys.core.model.RequestCode;

public abstract class AbstractLicensedFeature extends AbstractServerFeature implements ILicensedFeature
{
    /**
     * Becomes true on the first getLicenseUtils call and is never reset, so checkDescriptor runs
     * at most once per instance.
     */
    private boolean descriptorChecked = false;
    private LicenseUtils licenseUtils;
    /**
     * Last response from validate or checkout; stays null until the first check succeeds.
     */
    private RKResponse licenseCheck = null;

    public AbstractLicensedFeature(LicenseUtils licenseUtils)
    {
        this.licenseUtils = licenseUtils;
    }

    synchronized public void setLicenseUtils(LicenseUtils licenseUtils)
    {
        this.licenseUtils = licenseUtils;
    }

    synchronized public void unsetLicenseUtils(LicenseUtils licenseUtils)
    {
        // Compares references, so unbinding an old utils after a newer one was set leaves the
        // newer one in place.
        if (licenseUtils == this.licenseUtils)
            this.licenseUtils = null;
    }

    @Override
    public LicenseUtils getLicenseUtils()
    {
        if (!descriptorChecked)
        {
            // The flag is set before the call, so a checkDescriptor that itself calls
            // getLicenseUtils returns the utils instead of recursing.
            descriptorChecked = true;
            checkDescriptor();
        }
        return this.licenseUtils;
    }

    public abstract void checkDescriptor();

    public LicenseData getLicenseData()
    {
        LicenseUtils utils = getLicenseUtils();
        if (utils != null)
        {
            ILicenseDataManager manager = utils.getLicenseDataManager();
            if (manager != null)
                try
                {
                    // A failed lookup is swallowed and falls through to null, the same result as a
                    // missing utils or manager.
                    return manager.getLicenseData(getFullFeatureID());
                }
                catch (RKException e)
                {
                }
        }
        return null;
    }

    @Override
    public RKResponse installKey(KeyData data, RequestCode requestCode) throws RKException
    {
        LicenseUtils utils = getLicenseUtils();
        if (utils != null && utils.getLicenseDataManager() != null)
        {
            // After the key is installed, the license is validated again, so the returned response
            // is also the new cached one.
            getLicenseUtils().getLicenseDataManager().installKey(data, requestCode);
            return checkLicense();
        }
        else
            throw new RKException(
                    "Unable to find license data manager");
    }

    @Override
    public RKResponse checkLicense() throws RKException
    {
        // With no utils or manager bound, this dereference throws NullPointerException rather than
        // RKException.
        licenseCheck = getLicenseUtils().getLicenseDataManager().validate(getFullFeatureID(), false);
        return licenseCheck;
    }

    public void checkoutLicense() throws RKException
    {
        // A checkout response replaces whatever validate response was cached.
        licenseCheck = getLicenseUtils().getLicenseDataManager().checkout(getFullFeatureID(), false);
    }

    public boolean isLicensed()
    {
        // Both an empty cache and a validate that threw end up as null here, which counts as
        // unlicensed.
        RKResponse licenseResponse = getLicenseCheckResponse();
        if (licenseResponse == null)
            return false;
        else
            return licenseResponse.booleanValue();
    }

    public RKResponse getLicenseCheckResponse()
    {
        // Validates only when nothing is cached; after that, the cached result is returned until
        // checkLicense, checkoutLicense or installKey replaces it. On RKException the trace is
        // printed and null is returned.
        if (licenseCheck == null)
            try
            {
                licenseCheck = getLicenseUtils().getLicenseDataManager().validate(getFullFeatureID(), false);
            }
            catch (RKException e)
            {
                e.printStackTrace();
            }
        return this.licenseCheck;
    }

}
