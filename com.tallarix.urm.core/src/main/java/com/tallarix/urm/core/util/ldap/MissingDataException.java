package com.tallarix.urm.core.util.ldap;

/**
 * Thrown when a directory entry lacks an attribute that is required to build a holder from it.
 */
public class MissingDataException extends Exception {

	private static final long serialVersionUID = -4005279263957335208L;

	public MissingDataException(String message) {
		super(message);
	}
}
