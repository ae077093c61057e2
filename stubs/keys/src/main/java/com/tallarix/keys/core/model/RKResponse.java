/*
 * Stand-in for the licensing library of the maker (com.tallarix.keys), which is not served. It
 * refuses every licence: no key is valid here and no licence data is ever held.
 */
package com.tallarix.keys.core.model;

/**
 * The answer to a licence check: whether it passed, its type (3: no licence) and its message.
 */
public class RKResponse {

	private final boolean valid;

	private final int responseType;

	private final String longMessage;

	public RKResponse(boolean valid, int responseType, String longMessage) {
		this.valid = valid;
		this.responseType = responseType;
		this.longMessage = longMessage;
	}

	public boolean booleanValue() {
		return valid;
	}

	public int getResponseType() {
		return responseType;
	}

	public String getLongMessage() {
		return longMessage;
	}
}
