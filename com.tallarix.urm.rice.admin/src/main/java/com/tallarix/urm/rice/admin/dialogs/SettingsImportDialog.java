/*
 * Lets the user pick one object in a device tree from which permissions will be copied to a fixed
 * destination object. The tree, narrowed by a typed name filter and by viewerFilter, shows only
 * nodes that are, or contain, an object of the destination's type with a different identifier.
 * Each selection change runs updateSelectedSource, which stores the first selected element as
 * sourceObj when it is valid and enables Import only then. Callers read getSourceObj and
 * isRecursive after the dialog closes, and must call dispose to release the title image.
 */
package com.tallarix.urm.rice.admin.dialogs;

import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.rice.dashboardsuite.tree.TreeParent;
import com.tallarix.rice.dashboardsuite.ui.NameViewerFilter;
import com.tallarix.urm.core.permission.IPermissionObject;
import com.tallarix.urm.rice.admin.internal.PermissionsObjectNode;
import com.tallarix.urm.rice.admin.internal.RootNodeInfo;
import com.tallarix.urm.rice.admin.viewer.DeviceTree;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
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
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class SettingsImportDialog extends TitleAreaDialog {
	
    /**
     * Matches nodes by the text typed in filterText; a node must pass both this and viewerFilter
     * to be shown.
     */
    private NameViewerFilter filter = new NameViewerFilter();
	
	private Text filterText = null;

	private Image titleImage;

	private TreeViewer devTreeViewer;
	private RootNodeInfo devTreeRoot;
	private IPermissionObject destObj;
	private Button okButton = null;
	private Button replaceSettingsBelowButton = null;
	/**
	 * Null until a valid element is selected, and reset to null whenever the first selected
	 * element is not valid.
	 */
	private IPermissionObject sourceObj;
	/**
	 * Set only through the child-objects checkbox, so it stays false when the destination has no
	 * child objects.
	 */
	private boolean recursive;

    /**
     * Depth-first search that is true when element itself holds a valid source or any descendant
     * does; a TreeParent without children, or with a null child array, gives false.
     */
    public static boolean isAnyValid(final IPermissionObject destObj, final TreeObject element) {
        if (element instanceof PermissionsObjectNode && isValid(destObj, ((PermissionsObjectNode)element).getPermissionObject())) {
            return true;
        } else if (element instanceof TreeParent && ((TreeParent)element).hasChildren()) {
            TreeObject[] children = ((TreeParent)element).getChildren();
            if (children != null) {
                for (TreeObject treeObj: children) {
                    if (isAnyValid(destObj, treeObj)) {
                        return true;
                    }
                }
                return false;
            }
        }
        return false;
    }
    
    public SettingsImportDialog(final Shell parentShell, final IPermissionObject destObj, final RootNodeInfo devTreeRoot) {
        super(parentShell);
        setShellStyle(SWT.MAX | SWT.MIN | SWT.RESIZE);
        this.devTreeRoot = devTreeRoot;
        this.destObj = destObj;
    }

	@Override
	protected Control createDialogArea(final Composite parent) {
		Composite retContents = (Composite) super.createDialogArea(parent);
		retContents.setLayout(new GridLayout(1, false));
		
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
		// No SWT.CHECK here: the source is chosen by plain selection, and although SWT.MULTI
		// allows several rows, only the first one is used.
		devTreeViewer = devTree.createTreeViewer(retContents, 
				SWT.MULTI | SWT.BORDER, 
				null,
				false);
		devTreeViewer.addFilter(filter);
		devTreeViewer.addFilter(viewerFilter);
		devTreeViewer.expandAll();
		devTreeViewer.getControl().setLayoutData(new GridData(GridData.FILL_BOTH));
		// Keeps okButton and sourceObj in step with the selection on every change.
		devTreeViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			
			@Override
			public void selectionChanged(final SelectionChangedEvent event) {	
				updateSelectedSource(event.getSelection());
			}
		});
		devTreeViewer.addDoubleClickListener(new IDoubleClickListener() {
			@Override
			public void doubleClick(final DoubleClickEvent event) {
				// Double-clicking an expandable node returns, so the dialog stays open; any other
				// double-click closes it via close().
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
		
		// The recursive option is shown, checked, only when the destination has child objects.
		if (destObj.hasChildObjects()) {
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
	
	 // Shows only nodes that are, or contain, a valid source for the destination object.
	 private ViewerFilter viewerFilter = new ViewerFilter() {
		    @Override
		    public boolean select(final Viewer viewer, final Object parentElement, final Object element) {
		        if (element instanceof TreeObject) {
		            return isAnyValid(destObj, (TreeObject)element);
		        }
		        return false;
		    }
		};

	
	
	/**
	 * Rejects null objects, missing types and an object whose identifier matches the
	 * destination's; otherwise the two types must be equal.
	 */
	protected static boolean isValid(final IPermissionObject destObj, final IPermissionObject obj) {
    	if (obj == null || obj.getObjectType() == null) {
    		return false;
    	}
    	if (destObj == null || destObj.getObjectType() == null) {
    		return false;
    	}
    	if (destObj.getObjectIdentifier().equals(obj.getObjectIdentifier())) {
    		return false;
    	}
    	return destObj.getObjectType().equals(obj.getObjectType());
    }

    @Override
    protected Point getInitialSize() {
    	return new Point(400, 350);
    }

	/**
	 * Only the first element of a structured selection matters. Both a bare IPermissionObject and
	 * a PermissionsObjectNode wrapping one are accepted. Any other element, including a folder
	 * node, or an empty selection disables Import and clears sourceObj. A non-structured selection
	 * leaves both unchanged.
	 */
	protected void updateSelectedSource(final ISelection selection) {
		if(selection instanceof IStructuredSelection) {
			Object first = ((IStructuredSelection)selection).getFirstElement();
			if(first instanceof IPermissionObject && isValid(destObj, (IPermissionObject)first)) {
				okButton.setEnabled(true);
				sourceObj = (IPermissionObject)first;
			} else if(first instanceof PermissionsObjectNode && isValid(destObj, ((PermissionsObjectNode) first).getPermissionObject())) {
				okButton.setEnabled(true);
				sourceObj = ((PermissionsObjectNode)first).getPermissionObject();
			} else {
				okButton.setEnabled(false);
				sourceObj = null;
			}
		}
	}
	
	@Override
	protected Control createContents(final Composite parent) {
		final Control contents = super.createContents(parent);
		
		setTitle("");
		setTitle("Import Permissions From...");
		getShell().setText("Import Permissions");
		setMessage("", IMessageProvider.INFORMATION);
		setMessage("Select the source of the permissions you would like to copy to " + destObj.getDisplayName() + ".", IMessageProvider.INFORMATION);
        // Created once and reused; only dispose releases it, and nothing in this class calls
        // dispose, so the dialog's owner must.
        if(titleImage == null) {
        	titleImage = AbstractUIPlugin.imageDescriptorFromPlugin("com.tallarix.urm.rice", "images/login-image.gif").createImage(true);
        }
        setTitleImage(titleImage);
        
		return contents;
	}
	
	protected void createButtonsForButtonBar(final Composite parent) {
		okButton = createButton(parent, IDialogConstants.OK_ID, "Import", true);
		// Import stays disabled until updateSelectedSource sees a valid first element.
		okButton.setEnabled(false);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	
	
	public void dispose() {
        if(titleImage != null && !titleImage.isDisposed()) {
            titleImage.dispose();
            titleImage = null;
        }
	}
	
	public boolean isRecursive() {
		return recursive;
	}

	/**
	 * Meaningful after the dialog closes; null unless the last selection's first element was
	 * valid.
	 */
	public IPermissionObject getSourceObj() {
		return sourceObj;
	}
	
}
