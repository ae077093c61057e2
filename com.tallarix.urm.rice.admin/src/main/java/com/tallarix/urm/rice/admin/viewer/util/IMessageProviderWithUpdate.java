package com.tallarix.urm.rice.admin.viewer.util;

/**
 * Implementors of this interface show messages to the user either in the status bar or in any
 * possible message provider. A changed/two-way implementation of IMessageProvider.
 *
 */
public interface IMessageProviderWithUpdate 
{
	/**
	 * The message is empty. Signifies no message or removal of a message.
	 */
	public static final int NONE = 0;
	/**
	 * The message is a simple information message.
	 */
	public static final int INFORMATION = 1;
	/**
	 * The message is a warning, possibly blocking user operations.
	 */
	public static final int WARNING = 2;
	/**
	 * The message is an error and could be blocking user operations.
	 */
	public static final int ERROR = 3;
	
	/**
	 * Sets the message to display along with the error type. 
	 * @param message The message to show. A String.Empty will remove the message.
	 * @param messageType The type of message to show.
	 */
	public void setMessage(String message, int messageType);
	
	/**
	 * Restores the previous message set on this object. Note:
	 * setMessage must have been called previous to invoking this method.
	 */
	public void restoreMessage();
}
