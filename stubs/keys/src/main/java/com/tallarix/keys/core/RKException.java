/*
 * Stand-in for the licensing library of the maker (com.tallarix.keys), which is not served. It
 * refuses every licence: no key is valid here and no licence data is ever held.
 */
package com.tallarix.keys.core;

public class RKException extends Exception {

	private static final long serialVersionUID = 1L;

	public RKException(String message) {
		super(message);
	}
}
