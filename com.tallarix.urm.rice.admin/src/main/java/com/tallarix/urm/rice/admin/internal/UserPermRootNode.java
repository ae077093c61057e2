/*
 * Extends a device tree index with nodes for explicit permissions whose objects the device tree
 * does not contain. For each such object it rebuilds the chain of parent objects under a "Missing
 * Devices" branch. Population waits for the device index's quick pass, through a one-shot observer
 * or at once if it is already done. Lookups check the device index first and then these extra
 * nodes. The root shown is a synthetic parent holding the device root and the missing branch, or
 * just the device root when nothing was added.
 */
package com.tallarix.urm.rice.admin.internal;

import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.rice.dashboardsuite.tree.TreeParent;
import com.tallarix.rice.dashboardsuite.util.IImageDescriptorProvider;
import com.tallarix.urm.core.admin.IPermissionsAdministration;
import com.tallarix.urm.core.permission.IPermissionObject;
import com.tallarix.urm.core.permission.IPermissions;
import com.tallarix.urm.core.permission.PermissionProperty;
import com.tallarix.urm.rice.admin.URMAdminActivator;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jface.resource.ImageDescriptor;

public class UserPermRootNode extends AbstractRootNodeInfo {

    /**
     * Extra nodes built by reverseBuild, keyed by object identifier; cleared at the start of each
     * populate.
     */
    private Map<String,PermissionsObjectNode> nodes=new ConcurrentHashMap<String, PermissionsObjectNode>();

    /**
     * Null when no extra nodes exist, which makes getRootNode fall back to the device root.
     */
    private TreeObject myRoot=null;

    private RootNodeInfo deviceRoot;

    private IPermissions permissions;

    private IPermissionsAdministration permAdmin;

    private boolean initialized=false;

    private boolean isClosed=false;

    public UserPermRootNode(IPermissionsAdministration permAdmin, RootNodeInfo rootNodeInfo,IPermissions permissions) {
        this.permAdmin=permAdmin;
        this.permissions=permissions;
        this.deviceRoot=rootNodeInfo;
        boolean doInit=false;
        // Locks the same monitor that complete uses to set elementsPopulated. The flag check and
        // addObserver therefore cannot straddle the quick pass finishing, and complete's later
        // notification reaches the observer.
        synchronized(deviceRoot) {
            if(!deviceRoot.isPopulationComplete()) {
                deviceRoot.addObserver(new Observer() {

                    @Override
                    public void update(Observable observable, Object data) {
                        // Runs on whichever thread notifies, normally the device worker. Closing
                        // the device index also notifies, but the isClosed check stops population
                        // then. The observer removes itself, so the full-pass notification does
                        // not repopulate.
                        if(deviceRoot.isPopulationComplete()&&!deviceRoot.isClosed()) {
                            observable.deleteObserver(this);
                            doPopulate();
                        }
                    }
                });
            } else {
                doInit=true;
            }
        }
        if(doInit) {
            doPopulate();
        }
    }

    @Override
    public synchronized void close() {
        isClosed=true;
    }

    @Override
    public PermissionsObjectNode contains(String objectID) {
        // May block until the device index's quick pass is done.
        PermissionsObjectNode ret=deviceRoot.contains(objectID);
        if(ret!=null) {
            return ret;
        }
        return nodes.get(objectID);
    }

    @Override
    public PermissionsObjectNode getEntry(String objectID) {
        PermissionsObjectNode ret=deviceRoot.getEntry(objectID);
        if(ret!=null) {
            return ret;
        }
        return nodes.get(objectID);
    }

    @Override
    public Set<String> getObjectIDs() {
        // A LinkedHashSet drops IDs found in both sources and lists device IDs first.
        Set<String> retSet=new LinkedHashSet<String>();
        retSet.addAll(deviceRoot.getObjectIDs());
        retSet.addAll(nodes.keySet());
        return retSet;
    }

    @Override
    public TreeObject getRootNode() {
        if(myRoot!=null) {
            return myRoot;
        }
        return deviceRoot.getRootNode();
    }

    @Override
    public boolean isPopulationComplete() {
        return initialized;
    }

    @Override
    public boolean isNewCheckComplete() {
        if(deviceRoot!=null&&deviceRoot.isNewCheckComplete()) {
            return true;
        }
        return false;
    }

    protected void doPopulate() {
        synchronized(this) {
            // With no permissions or after close, population counts as finished with no extra
            // root, and observers are not notified.
            if(permissions==null||isClosed) {
                //nothing to do
                initialized=true;
                myRoot=null;
                return;
            }
        }
        nodes.clear();
        TreeParent newRoot=new TreeParent() {
                @Override
                public String getDisplayName() {
                    return "User Permissions";
                }
             };
        TreeParent missingRoot=new OtherDevicesTreeNode();
        for(PermissionProperty prop:permissions.getPermissions()) {
            // Only explicit properties are considered. By this point the device quick pass is
            // complete, so this contains call does not wait.
            if(prop!=null&&prop.isExplicit()&&deviceRoot.contains(prop.getObjectID())==null) {
                reverseBuild(missingRoot,prop.getObjectID());
            }
        }
        synchronized(this) {
            // Closed while building: the result is discarded, initialized stays false and
            // observers are not told.
            if(isClosed) {
                return;
            }
            if(nodes.isEmpty()) {
                myRoot=null;
            } else {
                newRoot.addChild(deviceRoot.getRootNode(),false);
                newRoot.addChild(missingRoot, false);
                myRoot=newRoot;
            }
        }
        initialized=true;
        setChanged();
        notifyObservers();
    }

    /**
     * Returns the TreeParent that the caller should attach a child to. For an unknown object X
     * with an unknown parent P, it creates X's node, recurses to create P's node, and P's null
     * parent ID returns missingRoot. P is added under missingRoot, X under P, and X's node is
     * returned. If an ID cannot be resolved, its descendants hang directly under missingRoot.
     * Ancestors are looked up only in this object's own nodes, not in the device tree.
     */
    protected TreeParent reverseBuild(TreeParent missingRoot,String objectID) {
        if(objectID==null) {
            return missingRoot;
        }
        PermissionsObjectNode existing=nodes.get(objectID);
        if(existing==null) {
            IPermissionObject obj=permAdmin.getPermissionObject(objectID);
            if(obj!=null) {
                PermissionsObjectNode pon=new PermissionsObjectNode(obj, false);
                // Registered before recursing, so a later call for the same ID returns this node
                // instead of building it again.
                nodes.put(obj.getObjectIdentifier(),pon);
                TreeParent parent=reverseBuild(missingRoot, PermissionProperty.getParentID(objectID));
                parent.addChild(pon);
                return pon;
            }
            return missingRoot;
        }
        return existing;
    }

    /**
     * Branch that holds the rebuilt chains for objects not found in the device tree.
     */
    protected class OtherDevicesTreeNode extends TreeParent implements IImageDescriptorProvider {

        @Override
        public String getDisplayName() {
            return "Missing Devices";
        }

        @Override
        public ImageDescriptor getImageDescriptor(int size) {
            return URMAdminActivator.imageDescriptorFromPlugin("com.tallarix.urm.rice.admin",
                    "/icons/form_16.png");
        }
    }

    /**
     * @return true if this object has been closed.
     */
    @Override
    public boolean isClosed() {
        return isClosed;
    }
}
