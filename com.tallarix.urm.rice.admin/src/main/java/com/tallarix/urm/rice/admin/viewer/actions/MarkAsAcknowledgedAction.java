/*
 * Acknowledges permission objects from a device tree: either the one object behind the selected
 * node or every object in the selected subtree, through the permissions administration.
 * setSelection must run before run, and the constructor flag picks the path; the flag also turns
 * on the progress dialog of the base class for the subtree path only. The subtree path walks the
 * tree with findAllPermObjs, makes one batch call, then marks each object locally. If any object
 * cannot be marked locally, update listeners get the modified objects instead of a plain viewer
 * refresh.
 */
package com.tallarix.urm.rice.admin.viewer.actions;

import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.rice.dashboardsuite.tree.TreeParent;
import com.tallarix.urm.core.admin.IPermissionsAdministration;
import com.tallarix.urm.core.permission.IPermissionObject;
import com.tallarix.urm.core.permission.IPermissionObjectAcknowledge;
import com.tallarix.urm.rice.admin.URMAdminActivator;
import com.tallarix.urm.rice.admin.internal.PermissionsObjectNode;
import com.tallarix.urm.rice.util.EclipseProgressToURMProgress;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.LinkedList;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.widgets.Display;

/**
 * This action acknowledges a object or objects to be used.
 *
 */
public class MarkAsAcknowledgedAction extends UpdatingAction {
	/**
	 * Set only by setSelection, and only when the first selected element is a TreeParent;
	 * otherwise it keeps its earlier value.
	 */
	private TreeParent selectedObject;
	private boolean acknowledgeBelow = true;
	private IPermissionsAdministration permAdmin;
	private StructuredViewer viewer;
	
	/**
	 * Action for performing a acknowledged to a currently selected PermissionsObject or group of PermissionsObjects.
	 * 
	 * @param acknowledgeBelow - When selecting a parent object, if acknowledgeBelow is true, all the children of the parent
	 * 	are also acknowledged.
	 * @param permAdmin - The administration used to acknowledge the objects.
	 * @param viewer - The StructuredViewer that is refreshed once the objects are acknowledged.
	 */
	public MarkAsAcknowledgedAction(boolean acknowledgeBelow, IPermissionsAdministration permAdmin, StructuredViewer viewer){
		this.viewer = viewer;
		this.permAdmin = permAdmin;
		
		this.acknowledgeBelow = acknowledgeBelow;
		// With progress on, the base run hosts this action in a ProgressMonitorDialog on a worker
		// thread; the single-object variant instead runs run(null) on the calling thread.
		setShowProgress(acknowledgeBelow);
		
		if(!acknowledgeBelow){
			setText("Acknowledge device");
			setImageDescriptor(URMAdminActivator.imageDescriptorFromPlugin("com.tallarix.urm.rice.admin",
					"icons/check.png"));
		}
		else{
			setText("Acknowledge device (and children)");
			setImageDescriptor(URMAdminActivator.imageDescriptorFromPlugin("com.tallarix.urm.rice.admin",
					"icons/checkall.png"));
		}
	}

	@Override
	public void run(IProgressMonitor monitor){
		// The monitor is null when the base run calls run(null) without a progress dialog.
		if(monitor == null)
			monitor = new NullProgressMonitor();
		
		// Only the subtree path calls beginTask, so done() in the finally block is called only
		// when this flag was set.
		boolean monitorStarted = false;
		try{
			boolean updateNeeded = false;
			Collection<Object> modified = new LinkedList<Object>();
			
			if(acknowledgeBelow){
				// A LinkedHashSet keeps the walk order and drops duplicates, so an object reached
				// twice is sent and updated once.
				Collection<IPermissionObject> objs = new LinkedHashSet<>();
				
				// The 110 units split into 100 for the batch call, given to a SubProgressMonitor
				// below, and 10 for the local updates in the loop.
				monitor.beginTask("Acknowleding objects", 110);
				monitorStarted = true;
				monitor.subTask("Collecting object list");

				//This also initialises the nodes as it walks the tree
				findAllPermObjs(objs, selectedObject, monitor);

				int currentWork = 0;
				int currentNum = 0;
				int totalObjects = objs.size();
				int counter = objs.size();
				monitor.setTaskName("Acknowledging " + counter + " objects...");
				
				// The whole set goes in one call, and the progress of that call fills the 100-unit
				// share of the parent monitor.
				permAdmin.acknowledgeObjects(objs.toArray(new IPermissionObject[objs.size()]),
						new EclipseProgressToURMProgress(new SubProgressMonitor(monitor, 100)));

				for(IPermissionObject obj : objs){
					// A cancel here leaves the remaining objects unmarked and returns before the
					// refresh or notify step; the finally block still calls done().
					if(monitor.isCanceled())
						return;

					monitor.subTask("Updating object: " + obj.getDisplayName());
					counter--;

					modified.add(obj);
					
					// Marking the object locally lets a plain viewer refresh show the new state;
					// objects without this interface force the listener path after the loop.
					if(obj instanceof IPermissionObjectAcknowledge){
						((IPermissionObjectAcknowledge)obj).setAcknowledged(true);
					}
					else{
						updateNeeded  = true;
					}
					
					//The remaining 10 units of work are reported as objects are updated
					currentNum++;
					// The fraction done is scaled to 10 and rounded up. For example, with 4
					// objects the values are 3, 5, 8 and 10, so worked gets 3, 2, 3 and 2, which
					// totals 10. With 25 objects the first two both give 1, so the second one
					// reports nothing. An empty set never enters the loop, so there is no division
					// by zero.
					int newCurrent = (int)Math.ceil(((double)currentNum / totalObjects) * 10.0);
					if(newCurrent > currentWork){
						monitor.worked(newCurrent - currentWork);
						currentWork = newCurrent;

						// This runs on a worker thread, so syncExec hands the repaint to the UI
						// thread; Display.update processes pending paints so the dialog shows
						// progress.
						Display.getDefault().syncExec( 
								new Runnable() { 
									public void run() { 
										Display.getCurrent().update();
									} 
								} );
					}
				}
			}else{
				// If the selection is not a PermissionsObjectNode, nothing is acknowledged, but
				// the viewer is still refreshed because updateNeeded stays false.
				if(selectedObject instanceof PermissionsObjectNode){
					IPermissionObject obj = ((PermissionsObjectNode)selectedObject).getPermissionObject();	
					permAdmin.acknowledgeObject(obj,null);
					
					modified.add(obj);
					
					if(obj instanceof IPermissionObjectAcknowledge){
						((IPermissionObjectAcknowledge)obj).setAcknowledged(true);
					}else{
						updateNeeded  = true;
					}
				}
			}
			
			if(!updateNeeded){
				monitor.subTask("Refreshing Tree");
				Display.getDefault().syncExec( 
						new Runnable() { 
							public void run() { 
								// refresh(true) also updates the labels of elements already shown,
								// so the new acknowledged state appears.
								viewer.refresh(true);
							} 
						} );
			}else{
				monitor.subTask("Refreshing Tree");
				// notifyUpdateListeners moves itself to the UI thread when called from this worker
				// thread.
				notifyUpdateListeners(modified.toArray());
			}
		}finally{
			if(monitorStarted)
				monitor.done();
		}
	}

	/**
	 * Depth-first pre-order walk: each PermissionsObjectNode is initialised through quickInit
	 * before its object is added. Only children that are TreeParents are visited. A cancel stops
	 * the walk at the next node, and the objects already collected are still acknowledged by run.
	 */
	protected void findAllPermObjs(Collection<IPermissionObject> Objs, TreeParent parent, IProgressMonitor progMon){
		if(progMon != null && progMon.isCanceled()){
			return;
		}

		if(parent instanceof PermissionsObjectNode){
			((PermissionsObjectNode)parent).quickInit(true, true, new EclipseProgressToURMProgress(progMon));
			
			Objs.add(((PermissionsObjectNode) parent).getPermissionObject());
		}

		if(parent.hasChildren()){
			for(TreeObject obj : parent.getChildren()) {
				if(obj instanceof TreeParent)
					findAllPermObjs(Objs,(TreeParent)obj, progMon);
			}
		}
	}

	/**
	 * A selection whose first element is not a TreeParent is ignored, so the earlier selection
	 * stays in place.
	 */
	public void setSelection(IStructuredSelection selection) {
		if(selection.getFirstElement() instanceof TreeParent){
			selectedObject = (TreeParent)selection.getFirstElement();
		}
	}


}
