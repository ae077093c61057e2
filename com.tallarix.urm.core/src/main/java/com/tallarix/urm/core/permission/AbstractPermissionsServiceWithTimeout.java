package com.tallarix.urm.core.permission;

import com.tallarix.urm.core.userprofile.IPermissionHolder;
import com.tallarix.urm.core.userprofile.IUser;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Abstract implementation of the {@link IPermissionsService} interface that has a built in timeout
 * mechanism to clear the active user when that user has not performed any actions within the timeout
 * period.
 * 
 * <p>All actions to check for user permissions will reset the timer.</p>
 */
public abstract class AbstractPermissionsServiceWithTimeout extends AbstractPermissionsService {

	/**
	 * A subset of the listeners that, besides normal change events, is also called on every
	 * one-second tick.
	 */
	private Collection<IUserListener> timeoutListeners = new CopyOnWriteArraySet<IUserListener>();
	private long lastUserAction = 0;
	/**
	 * A timeout of 0 or less disables expiry.
	 */
	private long userTimeout = 0;
	private volatile boolean serviceActive = true;
	/**
	 * The one checker thread: one that another activate replaced ends on its next pass.
	 */
	private volatile Thread checkerThread;
	
	/**
	 * Construct a new permission service without a timeout.
	 */
	public AbstractPermissionsServiceWithTimeout() {
	}
	
	/**
	 * The same as {@link #AbstractPermissionsServiceWithTimeout()} except this method
	 * allows setting the timeout.
	 * @param timeout the timeout length, in milliseconds.
	 */
	public AbstractPermissionsServiceWithTimeout(long timeout) {
		setTimeout(timeout);
	}

	/**
	 * Activates the sign out timer.
	 */
	public void activate() {
		serviceActive = true;
		// start user timeout thread
		Thread activeUserThread = new Thread(new Runnable() {
            
            @Override
            public void run() {
                while (serviceActive && checkerThread == Thread.currentThread()) {
                    // notify timeout listeners once a second
                    notifyTimeoutListeners(getActiveUser());
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        activeUserThread.setName("User Checker");
        // A daemon thread, so it does not keep the JVM alive on shutdown.
        activeUserThread.setDaemon(true);
        checkerThread = activeUserThread;
        activeUserThread.start();
	}
	
	/**
	 * Deactivates the timeout timer (the user is not signed out).
	 */
	public void deactivate() {
		// The checker loop exits on its next pass, within about one second.
		serviceActive = false;
	}
	
	@Override
	public boolean isServiceActive() {
		return serviceActive;
	}
	
	/**
	 * The total length for the timeout, this is the time between using permission services to when
	 * a user is considered "absent".
	 * @return the time for the total user timeout period, in milliseconds.
	 */
	public long getTotalTimeout() {
		return userTimeout;
	}
	
	/**
	 * Used to adjust the length of the timeout.
	 * @param timeout the timeout length, in milliseconds.
	 */
	public void setTimeout(long timeout) {
		this.userTimeout = timeout;
	}
	
	/**
	 * Obtains the remaining timeout in milliseconds.
	 */
	public long getTimeoutRemaining() {
		// With no timeout this returns the current time rather than a sentinel. Otherwise, for
		// example, a 60000 ms timeout with the last action 45000 ms ago leaves 15000, and the
		// value goes negative once the timeout has passed.
		if (userTimeout <= 0) {
			return System.currentTimeMillis();
		}
		return userTimeout - (System.currentTimeMillis() - lastUserAction);
	}
	
	@Override
	public boolean pingActiveUser() {
		// getActiveUser may itself sign out an expired user, so a ping cannot revive a session
		// that has already timed out.
		if (getActiveUser() != null) {
			lastUserAction = System.currentTimeMillis();
			return true;
		}
		return false;
	}
	
	@Override
	public IUser getActiveUser() {
		IUser user = super.getActiveUser();
		// The default user never times out.
		if (!isDefaultUser() && user != null &&
			userTimeout > 0 && (System.currentTimeMillis() - lastUserAction) > userTimeout) {
			signOut(false);
			return null;
		}
		return user;
	}
	
	@Override
	public void addUserListener(IUserListener listener) {
		super.addUserListener(listener);
		// Timeout listeners are registered with the parent as well, so they get normal change
		// events plus the periodic ticks.
		if (listener instanceof IUserListenerWithTimeout) {
			timeoutListeners.add(listener);
		}
	}
	
	/**
	 * Notifies all the timeout listeners.
	 * @param activeUser the current active user (may be null)
	 */
	protected void notifyTimeoutListeners(IUser activeUser) {
		for (IUserListener listener : timeoutListeners) {
			if (listener != null) {
				listener.userChanged(this, activeUser);
			}
		}
	}

	@Override
	public void removeUserListener(IUserListener listener) {
		super.removeUserListener(listener);
		timeoutListeners.remove(listener);
	}
	
	@Override
	protected synchronized void setActiveUser(IUser user) {
		// The timestamp is set before delegating so that listeners notified from the parent, if
		// they call getActiveUser, do not see the previous, possibly expired, timestamp and
		// trigger another sign out.
		lastUserAction = System.currentTimeMillis();
		super.setActiveUser(user);
	}
	
    @Override
    public boolean isAllowed(IPermissionHolder perms, String objectID, String propertyID) {
        // Every permission check counts as user activity and restarts the timeout.
        pingActiveUser();
        return super.isAllowed(perms, objectID, propertyID);
    }
    @Override
    public boolean isAllowed(IPermissions perms, String objectID, String propertyID) {
        pingActiveUser();
        return super.isAllowed(perms, objectID, propertyID);
    }
    @Override
    public boolean isAllowed(String objectID, String propertyID) {
        pingActiveUser();
        return super.isAllowed(objectID, propertyID);
    }
    @Override
    public boolean isAllowedAtOrBelow(IPermissionHolder perms, String objectID, String propertyID) {
        pingActiveUser();
        return super.isAllowedAtOrBelow(perms, objectID, propertyID);
    }
    @Override
    public boolean isAllowedAtOrBelow(IPermissions perms, String objectID, String propertyID) {
        pingActiveUser();
        return super.isAllowedAtOrBelow(perms, objectID, propertyID);
    }
    @Override
    public boolean isAllowedAtOrBelow(String objectID, String propertyID) {
        pingActiveUser();
        return super.isAllowedAtOrBelow(objectID, propertyID);
    }
}
