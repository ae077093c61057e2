package com.tallarix.urm.core.permission;

/**
 * Simple interface to provide a permission look up on object and property
 * identifiers rather than on holder objects.
 */
public interface ISimplePermissionsService {

	/**
	 * Checks if a permission is allowed for the currently signed in user on the permission service.
	 * @param objectID the object identifier to test.
	 * @param propertyID the permission identifier to test.
	 * @return true if the permission is allowed.
	 */
	public boolean isAllowed(String objectID, String propertyID);
	
	/**
	 * Checks if a permission is allowed on the specified object or any object below it.
	 * @param objectID the object identifier to test.
	 * @param propertyID the permission identifier to test.
	 * @return true if the permission is allowed.
	 */
	public boolean isAllowedAtOrBelow(String objectID, String propertyID);

	
	/**
     * Adds a listener that will be notified of updates to the active user. 
     * @param listener the listener interested in change events.
     */
    public void addUserListener(IUserListener listener);
    
    /**
     * Removes a specified user listener from the service. 
     * @param listener the listener to be removed.
     */
    public void removeUserListener(IUserListener listener);
    
	/**
	 * Resets the timeout of the active user.
	 * @return false if no user is signed in, true if the timeout was reset.
	 */
	public boolean pingActiveUser();

	/**
	 * Prompts the user for sign in.
	 * @param closable is the sign in form closable.
	 */
	public void promptForSignIn(boolean closable);
}
