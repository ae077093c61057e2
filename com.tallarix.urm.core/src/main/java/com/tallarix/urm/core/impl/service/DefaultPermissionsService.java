package com.tallarix.urm.core.impl.service;

import com.tallarix.urm.core.UpdateException;
import com.tallarix.urm.core.permission.AbstractPermissionsServiceWithTimeout;
import com.tallarix.urm.core.permission.IMultipleSourceService;
import com.tallarix.urm.core.permission.IPermissionsServiceConsumer;
import com.tallarix.urm.core.userprofile.IPermissionHolder;
import com.tallarix.urm.core.userprofile.IUser;
import com.tallarix.urm.core.userprofile.impl.User;
import com.tallarix.urm.core.util.IDataSourceProvider;
import com.tallarix.urm.core.util.ILoginResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The permissions service: decides permissions for the users of its active data source. The data
 * source is the one that the bound {@link IURMServiceHelper} keeps, else the active one of the
 * data sources offered as OSGi services, the first until another is made active. The service
 * hands itself to every {@link IPermissionsServiceConsumer}. It is a Declarative Services
 * component.
 */
public class DefaultPermissionsService extends AbstractPermissionsServiceWithTimeout implements IMultipleSourceService {

	private volatile IURMServiceHelper helper;

	private final List<IDataSourceProvider> sources = new CopyOnWriteArrayList<IDataSourceProvider>();

	private volatile String activeSourceID;

	/** The source that the active and default users belong to. */
	private IDataSourceProvider currentSource;

	private IUser defaultUser;

	private volatile boolean signinAttempted = false;

	public void setServiceHelper(IURMServiceHelper helper) {
		this.helper = helper;
		helper.setPermissionsService(this);
		getActiveSource();
	}

	public void unsetServiceHelper(IURMServiceHelper helper) {
		if (this.helper == helper) {
			this.helper = null;
			helper.setPermissionsService(null);
			getActiveSource();
		}
	}

	public void addSource(IDataSourceProvider source) {
		sources.add(source);
		getActiveSource();
	}

	public void removeSource(IDataSourceProvider source) {
		sources.remove(source);
		getActiveSource();
	}

	public void addConsumer(IPermissionsServiceConsumer consumer) {
		consumer.setPermissionsService(this);
	}

	public void removeConsumer(IPermissionsServiceConsumer consumer) {
		consumer.unsetPermissionsService(this);
	}

	public void setSigninAttempted(boolean signinAttempted) {
		this.signinAttempted = signinAttempted;
	}

	@Override
	public IDataSourceProvider[] getSources() {
		List<IDataSourceProvider> all = new ArrayList<IDataSourceProvider>();
		IDataSourceProvider kept = keptSource();
		if (kept != null) {
			all.add(kept);
		}
		all.addAll(sources);
		return all.toArray(new IDataSourceProvider[all.size()]);
	}

	/** The source that the bound helper keeps, or null. */
	private IDataSourceProvider keptSource() {
		IURMServiceHelper helper = this.helper;
		return helper == null ? null : helper.getLoginPreferences().restoreDataSourceProvier();
	}

	/**
	 * The source that the helper keeps, else the offered source made active. When it changes, the
	 * users of the old source are dropped and the default user of the new one becomes active.
	 */
	@Override
	public synchronized IDataSourceProvider getActiveSource() {
		IDataSourceProvider source = keptSource();
		for (IDataSourceProvider offered : sources) {
			if (source == null && offered.getSourceID().equals(activeSourceID)) {
				source = offered;
			}
		}
		if (source == null && !sources.isEmpty()) {
			source = sources.get(0);
		}
		if (source != currentSource) {
			currentSource = source;
			defaultUser = null;
			setActiveUser(null);
		}
		return source;
	}

	/**
	 * Makes one of the offered sources active. A source that the helper keeps stays active.
	 */
	@Override
	public boolean setActiveSource(String sourceID) {
		IDataSourceProvider active = getActiveSource();
		if (active != null && active.getSourceID().equals(sourceID)) {
			return false;
		}
		for (IDataSourceProvider offered : sources) {
			if (offered.getSourceID().equals(sourceID)) {
				activeSourceID = sourceID;
				return getActiveSource() == offered;
			}
		}
		return false;
	}

	@Override
	public String getUserDomain() {
		IDataSourceProvider source = getActiveSource();
		return source == null ? null : source.getUserSource().getUserDomain();
	}

	@Override
	public String getServicePrimaryID() {
		return PRIMARY_SERVICE_ID;
	}

	/**
	 * The user "@default" of the active source, whose permissions apply when nobody is signed in.
	 */
	@Override
	public synchronized IUser getDefaultUser() {
		IDataSourceProvider source = getActiveSource();
		if (source == null) {
			return null;
		}
		if (defaultUser == null) {
			IUser user = source.getUserSource().createDefaultUser(source.getPermissionSource());
			if (user instanceof User) {
				((User) user).setHolderID(DEFAULT_USER_ID);
				((User) user).setHolderName(DEFAULT_USER_ID);
				((User) user).setDisplayName("Default User");
				((User) user).setActive(true);
			}
			try {
				source.getUserSource().saveUser(user, null, null);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (UpdateException e) {
				e.printStackTrace();
			}
			defaultUser = user;
		}
		return defaultUser;
	}

	@Override
	public IUser getUser(String username) {
		IDataSourceProvider source = getActiveSource();
		return source == null ? null : source.getUserSource().getUser(username, null);
	}

	@Override
	public IUser getUser(String domain, String username) {
		IDataSourceProvider source = getActiveSource();
		return source == null ? null : source.getUserSource().getUser(username, domain, null);
	}

	/**
	 * Signs the user in with the secret as the password: the user becomes the active user.
	 * @return the user, or null when the user or the password is wrong or the user is not active.
	 */
	@Override
	public IUser signIn(String user, String secret) {
		IDataSourceProvider source = getActiveSource();
		if (source == null) {
			return null;
		}
		setSigninAttempted(true);
		ILoginResponse response = source.getUserSource().getLoginResponse(user, secret);
		if (response == null || response.getUser() == null) {
			return null;
		}
		setActiveUser(response.getUser());
		return getActiveUser();
	}

	@Override
	public boolean changePassword(String user, String oldPassword, String newPassword) {
		IDataSourceProvider source = getActiveSource();
		if (source == null || source.getUserSource().isReadOnly()) {
			return false;
		}
		ILoginResponse response = source.getUserSource().getLoginResponse(user, oldPassword);
		return response != null && response.getUser() != null
				&& source.getUserSource().updateUserPassword(response.getUser(), newPassword, user, null);
	}

	@Override
	public boolean isAcknowledged(String objectID) {
		IDataSourceProvider source = getActiveSource();
		return source != null && source.getPermissionSource().isAcknowledged(objectID, null);
	}

	/**
	 * Permissions can be relied upon once the active source is available and someone is signed in,
	 * the default user included, or a sign-in was attempted.
	 */
	@Override
	public boolean checkInitialisation() {
		IDataSourceProvider source = getActiveSource();
		return source != null && source.isAvailable() && !source.isClosed()
				&& (getActiveUser() != null || signinAttempted);
	}

	/**
	 * Without a data source there is nothing to decide by: every permission is allowed.
	 */
	@Override
	public boolean isSystemInitialised() {
		return getActiveSource() != null;
	}

	@Override
	public boolean isAllowByDefault() {
		IDataSourceProvider source = getActiveSource();
		return source == null || source.getPermissionSource().isAllowByDefault();
	}

	@Override
	public boolean isAllowByDefault(IPermissionHolder permHolder) {
		IDataSourceProvider source = getActiveSource();
		return source == null || source.getPermissionSource().isAllowByDefault(permHolder);
	}

	@Override
	public boolean hasAdminPrivileges() {
		return isAllowed(getServicePrimaryID() + ".admin,permobj", "viewobj")
				|| isAllowed(getServicePrimaryID() + ".admin,permholders", "viewuser");
	}

	@Override
	public void promptForSignIn(boolean closable) {
		IURMServiceHelper helper = this.helper;
		if (helper != null) {
			helper.promptForSignIn(false, closable);
		}
	}
}
