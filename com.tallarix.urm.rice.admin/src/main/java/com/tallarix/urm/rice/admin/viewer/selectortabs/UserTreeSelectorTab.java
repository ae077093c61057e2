package com.tallarix.urm.rice.admin.viewer.selectortabs;

import com.tallarix.rice.dashboardsuite.ui.NameViewerFilter;
import com.tallarix.urm.core.admin.IPermissionsAdministration;
import com.tallarix.urm.core.permission.IPermissionsService;
import com.tallarix.urm.rice.admin.dialogs.PermHolderForm;
import com.tallarix.urm.rice.admin.viewer.UserTree;
import com.tallarix.urm.rice.admin.viewer.UserTreeConfigurableFilter;

import org.eclipse.jface.viewers.TreeViewer;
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
import org.eclipse.swt.widgets.Text;

/**
 * This class is used to create control for the tree of users managed by URM
 * 
 *
 */
public class UserTreeSelectorTab {

	private IPermissionsAdministration permAdmin;
	private IPermissionsService permService;
	private UserTree uTree;
	private PermHolderForm permHolderForm;
	private ViewerFilter onlyShowConfigurable = new UserTreeConfigurableFilter();
	
	/**
	 * The constructor for the UserTreeSelectorTab is used to create a tab of user within URM
	 * 
	 * @param uTree
	 * @param permAdmin
	 * @param permService
	 * @param permHolderForm
	 */
	public UserTreeSelectorTab(UserTree uTree, IPermissionsAdministration permAdmin, IPermissionsService permService, PermHolderForm permHolderForm) {
		this.uTree=uTree;
		this.permAdmin=permAdmin;
		this.permService=permService;
		this.permHolderForm = permHolderForm;
	}

	/**
	 * Create the user tree on the top of the dialog
	 * 
	 * @param parent
	 * @param treeStyle
	 * @param includeCreateUser
	 * @return Control
	 */
	public Control createViewer(Composite parent, int treeStyle, boolean includeCreateUser) {
		Composite top = new Composite(parent, SWT.NONE);
		// A one-column grid stacks controls in creation order: search text, optional checkbox,
		// tree, then buttons.
		top.setLayout(new GridLayout(1, true));
		
		/*
		 * Define a new filter field so that the user can search for users 
		 * by name
		 */
		final NameViewerFilter filter = new NameViewerFilter();

		//Draw a text field to the screen and attach to it a listener which will update the viewFilter field on any changes.
		final Text filterText = new Text(top, SWT.BORDER | SWT.SINGLE);
		filterText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		filterText.addModifyListener(new ModifyListener(){
			@Override
			public void modifyText(ModifyEvent e) {
				if(filter != null){
					filter.setName(filterText.getText());
					if (uTree != null) {
						uTree.getTreeViewer().refresh();
					}
				}
			}
		});
		
		/*
		 * Define a new filter field to only show configurable users
		 */
		//Only add the button when licensed users are allowed
		if (permAdmin.getNumLicensedUsersAllowed() != 0) {
			final Button applyButton = new Button(top, SWT.CHECK);
			applyButton.setText("Only configurable users");
			applyButton.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
			applyButton.setSelection(false);
			applyButton.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					if (applyButton.getSelection()) {
						// The viewer is looked up at click time; it is created further down,
						// before any click can happen.
						uTree.getTreeViewer().addFilter(onlyShowConfigurable);
					} else {
						uTree.getTreeViewer().removeFilter(onlyShowConfigurable);
					}
				}
			});
		}
		
		TreeViewer viewer = uTree.createTreeViewer(top, treeStyle,null);
		viewer.addFilter(filter);
		viewer.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));				

		/*
		 * Create users and roles buttons
		 */
		boolean isModifyUserAllowed = !permAdmin.isProfileDataReadOnly() && permService.isAllowed(new StringBuilder().append(permService.getServicePrimaryID()).append(".admin,").
				append("permholders").toString(), "modifyuser");
		
		boolean isModifyRoleAllowed = !permAdmin.isProfileDataReadOnly() && permService.isAllowed(new StringBuilder().append(permService.getServicePrimaryID()).append(".admin,").
				append("permholders").toString(), "modifyrole");
		
		// The buttons appear when either right is held. Each button is then disabled unless its
		// own right is held, so a user with only role rights sees a greyed Create User.
		if ((isModifyUserAllowed || isModifyRoleAllowed)) {
			// Create User is added only when the caller asks for it; Create Role is always added
			// inside this block.
			if (includeCreateUser) {
				Button addUserButton = new Button(top, SWT.PUSH);
				addUserButton.setText("Create User");
				addUserButton.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
				addUserButton.setEnabled(isModifyUserAllowed );
				addUserButton.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						permHolderForm.createUser();
					}
				});
			}

			Button addRoleButton = new Button(top, SWT.PUSH);
			addRoleButton.setText("Create Role");
			addRoleButton.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
			addRoleButton.setEnabled(isModifyRoleAllowed );
			addRoleButton.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					permHolderForm.createRole();
				}
			});
		}
		
		return top;
	}
	
}
