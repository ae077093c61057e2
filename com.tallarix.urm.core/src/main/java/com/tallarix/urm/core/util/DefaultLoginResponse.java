/*
 * Holds the result of a login as a mutable pair: the user, which ILoginResponse leaves null when
 * login fails, and a message. The no-argument constructor leaves both null until the setters are
 * called.
 */
package com.tallarix.urm.core.util;

import com.tallarix.urm.core.userprofile.IUser;

/**
 * Default implementation of the ILoginResponse interface.  Returns the user
 * object and an optional message string.
 *
 */
public class DefaultLoginResponse implements ILoginResponse {

	private IUser user;
	private String responseMessage;
	
	public DefaultLoginResponse() {
		super();
	}
	
	public DefaultLoginResponse(IUser user) {
		// Passes a null message, so getResponseMessage returns null unless setResponseMessage is
		// called later.
		this(user, null);
	}
	
	public DefaultLoginResponse(IUser user, String responseMessage) {
		this.user = user;
		this.responseMessage = responseMessage;
	}
	
	@Override
	public IUser getUser() {
		return this.user;
	}

	@Override
	public String getResponseMessage() {
		return this.responseMessage;
	}

	public void setUser(IUser user) {
		this.user = user;
	}

	public void setResponseMessage(String responseMessage) {
		this.responseMessage = responseMessage;
	}

}
