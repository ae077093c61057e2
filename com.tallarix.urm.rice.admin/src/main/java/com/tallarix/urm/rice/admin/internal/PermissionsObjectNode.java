/*
 * Wraps a permission object, and optionally the tree object it was found through, as a tree node
 * whose children load lazily. Each call to getChildren, hasChildren or getChildList first runs
 * quickInit, which fills the node once from the tree object's children and, when asked, from the
 * permission object's own child objects. fullInit adds the permission-object pass and then walks
 * the subtree, fully initialising each nested node under that node's own mutex. Static helpers
 * turn arbitrary tree objects into this structure: they lift permission-bearing descendants out of
 * plain categories and insert category nodes named after parent IDs, reused through a shared map.
 * The NoWait queries answer from completed state or a caller-supplied default rather than starting
 * any loading.
 */
package com.tallarix.urm.rice.admin.internal;

import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.rice.dashboardsuite.tree.TreeParent;
import com.tallarix.rice.dashboardsuite.util.IImageDescriptorProvider;
import com.tallarix.urm.core.permission.IMultipleSourceService;
import com.tallarix.urm.core.permission.IPermissionObject;
import com.tallarix.urm.core.permission.IPermissionServiceCache;
import com.tallarix.urm.core.util.IDataSourceProvider;
import com.tallarix.urm.core.util.IPermissionSource;
import com.tallarix.urm.core.util.IProgressWithCancel;
import com.tallarix.urm.rice.admin.URMAdminActivator;
import com.tallarix.urm.rice.admin.prodtree.IDisplayTreeObject;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;

@SuppressWarnings({"restriction", "rawtypes", "unchecked"})
public class PermissionsObjectNode extends TreeParent implements IImageDescriptorProvider {
    
    // Depth-first, pre-order search that returns the first PermissionsObjectNode whose permission
    // object identifier equals objectIdentifier, or null for a null argument or no match.
    // hasChildren and getChildren on a PermissionsObjectNode run quickInit, so the search loads
    // the tree-object children of each such node it visits.
    public static PermissionsObjectNode findFirstAtOrBelow(TreeObject node, String objectIdentifier) {
        
        if(node == null || objectIdentifier == null)
            return null;
        
        if(node instanceof PermissionsObjectNode && objectIdentifier.equals(((PermissionsObjectNode)node).getPermissionObject().getObjectIdentifier()))
            return (PermissionsObjectNode)node;
        
        if(node instanceof TreeParent && ((TreeParent)node).hasChildren()) {
            for(TreeObject child : ((TreeParent)node).getChildren()) {
                // Siblings are searched in getChildren order, so when identifiers are duplicated
                // the earliest branch wins.
                PermissionsObjectNode foundNode = PermissionsObjectNode.findFirstAtOrBelow(child, objectIdentifier);
                if(foundNode != null)
                    return foundNode;
            }
            return null;
        } else
            return null;
    }
    
    // Hangs nodeToCheck under a category node for its parent ID when that ID differs from
    // eventualParentID and contains it as a substring; when eventualParentID is null, any non-null
    // ID qualifies. It returns the topmost node reached, or nodeToCheck unchanged when the ID does
    // not qualify. Example: eventualParentID "A" with parent ID "A.B" creates or reuses the
    // category node for "A.B", then repeats the check on that category node. Nodes in
    // additionalParentMap are reused, so siblings that share a parent ID end up under one category
    // node.
    public static PermissionsObjectNode checkForAdditionalParents(String eventualParentID, PermissionsObjectNode nodeToCheck, Map<String, PermissionsObjectNode> additionalParentMap) {
        
        if(nodeToCheck == null)
            return null;
        
        String nodeParentID = nodeToCheck.getPermissionObject().getParentID();
        if(nodeParentID != null && ! nodeParentID.equals(eventualParentID) && (eventualParentID == null || nodeParentID.contains(eventualParentID))) {
            //TODO check for AcknowledgeParentNode etc in system
            PermissionsObjectNode parentNode = additionalParentMap.get(nodeParentID);
            if(parentNode != null) {
                // The argument is statically a PermissionsObjectNode, so this resolves to the
                // protected overload, which skips a permission object that parent already holds.
                parentNode.addChild(nodeToCheck);
                return parentNode;
            } else {
                CategoryRootNode catObj = new CategoryRootNode(nodeParentID, nodeParentID);
                // initChildren is false, so the category node never loads children of its own; it
                // holds only what is added to it here.
                parentNode = new PermissionsObjectNode(catObj, false);
                parentNode.addChild(nodeToCheck);
                additionalParentMap.put(nodeParentID, parentNode);
                // Recursing on the new category builds one level per call for a chain of nested
                // parent IDs, until an ID no longer qualifies.
                return checkForAdditionalParents(eventualParentID, parentNode, additionalParentMap);
            }
        } else
            return nodeToCheck;
        
    }
    
    // Converts a tree object into the node that should stand for it under parentID. When obj
    // adapts to or is a permission object, the result is a PermissionsObjectNode, possibly placed
    // under generated category nodes; otherwise it is an AcknowledgeGenericWrapperNode around obj
    // that holds the converted descendants. Returns null for null input, for an IDisplayTreeObject
    // hidden from the tree, or for a subtree that yields no node. additionalParentMap is created
    // when null and passed down, so every level of one build shares the same category nodes.
    public static TreeObject checkAndCreateHierarchy(String parentID, TreeObject obj, Map<String, PermissionsObjectNode> additionalParentMap) {
        
        if(obj == null)
            return null;
        
        if(obj instanceof IDisplayTreeObject && ! ((IDisplayTreeObject)obj).displayInTree()) {
            return null;
        }
        
        // The adapter is tried first; a direct IPermissionObject implementation is used only when
        // no adapter is offered.
        IPermissionObject permObj = obj.getAdapter(IPermissionObject.class);
        
        if(permObj != null) {
            //This is for the case where the perm object is the main driver
            if(additionalParentMap == null)
                additionalParentMap = new HashMap<String, PermissionsObjectNode>();
            return checkForAdditionalParents(parentID, new PermissionsObjectNode(obj, permObj), additionalParentMap);
        } else if(obj instanceof IPermissionObject) {
            //This is for the case where the tree object is actually one and the same to the perm object
            if(additionalParentMap == null)
                additionalParentMap = new HashMap<String, PermissionsObjectNode>();
            return checkForAdditionalParents(parentID, new PermissionsObjectNode(obj, (IPermissionObject)obj), additionalParentMap);
        } else {

            // Created only when the first child yields a node, so a category with nothing
            // permission-related below it returns null instead of an empty wrapper.
            AcknowledgeGenericWrapperNode retNode = null;

            if(obj instanceof TreeParent && ((TreeParent)obj).hasChildren()) {
                
                //This is to grab all permissionobjects used further down in this hierarchy
                if(additionalParentMap == null)
                    additionalParentMap = new HashMap<String, PermissionsObjectNode>();
                
                //Children without a permission object are processed in a second pass
                Collection<TreeObject> checkLater = new LinkedList<TreeObject>();
                
                // The first pass handles children that carry a permission object, so their nodes
                // and category nodes enter the shared map before the plain children are searched
                // in the second pass.
                for(TreeObject subObject : ((TreeParent)obj).getChildren()) {
                    
                    IPermissionObject childPermObj = subObject.getAdapter(IPermissionObject.class);
                    
                    //This is for the case where the tree object is actually one and the same to the perm object
                    //Above we check if the children need processing so do the same here
                    if(permObj == null && subObject instanceof IPermissionObject)
                        childPermObj = (IPermissionObject)subObject;
                    
                    if(childPermObj != null) {
                        //TODO this is too complicated, also requires c&p from above
                        TreeObject subObjectResult = checkAndCreateHierarchy(parentID, subObject, additionalParentMap);
                        if(subObjectResult instanceof PermissionsObjectNode)
                            subObjectResult = checkForAdditionalParents(parentID, (PermissionsObjectNode)subObjectResult, additionalParentMap);
                        // A result that already has a parent is a shared category node attached
                        // earlier in this build, so it is not added a second time.
                        if(subObjectResult != null && subObjectResult.getParent() == null) {
                            if(retNode == null)
                                retNode = new AcknowledgeGenericWrapperNode(obj);
                            // Added without firing a change, since the wrapper has not yet been
                            // returned to any caller.
                            retNode.addChild(subObjectResult, false);
                        }
                    } else {
                        // Plain children may be categories with permission objects further down;
                        // they are converted recursively in the second pass.
                        checkLater.add(subObject);
                    }
                }
                
                //Deal with any children that needed checking in the second pass
                for(TreeObject subObject : checkLater) {
                    TreeObject subObjectResult = checkAndCreateHierarchy(parentID, subObject, additionalParentMap);
                    if(subObjectResult instanceof PermissionsObjectNode)
                        subObjectResult = checkForAdditionalParents(parentID, (PermissionsObjectNode)subObjectResult, additionalParentMap);
                    if(subObjectResult != null && subObjectResult.getParent() == null) {
                        if(retNode == null)
                            retNode = new AcknowledgeGenericWrapperNode(obj);
                        retNode.addChild(subObjectResult, false);
                    }
                }
            }
            // Null when obj has no children or when none of them yielded a node.
            return retNode;
        }
    }
    
    
    // Each flag is set as soon as its pass starts, so each pass runs at most once per node, even
    // when it is cancelled part-way.
    private volatile boolean treeObjChecked = false;
    private volatile boolean permObjChecked = false;
    // fullInitMutex guards fullInit and fullInitThread; quickInitMutex guards quickInit, both init
    // passes and quickInitThread. The Thread fields record which thread is initialising, so a
    // re-entrant call from that same thread returns at once instead of waiting on itself.
    private volatile Object fullInitMutex = new Object();
    private volatile Object quickInitMutex = new Object();
    private volatile Thread quickInitThread = null;
    private volatile boolean fullInitComplete = false;
    private volatile Thread fullInitThread = null;
    // Set when a child's permission object names a parent ID other than this node's identifier, or
    // when a child that is not a PermissionsObjectNode is added through the overriding addChild.
    // isChildrenAcknowledgedNoWait then asks the children instead of this permission object.
    private boolean notHierarchal = false;

    // Set when initChildren is false; such a node never loads children from its tree or permission
    // object and holds only children added to it directly.
    private boolean skipInit = false;
    
    // Caches the settings lookup; it is computed on the first call and never refreshed.
    private boolean containsSettingsCached = false;
    private boolean containsSettings = false;
    
    private TreeObject treeObject;
    private IPermissionObject permObj;
    // Maps an object identifier to the permission objects added under it. Set membership uses the
    // objects' own equals, so distinct objects that share an identifier are kept apart. Created
    // lazily by the protected addChild.
    private Map<String, HashSet<IPermissionObject>> childPermissions;
    
    public PermissionsObjectNode(IPermissionObject permObj) {
        this(null, permObj);
    }
    
    public PermissionsObjectNode(IPermissionObject permObj, boolean initChildren) {
        this(null, permObj, initChildren);
    }
    
    public PermissionsObjectNode(TreeObject treeObject, IPermissionObject permObj) {
        this(treeObject, permObj, true);
    }
    
    // No children are loaded here; loading waits for the first quickInit.
    public PermissionsObjectNode(TreeObject treeObject, IPermissionObject permObj, boolean initChildren) {
        skipInit = ! initChildren;
        
        this.treeObject = treeObject;
        this.permObj = permObj;
    }
    
    public boolean isInitialised() {
        return fullInitComplete;
    }
    
    // Runs both quickInit passes and then doInit over the subtree, once per node across threads. A
    // thread that arrives while another is initialising waits on fullInitMutex until that thread
    // finishes or pm is cancelled. An interrupt ends the wait early and is not re-raised.
    public void fullInit(IProgressWithCancel pm) {
        synchronized (fullInitMutex) {
            
            if(fullInitThread == Thread.currentThread())
                return; //Just ensures we cannot deadlock ourselves
            
            try {
                //NOT complete, so some other thread is probably in the process of doing it
                //we will wait for that thread to complete
                while(fullInitThread != null && isAbleToContinue(pm))
                    fullInitMutex.wait();
            } catch (InterruptedException e) {
            }
            
            if(fullInitComplete) {
                fullInitMutex.notifyAll();
                return;
            }
            
            fullInitThread = Thread.currentThread();
            
            try {
                //We are now the only thread currently compiling this node
                quickInit(true, true, pm);
                
                // doInit must follow quickInit so that the permission-object children are present
                // before the subtree is walked.
                doInit(this, pm);
                fullInitComplete = true;
            } finally {
                // Also after a runtime exception, so that waiting threads are not left waiting.
                fullInitThread = null;
                fullInitMutex.notifyAll();
            }
        }
    }
    
    // Walks the subtree depth-first and calls fireChange for each PermissionsObjectNode whose
    // permission object is not acknowledged. Nested PermissionsObjectNode children go to their own
    // fullInit, which takes their own mutex and walks their subtree; other tree objects are walked
    // here. Stops as soon as pm reports cancellation.
    private void doInit(TreeObject thisObject, IProgressWithCancel pm) {
        
        if(! isAbleToContinue(pm))
            return;
        
        if(thisObject instanceof PermissionsObjectNode && ! ((PermissionsObjectNode)thisObject).getPermissionObject().isAcknowledged()) {
            fireChange(thisObject);
        }
        
        if(thisObject instanceof TreeParent) {
            for(TreeObject child : ((TreeParent)thisObject).getChildren()) {
                if(! isAbleToContinue(pm))
                    return;
                
                if(child instanceof PermissionsObjectNode)
                    ((PermissionsObjectNode)child).fullInit(pm);
                else
                    doInit(child, pm);
            }
        }
    }
    
    // A null monitor never cancels.
    private boolean isAbleToContinue(IProgressWithCancel pm) {
        
        if(pm != null && pm.isCanceled())
            return false;
        
        return true;
    }
    
    // Loads children from the tree object, the permission object or both, as requested, at most
    // once each. A call of (true, false) is the lazy load behind getChildren and hasChildren.
    // Example: after an earlier (true, false) call, a (true, true) call skips the tree pass
    // because treeObjChecked is set, and runs only the permission pass. An interrupt or
    // cancellation ends the wait without raising anything.
    public void quickInit(boolean includeTreeObj, boolean includePermObj, IProgressWithCancel pm) {
        synchronized (quickInitMutex) {
            
            if(quickInitThread == Thread.currentThread())
                return; //Just ensures we cannot deadlock ourselves
            
            try {
                
                //We are being either asked to wait for other threads to complete, or we were called again in a separate thread to deal with the other object
                //either way, we need to wait
                while(quickInitThread != null && isAbleToContinue(pm))
                    quickInitMutex.wait();
                
            } catch (InterruptedException e) {
            }
            
            // A pass that was not requested counts as done, so work is skipped only when every
            // requested pass has already run.
            if((treeObjChecked || ! includeTreeObj) && (permObjChecked || ! includePermObj)) {
                //Already done whatever we needed to do
                quickInitMutex.notifyAll();
                return;
            }
            
            quickInitThread = Thread.currentThread();
            
            try {
                //We are now the only thread currently compiling this node
                if(includeTreeObj)
                    initFromTreeObject(pm);
                
                if(includePermObj)
                    initFromPermObject(pm);
            } finally {
                // Also after a runtime exception, so that later callers are not left waiting.
                quickInitThread = null;
                quickInitMutex.notifyAll();
            }
        }
    }
    
    // Adds a node for each non-null child of a TreeParent tree object through checkAndAddNode. The
    // flag is set before the loop, so a cancelled pass is not resumed later. When called from
    // quickInit, nested addChild calls run quickInit on this node again and return at once,
    // because this thread is recorded in quickInitThread.
    protected void initFromTreeObject(IProgressWithCancel pm) {
        
        if(skipInit)
            return;
        
        synchronized (quickInitMutex) {
            if(treeObjChecked)
                return;
            treeObjChecked = true;
            
            if(skipInit)
                return;
            
            if(treeObject != null && treeObject instanceof TreeParent) {
                TreeObject[] children = ((TreeParent)treeObject).getChildren();
                if(children != null) {
                    for(TreeObject obj : children) {
                        if(! isAbleToContinue(pm))
                            return;
                        if(obj != null)
                            checkAndAddNode(obj);
                    }
                }
            }
        }
    }
    
    // Adds a PermissionsObjectNode for each non-null child permission object through
    // checkAndAddNode. The flag is set before skipInit is checked, so a node built with
    // initChildren false counts this pass as done.
    protected void initFromPermObject(IProgressWithCancel pm) {
        synchronized (quickInitMutex) {
            if(permObjChecked)
                return;
            permObjChecked = true;
            
            if(skipInit)
                return;
            
            if(permObj.hasChildObjects()) {
                IPermissionObject[] children = permObj.getChildObjects();
                if(children != null) {
                    for(IPermissionObject child : children) {
                        if(! isAbleToContinue(pm))
                            return;
                        if(child != null)
                            checkAndAddNode(child);
                    }
                }
            }
        }
    }
    
    // Reports acknowledgement only after fullInit has completed; before that the caller's default
    // is returned, so nothing loads or waits.
    public boolean isAcknowledgedNoWait(boolean defaultAnswer) {
        if(isInitialised())
            return permObj.isAcknowledged();
        return defaultAnswer;
    }
    
    // Returns false if this node is not acknowledged, which includes an uninitialised node given a
    // false default. If the node skipped loading, is not fully initialised, or has children from
    // other parents, it asks its existing children, read through super.getChildren so no lazy load
    // starts, and returns the default when none of them answers false. Otherwise the permission
    // object answers for its whole subtree.
    public boolean isChildrenAcknowledgedNoWait(boolean defaultAnswer) {
        if(! isAcknowledgedNoWait(defaultAnswer))
            return false;
        if((skipInit || ! fullInitComplete || notHierarchal))
            for(TreeObject obj : super.getChildren()) {
                if(obj instanceof PermissionsObjectNode) {                    
                    if(! ((PermissionsObjectNode)obj).isChildrenAcknowledgedNoWait(defaultAnswer))
                        return false;
                } else if(obj instanceof AcknowledgeGenericWrapperNode && ! ((AcknowledgeGenericWrapperNode)obj).isChildrenAcknowledgedNoWait(defaultAnswer))
                    return false;
            }
        else
            return permObj.isChildrenAcknowledged();
        return defaultAnswer;
    }
    
    // The permObj parameter shadows the field here. A child matched by identifier only has its
    // tree object replaced and keeps its current children; when there is no match, a new node is
    // added through the protected overload.
    protected void checkAndUpdate(TreeObject obj, IPermissionObject permObj) {
        boolean alreadyAdded = false;
        for(TreeObject childObj : getChildren()) {
            if(childObj instanceof PermissionsObjectNode) {
                PermissionsObjectNode poNode = (PermissionsObjectNode)childObj;
                if(permObj.getObjectIdentifier().equals(poNode.getPermissionObject().getObjectIdentifier())) {
                    poNode.setTreeObject(obj);
                    alreadyAdded = true;
                    break;
                }
            }
        }
        if(! alreadyAdded)
            addChild(new PermissionsObjectNode(obj, permObj));
    }
    
    // Handles three cases: the tree object adapts to a permission object, is one itself, or is
    // neither. A tree object that is neither is treated as a category and converted with this
    // node's identifier as the expected parent ID and a fresh category map; whatever comes back is
    // added through the overriding addChild.
    protected void checkAndAddNode(TreeObject obj) {
        if(obj == null)
            return;
        IPermissionObject checkPermObj = obj.getAdapter(IPermissionObject.class);
        if(checkPermObj != null)
            checkAndUpdate(obj, checkPermObj);
        else if(obj instanceof IPermissionObject)
            checkAndUpdate(obj, (IPermissionObject)obj);
        else {
            //Almost certainly a generic category. Let's pass on the call to drill down to the nearest IPermissionObject...
            TreeObject returned = checkAndCreateHierarchy(permObj.getObjectIdentifier(), obj, new HashMap<String, PermissionsObjectNode>());
            if(returned != null)
                addChild(returned, false);
        }
    }
    
    // When this exact permission object is already held, the matching child node receives obj as
    // its permission object. Otherwise a new child is added through the overriding two-argument
    // addChild, which applies the enablePermissions check.
    protected void checkAndAddNode(IPermissionObject obj) {
        if(obj == null)
            return;
        if(contains(obj)) {
            addChildIdentifier(obj);
            for(TreeObject childObj : getChildren()) {
                if(childObj instanceof PermissionsObjectNode) {
                    PermissionsObjectNode poNode = (PermissionsObjectNode)childObj;
                    if(obj.getObjectIdentifier().equals(poNode.getPermissionObject().getObjectIdentifier())) {
                        poNode.setPermObject(obj);
                        return;
                    }
                }
            }
        } else
            addChild(new PermissionsObjectNode(obj), false);
    }
    
    // True only when permObj is non-null and an object equal to it is stored under its identifier;
    // a different object with the same identifier does not count.
    public synchronized boolean contains(IPermissionObject permObj) {
        //TODO probably shouldn't be synchronise
        if(childPermissions != null && permObj != null && childPermissions.containsKey(permObj.getObjectIdentifier())) {
            return childPermissions.get(permObj.getObjectIdentifier()).contains(permObj);
        }
        return false;
    }
    
    // Chosen by calls whose argument is statically a PermissionsObjectNode. It skips permission
    // objects already held, registers the child with a CategoryRootNode permission object and in
    // childPermissions, and then calls TreeParent's addChild directly. The overriding addChild,
    // with its enablePermissions check and quickInit, is therefore not run.
    protected synchronized void addChild(PermissionsObjectNode permissionsNode) {
        //TODO probably shouldn't be synchronise
        if(permissionsNode == null)
            return;
        
        IPermissionObject obj = permissionsNode.getPermissionObject();
        
        if(childPermissions == null)
            childPermissions = new HashMap<String, HashSet<IPermissionObject>>();
        
        //Don't add the node if it's already in there...
        if(! contains(obj)) {
            
            if(this.permObj instanceof CategoryRootNode)
                ((CategoryRootNode)this.permObj).addChildObject(obj);
            
            addChildIdentifier(obj);
            
            String parentID = obj.getParentID();
            
            if(! getPermissionObject().getObjectIdentifier().equals(parentID))
                notHierarchal = true;
            
            super.addChild(permissionsNode, false);
        }
    }
    
    // childPermissions must already exist. addChild creates it, and checkAndAddNode reaches this
    // method only when contains has found an entry.
    private void addChildIdentifier(IPermissionObject obj) 
    {
        String identifier = obj.getObjectIdentifier();
        
        if(childPermissions.containsKey(identifier)) {
            HashSet<IPermissionObject> objSet = childPermissions.get(identifier);
            objSet.add(obj);
        } else {
            HashSet<IPermissionObject> objSet = new HashSet<IPermissionObject>();
            objSet.add(obj);
            childPermissions.put(identifier, objSet);
        }
    }

    public IPermissionObject getPermissionObject() {
        return permObj;
    }
    
    // The tree object supplies the name when there is one; otherwise the permission object does.
    public String getDisplayName() {
        return (treeObject != null) ? treeObject.getDisplayName() : permObj.getDisplayName();
    }
    
    // size is not used; every provider is asked for size 16. Only the first applicable source is
    // tried, so a present tree object that offers no provider leads straight to the default icon
    // without consulting the permission object. The form icon marks a permission object that has
    // child objects.
    public ImageDescriptor getImageDescriptor(int size) {

        IImageDescriptorProvider idp;
        
        if(treeObject != null) {
            idp = treeObject.getAdapter(IImageDescriptorProvider.class);
            if(idp != null)
                return idp.getImageDescriptor(16);
        } else if(permObj instanceof IAdaptable) {
            idp = ((IAdaptable)permObj).getAdapter(IImageDescriptorProvider.class);
            if(idp != null)
                return idp.getImageDescriptor(16);
        } else if(permObj instanceof IImageDescriptorProvider) {
            idp = (IImageDescriptorProvider)permObj;
            if(idp != null)
                return idp.getImageDescriptor(16);
        } else if(permObj.hasChildObjects()) {
            return AbstractUIPlugin.imageDescriptorFromPlugin("com.tallarix.urm.rice.admin", "icons/form_16.png");
        }

        //Default icon
        return AbstractUIPlugin.imageDescriptorFromPlugin("com.tallarix.urm.rice.admin", "icons/Motor_mechanic_16.png");
    }

    // Two nodes are equal when their identifiers match and their parents are the same object, both
    // null, or equal by equals, which recurses up the tree while the parents are
    // PermissionsObjectNodes. Equality therefore depends on where a node currently sits in the
    // tree. Any other argument falls back to TreeParent's equals.
    @Override
    public boolean equals(Object obj) {
        if(obj instanceof PermissionsObjectNode) {
            TreeObject myParent = this.getParent(), theirParent = ((TreeObject)obj).getParent();
            boolean parentsEqual = false;
            if(myParent == theirParent)
                parentsEqual = true;
            else {
                if(myParent == null && theirParent != null)
                    return false;
                else if(myParent != null && theirParent == null)
                    return false;
                else
                    parentsEqual = myParent.equals(theirParent);
            }
            if(parentsEqual && permObj.getObjectIdentifier().equals(((PermissionsObjectNode)obj).getPermissionObject().getObjectIdentifier()))
                return true;
            return false;
        } else
            return super.equals(obj);
    }

    // Uses only the identifier, which equal nodes always share, so it stays consistent with
    // equals.
    @Override
    public int hashCode() {
        return permObj.getObjectIdentifier().hashCode();
    }

    // The first call asks the activator's permissions admin about this identifier, passing true,
    // and keeps the answer for the node's lifetime. The cache is not synchronised, so concurrent
    // first calls may each run the query.
    public boolean isContainsSettings() {
        if(! containsSettingsCached) {
            containsSettings = URMAdminActivator.getDefault().getPermissionsAdmin().isContainsSettings(getPermissionObject().getObjectIdentifier(), true);
            containsSettingsCached = true;
        }
        return containsSettings;
    }

    // A caller adapting the node to any type it implements, such as IImageDescriptorProvider, gets
    // the node itself.
    @Override
    public Object getAdapter(Class adapter) {
        if(adapter.isInstance(this))
            return this;
        return super.getAdapter(adapter);
    }

    // Neither resets permObjChecked nor clears children, so children already loaded from the
    // previous permission object remain.
    public void setPermObject(IPermissionObject permObj) {
        this.permObj = permObj;
    }

    public void setTreeObject(TreeObject treeObj) {
        this.treeObject = treeObj;
    }

    // Refuses a child, returning false, when its permission object is an IPermissionServiceCache
    // and the active source's permission source declines to enable it; that service must be an
    // IMultipleSourceService. Otherwise the node is marked non-hierarchical for a child that is
    // not a PermissionsObjectNode or that names another parent ID, and the add goes on to
    // TreeParent.
    @Override
    public boolean addChild(TreeObject child, boolean fireChange) {
        
        IPermissionObject permObj = (child instanceof PermissionsObjectNode) ? ((PermissionsObjectNode)child).getPermissionObject() : null;
        
        if(permObj instanceof IPermissionServiceCache) {
            IMultipleSourceService service = (IMultipleSourceService)((IPermissionServiceCache)permObj).getService();
            IDataSourceProvider provider = service.getActiveSource();
            IPermissionSource permSource = provider.getPermissionSource();
            if(! permSource.enablePermissions(permObj))
                return false;
        }

        // This makes sure tree-object children are loaded first. The same-thread check in
        // quickInit lets this run during initFromTreeObject. It runs before this node's monitor is
        // taken, as quickInit holds its mutex while it adds children under the monitor.
        quickInit(true, false, null);
        
        // contains and the protected addChild hold this same monitor, so flag updates and
        // additions are serialised with them.
        synchronized (this) {
            if(! (child instanceof PermissionsObjectNode))
                notHierarchal = true;
            else {
                IPermissionObject obj = ((PermissionsObjectNode)child).getPermissionObject();
                
                String parentID = obj.getParentID();
                
                if(! getPermissionObject().getObjectIdentifier().equals(parentID))
                    notHierarchal = true;
            }
            
            return super.addChild(child, fireChange);
        }
    }

    // A one-argument add fires a change; an argument that is statically a PermissionsObjectNode
    // resolves to the protected overload instead.
    @Override
    public boolean addChild(TreeObject child) {
        return addChild(child, true);
    }

    // Each child accessor runs the lazy tree-object load first. Permission-object children appear
    // only after fullInit or an explicit quickInit that includes them.
    @Override
    protected List<TreeObject> getChildList() {
        quickInit(true, false, null);
        return super.getChildList();
    }

    @Override
    public TreeObject[] getChildren() {
        quickInit(true, false, null);
        return super.getChildren();
    }

    // Because this also loads, asking hasChildren of an unloaded node can block while another
    // thread is initialising it.
    @Override
    public boolean hasChildren() {
        quickInit(true, false, null);
        return super.hasChildren();
    }
    
}
