package com.tallarix.urm.core;

/**
 * Thrown when a user, role or permission could not be written to its source.
 */
public class UpdateException extends Exception {

	private static final long serialVersionUID = 2862468402398124530L;

	public UpdateException(String message) {
		super(message);
	}

	public UpdateException(String message, Throwable cause) {
		super(message, cause);
	}
}
