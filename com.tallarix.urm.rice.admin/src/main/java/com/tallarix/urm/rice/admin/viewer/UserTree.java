package com.tallarix.urm.rice.admin.viewer;

import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.rice.dashboardsuite.tree.TreeParent;
import com.tallarix.rice.dashboardsuite.ui.BasicTreeObjectViewer;
import com.tallarix.urm.core.admin.IPermissionsAdministration;
import com.tallarix.urm.core.permission.IPermissions;
import com.tallarix.urm.core.userprofile.IPermissionHolder;
import com.tallarix.urm.core.userprofile.IRole;
import com.tallarix.urm.core.userprofile.IUser;
import com.tallarix.urm.core.userprofile.impl.User;
import com.tallarix.urm.rice.admin.viewer.util.IDirtyStateProvider;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.function.BiFunction;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

/**
 * A builder class for creating the tree for displaying users and roles
 */
public class UserTree {

    /**
     * The tree viewer that the user tree is binded to.
     */
    private TreeViewer treeViewer;

    /**
     * The root tree of the tree viewer
     */
    private TreeParent ourRoot;

    /**
     * A holderID to be automatically selected when the tree is created
     */
    private String initialSelection = null;

    /**
     * Holder IDs that may filter which nodes are visible
     */
    private Collection<String> visibleHolderIDs = null;

    /**
     * Should roles be built w/o attached users.
     */
    private boolean ignoreUsers = false;

    /**
     * Creates the tree viewer for viewing a Role and its Users
     * 
     * @param parent
     *            The parent of the new viewer
     * @param style
     *            The desired style of the tree viewer
     * @param dsProvider
     *            A ds provider used to highlight dirty user nodes
     * @return The new TreeViewer
     */
    public TreeViewer createTreeViewer(Composite parent, int style, IDirtyStateProvider dsProvider) {
        // A tree built earlier is shown at once. A pending initial selection is not applied here;
        // it waits for the next setTreeRoot or setSelectedHolder call.
        treeViewer = new BasicTreeObjectViewer(parent, style);
        treeViewer.setLabelProvider(new UserListLabelProvider(dsProvider));
        // Role nodes sort before user nodes. A role with a null holder ID, such as "All Users" or
        // "Missing Users", sorts ahead of other roles. Everything else, two such roles too, sorts
        // by display name, ignoring case.
        treeViewer.setSorter(new ViewerSorter() {
            public int compare(Viewer viewer, Object e1, Object e2) {
                if ((e1 instanceof RoleNode) && (e2 instanceof UserNode)) {
                    return -1;
                } else if ((e1 instanceof UserNode) && (e2 instanceof RoleNode)) {
                    return 1;
                } else if ((e1 instanceof RoleNode) && (e2 instanceof RoleNode) && (((RoleNode) e1).getPermissionHolder().getHolderID() == null)
                        && (((RoleNode) e2).getPermissionHolder().getHolderID() == null)) {
                    return ((TreeObject) e1).getDisplayName().compareToIgnoreCase(((TreeObject) e2).getDisplayName());
                } else if ((e1 instanceof RoleNode) && (((RoleNode) e1).getPermissionHolder().getHolderID() == null)) {
                    return -1;
                } else if ((e2 instanceof RoleNode) && (((RoleNode) e2).getPermissionHolder().getHolderID() == null)) {
                    return 1;
                } else if ((e1 instanceof TreeObject) && (e2 instanceof TreeObject)) {
                    return ((TreeObject) e1).getDisplayName().compareToIgnoreCase(((TreeObject) e2).getDisplayName());
                } else {
                    return super.compare(viewer, e1, e2);
                }
            }
        });
        treeViewer.addFilter(new ViewerFilter() {
            public boolean select(Viewer viewer, Object parentElement, Object element) {
                // The field is read on every call, so setVisibleHolders takes effect on refresh
                // without re-adding the filter. The local copy keeps one call on a single
                // collection. Null shows everything, and an empty collection hides every node.
                final Collection<String> holderIDs = visibleHolderIDs;
                if (holderIDs == null) {
                    // Always select all elements
                    return true;
                } else if (holderIDs.isEmpty()) {
                    // Always select no elements.
                    return false;
                } else {
                    if (element instanceof IPermissionHolderNode) {
                        // Step 1) Check the holder's ID.
                        IPermissionHolder holder = ((IPermissionHolderNode) element).getPermissionHolder();
                        if (holder != null) {
                            String holderID = holder.getHolderID();
                            if (holderID != null) {
                                // We check for null since we might be filtering this on an element that represents all the roles and users.
                                return holderIDs.contains(holderID);
                            } else if (holder instanceof IRole) {
                                // Check if any of the role's users would match.
                                IUser[] users = ((IRole) holder).getUsers();
                                for (IUser user : users) {
                                    String userID = user.getHolderID();
                                    if (userID != null) {
                                        if (holderIDs.contains(userID)) {
                                            return true;
                                        }
                                    }
                                }
                                return false;
                            }
                        }
                    }
                    // Always show nodes that doesn't represent a role or user (ie. 'all users', 'all roles', etc.)
                    return true;
                }
            }
        });
        // Check if we already have a root tree object
        if (ourRoot != null) {
            // Show the tree that got built before the tree viewer got created.
            treeViewer.setInput(ourRoot);
        }
        return treeViewer;
    }

    /**
     * Returns the first node whose holder is non-null and matches the predicate. The search order
     * is: the selected nodes, then their siblings, then the root's children, then children of
     * expanded nodes, and last the children of every top-level node. Only two levels below the
     * root are searched, and a holder listed under several roles is found nearest the current
     * selection first.
     */
    protected IPermissionHolderNode findSelectionObject(String searchStr, BiFunction<IPermissionHolderNode, String, Boolean> isPermissionHolder) {
        if (searchStr == null || (ourRoot == null) || !ourRoot.hasChildren()) {
            // Ignore as there is no tree or the tree isn't loaded.
            // Or nothing to select
            return null;
        }
        if ((ourRoot == null) || !ourRoot.hasChildren()) {
            // We have no tree yet. The external code is just setting the initialSelectedHolderID
            return null;
        } else {

            // We see if we have a currently selected object or not.
            Collection<TreeParent> selectionParents = null;
            // The viewer must already exist here. Both callers that guard check for it first.
            ISelection selection = treeViewer.getSelection();
            if (selection instanceof IStructuredSelection) {
                IStructuredSelection struc = (IStructuredSelection) selection;
                Iterator<?> it = struc.iterator();
                while (it.hasNext()) {
                    Object obj = it.next();
                    if (obj instanceof IPermissionHolderNode) {
                        IPermissionHolderNode node = (IPermissionHolderNode) obj;
                        if ((node.getPermissionHolder() != null) && isPermissionHolder.apply(node, searchStr)) {
                            // We found the selected object... Yay
                            return node;
                        } else if (node instanceof TreeObject) {
                            TreeParent parent = ((TreeObject) node).getParent();
                            // Parents that are the root are skipped, because the root's children
                            // are scanned on their own below.
                            if ((parent != null) && (parent != ourRoot)) {
                                if (selectionParents == null) {
                                    selectionParents = new LinkedList<TreeParent>();
                                }
                                selectionParents.add(parent);
                            }
                        }
                    }
                }
            }
            if (selectionParents != null) {
                for (TreeParent parent : selectionParents) {
                    for (TreeObject child : parent.getChildren()) {
                        if (child instanceof IPermissionHolderNode) {
                            IPermissionHolderNode node = (IPermissionHolderNode) child;
                            if ((node.getPermissionHolder() != null) && isPermissionHolder.apply(node, searchStr)) {
                                // We found the selected object... Yay
                                return node;
                            }
                        }
                    }
                }
            }
            TreeObject[] roleNodes = ourRoot.getChildren();
            if (roleNodes != null) {
                for (TreeObject obj : roleNodes) {
                    if (obj instanceof IPermissionHolderNode) {
                        IPermissionHolderNode node = (IPermissionHolderNode) obj;
                        if ((node.getPermissionHolder() != null) && isPermissionHolder.apply(node, searchStr)) {
                            // We found the selected object... Yay
                            return node;
                        }
                    }
                }
            }

            // Search for the object in the list of expanded objects
            for (Object expandedObj : treeViewer.getExpandedElements()) {
                if (expandedObj instanceof TreeParent) {
                    TreeParent parent = (TreeParent) expandedObj;
                    if (parent.hasChildren()) {
                        for (TreeObject obj : parent.getChildren()) {
                            if (obj instanceof IPermissionHolderNode) {
                                IPermissionHolderNode node = (IPermissionHolderNode) obj;
                                if ((node.getPermissionHolder() != null) && isPermissionHolder.apply(node, searchStr)) {
                                    // We found the selected object... Yay
                                    return node;
                                }
                            }
                        }
                    }
                }
            }
            // Didn't find the object in the list of expanded objects
            // Search the top level roots
            for (Object expandedObj : ourRoot.getChildren()) {
                if (expandedObj instanceof TreeParent) {
                    TreeParent parent = (TreeParent) expandedObj;
                    if (parent.hasChildren()) {
                        for (TreeObject obj : parent.getChildren()) {
                            if (obj instanceof IPermissionHolderNode) {
                                IPermissionHolderNode node = (IPermissionHolderNode) obj;
                                if ((node.getPermissionHolder() != null) && isPermissionHolder.apply(node, searchStr)) {
                                    // We found the selected object... Yay
                                    return node;
                                }
                            }
                        }
                    }
                }
            }
            return null;
        }

    }

    /**
     * Sets the currently selected tree item.
     * 
     * @param holderID
     *            The currently selected tree item
     */
    public void setSelectedHolder(final String holderID) {
        // Until both the viewer and a tree exist, the ID is kept and applied by the next
        // setTreeRoot.
        if ((treeViewer == null) || (ourRoot == null)) {
            initialSelection = holderID;
            return;
        }
        IPermissionHolderNode permNode = findSelectionObject(holderID, this::isHolder);
        if (permNode != null) {
            treeViewer.setSelection(new StructuredSelection(permNode), true);
        }
        // Clear the pending initial Selection since we don't need it anymore.
        initialSelection = null;
    }

    /**
     * This is an exact, case-sensitive ID match, and nodes with a null holder ID never match.
     * holderID is non-null because findSelectionObject returns early on null.
     */
    private Boolean isHolder(IPermissionHolderNode node, String holderID) {
        String id = node.getPermissionHolder().getHolderID();
        if ((id != null) && holderID.equals(id)) {
            return true;
        }
        return false;
    }

    /**
     * Sets the currently selected tree item.
     * 
     * @param selectedHolder
     *            The user to be selected.
     */
    public void setSelectedHolder(IPermissionHolder selectedHolder) {
        ISelection selection = null;
        if (selectedHolder != null) {
            // This matches by display name, not ID, so the first node found with an equal name is
            // selected. Grouping roles with null IDs can match too.
            IPermissionHolderNode permNode = findSelectionObject(selectedHolder.getDisplayName(), (node, displayName) -> {
                final String name = node.getPermissionHolder().getDisplayName();
                if ((name != null) && (displayName).equals(name)) {
                    return true;
                }
                return false;
            });
            if (permNode != null) {
                selection = new StructuredSelection(permNode);
            }
        }
        // A null holder, or one with no matching node, passes a null selection.
        treeViewer.setSelection(selection, true);
    }

    /**
     * Gets the tree viewer
     * 
     * @return The tree viewer that the user tree is created with.
     */
    public TreeViewer getTreeViewer() {
        return treeViewer;
    }

    /**
     * Builds the user tree from the permission administration service
     * 
     * @param adminService
     *            The permission admin service to use.
     */
    public void buildFromPermissionsAdmin(IPermissionsAdministration adminService) {
        if (adminService != null) {
            // With ignoreUsers set, no user nodes and no "All Users" role are built. Configurable
            // IDs that match no role then all land under "Missing Users".
            IUser[] users = ignoreUsers ? null : adminService.getAllUsers(null);
            buildTree(adminService.getAllRoles(null), users, adminService.getConfigurableUserList(), true);
        }
    }

    /**
     * Gets the root object of the tree or null if it isn't built yet.
     *
     * @return The root TreeParent that is being displayed.
     */
    public TreeParent getTreeRoot() {
        return ourRoot;
    }

    /**
     * Sets the root object of the tree
     * 
     * @param ourRoot
     *            The tree root.
     */
    public void setTreeRoot(TreeParent ourRoot) {
        // Once the viewer's tree is disposed the new root is ignored, and the previous root stays
        // in ourRoot.
        if ((treeViewer != null) && (treeViewer.getTree().isDisposed())) {
            return;
        }
        this.ourRoot = ourRoot;
        if (ourRoot != null && treeViewer != null) {
            // Expanded paths and selection are read before setInput and reapplied after it, so a
            // rebuild does not collapse the tree or lose the selection. Reapplying them relies on
            // the new nodes' equals matching the old ones.
            TreePath[] paths = treeViewer.getExpandedTreePaths();
            ISelection selection = treeViewer.getSelection();

            treeViewer.setInput(ourRoot);
            // If we have an pending selected item.
            if (initialSelection != null) {
                IPermissionHolderNode permNode = findSelectionObject(initialSelection, this::isHolder);
                if (permNode != null) {
                    selection = new StructuredSelection(permNode);
                }
                initialSelection = null;
            }
            treeViewer.setExpandedTreePaths(paths);
            treeViewer.setSelection(selection);
        }
    }

    /**
     * Trees must be built on the UI thread. From any other thread the build is queued with
     * asyncExec on the default display and this returns at once, so the tree is not set yet on
     * return. The queued build is dropped if the viewer was disposed in the meantime.
     */
    public void buildTree(final IRole[] ourRoles, final IUser[] ourUsers, final String[] mustHaveIDs, final boolean agregateUsers) {
        if (Display.getCurrent() == null) {
            Display.getDefault().asyncExec(new Runnable() {

                public void run() {
                    if ((treeViewer != null) && treeViewer.getControl().isDisposed()) {
                        return;
                    }
                    buildTree(ourRoles, ourUsers, mustHaveIDs, agregateUsers);
                }
            });
            return;
        }
        // Gets the list of current userIDs that will be added to the tree. This is used to help fill in "missing" users
        Set<String> existingUsers = null;
        // IDs are tracked only when mustHaveIDs is given. Role IDs are collected too, so an ID
        // that names a role is never reported missing.
        if (mustHaveIDs != null) {
            existingUsers = new HashSet<String>();
        }
        IRole allUserRole = null;
        // A new root is built each time. This local shadows the field until setTreeRoot installs
        // it.
        TreeParent ourRoot = new TreeParent() {
            public String getDisplayName() {
                return "Users";
            }
        };
        if (ourRoles != null) {
            for (IRole role : ourRoles) {
                if (role != null) {
                    ourRoot.addChild(createRoleNode(role));
                    if (existingUsers != null) {
                        if (role.getHolderID() != null) {
                            existingUsers.add(role.getHolderID());
                        }
                    }
                }
            }
        }

        if (ourUsers != null) {
            if (agregateUsers) {
                // This is a grouping role with a null holder ID, which the sorter and both filters
                // treat as a group. Its users are the same array that was passed in.
                allUserRole = new IRole() {
                    public String getHolderID() {
                        return null;
                    }

                    public String getHolderName() {
                        return null;
                    }

                    public IUser[] getUsers() {
                        return ourUsers;
                    }

                    public String getDisplayName() {
                        return "All Users";
                    }

                    public IPermissions getPermissions() {
                        return null;
                    }

                    public boolean isActive() {
                        return true;
                    }

                    public boolean isConfigurable() {
                        return false;
                    }

                    public boolean isLDAP() {
                        return false;
                    }
                };
                ourRoot.addChild(createRoleNode(allUserRole));
                for (IUser user : ourUsers) {
                    if (user != null) {
                        // When users are aggregated, only users whose holder ID starts with "@"
                        // also get their own top-level node. All other users appear only under
                        // "All Users".
                        if (user.getHolderID() != null && user.getHolderID().startsWith("@")) {
                            ourRoot.addChild(new UserNode(user));
                        }
                        if (existingUsers != null) {
                            if (user.getHolderID() != null) {
                                existingUsers.add(user.getHolderID());
                            }
                        }
                    }
                }
            } else {
                for (IUser user : ourUsers) {
                    if (user != null) {
                        ourRoot.addChild(new UserNode(user));
                        if (existingUsers != null) {
                            if (user.getHolderID() != null) {
                                existingUsers.add(user.getHolderID());
                            }
                        }

                    }
                }
            }
        }
        // Every non-null ID in mustHaveIDs that matches no role or user becomes a placeholder
        // under "Missing Users". With mustHaveIDs {"r1","u1","x"}, a role "r1" and a user "u1",
        // only "x" is added. An ID listed twice yields two placeholders, since placeholders are
        // not added to existingUsers.
        if (existingUsers != null) {
            // Build a list of 'missing' users and adds them as a "missing users role"
            Collection<IUser> userList = new LinkedList<IUser>();
            for (String holderID : mustHaveIDs) {
                if ((holderID != null) && !existingUsers.contains(holderID)) {
                    // We have a missing user with no correcsponding role
                    // we add it
                    User user = new User();
                    // The placeholder is inactive but configurable, so UserTreeConfigurableFilter
                    // still shows it. Its display name is its holder ID.
                    user.setActive(false);
                    user.setConfigurable(true);
                    user.setHolderID(holderID);
                    user.setDisplayName(holderID);
                    user.setRoles(null);
                    user.setPermissions(null);
                    // Add it
                    userList.add(user);
                }
            }
            // The "Missing Users" role is added only when at least one ID is missing.
            if (!userList.isEmpty()) {
                final IUser[] userArray = userList.toArray(new IUser[userList.size()]);
                IRole missingUsersRole = new IRole() {
                    public String getHolderID() {
                        return null;
                    }

                    public String getHolderName() {
                        return null;
                    }

                    public IUser[] getUsers() {
                        return userArray;
                    }

                    public String getDisplayName() {
                        return "Missing Users";
                    }

                    public IPermissions getPermissions() {
                        return null;
                    }

                    public boolean isActive() {
                        return true;
                    }

                    public boolean isConfigurable() {
                        return false;
                    }

                    public boolean isLDAP() {
                        return false;
                    }
                };
                ourRoot.addChild(createRoleNode(missingUsersRole));

            }
        }
        setTreeRoot(ourRoot);
    }

    /**
     * Sets the filter for controlling what holders are visible.
     * 
     * @param holderIDs
     *            List of holderIDs to allow, or null for not applying any filters
     */
    public void setVisibleHolders(Collection<String> holderIDs) {
        // The collection is kept by reference, so later changes to it apply at the next refresh.
        // If the viewer does not exist yet, the filter reads this field once it is created.
        visibleHolderIDs = holderIDs;
        if ((treeViewer != null) && (!treeViewer.getControl().isDisposed())) {
            treeViewer.refresh();
        }
    }

    /**
     * Clears all filters
     */
    public void clearVisibleHolders() {
        visibleHolderIDs = null;
        if ((treeViewer != null) && (!treeViewer.getControl().isDisposed())) {
            treeViewer.refresh();
        }
    }

    /**
     * Tell the tree to ignore users when building the tree.
     * 
     * @param ignore
     *            True if you don't want users in the tree.
     */
    public void setIgnoreUsers(boolean ignore) {
        // This only affects later buildFromPermissionsAdmin calls. Direct buildTree calls build
        // whatever users they are given.
        this.ignoreUsers = ignore;
    }

    /**
     * Enables/Disables the user tree
     * 
     * @param state
     *            True if enabling, false if disabling
     */
    public void setEnabled(boolean state) {
        if ((treeViewer != null) && (!treeViewer.getControl().isDisposed())) {
            treeViewer.getControl().setEnabled(state);
        }
    }

    /**
     * A method for creating new RoleNodes. To allow for "SuperRoles" or "SuperUserNodes"
     * 
     * @param role
     *            The role we are putting into a node.
     * @return A new role node
     */
    protected RoleNode createRoleNode(IRole role) {
        return new RoleNode(role);
    }
}
