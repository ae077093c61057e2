/*
 * Stand-in for the licensing library of the maker (com.tallarix.keys), which is not served. It
 * refuses every licence: no key is valid here and no licence data is ever held.
 */
package com.tallarix.keys.core.model;

import com.tallarix.keys.core.RKException;

/**
 * What a licence key is requested for: the feature's three ID parts, the machine's hardware ID and
 * a restart count. Written as "product-version-feature-hardwareID-restartCount".
 */
public class RequestCode {

	private final int product;

	private final int version;

	private final int feature;

	private final String hardwareID;

	private final short restartCount;

	public RequestCode(int product, int version, int feature, String hardwareID, short restartCount) throws RKException {
		if (hardwareID == null || hardwareID.indexOf('-') >= 0) {
			throw new RKException("Invalid hardware ID: " + hardwareID);
		}
		this.product = product;
		this.version = version;
		this.feature = feature;
		this.hardwareID = hardwareID;
		this.restartCount = restartCount;
	}

	public RequestCode(String code) throws RKException {
		String[] parts = code == null ? new String[0] : code.trim().split("-");
		if (parts.length != 5) {
			throw new RKException("Invalid request code: " + code);
		}
		try {
			product = Integer.parseInt(parts[0]);
			version = Integer.parseInt(parts[1]);
			feature = Integer.parseInt(parts[2]);
			hardwareID = parts[3];
			restartCount = Short.parseShort(parts[4]);
		} catch (NumberFormatException e) {
			throw new RKException("Invalid request code: " + code);
		}
	}

	public String getHardwareID() {
		return hardwareID;
	}

	@Override
	public String toString() {
		return product + "-" + version + "-" + feature + "-" + hardwareID + "-" + restartCount;
	}
}
