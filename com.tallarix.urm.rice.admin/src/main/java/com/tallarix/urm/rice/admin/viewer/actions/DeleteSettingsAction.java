/*
 * Removes stored permission settings for a selected permission object, either for that object
 * alone or for it and all its descendants, optionally limited to a given set of holders.
 * setSelection records the first selected element, run() asks for confirmation, and
 * run(IProgressMonitor) gathers the objects, removes their permissions through the administration
 * service and reports what changed to the update listeners. When deleteBelow is set, the two
 * findAllPermObjs overloads walk either the viewer's tree nodes or the permission-object tree, and
 * both add children before their parent. When permHolders is set, only objects on which one of
 * those holders has permissions are touched, and only those holders' permissions are removed.
 */
package com.tallarix.urm.rice.admin.viewer.actions;

import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.rice.dashboardsuite.tree.TreeParent;
import com.tallarix.urm.core.admin.IPermissionsAdministration;
import com.tallarix.urm.core.permission.IPermissionObject;
import com.tallarix.urm.core.permission.PermissionProperty;
import com.tallarix.urm.core.userprofile.IPermissionHolder;
import com.tallarix.urm.core.util.IProgressWithCancel;
import com.tallarix.urm.rice.admin.URMAdminActivator;
import com.tallarix.urm.rice.admin.internal.PermissionsObjectNode;
import com.tallarix.urm.rice.util.EclipseProgressToURMProgress;

import java.util.Collection;
import java.util.LinkedList;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.widgets.Display;

public class DeleteSettingsAction extends UpdatingAction {

	private Object selectedObject;
	/**
	 * Set at construction and never changed afterwards; it decides the label, the icon, whether
	 * progress is shown and which branch run(IProgressMonitor) takes.
	 */
	private boolean deleteBelow;
	private IPermissionsAdministration permAdmin;
	private StructuredViewer viewer;
	/**
	 * Null means no holder filter, so every permission on the chosen objects is removed, whichever
	 * holder it belongs to.
	 */
	private IPermissionHolder[] permHolders;
	
	public DeleteSettingsAction(IPermissionHolder[] holders,
			                    boolean deleteBelow, 
					            IPermissionsAdministration permAdmin, 
					            StructuredViewer viewer){
		// The other constructor sets up the label and icon before the holders are stored.
		this(deleteBelow, permAdmin, viewer);
		setPermHolders(holders);
	}
	
	public DeleteSettingsAction(boolean deleteBelow, 
								IPermissionsAdministration permAdmin, 
								StructuredViewer viewer){
		super();
		this.viewer = viewer;
		this.permAdmin = permAdmin;
		this.deleteBelow = deleteBelow;
		
		// Progress is shown only in the recursive case, where the walk may touch many objects.
		this.setShowProgress(deleteBelow);
		
		if (!deleteBelow){
			this.setText("Remove settings");
			this.setImageDescriptor(URMAdminActivator.imageDescriptorFromPlugin("com.tallarix.urm.rice.admin", "icons/delete-node.png"));
		} else {
			this.setText("Remove settings (including children)");
			this.setImageDescriptor(URMAdminActivator.imageDescriptorFromPlugin("com.tallarix.urm.rice.admin", "icons/removeall.png"));
		}
		
	}
	
	
	public void run(IProgressMonitor monitor){
		boolean updateNeeded = false;
		Collection<Object> modified = new LinkedList<Object>();
		if(deleteBelow){
			Collection<IPermissionObject> objs = new LinkedList<IPermissionObject>();
			
			// A tree node is walked through the viewer's nodes and filters; a bare permission
			// object is walked through its own child objects, without any viewer filtering.
			if(selectedObject instanceof TreeParent)
				findAllPermObjs(objs, (TreeParent)selectedObject, new EclipseProgressToURMProgress(monitor));
			else if (selectedObject instanceof IPermissionObject)
				findAllPermObjs(objs, (IPermissionObject)selectedObject);
			
			if(monitor!=null)
				monitor.beginTask("Deleting "+objs.size()+" Objects...", objs.size());
			// counter counts down from the total and is shown before each object is handled, so
			// with 5 objects the task names read 5, 4, 3, 2 and 1 remaining.
			int counter = objs.size();
			int originalSize = counter;
			for(IPermissionObject obj : objs){
				// Cancelling stops the loop. Objects already cleared stay cleared, and listeners
				// still hear of them.
				if(monitor!=null && monitor.isCanceled())
					break;
				if(monitor!=null){
					monitor.setTaskName("Deleting "+originalSize+" Objects ("+(counter)+" remaining)...");
					monitor.subTask("Deleting "+obj.getDisplayName());
				}
				// updateNeeded turns true at the first object reached, so the refresh branch below
				// runs only when no object was collected or cancellation came before the first
				// one.
				updateNeeded = true;
				modified.add(obj);
				
				// With holders set, only their permissions on this object are removed, one call
				// per non-null holder; otherwise all permissions on the object go in a single
				// call.
				if(permHolders!=null){
					for(IPermissionHolder permHolder : permHolders)
						if(permHolder!=null)
							permAdmin.removePermissions(permHolder.getHolderID(), obj.getObjectIdentifier(), null);
				} else
				   permAdmin.removeAllPermissions(obj.getObjectIdentifier(), false, null);	
				
				if(monitor!=null)
					monitor.worked(1);
				counter--;
			}
		} else {
			IPermissionObject permObj = null;
			if(selectedObject instanceof PermissionsObjectNode){
				permObj = ((PermissionsObjectNode)selectedObject).getPermissionObject();
				
			} else if (selectedObject instanceof IPermissionObject){
				permObj = (IPermissionObject)selectedObject;
			}
			if(permObj!=null){
				updateNeeded = true;
				// Here the selected element itself goes into the modified list, which may be a
				// tree node, whereas the recursive branch adds unwrapped permission objects.
				modified.add(selectedObject);
				if(permHolders!=null){
					for(IPermissionHolder permHolder : permHolders)
						if(permHolder!=null)
							permAdmin.removePermissions(permHolder.getHolderID(), permObj.getObjectIdentifier(), null);
				} else
					permAdmin.removeAllPermissions(permObj.getObjectIdentifier(), false, null);	
			}
		}
		// Without a viewer, the listeners are notified even when the array is empty.
		if(updateNeeded || viewer==null){
			if(monitor!=null)
				monitor.setTaskName("Refreshing Tree");
			notifyUpdateListeners(modified.toArray());
		} else {
			if(monitor!=null)
				monitor.setTaskName("Refreshing Tree");
			notifyUpdateListeners(null);
			// syncExec blocks this thread until the UI thread has refreshed the viewer, so
			// monitor.done() comes after the refresh.
			Display.getDefault().syncExec(new Runnable(){
				public void run(){
					viewer.refresh();
				}
			});
		}
		if(monitor!=null)
			monitor.done();
	}
	
	/**
	 * Walks the permission-object tree depth first. Children are visited whether or not the parent
	 * passes the holder filter, so a child with matching permissions is still collected under a
	 * parent that has none.
	 */
	protected void findAllPermObjs(Collection<IPermissionObject> objs, IPermissionObject parent) {
		if(parent==null)
			return;
		
		boolean add = true;
		// test for filter
		if(permHolders!=null){
			add = false;
			for(IPermissionHolder permHolder : permHolders){
				if(permHolder!=null){
					// An object passes when any non-null holder has a non-null, non-empty
					// permission array for its identifier.
					PermissionProperty[] props = permHolder.getPermissions().getPermissions(parent.getObjectIdentifier());
					if(props!=null && props.length>0){
						add=true;
						break;
					}
				}
			}
		}
		
		if(parent.hasChildObjects()){
			for(IPermissionObject obj : parent.getChildObjects())
				findAllPermObjs(objs, obj);
		}
		// The parent is added after its children, so the collection runs from the leaves up to the
		// object where the walk started.
		if(add)
			objs.add(parent);
	}
	
	/**
	 * Walks the viewer's tree nodes; unlike the permission-object walk, a node rejected by any
	 * viewer filter is skipped together with its whole subtree.
	 */
	protected void findAllPermObjs(Collection<IPermissionObject> objs, TreeParent parent, IProgressWithCancel pm) {
       boolean add = true;
 
		// test for filter
		if(viewer!=null && parent instanceof PermissionsObjectNode){
			((PermissionsObjectNode)parent).fullInit(pm);
			for( ViewerFilter filter : viewer.getFilters() ){
				// Each filter gets the node's parent as the parent element, and the first
				// rejection stops the loop.
				add = filter.select(viewer, parent.getParent(), parent);
				if(!add)
					break;
			}
		}

		// Only TreeParent children are followed, so plain TreeObject leaves are never collected.
		if(add && parent.hasChildren()){
			for(TreeObject obj : parent.getChildren())
				if(obj instanceof TreeParent)
					findAllPermObjs(objs, (TreeParent)obj, pm);
		}
		if(add && parent instanceof PermissionsObjectNode){
			// Only add to deletion list if both filters accept the node
			if(permHolders!=null){
				// A node that passed the viewer filters must also carry permissions for one of the
				// listed holders to be collected, and its children have been visited either way.
				add = false;
				for(IPermissionHolder permHolder : permHolders){
					if(permHolder!=null){
						PermissionsObjectNode permNode = (PermissionsObjectNode)parent;
						PermissionProperty[] props = permHolder.getPermissions().getPermissions(permNode.getPermissionObject().getObjectIdentifier());
						if(props!=null && props.length>0){
							add=true;
							break;
						}
					}
				}
			}
			
			// Only add to deletion list if both filters accept the node
			if(add)
			   objs.add(((PermissionsObjectNode)parent).getPermissionObject());
		}
	}
	
	/**
	 * Only the first element counts; if it is neither a tree node nor a permission object, the
	 * earlier selection is kept.
	 */
	public void setSelection(IStructuredSelection selection) {
		if(selection.getFirstElement() instanceof TreeParent)
			selectedObject = (TreeParent)selection.getFirstElement();
		else if(selection.getFirstElement() instanceof IPermissionObject)
			selectedObject = selection.getFirstElement();
	}

	public void run(){
		if(selectedObject!=null){
			
			if (selectedObject instanceof TreeParent) {

				// The prompt names the selected element; cancelling leaves every setting as it
				// was.
				if(!MessageDialog.openConfirm(Display.getCurrent().getActiveShell(),
	                                          "Delete Settings",
	                                          "Are you sure you want to permanently delete all settings for "+
	                                                                             ((TreeParent)selectedObject).getDisplayName()+"?"))
					return; // user canceled
				super.run();
				
			} else if (selectedObject instanceof IPermissionObject) {
				
				if(!MessageDialog.openConfirm(Display.getCurrent().getActiveShell(),
	                                          "Delete Settings",
	                                          "Are you sure you want to permanently delete all settings for "+
	                                                                             ((IPermissionObject)selectedObject).getDisplayName()+"?"))
					return; // user canceled
				super.run();
			}
		}
	}


	public IPermissionHolder[] getPermHolders() {
		return permHolders;
	}


	public void setPermHolders(IPermissionHolder[] permHolders) {
		this.permHolders = permHolders;
	}
	
}
