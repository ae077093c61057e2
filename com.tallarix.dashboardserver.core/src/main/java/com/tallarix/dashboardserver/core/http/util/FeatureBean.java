package com.tallarix.dashboardserver.core.http.util;

import com.tallarix.dashboardserver.core.IDashBoardServerFeature;
import com.tallarix.dashboardserver.core.ILicensedFeature;
import com.tallarix.dashboardserver.core.IReloadableFeature;
import com.tallarix.dashboardserver.core.internal.ServerActivator;
import com.tallarix.keys.core.RKException;
import com.tallarix.keys.core.model.KeyData;
import com.tallarix.keys.core.model.LicenseData;
import com.tallarix.keys.core.model.RKResponse;
import com.tallarix.keys.core.model.RequestCode;
import com.tallarix.keys.core.ui.RKLicenseDetailsMessage;
import com.tallarix.keys.core.util.RKUtils;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * Bean that helps with common operations on services.
 */
public class FeatureBean {

	/** The feature in question.*/
	private IDashBoardServerFeature feature;
	
	/** The map of dynamic values by which to replace strings. */
	private Map<String, String> dynamicValues;
	
	/**
	 * Built on first use and reused for the life of this bean.
	 */
	private RequestCode reqCode = null; 

	/**
	 * A null result is not cached, so a failed or null check is retried on the next call.
	 */
	private RKResponse responseCache = null;
	private LicenseData ldCache = null;
	/**
	 * A separate flag is needed because null license data is a valid cached answer. A failed
	 * lookup is not retried.
	 */
	private boolean ldChecked = false;
	
	/**
	 * Constructor.
	 * @param theFeature
	 * @param theDynamicValues
	 */
	public FeatureBean(IDashBoardServerFeature theFeature, Map<String, String> theDynamicValues) {
		super();
		feature = theFeature;
		dynamicValues = theDynamicValues;
	}

	/**
	 * Returns the feature.
	 *
	 * @return the feature
	 */
	public IDashBoardServerFeature getFeature() {
		return feature;
	}
	
	/**
	 * Returns the correct configuration URL - dynamic information pre-substituted and everything.
	 *
	 * @return the configURL
	 */
	public String getCorrectedConfigURL() {
		String result = feature.getConfigURL();
		if (result != null) {
			result = updateDynamicValues(result);
		}
		return result;
	}
	
	/**
	 * Returns the corrected dictionary of feature properties.
	 *
	 * @return the featureProperties
	 */
	public Dictionary<Object, Object> getCorrectedFeatureProperties() {
		// Always returns a dictionary, empty when the feature has no attributes. Non-string values
		// are copied unchanged.
		Dictionary<Object, Object> result = new Hashtable<Object, Object>();
		Dictionary featureProperties = feature.getAdditionalAttributes();
		if (featureProperties != null) {
    		for (Enumeration keysEnum = featureProperties.keys(); keysEnum.hasMoreElements();) {
    			Object nextKey = keysEnum.nextElement();
    			Object nextValue = featureProperties.get(nextKey);
    			if (nextValue instanceof String) {
    				nextValue = updateDynamicValues((String) nextValue);
    			}
    			result.put(nextKey, nextValue);
    		}
		}
		return result;
	}
	
	/**
	 * Updates the dynamic values in the string.
	 *
	 * @param theString the string to be updated
	 * @return the updated string
	 */
	protected String updateDynamicValues(String theString) {
		String result = theString;
		if (dynamicValues != null) {
			if (result != null) {
	    		for (Map.Entry<String, String> nextEntry : dynamicValues.entrySet()) {
	    			result = result.replace(nextEntry.getKey(), nextEntry.getValue());
	    		}
			}
		}
		return result;
	}

	/**
	 * Returns whether the underlying feature is reloadable/restartable.
	 *
	 * @return whether the underlying feature is reloadable/restartable
	 */
	public boolean isReloadable() {
		return feature instanceof IReloadableFeature;
	}
	
	/**
	 * Returns the feature running state.
	 *
	 * @return the runningState
	 */
	public String getRunningStateString() {
		String result = "Unknown";
		// Codes not listed here give "Unknown".
		switch (feature.getRunningState()) {
		case IDashBoardServerFeature.STATE_ERROR:
			result = "Error";
			break;
		case IDashBoardServerFeature.STATE_RESTART:
			result = "Restarting";
			break;
		case IDashBoardServerFeature.STATE_RUNNING:
			result = "Running";
			break;
		case IDashBoardServerFeature.STATE_STOPPED:
			result = "Stopped";
			break;
		case IDashBoardServerFeature.STATE_WARNING:
			result = "Warning";
			break;
		}
		
		return result;
	}
	
	/**
	 * Returns whether the license is active, that is has no active errors.
	 *
	 * @return whether the license is active
	 */
	public boolean isLicenseActive() {
		// Only meaningful for licensed features. getLicenseResponse returns null for the others or
		// when the check throws.
		return getLicenseResponse().booleanValue();
	}

	/**
	 * Returns whether this feature is a licensed feature.
	 *
	 * @return whether this feature is a licensed feature
	 */
	public boolean isLicensedFeature() {
		return feature instanceof ILicensedFeature;
	}

	/**
	 * returns the license response.
	 *
	 * @return
	 */
	public RKResponse getLicenseResponse() {
		RKResponse result = responseCache;
		if (responseCache == null) {
			if (isLicensedFeature()) {
				try {
					result = ((ILicensedFeature) feature).checkLicense();
					responseCache = result;
				} catch (RKException rke) { rke.printStackTrace(); }
			}
		}
		return result;
	}

	/**
	 * Returns the license key string, or null if there is none.
	 *
	 * @return
	 */
	public String getLicenseKey() {
		String result = null;
		LicenseData ld = getLicenseData();
		if (ld != null) {
			// Only the first key data entry is reported.
			Iterator iter = ld.getKeyData();
			if (iter != null) {
				KeyData kd = (KeyData) iter.next();
				if (kd != null) {
					result = kd.getKeyString();
				}
			}
		}
		return result;
	}

	/**
	 * Returns the license data.
	 *
	 * @return
	 */
	public LicenseData getLicenseData() {
		LicenseData result = ldCache;
		if (!ldChecked) {
			// The flag is set before the lookup, so an exception still counts as checked.
			ldChecked = true;
    		if (isLicensedFeature()) {
    			try {
    				// The full feature ID splits into three parts, which are passed to the lookup
    				// in order.
    				int[] fids = RKUtils.splitFullFeatureID(((ILicensedFeature) feature).getFullFeatureID());
    				result = ((ILicensedFeature) feature).getLicenseUtils().getLicenseDataManager().getLicenseData(fids[0], fids[1], fids[2]);
    				ldCache = result;;
    			} catch (RKException rke) { rke.printStackTrace(); }
    		}
		}
		return result;
	}

	/**
	 * returns the license details for display.
	 *
	 * @return
	 */
	public String getLicenseDetails() {
		String result = null;
		
		if (isLicensedFeature()) {
			int[] fids = RKUtils.splitFullFeatureID(((ILicensedFeature) feature).getFullFeatureID());
			try {
            	// License data is read fresh here rather than from ldCache, while the response
            	// comes from the cache.
            	RKLicenseDetailsMessage rkdm = new RKLicenseDetailsMessage(((ILicensedFeature) feature).getLicenseUtils().getLicenseDescriptorManager().getDescriptor(fids[0], fids[1], fids[2]), 
            			((ILicensedFeature) feature).getLicenseUtils().getLicenseDataManager().getLicenseData(fids[0], fids[1], fids[2]), 
            			getLicenseResponse());
            	result = rkdm.getFormattedMessage(true, false);
            	// The html wrapper tags are stripped so the message can be embedded inside the
            	// page.
            	result = result.replace("<html>", "").replace("</html>", "");
            } catch (RKException rke) {
            	rke.printStackTrace();
            }
		}
		
		return result;
	}

	/**
	 * Returns the escaped display name.
	 *
	 * @return
	 */
	public String getEscapedDisplayName() {
		// The & must be escaped before the double quote, or &quot; would become &amp;quot;. Tom's
		// "A&B" becomes Tom\'s &quot;A&amp;B&quot;.
		return feature.getDisplayName().replace("'", "\\'").replace("&", "&amp;").replace("\"", "&quot;");
	}

	/**
	 * Returns the request code for the feature.
	 *
	 * @return
	 */
	public RequestCode getRequestCode() {
		RequestCode result = reqCode;
		if (reqCode == null) {
			if (isLicensedFeature()) {
        		int[] fids = RKUtils.splitFullFeatureID(((ILicensedFeature) feature).getFullFeatureID());
        		try {
                	// For start times after the epoch the count is 0..511, which fits a short. A
                	// start time of 1000 ms gives 1000 % 512 = 488.
                	short restartCount = (short) (ServerActivator.getDefault().getServerInfo().getStartTime().getTime() % 512);
    				// Only the first hardware ID is used.
    				result = new RequestCode(fids[0], fids[1], fids[2], ((ILicensedFeature) feature).getLicenseUtils().getHardwareIDManager().getHardwareIDs(true)[0], restartCount);
    				reqCode = result;
                } catch (RKException rke) {
                	rke.printStackTrace();
                }
			}
		}
		return result;
	}
	
}
