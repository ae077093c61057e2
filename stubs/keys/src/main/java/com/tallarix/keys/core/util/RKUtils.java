/*
 * Stand-in for the licensing library of the maker (com.tallarix.keys), which is not served. It
 * refuses every licence: no key is valid here and no licence data is ever held.
 */
package com.tallarix.keys.core.util;

/**
 * A full feature ID holds three ten-bit parts: product, version and feature.
 */
public class RKUtils {

	public static int[] splitFullFeatureID(long fullFeatureID) {
		return new int[] {(int) (fullFeatureID >> 20), (int) ((fullFeatureID >> 10) & 0x3FF), (int) (fullFeatureID & 0x3FF)};
	}

	public static long joinFullFeatureID(int product, int version, int feature) {
		return ((long) product << 20) | ((version & 0x3FF) << 10) | (feature & 0x3FF);
	}
}
