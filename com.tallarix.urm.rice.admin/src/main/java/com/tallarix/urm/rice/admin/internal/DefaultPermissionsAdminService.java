/*
 * Exposes user, role and permission administration to UI consumers by forwarding each call to the
 * permission and user sources of whichever data source provider is currently active in a bound
 * multiple-source service. Every method resolves those sources afresh through the helpers at the
 * bottom, so a source switch takes effect on the next call, and a missing source yields an empty
 * array, null, false or zero instead of an exception. Methods that change data usually batch their
 * per-item calls, then commit on the permission source once and reload the affected holders in the
 * user source. Consumers register through addAdminConsumer and are handed this service on activate
 * and withdrawn from it on deactivate.
 */
package com.tallarix.urm.rice.admin.internal;

import com.tallarix.rice.dashboardsuite.tree.ProductTreeManager;
import com.tallarix.urm.core.UpdateException;
import com.tallarix.urm.core.admin.IPermissionsAdminConsumer;
import com.tallarix.urm.core.admin.IPermissionsAdministration;
import com.tallarix.urm.core.permission.CompletePermissionProperty;
import com.tallarix.urm.core.permission.IMultipleSourceService;
import com.tallarix.urm.core.permission.IPermissionObject;
import com.tallarix.urm.core.permission.PermissionProperty;
import com.tallarix.urm.core.userprofile.IPermissionHolder;
import com.tallarix.urm.core.userprofile.IRole;
import com.tallarix.urm.core.userprofile.IUser;
import com.tallarix.urm.core.util.IDataSourceProvider;
import com.tallarix.urm.core.util.IPermissionSource;
import com.tallarix.urm.core.util.IURMProgressMonitor;
import com.tallarix.urm.core.util.IUserSource;
import com.tallarix.urm.core.util.NullURMProgressMonitor;
import com.tallarix.urm.core.util.SubtaskURMProgressMonitor;
import com.tallarix.urm.core.util.permobj.RoleWithPermSource;
import com.tallarix.urm.core.util.permobj.UserWithPermSource;
import com.tallarix.urm.rice.admin.prodtree.URMAdminTreeObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A service designed to handle the permissions system requirements for UI components.
 * 
 */
public class DefaultPermissionsAdminService implements IPermissionsAdministration {

	/**
	 * A copy-on-write list lets activate and deactivate iterate over a snapshot while consumers
	 * are added or removed from other threads, without a ConcurrentModificationException.
	 */
	private Collection<IPermissionsAdminConsumer> consumers = new CopyOnWriteArrayList<IPermissionsAdminConsumer>();
	/**
	 * Volatile so that addAdminConsumer, called from any thread, sees the state written by
	 * activate or deactivate.
	 */
	private volatile boolean serviceActive = false;
	/**
	 * Read on every data access rather than cached, so the active source is always looked up
	 * through whatever service is bound at that moment.
	 */
	private AtomicReference<IMultipleSourceService> spsRef = new AtomicReference<IMultipleSourceService>();
	private ProductTreeManager productTreeManager;
	private URMAdminTreeObject urmTreeObj = null;

	public DefaultPermissionsAdminService() {
	}

	public void setPermissionsService(IMultipleSourceService service) {
		spsRef.set(service);
	}

	public void unsetPermissionsService(IMultipleSourceService service) {
		// Clears the reference only if it still holds this service, so a late unbind of an old
		// service after a new one was bound leaves the new one in place.
		spsRef.compareAndSet(service, null);
	}

	/**
	 * Method that is called by a dependency manager when the service becomes active and ready for use.
	 */
	public void activate() {
		// The flag is set before the loop, so a consumer added from now on is handed the service
		// by addAdminConsumer itself.
		serviceActive = true;
		for (IPermissionsAdminConsumer consumer : consumers) {
			consumer.setPermissionsAdmin(this);
		}
	}

	/**
	 * Method that is called by a dependency manager when the service is deactivated.
	 */
	public void deactivate() {
		serviceActive = false;
		for (IPermissionsAdminConsumer consumer : consumers) {
			consumer.unsetPermissionsAdmin(this);
		}
		if (urmTreeObj != null) {
			urmTreeObj.close();
		}
		// Consumers are dropped after being told to unset, so after a later activate only
		// consumers that register again are notified.
		consumers.clear();
	}

	/**
	 * Method to add any consumer that may want to register itself with this service. If the service is already active then
	 * the setPermissionsAdmin method will be called immediately.
	 * 
	 * @param consumer The consumer of the service
	 */
	public void addAdminConsumer(IPermissionsAdminConsumer consumer) {
		if (consumer == null) {
			return;
		}
		consumers.add(consumer);
		if (serviceActive) {
			consumer.setPermissionsAdmin(this);
		}
	}

	/**
	 * Method to remove any consumer that is using this service. If the service is not active or the consumer was not found
	 * in the list of consumers then no action is taken. If the consumer is removed from the list then the consumers
	 * unsetPermissionsAdmin(...) method will be called.
	 * 
	 * @param consumer The consumer of the service
	 */
	public void removeAdminConsumer(IPermissionsAdminConsumer consumer) {
		// While inactive nothing is removed, so the consumer stays registered and is handed the
		// service again on the next activate.
		if (consumer != null && serviceActive) {
			if (consumers.remove(consumer)) {
				consumer.unsetPermissionsAdmin(this);
			}
		}
	}

	@Override
	public IRole[] getAllRoles(IURMProgressMonitor monitor) {
		IUserSource uSrc = getUserSource();
		if (uSrc != null) {
			return uSrc.getRoles(monitor);
		}
		// Callers get an empty array rather than null when no user source is active; getAllUsers
		// follows the same rule.
		return new IRole[0];
	}

	@Override
	public IUser[] getAllUsers(IURMProgressMonitor monitor) {
		IUserSource uSrc = getUserSource();
		if (uSrc != null) {
			return uSrc.getUsers(monitor);
		}
		return new IUser[0];
	}

	@Override
	public IPermissionHolder[] getPermissionHolders(IPermissionObject permissionObject, IURMProgressMonitor monitor) {
		// Returns null for a missing object or identifier, whereas the String overload returns an
		// empty array when no source is active.
		if (permissionObject == null || permissionObject.getObjectIdentifier() == null) {
			return null;
		}

		return getPermissionHolders(permissionObject.getObjectIdentifier(), monitor);
	}

	/**
	 * Method to get the set of permission holders for an object.
	 * 
	 * @param objectID The ID of the object to get permission holders for.
	 * @param monitor A progress monitor to track the progress of the operation.
	 * @return An array consisting of the holders of permissions for this object.
	 */
	public IPermissionHolder[] getPermissionHolders(String objectID, IURMProgressMonitor monitor) {
		IPermissionSource pSrc = getPermissionSource();
		IUserSource uSrc = getUserSource();
		if (pSrc == null || uSrc == null) {
			return new IPermissionHolder[0];
		}

		// A set, so a holder that the user source returns twice is listed once, as far as the
		// holder types' equals allows.
		Collection<IPermissionHolder> holders = new HashSet<IPermissionHolder>();

		try {
			// create a new progress monitor to start off with if that isn't passed in
			if (monitor == null) {
				monitor = new NullURMProgressMonitor();
			}
			// The 100 units are split evenly: 50 for fetching the holder IDs and 50 for resolving
			// them. With 4 IDs, each worked(1) on the sub-monitor advances the parent by a quarter
			// of its 50 units.
			monitor.beginTask("Getting permission holders", 100);

			Collection<String> userIDs = pSrc.getPermissionHolders(objectID, new SubtaskURMProgressMonitor(monitor, 50));
			if (userIDs != null) {
				IURMProgressMonitor subMonitor = new SubtaskURMProgressMonitor(monitor, 50);
				try {
					subMonitor.beginTask("Getting permission holders ", userIDs.size());
					for (String userID : userIDs) {
						// IDs that resolve to no holder are skipped, but they still advance the
						// monitor so the task reaches its full total.
						IPermissionHolder holder = uSrc.getPermissionHolder(userID, null);
						if (holder != null) {
							holders.add(holder);
						}
						subMonitor.worked(1);
					}
				} finally {
					subMonitor.done();
				}
			} else {
				// Stands in for the unused resolving half, so the task still totals 100 units when
				// the permission source reports no IDs.
				monitor.worked(50);
			}

		} finally {
			if (monitor != null) {
				monitor.done();
			}
		}

		return holders.toArray(new IPermissionHolder[holders.size()]);
	}

	public IRole getRole(String roleID) {
		IUserSource uSrc = getUserSource();
		if (roleID == null || uSrc == null) {
			return null;
		}

		// The instanceof check makes both an unknown ID and a holder that is not a role come back
		// as null; getUser does the same for users.
		IPermissionHolder holder = uSrc.getRole(roleID, null);
		if (holder instanceof IRole) {
			return (IRole) holder;
		}
		return null;
	}

	@Override
	public IPermissionObject getPermissionObject(String objectID) {
		IPermissionSource pSrc = getPermissionSource();
		if (pSrc != null) {
			return pSrc.getPermissionObject(objectID);
		}
		return null;
	}

	@Override
	public IPermissionObject[] getAllAcknowledgedObjects(IURMProgressMonitor monitor) {
		IPermissionSource pSrc = getPermissionSource();
		if (pSrc != null) {
			return pSrc.getAllAcknowledgedObjects(monitor);
		}
		return new IPermissionObject[0];
	}

	public IPermissionObject[] getRootPermissionObjects(IURMProgressMonitor monitor) {
		IPermissionSource pSrc = getPermissionSource();
		if (pSrc != null) {
			return pSrc.getPermissionRoots(monitor);
		}

		return new IPermissionObject[0];
	}

	@Override
	public IPermissionHolder getPermissionHolder(String holderID) {
		IUserSource uSrc = getUserSource();
		if (uSrc != null) {
			return uSrc.getPermissionHolder(holderID, null);
		}
		return null;
	}

	public IUser getUser(String userID) {
		IUserSource uSrc = getUserSource();
		if (userID == null || uSrc == null) {
			return null;
		}

		IPermissionHolder holder = uSrc.getUser(userID, null);
		if (holder instanceof IUser) {
			return (IUser) holder;
		}
		return null;
	}

	@Override
	public boolean removePermissions(String userID, String objectID, IURMProgressMonitor monitor) {
		boolean retValue = false;

		// Collects the holder's permission properties on the given object and removes them through
		// the array overload; an unknown holder or one without permissions gives false.
		IPermissionHolder user = getPermissionHolder(userID);
		if (user != null && user.getPermissions() != null) {
			PermissionProperty[] props = user.getPermissions().getPermissions(objectID);
			retValue = removePermissions(userID, props, monitor);
		}

		return retValue;
	}

	public boolean removePermissions(String userID, PermissionProperty[] props, IURMProgressMonitor monitor) {
		IPermissionSource pSrc = getPermissionSource();
		IUserSource uSrc = getUserSource();
		if (pSrc == null || uSrc == null) {
			return false;
		}
		if (monitor == null) {
			monitor = new NullURMProgressMonitor();
		}

		boolean retValue = false;

		if (props != null) {
			try {
				monitor.beginTask("Removing properties", props.length);

				for (PermissionProperty prop : props) {
					// Only explicit properties are removed; other entries are skipped but still
					// count as one unit of work.
					if (prop != null && prop.isExplicit()) {
						monitor.subTask("Removing " + prop.getPropertyDisplayName());
						// The source call comes before the || so every property is attempted; with
						// the operands reversed, the first success would short-circuit every later
						// removal.
						retValue = pSrc.removePermissions(userID, prop.getObjectID(), prop.getPropertyID(), null) || retValue;
					}
					monitor.worked(1);
				}

			} finally {
				monitor.done();
			}
		}

		// Commit and reload only happen when at least one removal succeeded, and the reload covers
		// just this holder so its cached permissions match the store.
		if (retValue) {
			pSrc.commit(null);
			uSrc.reload(new String[] { userID }, null);
		}

		return retValue;
	}

	/**
	 * Method to remove all permissions for a set of objects. This should be used with extreme care. If permissions are not
	 * enabled then this method does nothing.
	 * 
	 * @param objectIDs The IDs of the set of objects to remove all associated permissions with.
	 * @param recursive Whether permissions should be removed recursively.
	 * @param monitor a progress monitor to track the progress of the removal
	 * @return true if any permissions were removed
	 */
	@Override
	public boolean removeAllPermissions(String[] objectIDs, boolean recursive, IURMProgressMonitor monitor) {
		boolean retValue = false;
		IPermissionSource pSrc = getPermissionSource();
		if (pSrc == null) {
			return false;
		}

		if (objectIDs != null) {

			if (monitor == null) {
				monitor = new NullURMProgressMonitor();
			}
			try {
				// Each object gets 100 units, so 3 IDs make a 300-unit task whose slices are
				// handed to the source's own removal.
				monitor.beginTask("Removing permissions", objectIDs.length * 100);
				for (String objectID : objectIDs) {
					if (monitor.isCanceled()) {
						// On cancel this returns false and skips the commit, even if earlier
						// objects in the array already had permissions removed.
						return false;
					}
					retValue = pSrc.removeAllPermissions(objectID, recursive, new SubtaskURMProgressMonitor(monitor, 100))
							|| retValue;
				}
			} finally {
				monitor.done();
			}
		}

		if (retValue) {
			pSrc.commit(null);
			return true;
		}
		return false;
	}

	/**
	 * Method to remove all permissions for the specified object.
	 * 
	 * @param objectID The ID of the object to remove permissions for.
	 * @param monitor A progress monitor used to provide feedback to the user on progress.
	 */
	@Override
	public boolean removeAllPermissions(String objectID, boolean recursive, IURMProgressMonitor monitor) {
		IPermissionSource pSrc = getPermissionSource();

		if (pSrc != null) {
			// Unlike the array variant, there is no batching: a successful removal is committed at
			// once.
			if (pSrc.removeAllPermissions(objectID, recursive, monitor)) {
				pSrc.commit(null);
				return true;
			}
		}

		return false;
	}

	@Override
	public boolean removeUsers(String[] userIDs, IURMProgressMonitor monitor) {
		// The public variant always deletes the account as well; the false path is used by
		// setPermissionsConfigurable.
		return removeUsers(userIDs, true, monitor);
	}

	protected boolean removeUsers(String[] userIDs, boolean deleteAccount, IURMProgressMonitor monitor) {
		boolean retValue = false;
		IDataSourceProvider dsp = getDataSourceProvider();

		// The provider must exist and report itself available; otherwise nothing is touched and
		// the result is false.
		if (dsp == null || !dsp.isAvailable()) {
			return retValue;
		}

		for (String userID : userIDs) {
			if (monitor != null && monitor.isCanceled()) {
				break;
			}

			// delete the users permissions first
			PermissionProperty[] props = dsp.getPermissionSource().getPermissions(userID, null);
			// Every permission of the holder is removed one by one, with the source call placed
			// before || so none is skipped after the first success.
			for (PermissionProperty prop : props) {
				retValue = dsp.getPermissionSource().removePermissions(userID, prop.getObjectID(), prop.getPropertyID(), null)
						|| retValue;
			}

			// When deleting, the holder is marked as not configurable; otherwise only the user
			// source is reloaded so its cached holder drops the removed permissions.
			if (deleteAccount) {
				IPermissionSource pSource = getPermissionSource();
				if (pSource != null) {
					pSource.setPermissionsConfigurable(userID, false);
				}
			} else {
				// update the local service as well
				IUserSource uSrc = getUserSource();
				uSrc.reload(new String[] { userID }, null);
			}

			// Account removal is skipped when profile data is read-only and for the "@default"
			// holder. An ID containing "@", such as "a@b", is removed as a user, and any other ID,
			// such as "editors", is removed as a role.
			if (deleteAccount && !isProfileDataReadOnly() && !"@default".equals(userID)) {
				try {
					// remove the user account or role
					if (userID.contains("@")) {
						retValue = dsp.getUserSource().removeUser(userID, null) || retValue;
					} else {
						retValue = dsp.getUserSource().removeRole(userID, null) || retValue;
					}
				} catch (IOException e) {
					// the account still exists, so the caller must not take the removal as done
					throw new UncheckedIOException("Unable to remove " + userID, e);
				}
			}
		}

		return retValue;

	}

	@Override
	public boolean updatePermissions(String userID, CompletePermissionProperty[] permission, IURMProgressMonitor monitor) {
		// Either argument being null is treated as nothing to update.
		if (userID == null || permission == null) {
			return false;
		}
		IUserSource uSrc = getUserSource();
		IPermissionSource pSrc = getPermissionSource();
		if (uSrc == null || pSrc == null) {
			return false;
		}

		if (monitor == null) {
			monitor = new NullURMProgressMonitor();
		}
		boolean retValue = false;

		try {
			monitor.beginTask("Updating " + permission.length + " permissions", permission.length);

			for (CompletePermissionProperty prop : permission) {
				if (prop != null) {
					monitor.subTask("Updating " + prop.getPropertyDisplayName());
					// Each non-null property is attempted, and a single successful update is
					// enough to trigger the commit and reload below.
					if (pSrc.updatePermission(userID, prop, null)) {
						retValue = true;
					}
				}
				monitor.worked(1);
			}

		} finally {
			monitor.done();
		}

		if (retValue) {
			pSrc.commit(null);
			uSrc.reload(new String[] { userID }, null);
		}

		return retValue;
	}

	@Override
	public boolean isProfileDataReadOnly() {
		IUserSource userSource = getUserSource();
		if (userSource != null) {
			return userSource.isReadOnly();
		}
		// With no user source, profile data counts as read-only, which also makes removeUsers skip
		// account deletion.
		return true;
	}

	@Override
	public boolean updateUsers(IPermissionHolder[] users, IURMProgressMonitor monitor) throws IOException, UpdateException {
		if (users == null) {
			return false;
		}

		IUserSource src = getUserSource();
		if (src == null) {
			return false;
		}
		boolean retValue = false;
		if (monitor == null) {
			monitor = new NullURMProgressMonitor();
		}
		try {
			monitor.beginTask("Updating users", users.length);

			for (IPermissionHolder holder : users) {
				if (holder instanceof IUser) {
					// Holders that are neither users nor roles are ignored but still advance the
					// monitor by one.
					retValue = src.saveUser((IUser) holder, null, monitor) || retValue;
				} else if (holder instanceof IRole) {
					retValue = src.saveRole((IRole) holder, monitor) || retValue;
				}
				monitor.worked(1);
			}

		} finally {
			monitor.done();
		}
		return retValue;
	}

	@Override
	public boolean updateUser(IUser holder, String password, IURMProgressMonitor monitor) throws IOException,
			UpdateException {
		IUserSource src = getUserSource();
		if (src != null) {
			// Saves one user together with the given password, without the batching or progress
			// counting done by updateUsers.
			return src.saveUser(holder, password, monitor);
		}
		return false;
	}

	@Override
	public boolean isHolderIDInUse(String holderID) {
		IUserSource src = getUserSource();
		if (src != null) {
			return src.isHolderIDInUse(holderID, null);
		}
		// Reports the ID as taken when no user source is active, so a caller looking for a free ID
		// never gets a false positive.
		return true;
	}

	@Override
	public void invalidateCachedData() {
		IUserSource userSource = getUserSource();
		if (userSource != null) {
			// Unlike the per-holder reloads elsewhere, this passes no ID list, then invalidates
			// the permission source's cache as well.
			userSource.reload(null, null);
		}

		IPermissionSource permSource = getPermissionSource();
		if (permSource != null) {
			permSource.invalidateCachedData();
		}
	}

	public ProductTreeManager getProductTreeManager() {
		return productTreeManager;
	}

	public void setProductTreeManager(ProductTreeManager productTreeManager) {
		this.productTreeManager = productTreeManager;
	}

	public void unsetProductTreeManager(ProductTreeManager productTreeManager) {
		// Clears the manager only if it is the instance being unset, so unbinding an old manager
		// after a new one was set keeps the new one.
		if (this.productTreeManager == productTreeManager) {
			this.productTreeManager = null;
		}
	}

	@Override
	public boolean acknowledgeObjects(IPermissionObject[] objects, IURMProgressMonitor monitor) {
		boolean retValue = false;
		if (objects != null) {
			if (monitor == null) {
				monitor = new NullURMProgressMonitor();
			}

			try {
				monitor.beginTask("Acknowleding " + objects.length + " items", objects.length);

				for (IPermissionObject obj : objects) {
					if (monitor.isCanceled()) {
						// A cancel returns false without committing, even if earlier objects were
						// already acknowledged.
						return false;
					}
					if (obj != null) {
						monitor.subTask("Acknowledging " + obj.getDisplayName());
						// Each object is acknowledged with commit false so that the whole batch is
						// committed once below.
						retValue = acknowledgeObject(obj, false, null) || retValue;
					}
					monitor.worked(1);
				}

			} finally {
				monitor.done();
			}
		}

		if (retValue) {
			IPermissionSource prmSrc = getPermissionSource();
			if (prmSrc != null) {
				prmSrc.commit(null);
			}
		}
		return retValue;
	}

	@Override
	public boolean acknowledgeObject(IPermissionObject object, IURMProgressMonitor monitor) {
		return acknowledgeObject(object, true, monitor);
	}

	public boolean acknowledgeObject(IPermissionObject object, boolean commit, IURMProgressMonitor monitor) {
		IPermissionSource prmSrc = getPermissionSource();
		if (prmSrc != null) {
			boolean retValue = prmSrc.acknowledgeObject(object, monitor);

			// Commits only when asked to and when the acknowledgement changed something.
			if (commit && retValue) {
				prmSrc.commit(null);
			}
			return retValue;
		}
		return false;
	}

	public boolean isObjectAcknowledged(String objectID) {
		// Asks the multiple-source service directly instead of going through the active provider's
		// permission source.
		IMultipleSourceService sps = spsRef.get();
		if (sps != null) {
			return sps.isAcknowledged(objectID);
		}
		return false;
	}

	@Override
	public boolean copyPermissions(IPermissionObject src, IPermissionObject dest, boolean recursive, IURMProgressMonitor monitor) {
		IPermissionSource prmSrc = getPermissionSource();
		if (prmSrc != null) {
			// Passes the source object's identifier and the whole destination object to the
			// permission source.
			return prmSrc.copyPermissions(src.getObjectIdentifier(), dest, recursive, monitor);
		}
		return false;
	}

	@Override
	public boolean copyPermissions(IPermissionHolder src, IPermissionHolder dest, boolean removeExistingPermissions,
			boolean overwriteExistingPermissions, IURMProgressMonitor monitor) {
		IPermissionSource permSource = getPermissionSource();
		IUserSource userSource = getUserSource();
		if (permSource == null || userSource == null) {
			return false;
		}

		// Destination holders that carry their own permission source reload themselves. Any other
		// holder gets a commit here and is then reloaded in the user source, so its cached
		// permissions reflect the copy.
		if (permSource.copyPermissions(src.getHolderID(), dest.getHolderID(), removeExistingPermissions, overwriteExistingPermissions,
				monitor)) {
			// tell the destination holder to reload its permissions if it is a permission holder with
			// permissions
			if (dest instanceof UserWithPermSource) {
				((UserWithPermSource) dest).reload();
			} else if (dest instanceof RoleWithPermSource) {
				((RoleWithPermSource) dest).reload();
			} else {
				permSource.commit(null);

				userSource.reload(new String[] { dest.getHolderID() }, null);
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean isContainsSettings(String objectID, boolean recursive) {
		IPermissionSource prmSrc = getPermissionSource();
		if (prmSrc != null) {
			return prmSrc.isContainsSettings(objectID, recursive, null);
		}
		return false;
	}

	public boolean isPermissionsConfigurable(String userID) {
		int numUsers = getNumLicensedUsersAllowed();
		// An allowance of zero means no licence limit, so every holder is configurable. With no
		// permission source the allowance also reads zero, so this returns true in that case as
		// well.
		if (numUsers == 0) {
			return true;
		}

		IPermissionSource prmSrc = getPermissionSource();
		if (prmSrc != null) {
			return prmSrc.isPermissionsConfigurable(userID);
		}

		// no permission source is available
		return false;
	}

	@Override
	public boolean setPermissionsConfigurable(String userID, boolean configurable) {
		IPermissionSource prmSrc = getPermissionSource();

		if (prmSrc != null) {
			if (configurable) {
				// make sure there are still users that can be set
				// configurable
				if (getNumLicensedUsersRemaining() <= 0) {
					return false;
				}
			}

			boolean configChanged = false;
			if (!configurable) {
				// Disabling first strips the holder's permissions, without deleting the account,
				// before the flag is changed.
				configChanged = removeUsers(new String[] { userID }, false, null) || configChanged;
			}

			configChanged = prmSrc.setPermissionsConfigurable(userID, configurable) || configChanged;
			return configChanged;
		}
		return false;
	}

	@Override
	public int getNumLicensedUsersRemaining() {
		int numUsers = getNumLicensedUsersAllowed();
		if (numUsers == 0) {
			// Zero means no licence limit. Otherwise, for example, 25 allowed with 7 used gives 18
			// remaining.
			return Integer.MAX_VALUE;
		}
		return numUsers - getNumLicensedUsersUsed();
	}

	@Override
	public int getNumLicensedUsersAllowed() {
		IPermissionSource pSrc = getPermissionSource();
		if (pSrc != null) {
			return pSrc.getNumLicensedUsersAllowed();
		}
		// Zero here is read elsewhere as no licence limit.
		return 0;
	}

	@Override
	public int getNumLicensedUsersUsed() {
		IPermissionSource pSrc = getPermissionSource();
		if (pSrc != null) {
			return pSrc.getNumLicensedUsersUsed();
		}

		return 0;
	}

	/**
	 * Each link in the chain can be missing: no bound service or no active provider gives null,
	 * and every caller checks for that.
	 */
	protected IPermissionSource getPermissionSource() {
		IMultipleSourceService sps = spsRef.get();
		if (sps != null) {
			IDataSourceProvider dsp = sps.getActiveSource();
			if (dsp != null) {
				return dsp.getPermissionSource();
			}
		}
		return null;
	}

	protected IUserSource getUserSource() {
		IMultipleSourceService sps = spsRef.get();
		if (sps != null) {
			IDataSourceProvider dsp = sps.getActiveSource();
			if (dsp != null) {
				return dsp.getUserSource();
			}
		}
		return null;
	}

	/**
	 * Returns the active provider itself, so removeUsers can check its availability and use its
	 * sources directly.
	 */
	protected IDataSourceProvider getDataSourceProvider() {
		IMultipleSourceService sps = spsRef.get();
		if (sps != null) {
			return sps.getActiveSource();
		}
		return null;
	}

	@Override
	public String[] getConfigurableUserList() {
		// Null signals no licence limit, so there is no separate list of configurable users to
		// return.
		if (getNumLicensedUsersAllowed() == 0) {
			return null;
		}

		IPermissionSource pSrc = getPermissionSource();
		if (pSrc != null) {
			return pSrc.getConfigurableUserList();
		}

		return null;
	}

}
