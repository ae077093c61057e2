package com.tallarix.urm.core.permission;

import com.tallarix.urm.core.userprofile.IPermissionHolder;
import com.tallarix.urm.core.userprofile.IUser;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Abstract implementation of the {@link IPermissionsService} interface. 
 */
public abstract class AbstractPermissionsService implements IPermissionsService {

	/**
	 * System property mirroring the active user's holder ID. It is set to an empty string, never
	 * removed, when there is no user, because System.setProperty rejects a null value.
	 */
	public static final String PROP_URM_CURRENTUSER = "urm.currentuser";
	
	private IPermissions activeUserPermissions = null;
	private IUser activeUser;
	/**
	 * A copy-on-write set lets listeners add or remove themselves during notification without a
	 * ConcurrentModificationException, and adding the same listener twice has no effect.
	 */
	private Collection<IUserListener> listeners = new CopyOnWriteArraySet<IUserListener>();
	private boolean isDefaultUser = false;
	/**
	 * While this is false, every permission check in this class returns true regardless of user or
	 * settings.
	 */
	private boolean systemInitialised = true;
	
	@Override
	public IUser getActiveUser() {
		return activeUser;
	}

	/**
	 * Sets the active user for this service. 
	 * 
	 * <p>If the user is not active then this means the current user does not 
	 * exist.</p>
	 * <p>If null is passed the default user is used.</p>
	 * @param activeUser the active user.
	 */
	protected synchronized void setActiveUser(IUser activeUser) {
		// Order matters here. Null is first replaced by the default user, then an inactive user
		// (including an inactive default) becomes null. isDefaultUser stays true in that last
		// case.
		isDefaultUser = false;
		if (activeUser == null) {
			activeUser = getDefaultUser();
			isDefaultUser = true;
		}
		if (activeUser == null || !activeUser.isActive()) {
			activeUser = null;
		}
		if (activeUser != null) {
			// Permissions are refreshed on every call, even when the user is the same object, so
			// calling this again with the current user reloads them.
			activeUserPermissions = activeUser.getUnifiedPermissions();
		} else {
			activeUserPermissions = null;
		}
		// This is an identity comparison. The property and listeners are only updated when the
		// user object changes, not when an equal user is set again.
		if (activeUser != this.activeUser) {
			this.activeUser = activeUser;
			if (activeUser != null) {
				System.setProperty(PROP_URM_CURRENTUSER, activeUser.getHolderID());
			} else {
				System.setProperty(PROP_URM_CURRENTUSER, "");
			}
			notifyUserListeners(activeUser);
		}
	}
	
	@Override
	public synchronized String getActiveUserID() {
		// Reads the field into a local so the null check and the dereference see the same value.
		IUser activeUser = this.activeUser;
		if (activeUser != null) {
			return activeUser.getHolderID();
		}
		return null;
	}
	
	@Override
	public boolean isAllowedAtOrBelow(String objectID, String propertyID) {
		// Uses the unified permissions captured by the last setActiveUser call, not the result of
		// getActiveUser.
		return isAllowedAtOrBelow(activeUserPermissions, objectID, propertyID);
	}
	
	@Override
	public boolean isAllowedAtOrBelow(IPermissionHolder activeUser, String objectID, String propertyID) {
		if (!isSystemInitialised()) {
			return true;
		}
		// A null or inactive holder gets that holder's default, without consulting any stored
		// permissions.
		if (activeUser == null || !activeUser.isActive()) {
			return isAllowByDefault(activeUser);
		}
		if (activeUser instanceof IUser) {
			return isAllowedAtOrBelow(((IUser) activeUser).getUnifiedPermissions(), objectID, propertyID);
		}
		return isAllowedAtOrBelow(activeUser.getPermissions(), objectID, propertyID);
	}
	
	/**
	 * Same as {@link #isAllowedAtOrBelow(IPermissionHolder, String, String)} however this method is useful 
	 * for querying the permission service for permission settings that are not assigned to a user.
	 * @param perms the permissions object to query.
	 * @param objectID the object identifier to check.
	 * @param propertyID the property identifier to check.
	 * @return true if the permission on the specified object (or contained objects) is allowed.
	 */
	public boolean isAllowedAtOrBelow(IPermissions perms, String objectID, String propertyID) {
		if (!isSystemInitialised()) {
			return true;
		}
		if (perms != null) {
			// An exact, non-default match on the object itself wins first. Otherwise any
			// non-default allowed entry below it counts. System-default entries are skipped in
			// both cases.
			if (isAllowed(perms, objectID, propertyID)) {
				return true;
			}
			PermissionProperty prop = perms.getFirstAllowedAtOrBelow(objectID, propertyID);
			if (prop != null && !prop.isSystemDefault()) {
				return prop.isAllowed();
			}
		}
		// Falls back to the global default, not a per-holder one as isAllowed does.
		return isAllowByDefault();
	}
	
	@Override
    public boolean isAllowed(String objectID, String propertyID) {
        return isAllowed(activeUserPermissions, objectID, propertyID);
    }
	
	@Override
	public boolean isAllowed(IPermissionHolder activeUser, String objectID, String propertyID) {
		if (!isSystemInitialised()) {
			return true;
		}
		if (activeUser == null || !activeUser.isActive()) {
			return isAllowByDefault(activeUser);
		}
		if (activeUser instanceof IUser) {
			return isAllowed(((IUser) activeUser).getUnifiedPermissions(), activeUser, objectID, propertyID);
		}
		return isAllowed(activeUser.getPermissions(), activeUser, objectID, propertyID);
	}
	
	/**
	 * Same as {@link #isAllowed(IPermissionHolder, String, String)} however this method is useful for querying
	 * the permission service for permission settings that are not assigned to a user.
	 * @param perms the permissions object to query.
	 * @param objectID the object identifier to check.
	 * @param propertyID the property identifier to check.
	 * @return true if the permission on the specified object is allowed.
	 */
	public boolean isAllowed(IPermissions perms, String objectID, String propertyID) {
	    return isAllowed(perms, null, objectID, propertyID);
	}
	
	/**
	 * The same as {@link #isAllowed(IPermissions, String, String)} however the holder used for the
	 * default can be supplied.
	 * @param perms the permissions object to query.
	 * @param holder the holder to check for any default settings, if null this will use the active user.
	 * @param objectID the object identifier to check.
	 * @param propertyID the property identifier to check.
	 * @return true if the permission on the specified object is allowed.
	 */
	public boolean isAllowed(IPermissions perms, IPermissionHolder holder, String objectID, String propertyID) {
		if (!isSystemInitialised()) {
			return true;
		}
		if (perms != null) {
			PermissionProperty permission = perms.getPermissions(objectID, propertyID);
			if (permission != null && !permission.isSystemDefault()) {
				return permission.isAllowed();
			}
		}
		if (holder == null) {
			// Reads the field directly rather than calling getActiveUser, so a subclass override
			// of that method is bypassed here.
			holder = activeUser;
		}
		return isAllowByDefault(holder);
	}

	@Override
	public void signOut(boolean explicit) {
		// The explicit flag is ignored. Signing out always switches to the default user, or to no
		// user if there is none or it is inactive.
		setActiveUser(null);
	}
	
	@Override
	public void addUserListener(IUserListener listener) {
		listeners.add(listener);
		// A late-registering listener is told the current user at once, but only when the service
		// is active and someone is signed in.
		if (isServiceActive() && getActiveUserID() != null) {
			listener.userChanged(this, getActiveUser());
		}
	}
	
	@Override
	public void removeUserListener(IUserListener listener) {
		listeners.remove(listener);
	}
	
	/**
	 * Notifies all the listeners
	 * @param activeUser the new active user (may be null)
	 */
	protected void notifyUserListeners(IUser activeUser) {
		for (IUserListener listener : listeners) {
			// The set accepts null, so null entries are skipped rather than called.
			if (listener != null) {
				listener.userChanged(this, activeUser);
			}
		}
	}
	
	@Override
	public boolean isDefaultUser() {
		return isDefaultUser;
	}
	
	@Override
	public boolean isSystemInitialised() {
		return systemInitialised;
	}
	
	public void setSystemInitialised(boolean systemInitialised) {
		this.systemInitialised = systemInitialised;
	}
	
}
