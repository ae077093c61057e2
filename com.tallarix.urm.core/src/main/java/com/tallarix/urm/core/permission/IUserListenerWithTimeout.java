package com.tallarix.urm.core.permission;

/**
 * This interface is the same as the {@link IUserListener} interface except that it is also
 * notified periodically by services with a timeout.
 */
public interface IUserListenerWithTimeout extends IUserListener {

	// This is a marker interface to separate user timeout
	// events.
	
}
