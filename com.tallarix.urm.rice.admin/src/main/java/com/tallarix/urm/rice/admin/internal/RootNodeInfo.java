/*
 * Indexes every PermissionsObjectNode in a tree by its object identifier, building the index on a
 * daemon thread in two passes. The quick pass fills the map and quick-inits each node. The full
 * pass then full-inits the nodes. After each pass the worker calls complete, which records
 * progress, wakes blocked callers and notifies observers. Lookups wait in waitForSync until the
 * quick pass has finished or the worker has been cleared. Replacing the root cancels the running
 * worker and starts a new one with a fresh map. The worker reference, the flags and the map are
 * changed under this object's monitor, which is also what waitForSync waits on.
 */
package com.tallarix.urm.rice.admin.internal;

import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.rice.dashboardsuite.tree.TreeParent;
import com.tallarix.urm.core.util.IProgressWithCancel;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class RootNodeInfo extends AbstractRootNodeInfo {

    /**
     * Set by close and never reset here; it does not stop a later setRootNode from starting a new
     * worker.
     */
    private boolean closed=false;

    private volatile TreeObject rootNode;

    /**
     * True once the current worker's quick pass has reported through complete; setRootNode resets
     * it to false for a new root.
     */
    private volatile boolean elementsPopulated;

    /**
     * The worker for the current root, or null after its full pass is reported or after close;
     * waiters stop blocking once this is null.
     */
    private volatile RefreshRunnable populateThread;

    /**
     * Replaced by setRootNode with a ConcurrentHashMap whenever a root is set; only a null root at
     * construction leaves this empty HashMap in place with no worker, so lookups return at once
     * with nothing found.
     */
    private volatile Map<String,PermissionsObjectNode> elements=new HashMap<String, PermissionsObjectNode>();

    public RootNodeInfo(TreeObject root) {
        setRootNode(root);
    }

    @Override
    public boolean isNewCheckComplete() {
        // True only after the quick pass and with the worker gone: either complete cleared it
        // after the full pass, or close cleared it.
        if(elementsPopulated&&populateThread==null) {
            return true;
        }
        return false;
    }

    @Override
    public synchronized boolean isPopulationComplete() {
        return elementsPopulated;
    }

    /**Waits for the population to complete, doesn't return until it has completed
     * or been canceled.  Returns the elements map.
     *
     */
    protected synchronized Map<String,PermissionsObjectNode> waitForSync() {
        if(isPopulationComplete()) {
            return elements;
        } else {
            try {
                // The loop re-checks after each wake-up and also ends when close or complete has
                // removed the worker. If setRootNode swaps in a new worker, waiting continues for
                // that worker.
                while(populateThread!=null&&!elementsPopulated) {
                    wait();
                }
            } catch (InterruptedException ex) {
                // the caller is told, by the flag, that the index may be incomplete
                Thread.currentThread().interrupt();
            }
        }
        // May be partly filled if the wait was interrupted or the worker was closed before its
        // quick pass ended.
        return elements;
    }
    @Override
    public TreeObject getRootNode() {
        return rootNode;
    }

    @Override
    public synchronized void close() {
        closed=true;
        if(populateThread!=null) {
            // The worker only stops at its next cancel check between nodes; a node already being
            // initialised finishes first.
            populateThread.setCanceled();
            populateThread=null;
            // Wakes threads blocked in waitForSync, which stop waiting once populateThread is null.
            notifyAll();
            // Observers hear of the close only if a worker was still running.
            setChanged();
            notifyObservers();
        }
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    public synchronized void setRootNode(TreeObject rootNode) {
        // Compared by reference, so setting the same root again does not restart population.
        if(rootNode!=this.rootNode) {
            if(populateThread!=null) {
                // The old worker may keep running until its next check, but complete ignores it
                // because it no longer matches populateThread.
                populateThread.setCanceled();
            }
            elementsPopulated=false;
            // A new map means any late writes by the cancelled worker go to its old map, not to
            // the index for the new root.
            elements=new ConcurrentHashMap<String, PermissionsObjectNode>();
            this.rootNode=rootNode;
            // The worker fills this same map as it walks, so getEntry can find nodes before the
            // quick pass has finished.
            populateThread=new RefreshRunnable(getRootNode(),elements);
            Thread myThread=new Thread(populateThread);
            myThread.setName("Permissions Tree Refresh Thread");
            // A daemon thread does not keep the JVM alive if population is still running at exit.
            myThread.setDaemon(true);
            myThread.start();
        }
    }

    /**Returns the tree object for the given ID, or null if not found.  This
     * method will block until the initial tree population has completed.
     *
     */
    @Override
    public PermissionsObjectNode contains(String objectID) {
        // Blocks until the quick pass has ended, unlike getEntry, which first tries the partly
        // built map.
        return waitForSync().get(objectID);
    }

    /**Called when the init is complete.  This will at least be called when the quick init
     * completes and then will be called a second time when the complete init completes.
     * <p>
     * Sets the state, notifies observers and/or resets the populateThread to null when
     * appropriate.
     *
     */
    protected void complete(RefreshRunnable runnable) {
        // The decision is made under the lock, but observers are notified after it is released, so
        // their callbacks run without this monitor held.
        boolean notifyObservers=false;
        synchronized(this) {
            // Reports from a replaced or cancelled worker are dropped. For a live worker, the
            // first call (quick done, full not done) sets elementsPopulated, and the second call
            // (both done) also clears populateThread.
            if(populateThread==runnable&&!runnable.isCanceled()) {
                if(runnable.isFullInitFinished()) {
                    populateThread=null;
                    notifyObservers=true;
                }
                if(runnable.isQuickInitFinished()) {
                    elementsPopulated=true;
                    notifyObservers=true;
                }
                elements=runnable.getElements();
                // Wakes threads blocked in waitForSync so they can re-check the flags.
                notifyAll();
            }
        }
        if(notifyObservers)  {
            setChanged();
            notifyObservers();
        }
    }

    /**Returns the PermissionsObjectNode associated with the given ID or null
     * if that node is not found
     *
     */
    @Override
    public PermissionsObjectNode getEntry(String objectID) {
        // Nodes already indexed are returned at once without waiting; only a miss falls through to
        // the blocking lookup.
        synchronized(this) {
            PermissionsObjectNode node=elements.get(objectID);
            if(node!=null) {
                return node;
            }
        }
        return waitForSync().get(objectID);
    }

    @Override
    public Set<String> getObjectIDs() {
        // The key set is a live view of the map, not a copy.
        return waitForSync().keySet();
    }

    /**
     * Walks the tree on the background thread in two passes, writing into the map it was given and
     * reporting each pass through complete.
     */
    protected class RefreshRunnable implements Runnable, IProgressWithCancel {

        private boolean canceled=false;
        private Map<String,PermissionsObjectNode> elements;
        private TreeObject root;
        private boolean quickInitFinished=false;
        private boolean fullInitFinished=false;

        public RefreshRunnable(TreeObject root,Map<String,PermissionsObjectNode> elements) {
            this.elements=elements;
            this.root=root;
        }

        public void setCanceled() {
            canceled=true;
        }

        @Override
        public boolean isCanceled() {
            return canceled;
        }

        public Map<String,PermissionsObjectNode> getElements() {
            return elements;
        }

        @Override
        public void run() {
            // If cancellation happens between passes, the full pass returns at once and complete
            // ignores both reports.
            quickInitElements(root,elements,this);
            quickInitFinished=true;
            complete(this);

            checkElements(root,this);
            complete(this);
        }

        public boolean isQuickInitFinished() {
            return quickInitFinished;
        }

        public boolean isFullInitFinished() {
            return fullInitFinished;
        }

        /**
         * Depth-first walk. A node that is both a PermissionsObjectNode and a TreeParent is
         * indexed and its children are also visited. Nodes without an identifier are skipped, null
         * children are skipped, and a duplicate identifier overwrites the earlier entry.
         */
        protected void quickInitElements(TreeObject element,Map<String,PermissionsObjectNode> elements,IProgressWithCancel pm) {
                if(isCanceled()) {
                    return;
                }
                if (element instanceof PermissionsObjectNode) {
                    PermissionsObjectNode node=(PermissionsObjectNode)element;
                    String objectIdentifier=node.getPermissionObject().getObjectIdentifier();
                    if(objectIdentifier!=null) {
                        elements.put(objectIdentifier,node);
                        node.quickInit(true,true,pm);
                    }
                }
                if(element instanceof TreeParent) {
                    if(((TreeParent) element).hasChildren()) {
                        for(TreeObject obj:((TreeParent) element).getChildren()) {
                            if(isCanceled()) {
                                return;
                            }
                            if(obj!=null) {
                                quickInitElements(obj,elements,pm);
                            }
                        }
                    }
                }
        }

        /**
         * Because of the else-if, the children of a PermissionsObjectNode are not visited by this
         * walk; only non-permission parents are descended.
         */
        protected void checkElements(TreeObject element,IProgressWithCancel pm) {
            if(isCanceled()) {
                return;
            }
            if (element instanceof PermissionsObjectNode) {
                PermissionsObjectNode node=(PermissionsObjectNode)element;
                node.fullInit(pm);
            } else if(element instanceof TreeParent) {
                if(((TreeParent) element).hasChildren()) {
                    for(TreeObject obj:((TreeParent) element).getChildren()) {
                        if(isCanceled()) {
                            // A break, not a return, so fullInitFinished is still set after a
                            // mid-loop cancel, although complete ignores a cancelled worker.
                            break;
                        }
                        if(obj!=null) {
                            checkElements(obj,pm);
                        }
                    }
                }
            }
            // Nested calls also set this, but complete only reads it after the top-level call
            // returns.
            fullInitFinished=true;
        }
    }
}
