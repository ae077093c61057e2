package com.tallarix.urm.core.userprofile.impl;

import com.tallarix.urm.core.permission.IPermissions;
import com.tallarix.urm.core.userprofile.IPermissionHolder;

/**
 * The common part of {@link User} and {@link Role}: the holder's identity, its permissions and
 * its flags. Two holders are equal when their holder IDs are.
 */
public abstract class PermissionHolder implements IPermissionHolder {

	private String holderID;

	private String holderName;

	private String displayName;

	private IPermissions permissions;

	private boolean active;

	private boolean configurable;

	public PermissionHolder() {
	}

	/**
	 * @param holderID the holder ID, also taken as the holder name.
	 * @param displayName the display name.
	 * @param permissions the permissions of the holder.
	 * @param active whether the holder is active.
	 * @param configurable whether the holder's permissions may be configured.
	 */
	public PermissionHolder(String holderID, String displayName, IPermissions permissions, boolean active,
			boolean configurable) {
		setHolderID(holderID);
		setHolderName(holderID);
		setDisplayName(displayName);
		setPermissions(permissions);
		setActive(active);
		setConfigurable(configurable);
	}

	public String getHolderID() {
		return holderID;
	}

	public void setHolderID(String holderID) {
		this.holderID = holderID;
	}

	public String getHolderName() {
		return holderName;
	}

	public void setHolderName(String holderName) {
		this.holderName = holderName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public IPermissions getPermissions() {
		return permissions;
	}

	public void setPermissions(IPermissions permissions) {
		this.permissions = permissions;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isConfigurable() {
		return configurable;
	}

	public void setConfigurable(boolean configurable) {
		this.configurable = configurable;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof PermissionHolder) || holderID == null) {
			return false;
		}
		return holderID.equals(((PermissionHolder) obj).getHolderID());
	}

	@Override
	public int hashCode() {
		return holderID == null ? 0 : holderID.hashCode();
	}
}
