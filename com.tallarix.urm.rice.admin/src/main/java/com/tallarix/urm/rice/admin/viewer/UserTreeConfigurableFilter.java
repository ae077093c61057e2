/*
 * Hides tree elements whose permission holder is not configurable. The holder is taken from a
 * node, or the element itself is used when it is a holder, and any other element is hidden. A role
 * with a null holder ID stays visible if any of its users would pass on its own.
 */
package com.tallarix.urm.rice.admin.viewer;

import com.tallarix.urm.core.userprofile.IPermissionHolder;
import com.tallarix.urm.core.userprofile.IRole;
import com.tallarix.urm.core.userprofile.IUser;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 * A ViewerFilter for the Roles and Users View which hides items that are not configurable.
 */
public class UserTreeConfigurableFilter extends ViewerFilter {
    public boolean select(Viewer viewer, Object parentElement, Object element) {
        IPermissionHolder holder = null;
        if (element instanceof IPermissionHolderNode) {
            holder = ((IPermissionHolderNode) element).getPermissionHolder();
        } else {
            if (element instanceof IPermissionHolder) {
                holder = (IPermissionHolder) element;
            }
        }
        if (holder != null) {
            if (holder.isConfigurable()) {
                return true;
            }
            // Each user is checked through a recursive call with the role element as parent,
            // reaching the plain-holder branch above.
            if ((holder.getHolderID() == null) && (holder instanceof IRole)) {
                IUser[] users = ((IRole) holder).getUsers();
                if (users != null) {
                    for (IUser user : users) {
                        if (user != null) {
                            if (select(viewer, element, user)) {
                                return true;
                            }
                        }
                    }
                    // An empty user array, or one with no configurable user, hides the role, while
                    // a null array falls through to the final false.
                    return false;
                }
            }
        }
        return false;
    }
}
