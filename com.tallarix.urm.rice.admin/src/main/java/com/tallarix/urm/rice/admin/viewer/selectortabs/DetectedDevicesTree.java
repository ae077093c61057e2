/*
 * Builds the detected-devices panel: a name filter text box, an "Only new devices" checkbox, the
 * device tree, and, if permission allows, a context menu with acknowledge and delete-settings
 * actions. The class is itself the ViewerFilter that the checkbox adds to or removes from the tree
 * viewer. Its select method keeps unacknowledged nodes and any ancestor of one.
 * createTreeViewerAndFilter must run before createAcknowledgeMenu, because it creates the tree
 * viewer and stores the listener that the menu's actions use.
 */
package com.tallarix.urm.rice.admin.viewer.selectortabs;

import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.rice.dashboardsuite.tree.TreeParent;
import com.tallarix.rice.dashboardsuite.ui.NameViewerFilter;
import com.tallarix.urm.core.admin.IPermissionsAdministration;
import com.tallarix.urm.core.permission.IPermissionsService;
import com.tallarix.urm.rice.admin.dialogs.IDialogUpdateListener;
import com.tallarix.urm.rice.admin.internal.PermissionsObjectNode;
import com.tallarix.urm.rice.admin.viewer.DeviceTree;
import com.tallarix.urm.rice.admin.viewer.actions.DeleteSettingsAction;
import com.tallarix.urm.rice.admin.viewer.actions.MarkAsAcknowledgedAction;
import com.tallarix.urm.rice.admin.viewer.util.IDirtyStateProvider;

import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Text;

/**
 * This tree shows the detected devices using a DeviceTree.
 * 
 * The filter and tree class.
 * 
 *
 */
public class DetectedDevicesTree extends ViewerFilter{
	private DeviceTree devTree;
	
	private IPermissionsAdministration permAdmin;
	private IPermissionsService permService;
	
	private IDialogUpdateListener updateListener;
	
	public DetectedDevicesTree(DeviceTree devTree, IPermissionsAdministration permAdmin, IPermissionsService permService){
		this.permAdmin = permAdmin;
		this.devTree = devTree;
		this.permService = permService;
	}
	
	/**
	 * Recursive keep-test: an unacknowledged PermissionsObjectNode passes at once; any other
	 * TreeParent passes if some child passes. For example, with P and C acknowledged and
	 * grandchild G not, G passes, so C and P stay visible. Leaves that are acknowledged, and
	 * elements that are not TreeParents, are hidden.
	 */
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		if(element instanceof PermissionsObjectNode){
			if(!((PermissionsObjectNode)element).isAcknowledgedNoWait(true)){
				return true;
			}
		}
		
		if(element instanceof TreeParent){
			if(((TreeParent)element).hasChildren()){
				for(TreeObject obj : ((TreeParent)element).getChildren()) {
					// Null children are skipped rather than tested.
					if(obj != null)
					if(select(viewer, element, obj)){
						return true;
					}
				}
			}else{
				return false;
			}
		}
		
		return false;
	}
	
	/**
	 * Returns a composite containing the device tree and any of the extra DetectedDevices components.
	 * 
	 * @param parent - The parent composite container.
	 * @param treeStyle - The style to apply to the tree.
	 * @param dsProvider - The dirty state provider passed on to the device tree.
	 * @param listener - The IDialogUpdateListener that listens for changes from this tree.
	 * @return The Composite object created.
	 */
	public Control createTreeViewerAndFilter(Composite parent, int treeStyle, IDirtyStateProvider dsProvider, IDialogUpdateListener listener) {
		// The listener is stored for the actions that the context menu creates each time it opens.
		updateListener = listener;

		final Composite top = new Composite(parent,SWT.NONE);
		top.setLayout(new GridLayout(1, false));

		final NameViewerFilter filter = new NameViewerFilter();
		
		final Text filterText = new Text(top, SWT.SINGLE | SWT.BORDER);
		filterText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false,
				1, 1));
		// Each edit updates the name filter and refreshes the viewer at once.
		filterText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				if(filter != null){
					filter.setName(filterText.getText());
					if(devTree != null)
						devTree.getTreeViewer().refresh();
				}
			}
		});
		
		//Checkbox that shows only unacknowledged devices
		final Button applyButton = new Button(top, SWT.CHECK);
		applyButton.setText("Only new devices");
		applyButton.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false,1, 1));
		applyButton.setSelection(false);
		// The viewer shows only elements that pass every installed filter, so when this filter is
		// on, it narrows the results of the name filter instead of replacing it.
		applyButton.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				if(applyButton.getSelection())
					devTree.getTreeViewer().addFilter(DetectedDevicesTree.this);
				else
					devTree.getTreeViewer().removeFilter(DetectedDevicesTree.this);
			}
		});
		
		//Setup the tree that we will use to display the devices
		TreeViewer tv = devTree.createTreeViewer(top,treeStyle, dsProvider,true);

		// The name filter stays installed for the life of the viewer, while this class's filter is
		// toggled by the checkbox.
		tv.addFilter(filter);
		
		tv.getControl().setLayoutData(
				new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		
		// Without the "modifyobj" permission on this resource string, no context menu is attached
		// to the tree at all.
		if(permService.isAllowed(permService.getServicePrimaryID() + ".admin," + "permobj", "modifyobj"))
			createAcknowledgeMenu();
		
		return top;
	}
	
	/**
	 * Attaches a context menu to the DeviceTree's control to acknowledge a object(s) when selected.
	 */
	protected void createAcknowledgeMenu(){
		// The menu is attached to the control of the existing tree viewer, so the tree must
		// already have been created.
		MenuManager menuMgr = new MenuManager();
		Menu menu = menuMgr.createContextMenu(devTree.getTreeViewer().getControl());

		// Fresh actions are built from the current selection each time the menu opens;
		// setRemoveAllWhenShown below clears the previous items first, so they do not pile up.
		menuMgr.addMenuListener(new IMenuListener() {
			@Override
			public void menuAboutToShow(IMenuManager manager) {
				if(devTree.getTreeViewer().getSelection().isEmpty())
					return;

				if (devTree.getTreeViewer().getSelection() instanceof IStructuredSelection) {
					IStructuredSelection selection = (IStructuredSelection) devTree.getTreeViewer().getSelection();
					if(selection.getFirstElement() instanceof TreeObject){
						
						// A node that is both a PermissionsObjectNode and a TreeParent with
						// children gets both the single-object and the subtree entries.
						if(selection.getFirstElement() instanceof PermissionsObjectNode){
							MarkAsAcknowledgedAction action = new MarkAsAcknowledgedAction(false, permAdmin, devTree.getTreeViewer());
							action.addUpdateListener(updateListener);
							action.setSelection(selection);
							manager.add(action);
						}
						
						if(selection.getFirstElement() instanceof TreeParent){
							if(((TreeParent)selection.getFirstElement()).hasChildren()){
								MarkAsAcknowledgedAction action = new MarkAsAcknowledgedAction(true, permAdmin, devTree.getTreeViewer());
								action.addUpdateListener(updateListener);
								action.setSelection(selection);
								manager.add(action);
							}
						}

						// The separator is added even when no acknowledge entry was added above
						// it.
						manager.add(new Separator());
						
						if(selection.getFirstElement() instanceof PermissionsObjectNode){
							DeleteSettingsAction action = new DeleteSettingsAction(false, permAdmin, devTree.getTreeViewer());
							action.addUpdateListener(updateListener);
							action.setSelection(selection);
							manager.add(action);
						}

						if(selection.getFirstElement() instanceof TreeParent){
							if(((TreeParent)selection.getFirstElement()).hasChildren()){
								DeleteSettingsAction action = new DeleteSettingsAction(true, permAdmin, devTree.getTreeViewer());
								action.addUpdateListener(updateListener);
								action.setSelection(selection);
								manager.add(action);
							}
						}
					}
				}
			}
		});
		// Clearing the menu on every show is what lets the listener above rebuild it from scratch.
		menuMgr.setRemoveAllWhenShown(true);
		devTree.getTreeViewer().getControl().setMenu(menu);
	}
}
