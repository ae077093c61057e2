/*
 * Lets the user check, in a checkbox device tree, the objects to which one source object's
 * permissions will be copied. createDialogArea builds a name filter box and the tree, which shows
 * only nodes that are, or contain, an object of the source's type (isAnyValid and isValid).
 * Checking an item cascades to its subtree and its ancestors. Then updateSelectedDestinations
 * rescans the whole tree into destObjects and enables Export only when that collection is
 * non-empty. After the dialog closes, callers read getDestObjects and isRecursive, and must call
 * dispose to release the title image.
 */
package com.tallarix.urm.rice.admin.dialogs;

import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.rice.dashboardsuite.tree.TreeParent;
import com.tallarix.rice.dashboardsuite.ui.NameViewerFilter;
import com.tallarix.urm.core.permission.IPermissionObject;
import com.tallarix.urm.rice.admin.internal.PermissionsObjectNode;
import com.tallarix.urm.rice.admin.internal.RootNodeInfo;
import com.tallarix.urm.rice.admin.viewer.DeviceTree;

import java.util.Collection;
import java.util.LinkedList;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class SettingsExportDialog extends TitleAreaDialog {
	
    /**
     * Matches nodes by the text typed in filterText; it is added to the viewer alongside
     * viewerFilter, so a node must pass both to be shown.
     */
    private NameViewerFilter filter = new NameViewerFilter();
	
	private Text filterText = null;

	private Image titleImage;

	private TreeViewer devTreeViewer;
	private RootNodeInfo devTreeRoot;
	private IPermissionObject sourceObj;
	private Button okButton = null;
	private Button replaceSettingsBelowButton = null;
	/**
	 * Valid checked objects from the last rescan; null until the first checkbox event, so
	 * getDestObjects returns null if the user never toggles a checkbox.
	 */
	private Collection<IPermissionObject> destObjects;
	/**
	 * Stays false when the source has no child objects, because the checkbox that sets it is then
	 * never created.
	 */
	private boolean recursive;

    /**
     * True when element is itself a valid destination or any descendant is, searched depth-first
     * and stopping at the first hit; a TreeParent without children, or with a null child array,
     * gives false.
     */
    public static boolean isAnyValid(final IPermissionObject sourceObj, final TreeObject element) {
        if (element instanceof PermissionsObjectNode && isValid(sourceObj, ((PermissionsObjectNode)element).getPermissionObject())) {
            return true;
        } else if (element instanceof TreeParent && ((TreeParent)element).hasChildren()) {
            TreeObject[] children = ((TreeParent)element).getChildren();
            if (children != null) {
                for (TreeObject treeObj: children) {
                    if (isAnyValid(sourceObj, treeObj)) {
                        return true;
                    }
                }
                return false;
            }
        }
        return false;
    }
    
    public SettingsExportDialog(final Shell parentShell, final IPermissionObject destObj, final RootNodeInfo devTreeRoot) {
        super(parentShell);
        setShellStyle(SWT.MAX | SWT.MIN | SWT.RESIZE);
        this.devTreeRoot = devTreeRoot;
        // The second argument is the object whose permissions are exported; it is kept as
        // sourceObj and drives both the tree filter and the validity checks.
        this.sourceObj = destObj;
    }

	@Override
	protected Control createDialogArea(final Composite parent) {
		Composite retContents = (Composite) super.createDialogArea(parent);
		retContents.setLayout(new GridLayout(1, false));
		
		// Each keystroke updates the name filter and refreshes the viewer, so matching nodes
		// appear or vanish at once.
		filterText = new Text(retContents, SWT.SINGLE | SWT.BORDER);
		filterText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				if(filter != null) {
					filter.setName(filterText.getText());
					if(devTreeViewer != null) {
						devTreeViewer.refresh();
					}
				}
			}
		});
		filterText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));

		DeviceTree devTree = new DeviceTree();
    	devTree.setRootInfo(devTreeRoot);
		// SWT.CHECK gives each item a checkbox; its clicks reach the raw Tree as SWT.Selection
		// events with detail CHECK, which the listener below handles.
		devTreeViewer = devTree.createTreeViewer(retContents, 
				SWT.CHECK | SWT.MULTI | SWT.BORDER, 
				null,
				false);
		devTreeViewer.getTree().addListener(SWT.Selection, new Listener()
	    {
	      public void handleEvent (Event event)
	      {
	        // Only checkbox toggles are handled; plain row selection falls through. The clicked
	        // item loses any gray state, since its own state is now explicit.
	        if (event.detail == SWT.CHECK) {
	        	((TreeItem)event.item).setGrayed(false);
	        	if (((TreeItem)event.item).getItemCount() > 0) {
	        		changeCheckedState(((TreeItem)event.item).getChecked(),
	        				((TreeItem)event.item).getItems());
	        	}
	        	// Children are set first, so the walk up sees the new subtree state when it
	        	// recomputes each ancestor.
	        	updateParentState((TreeItem)event.item);
	        	
	        	// Rescans from the top-level items rather than just the clicked subtree, since a
	        	// toggle may also change ancestors.
	        	updateSelectedDestinations(devTreeViewer.getTree().getItems(), null);
	        }
		  }

		  // Walks up the tree: a parent is checked if any child is, grayed if only some are.
		  public void updateParentState(final TreeItem item) {
			  if (item == null) {
				  return;
			  }
			  TreeItem parentItem = item.getParentItem();
			  
			  if (parentItem != null){
				  // anyGrayed looks only at checked children, so a fully checked parent stays gray
				  // if one of its children is itself partly checked.
				  boolean anyGrayed = false;
				  boolean allChecked = true;
				  boolean noneChecked = true;
				  for (TreeItem childItem: parentItem.getItems()) {
					  if (childItem.getChecked()) {
						  noneChecked = false;
						  anyGrayed |= childItem.getGrayed();
					  } else {
						  allChecked = false;
					  }
				  }
				  
				  // Example: with children A, B and C, checking A and B sets neither allChecked
				  // nor noneChecked, so the parent becomes checked and gray; checking C as well
				  // makes it checked, and gray only if one of the three is gray.
				  if (allChecked) {
					  parentItem.setGrayed(anyGrayed);
					  parentItem.setChecked(true);
				  } else if (noneChecked) {
					  parentItem.setChecked(false);
				  }else {
					  parentItem.setGrayed(true);
					  parentItem.setChecked(true);
				  }		  
			  }
			  
			  updateParentState(parentItem);
		  }
		  
		  // Sets every descendant to the same state and clears gray, recursing into each item that
		  // has children.
		  public void changeCheckedState(final boolean checked, final TreeItem[] items) {
			  for (TreeItem item: items) {
				  item.setChecked(checked);
				  item.setGrayed(false);
				  if (item.getItemCount() > 0) {
					  changeCheckedState(checked,item.getItems());
				  }
			  }
		  }
	    });
		devTreeViewer.addFilter(filter);
		devTreeViewer.addFilter(viewerFilter);
		devTreeViewer.expandAll();
		devTreeViewer.getControl().setLayoutData(new GridData(GridData.FILL_BOTH));
		devTreeViewer.addDoubleClickListener(new IDoubleClickListener() {
			@Override
			public void doubleClick(final DoubleClickEvent event) {
				// Double-clicking an expandable node returns without closing; any other
				// double-click closes the dialog through close().
				if ((devTreeViewer instanceof TreeViewer)) {
					ISelection sel = devTreeViewer.getSelection();
					if (sel instanceof IStructuredSelection) {
						Object first = ((IStructuredSelection)sel).getFirstElement();
						if (devTreeViewer.isExpandable(first)){
							return;
						}
					}
				}
				close();
			}
		});
		
		// The recursive-copy option appears only when the source has child objects, and it starts
		// checked.
		if (sourceObj.hasChildObjects()) {
			replaceSettingsBelowButton = new Button(retContents, SWT.CHECK);
			replaceSettingsBelowButton.setText("Also copy/replace permissions for all child objects");
			replaceSettingsBelowButton.setSelection(true);
			recursive = true;
			replaceSettingsBelowButton.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(final SelectionEvent e) {
					recursive = replaceSettingsBelowButton.getSelection();
				}
			});
			replaceSettingsBelowButton.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		}
		return retContents;
	}
	
	 // Shows only nodes that are, or contain, a valid destination for the source object.
	 private ViewerFilter viewerFilter = new ViewerFilter() {
		    @Override
		    public boolean select(final Viewer viewer, final Object parentElement, final Object element) {
		        if (element instanceof TreeObject) {
		            return isAnyValid(sourceObj, (TreeObject)element);
		        }
		        return false;
		    }
		};

	
	
	/**
	 * Valid means both objects have a type, their identifiers differ and their types are equal, so
	 * an object is never its own destination.
	 */
	protected static boolean isValid(final IPermissionObject sourceObj, final IPermissionObject obj) {
    	if (obj == null || obj.getObjectType() == null) {
    		return false;
    	}
    	if (sourceObj == null || sourceObj.getObjectType() == null) {
    		return false;
    	}
    	if (sourceObj.getObjectIdentifier().equals(obj.getObjectIdentifier())) {
    		return false;
    	}
    	return sourceObj.getObjectType().equals(obj.getObjectType());
    }

    @Override
    protected Point getInitialSize() {
    	// Starting size in pixels; the shell is resizable.
    	return new Point(400, 350);
    }

	/**
	 * Collects checked, valid objects depth-first into objs. It descends only under checked items,
	 * which is enough because updateParentState keeps every ancestor of a checked item checked.
	 * The outer call passes null, which creates the list and marks that call as the one that
	 * publishes it.
	 */
	protected void updateSelectedDestinations(final TreeItem[] items, Collection<IPermissionObject> objs) {
		boolean update = false;
		if(objs == null) {
			objs = new LinkedList<IPermissionObject>();
			update = true;
		}
		if(items != null) { 
			for(TreeItem item : items) {
				if(item.getChecked()) {
					if(item.getData() instanceof PermissionsObjectNode) {
						if (isValid(sourceObj, ((PermissionsObjectNode)item.getData()).getPermissionObject())) {
							objs.add(((PermissionsObjectNode)item.getData()).getPermissionObject());
						}
					}
					updateSelectedDestinations(item.getItems(), objs);
				}
			}
		}
		// Only the top-level call stores the result and updates the button; recursive calls just
		// add to the shared list.
		if(update) {
			destObjects = objs;
			// okButton is built in createButtonsForButtonBar during dialog creation, so it exists
			// before any checkbox event can arrive.
			okButton.setEnabled(!destObjects.isEmpty());
		}
	}
	
	@Override
	protected Control createContents(final Composite parent) {
		final Control contents = super.createContents(parent);
		
		setTitle("");
		setTitle("Export Permissions To...");
		getShell().setText("Export Permissions");
		setMessage("", IMessageProvider.INFORMATION);
		setMessage("Select the destination(s) to which you would like to copy permissions from " + sourceObj.getDisplayName() + ".", IMessageProvider.INFORMATION);
        // Created once per dialog and reused. Only dispose releases it, and nothing in this class
        // calls dispose, so the dialog's owner must.
        if(titleImage == null) {
        	titleImage = AbstractUIPlugin.imageDescriptorFromPlugin("com.tallarix.urm.rice", "images/login-image.gif").createImage(true);
        }
        setTitleImage(titleImage);
        
		return contents;
	}
	
	protected void createButtonsForButtonBar(final Composite parent) {
		okButton = createButton(parent, IDialogConstants.OK_ID, "Export", true);
		// Export starts disabled and is enabled by updateSelectedDestinations once at least one
		// valid destination is checked.
		okButton.setEnabled(false);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	
	
	public void dispose() {
        if(titleImage != null && !titleImage.isDisposed()) {
            titleImage.dispose();
            titleImage = null;
        }
	}
	
	public Collection<IPermissionObject> getDestObjects() {
		return destObjects;
	}
	
	public boolean isRecursive() {
		return recursive;
	}
	
}
