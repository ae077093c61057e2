/*
 * Dialog for choosing one or more permission holders. Depending on listType, it shows either a
 * filterable tree of users and roles or a flat table of only roles or only users. Holders passed
 * to setHiddenUsers are hidden by a viewer filter that binary-searches them after they are sorted
 * with holderComparator. Each selection change rebuilds selectedList, so getSelectedUsers returns
 * whatever was last selected when the dialog closed. The title image is created once and released
 * in dispose.
 */
package com.tallarix.urm.rice.admin.dialogs;

import com.tallarix.rice.dashboardsuite.ui.NameViewerFilter;
import com.tallarix.urm.core.admin.IPermissionsAdministration;
import com.tallarix.urm.core.userprofile.IPermissionHolder;
import com.tallarix.urm.rice.admin.viewer.IPermissionHolderNode;
import com.tallarix.urm.rice.admin.viewer.UserListTable;
import com.tallarix.urm.rice.admin.viewer.UserTree;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class AddUserDialog extends TitleAreaDialog {
	/**
	 * ROLES_AND_USERS gives a tree with a filter box, while the other two give a flat table. Any
	 * other value lists users in a table but shows the "Select Users/Roles" title.
	 */
	public final static int ROLES_AND_USERS = 1;
	public final static int ROLES_ONLY = 2;
	public final static int USERS_ONLY = 3;
	/**
	 * Name filter fed by the text box; it is attached only in tree mode.
	 */
	private NameViewerFilter filter = new NameViewerFilter();
	private int listType;
	private Text filterText = null;
	private Image titleImage;
	/**
	 * Kept sorted by holderComparator, which the binarySearch in viewerFilter depends on.
	 */
	private IPermissionHolder[] usersToHide;
	/**
	 * Null until a structured selection arrives.
	 */
	private IPermissionHolder[] selectedList;
	private StructuredViewer userViewer;
	private IPermissionsAdministration adminService;
	/**
	 * Orders holders by ID, then by display name, placing null holders and null IDs after all
	 * others. For example, IDs "a" and "b" give a negative result, and equal IDs fall back to
	 * comparing the names.
	 */
	private Comparator<IPermissionHolder> holderComparator = new Comparator<IPermissionHolder>() {
		public int compare(IPermissionHolder arg0, IPermissionHolder arg1) {
			if (arg0 == arg1) {
				return 0;
			}
			else if (arg0 == null) {
				return 1;
			}
			else if (arg1 == null) {
				return -1;
			}

			String holderID0 = arg0.getHolderID();
			String holderID1 = arg1.getHolderID();
			if (holderID0 == holderID1) {
				return 0;
			}
			else if (holderID0 == null) {
				return 1;
			}
			else if (holderID1 == null) {
				return -1;
			}

			int compareVal = holderID0.compareTo(holderID1);
			if (compareVal == 0) {
				return arg0.getDisplayName().compareTo(arg1.getDisplayName());
			}
			else {
				return compareVal;
			}
		}
	};
	private ViewerFilter viewerFilter = new ViewerFilter() {

		@Override
		public boolean select(Viewer viewer, Object parentElement, Object element) {
			// Elements that are neither nodes nor holders pass the filter; a holder is hidden only
			// when it is found in usersToHide.
			if (element == null) {
				return false;
			}
			IPermissionHolder holder = null;
			if (element instanceof IPermissionHolderNode) {
				holder = ((IPermissionHolderNode)element).getPermissionHolder();
			}
			else if (element instanceof IPermissionHolder) {
				holder = (IPermissionHolder)element;
			}
			
			if (holder != null && holder != null) {
				if (usersToHide != null) {
					// A non-negative index means a hidden entry compares equal to this holder by
					// ID and display name.
					if (Arrays.binarySearch(usersToHide, holder, holderComparator) >= 0) {
						return false;
					}
				}
			}
			return true;
		}

	};

	public AddUserDialog(Shell parentShell, IPermissionsAdministration adminService, int listType) {
		super(parentShell);
		this.listType = listType;
		this.adminService = adminService;
	}

	protected boolean isResizable() {
		return true;
	}

	protected Control createDialogArea(Composite parent) {
		Composite retContents = (Composite) super.createDialogArea(parent);
		retContents.setLayout(new GridLayout(1, false));

		// Only this mode gets a text box and a tree; the other modes list roles or users without
		// text filtering.
		if (listType == ROLES_AND_USERS) {
			filterText = new Text(retContents, SWT.BORDER | SWT.SINGLE);
			filterText.addModifyListener(new ModifyListener() {
	
	      public void modifyText(ModifyEvent e) {
	        if (filter != null) {
	        	// The refresh reapplies the name filter with the new text on every change to the
	        	// box.
	        	filter.setName(filterText.getText());
	        	if (userViewer != null) {
	        		userViewer.refresh();
	        	}
	        }
	      }
			});
			filterText.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false, 1, 1));
			
			UserTree userTree = new UserTree();
			userTree.buildFromPermissionsAdmin(adminService);
			userViewer = userTree.createTreeViewer(retContents, SWT.BORDER | SWT.MULTI, null);
			userViewer.addFilter(filter);
		}
		else {
			UserListTable ult = new UserListTable();
			if (listType == ROLES_ONLY) {
				ult.setPermissionHolders(adminService.getAllRoles(null));
			}
			else {
				ult.setPermissionHolders(adminService.getAllUsers(null));
			}
			userViewer = ult.createViewer(retContents, SWT.BORDER | SWT.MULTI, null);
		}
		
		userViewer.getControl().setLayoutData(new GridData(GridData.VERTICAL_ALIGN_FILL | GridData.HORIZONTAL_ALIGN_FILL | GridData.GRAB_VERTICAL | GridData.GRAB_HORIZONTAL));
		userViewer.addSelectionChangedListener(new ISelectionChangedListener() {

			public void selectionChanged(SelectionChangedEvent event) {
				// Keeps selectedList current during use, so the result is still available after
				// close disposes the widgets.
				updateSelectedUsers(event.getSelection());
			}
			
		});
		userViewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				if (userViewer instanceof TreeViewer) {
					ISelection sel = userViewer.getSelection();
					if (sel instanceof IStructuredSelection) {
						Object first = ((IStructuredSelection)sel).getFirstElement();
						// Double-clicking an expandable tree element does nothing here, and only a
						// non-expandable one closes the dialog. In table mode, every double-click
						// closes it.
						if (((TreeViewer)userViewer).isExpandable(first)) {
							return;
						}
					}
				}

				close();
			}
		});
		
		// Sets hidden users
		setHiddenUsers(usersToHide);
		
		return retContents;
	}
	
	public void setHiddenUsers(IPermissionHolder[] usersToHide) {
		// Sorted so the viewer filter can binary search it
		if (usersToHide != null) {
			// Arrays.sort sorts the caller's array in place. Skipping the stored reference avoids
			// sorting it a second time.
			if (usersToHide != this.usersToHide) {
				Arrays.sort(usersToHide, holderComparator);
			}
		}
		this.usersToHide = usersToHide;
		if (userViewer != null) {
			// Before createDialogArea runs, the viewer is null, so the filter is attached later
			// from there.
			userViewer.addFilter(viewerFilter);
		}
	}
	
	public IPermissionHolder[] getSelectedUsers() {
		return selectedList;
	}
	
	protected void updateSelectedUsers(ISelection selection) {
		IPermissionHolder[] selectedUsers = null;
		if (selection != null && selection instanceof IStructuredSelection) {
			// LinkedHashSet drops duplicates by equals and keeps selection order, so a holder
			// reached through two tree nodes is returned once.
			Collection<IPermissionHolder> holders = new LinkedHashSet<IPermissionHolder>();
			for (Iterator<?> it = ((IStructuredSelection)selection).iterator(); it.hasNext();) {
				Object obj = it.next();
				if (obj instanceof IPermissionHolderNode) {
					IPermissionHolder holder = ((IPermissionHolderNode)obj).getPermissionHolder();
					// Holders with a null or empty ID are left out of the result.
					if (holder.getHolderID() != null && !holder.getHolderID().isEmpty()) {
						holders.add(holder);
					}
				}
				else if (obj instanceof IPermissionHolder) {
					if (((IPermissionHolder)obj).getHolderID() != null && !((IPermissionHolder)obj).getHolderID().isEmpty()) {
						holders.add(((IPermissionHolder)obj));
					}
				}
			}
			selectedUsers = holders.toArray(new IPermissionHolder[holders.size()]);
		}
		// A null or non-structured selection makes the result null rather than an empty array.
		selectedList = selectedUsers;
	}
	
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, "Add", true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}
	
	protected Control createContents(Composite parent) {
		Control contents = super.createContents(parent);
		
		// Title and messages are set after super.createContents because the title area exists only
		// once that call has run.
		setTitle("");
		switch(listType)
		{
		case ROLES_ONLY: 
			setTitle("Add Role");
			getShell().setText("Configure Role");

			setMessage("", IMessageProvider.INFORMATION);
			setMessage("Select one (or more) roles from the list to add to the user." , IMessageProvider.INFORMATION);
			break;
			
		case USERS_ONLY:
			setTitle("Add User");
			getShell().setText("Configure User");
			setMessage("", IMessageProvider.INFORMATION);
			setMessage("Select one (or more) users from the list to add to the role.", IMessageProvider.INFORMATION);
			break;
			
		default:
			setTitle("Select Users/Roles");
			getShell().setText("User Rights Management");
			setMessage("", IMessageProvider.INFORMATION);
			break;
		}

		if (titleImage == null) {
			// Created once per dialog from another bundle's image; passing true returns a
			// placeholder image instead of null if loading fails.
			titleImage = AbstractUIPlugin.imageDescriptorFromPlugin("com.tallarix.urm.rice", "images/login-image.gif").createImage(true);
		}
		setTitleImage(titleImage);
		
		return contents;
	}
	
	public void dispose() {
		// The checks let dispose run more than once without disposing twice.
		if (titleImage != null && !titleImage.isDisposed()) {
			titleImage.dispose();
			titleImage = null;
		}
	}
	
	protected Point getInitialSize() {
		// Starting size in pixels; the dialog is resizable from there.
		return new Point(400, 350);
	}
}
