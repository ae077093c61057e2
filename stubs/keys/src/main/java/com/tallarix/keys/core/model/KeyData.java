/*
 * Stand-in for the licensing library of the maker (com.tallarix.keys), which is not served. It
 * refuses every licence: no key is valid here and no licence data is ever held.
 */
package com.tallarix.keys.core.model;

/**
 * A licence key as entered for a machine. This stand-in reads no key, so a key names no feature.
 */
public class KeyData {

	private final String keyString;

	public KeyData(String keyString, String hardwareID) {
		this.keyString = keyString;
	}

	public String getKeyString() {
		return keyString;
	}

	public long getFullFeatureID() {
		return 0;
	}

	public int getNumUsers() {
		return 0;
	}
}
