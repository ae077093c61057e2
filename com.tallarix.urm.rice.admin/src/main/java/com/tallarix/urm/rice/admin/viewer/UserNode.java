/*
 * Wraps a user as a tree node whose display name and permission holder both come straight from
 * that user. Equality is decided by holder ID rather than object identity, so two nodes built from
 * different user objects with the same ID count as equal.
 */
package com.tallarix.urm.rice.admin.viewer;

import com.tallarix.rice.dashboardsuite.tree.TreeParent;
import com.tallarix.urm.core.userprofile.IPermissionHolder;
import com.tallarix.urm.core.userprofile.IUser;

import java.util.Objects;

/**
 * A tree node for representing a user
 */
public class UserNode extends TreeParent implements IPermissionHolderNode {

    /**
     * The user
     */
    private IUser user;

    /**
     * Creates a new user node
     * 
     * @param user
     *            The user
     */
    public UserNode(IUser user) {
        this.user = user;
    }

    @Override
    public String getDisplayName() {
        return user.getDisplayName();
    }

    @Override
    public IPermissionHolder getPermissionHolder() {
        return user;
    }

    public boolean equals(Object obj) {
        if (obj instanceof UserNode) {
            // Objects.equals treats two null holder IDs as equal, so two users without an ID match
            // each other.
            return Objects.equals(user.getHolderID(), ((UserNode) obj).getPermissionHolder().getHolderID());
        } else {
            return super.equals(obj);
        }
    }

    public int hashCode() {
        return user.hashCode();
    }
}
