/*
 * Stand-in for the licensing library of the maker (com.tallarix.keys), which is not served. It
 * refuses every licence: no key is valid here and no licence data is ever held.
 */
package com.tallarix.keys.core.model;

import java.util.Collections;
import java.util.Iterator;

/**
 * The keys installed for a feature. This stand-in never holds any.
 */
public class LicenseData {

	public Iterator<KeyData> getKeyData() {
		return Collections.<KeyData>emptyIterator();
	}
}
