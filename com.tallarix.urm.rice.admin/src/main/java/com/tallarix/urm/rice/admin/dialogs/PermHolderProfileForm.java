/*
 * Builds an SWT form for editing one permission holder, either a user together with its roles or a
 * role together with its users, and tracks membership edits until they are saved.
 * setPermissionHolder clears the form, loads the holder into the widgets and the list, and records
 * the loaded members in originalUsers. The add and delete actions then move entries between
 * addedUsers and removedUsers while the table shows the working list. isDirty compares the widgets
 * and these sets with the loaded holder, and saveSettings rebuilds a User or Role from them and
 * sends it to the administration service. createComposite must run before clear or
 * setPermissionHolder, since both use the widgets it creates.
 */
package com.tallarix.urm.rice.admin.dialogs;

import com.tallarix.urm.core.UpdateException;
import com.tallarix.urm.core.admin.IPermissionsAdministration;
import com.tallarix.urm.core.permission.IPermissionsService;
import com.tallarix.urm.core.userprofile.IPermissionHolder;
import com.tallarix.urm.core.userprofile.IRole;
import com.tallarix.urm.core.userprofile.IUser;
import com.tallarix.urm.core.userprofile.impl.Role;
import com.tallarix.urm.core.userprofile.impl.User;
import com.tallarix.urm.rice.admin.viewer.UserListTable;
import com.tallarix.urm.rice.admin.viewer.util.IDirtyStateProvider;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class PermHolderProfileForm implements IDirtyStateProvider {

	private Label passwordLabel = null;
	private Label holderTypeLabel = null;
	private Label userNameLabel;
	private Text passwordText;
	private Text displayName;
	private Button activeState;
	private Button addUserButton;
	private UserListTable userList;
	private IPermissionsAdministration permAdmin;
	/**
	 * Original members marked for deletion; they stay in the displayed list and are filtered out
	 * only when the holder is rebuilt on save.
	 */
	private Collection<IPermissionHolder> removedUsers = new HashSet<IPermissionHolder>();
	/**
	 * Members added since loading that were not original members.
	 */
	private Collection<IPermissionHolder> addedUsers = new HashSet<IPermissionHolder>();
	private Collection<IPermissionHolder> originalUsers = new HashSet<IPermissionHolder>();
	private Viewer userListViewer = null;
	private IPermissionHolder holder;
	/**
	 * Stays null when profile data is read-only, because it is only filled in the editable branch
	 * of createComposite.
	 */
	private Control[] controlsToDisable = null;
	private boolean isModifyUserAllowed = false;
	private boolean isModifyRoleAllowed = false;

	/**
	 * When set, isDirty reports a change even if no field was edited.
	 */
	private boolean newUser = false;
	
	public PermHolderProfileForm(IPermissionsAdministration permAdmin,
			IPermissionsService permService)
	{
		userList = new UserListTable();
		this.permAdmin = permAdmin;
		// Both edit rights are fixed at construction and are false whenever profile data is
		// read-only, whatever the permission service answers; the resource is the service's
		// primary ID followed by ".admin,permholders".
		this.isModifyUserAllowed = !permAdmin.isProfileDataReadOnly() &&
				permService.isAllowed(permService.getServicePrimaryID() + ".admin,"
				+ "permholders",
				"modifyuser");
		this.isModifyRoleAllowed = !permAdmin.isProfileDataReadOnly() &&
				permService.isAllowed(permService.getServicePrimaryID() + ".admin,"
				+ "permholders",
				"modifyrole");
	}

	public Composite createComposite(Composite parent, int style)
	{

		Composite dialogContents = new Composite(parent, style);
		// Two columns: right-aligned captions on the left and filling inputs on the right, with
		// the list and the button spanning both.
		dialogContents.setLayout(new GridLayout(2, false));

		holderTypeLabel = new Label(dialogContents, SWT.NONE);
		holderTypeLabel.setText("User ID:");
		GridData gd = new GridData(SWT.END, SWT.CENTER, false, false, 1, 1);
		holderTypeLabel.setLayoutData(gd);
		userNameLabel = new Label(dialogContents, SWT.SINGLE);
		gd = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		userNameLabel.setLayoutData(gd);

		passwordLabel = new Label(dialogContents, SWT.NONE);
		passwordLabel.setText("Password:");
		gd = new GridData(SWT.END, SWT.CENTER, false, false, 1, 1);
		passwordLabel.setLayoutData(gd);
		passwordText = new Text(dialogContents, SWT.SINGLE | SWT.BORDER | SWT.PASSWORD);
		gd = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		passwordText.setLayoutData(gd);

		Label label = new Label(dialogContents, SWT.NONE);
		label.setText("Display Name:");
		gd = new GridData(SWT.END, SWT.CENTER, false, false, 1, 1);
		label.setLayoutData(gd);
		displayName = new Text(dialogContents, SWT.SINGLE | SWT.BORDER);
		gd = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		displayName.setLayoutData(gd);

		// An empty caption fills the left column so the checkbox lines up under the text fields.
		label = new Label(dialogContents, SWT.NONE);
		label.setText("");
		gd = new GridData(SWT.END, SWT.CENTER, false, false, 1, 1);
		label.setLayoutData(gd);

		activeState = new Button(dialogContents, SWT.CHECK);
		activeState.setText("Active");
		gd = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		activeState.setLayoutData(gd);

		userListViewer = userList.createViewer(dialogContents, SWT.BORDER | SWT.MULTI, this);
		gd = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		userListViewer.getControl().setLayoutData(gd);

		// Add and delete controls exist only for writable profile data; otherwise addUserButton
		// stays null.
		if (!permAdmin.isProfileDataReadOnly())
		{
			addUserButton = new Button(dialogContents, SWT.PUSH);
			addUserButton.setText("Add User");
			addUserButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e)
				{
					showAddUser(addUserButton.getShell());
				}
			});
			gd = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
			addUserButton.setLayoutData(gd);

			userListViewer.getControl().addKeyListener(new KeyAdapter() {
				public void keyPressed(KeyEvent e)
				{
					// Delete acts only when the loaded holder's type may be edited.
					if ((e.character == SWT.DEL) && isEditEnabled())
					{
						removeUsers(userListViewer.getSelection());
					}
				}
			});

			// setPermissionHolder enables or disables these together from isEditEnabled on each
			// load.
			controlsToDisable = new Control[] { addUserButton, activeState, };
		} else
		{
			displayName.setEditable(false);
			activeState.setEnabled(false);
		}
		clear();
		return dialogContents;
	}

	public void clear()
	{
		newUser = false;
		holder = null;
		displayName.setText("");
		userNameLabel.setText("");
		passwordText.setText("");
		// Active defaults to checked; password and display name stay disabled until a user is
		// loaded.
		activeState.setSelection(true);
		userList.clear();
		removedUsers.clear();
		addedUsers.clear();
		originalUsers.clear();
		passwordLabel.setEnabled(false);
		passwordText.setEnabled(false);
		displayName.setEnabled(false);
		if (controlsToDisable != null)
		{
			for (Control cont : controlsToDisable)
			{
				cont.setEnabled(false);
			}
		}
	}

	/**
	 * A null holder fails both instanceof tests, so an empty form is never editable.
	 */
	protected boolean isEditEnabled()
	{
		if (((holder instanceof IUser) && isModifyUserAllowed) ||
				((holder instanceof IRole) && isModifyRoleAllowed))
		{
			return true;
		}
		return false;
	}

	public void setPermissionHolder(IPermissionHolder holder, boolean newUser)
	{
		// Clearing first drops the change sets left over from the previous holder.
		clear();
		this.newUser = newUser;
		this.holder = holder;
		if (controlsToDisable != null)
		{
			for (Control cont : controlsToDisable)
			{
				cont.setEnabled(isEditEnabled());
			}
		}
		displayName.setText(holder.getDisplayName());
		userNameLabel.setText(holder.getHolderID());
		activeState.setSelection(holder.isActive());
		IPermissionHolder[] holders = null;
		if (holder instanceof IUser)
		{
			holderTypeLabel.setText("User ID:");
			holders = ((IUser) holder).getRoles();
			if (addUserButton != null)
			{
				addUserButton.setText("Add Role");
			}
			// Only users get password and display-name editing; for a role these stay disabled
			// from clear.
			passwordLabel.setEnabled(true);
			passwordText.setEnabled(isEditEnabled());
			displayName.setEnabled(isEditEnabled());
		} else if (holder instanceof IRole)
		{
			holderTypeLabel.setText("Role ID:");
			holders = ((IRole) holder).getUsers();
			if (addUserButton != null)
			{
				addUserButton.setText("Add User");
			}
		}
		// A holder with no member array leaves the list empty and originalUsers empty.
		if (holders != null)
		{
			originalUsers.addAll(Arrays.asList(holders));
			userList.setPermissionHolders(holders);
		}
	}

	protected void removeUsers(ISelection selection)
	{
		// Non-structured selections are ignored, and selected elements that are not permission
		// holders are skipped.
		if ((selection == null) || !(selection instanceof IStructuredSelection))
			return;
		Collection<IPermissionHolder> holders = new LinkedList<IPermissionHolder>();
		IStructuredSelection struc = (IStructuredSelection) selection;
		Iterator<?> it = struc.iterator();
		while (it.hasNext())
		{
			Object obj = it.next();
			if (obj instanceof IPermissionHolder)
			{
				holders.add((IPermissionHolder) obj);
			}
		}
		removeUsers(holders.toArray(new IPermissionHolder[holders.size()]));
	}

	/**
	 * Session-added entries leave both the list and addedUsers, while original entries stay listed
	 * but go into removedUsers; anything else is ignored. Example: originals A and B with C added,
	 * deleting B and C leaves the list A, B with removedUsers {B} and addedUsers empty.
	 */
	protected void removeUsers(IPermissionHolder[] holders)
	{
		List<IPermissionHolder> existingUsers = new LinkedList<IPermissionHolder>();
		if (userList.getPermissionHolders() != null)
		{
			existingUsers.addAll(Arrays.asList(userList.getPermissionHolders()));
		}

		for (IPermissionHolder holder : holders)
		{
			// check if it's an added user, if not then add to removed
			if (addedUsers.remove(holder))
			{
				existingUsers.remove(holder);
			} else
			{ // original user, so mark as removed
				if (originalUsers.contains(holder))
				{
					removedUsers.add(holder);
				}
			}
		}
		userList.setPermissionHolders(existingUsers.toArray(new IPermissionHolder[existingUsers.size()]));
	}

	public void focusPassword()
	{
		passwordText.setFocus();
	}

	public void focusAddButton()
	{
		addUserButton.setFocus();
	}

	protected void showAddUser(Shell parent)
	{
		if (!isEditEnabled())
			return;
		try
		{
			AddUserDialog addUserDialog = new AddUserDialog(parent, permAdmin, (holder instanceof IRole) ?
					3 : 2);
			// Hides entries currently listed but not marked removed, so a removed original can be
			// picked again.
			Collection<IPermissionHolder> existingList = new HashSet<IPermissionHolder>();
			if (userList.getPermissionHolders() != null)
			{
				existingList.addAll(Arrays.asList(userList.getPermissionHolders()));
			}
			existingList.removeAll(removedUsers);
			addUserDialog.setHiddenUsers(existingList.toArray(new IPermissionHolder[existingList.size()]));
			if (addUserDialog.open() == Window.OK)
			{
				addUserDialog.dispose();
				IPermissionHolder[] newHolders = addUserDialog.getSelectedUsers();
				if (newHolders != null)
				{
					IPermissionHolder[] oldHolders = userList.getPermissionHolders();
					List<IPermissionHolder> oldHolderList = Arrays.asList(
							(oldHolders != null) ? oldHolders : new IPermissionHolder[0]);
					List<IPermissionHolder> newHolderList = Arrays.asList(
							(newHolders != null) ? newHolders : new IPermissionHolder[0]);
					// New picks go first, and the linked set keeps each holder at its first
					// position. Example: old [A, B] and picks [C, A] give [C, A, B].
					Set<IPermissionHolder> newCombined = new LinkedHashSet<IPermissionHolder>();
					newCombined.addAll(newHolderList);
					newCombined.addAll(oldHolderList);
					// Only picks that were not original members count as added, and re-picking a
					// removed original clears its removal mark.
					addedUsers.addAll(newHolderList);
					addedUsers.removeAll(originalUsers);
					removedUsers.removeAll(newHolderList);
					userList.setPermissionHolders(newCombined.toArray(new IPermissionHolder[newCombined.size()]));
					userListViewer.refresh();
				}
			}
		} catch (RuntimeException e)
		{
			// The error is printed and rethrown unchanged.
			e.printStackTrace();
			throw e;

		}
	}

	public boolean isDirty()
	{
		// Without a holder or edit rights the form never reports changes.
		if (holder == null || !isEditEnabled())
			return false;
		if (newUser)
		{
			return true;
		}
		if (removedUsers.size() > 0)
		{
			return true;
		}
		if (addedUsers.size() > 0)
		{
			return true;
		}
		if (!userNameLabel.getText().equals(holder.getHolderID()))
		{
			return true;
		}
		if (!displayName.getText().equals(holder.getDisplayName()))
		{
			return true;
		}
		// A new password is saved as saveSettings sends it: a blank one keeps the current one.
		if (passwordText.getText().trim().length() > 0)
		{
			return true;
		}
		// Parsed as (!selected) == active, so this is true exactly when the checkbox differs from
		// the holder's state.
		if (!activeState.getSelection() == holder.isActive())
		{
			return true;
		}
		return false;
	}

	public int isDirty(Object element)
	{
		// Flags come from IDirtyStateProvider and are combined by bitwise OR. Any element outside
		// originalUsers counts as added; an original one counts as removed only if marked.
		int dirtyState = NOT_DIRTY;
		if (element instanceof IPermissionHolder)
		{
			if (!originalUsers.contains(element))
			{
				dirtyState = dirtyState | STATE_ADDED;
			} else if (removedUsers.contains(element))
			{
				dirtyState = dirtyState | STATE_REMOVED;
			}
		}
		return dirtyState;
	}

	/**
	 * Saves any changes made through this form.
	 * 
	 * @return true if changes were saved, false otherwise.
	 */
	public boolean saveSettings() throws UpdateException
	{
		// Without edit rights nothing is sent and false is returned.
		if (!isEditEnabled())
			return false;
		try
		{
			// Read-only data, no holder, or no change also means nothing is sent.
			if (permAdmin.isProfileDataReadOnly() ||
				holder == null ||
				!isDirty())
			{
				return false;
			}
			IPermissionHolder newHolder = null;
			if (holder instanceof IUser)
			{
				// The ID comes from the loaded holder, not the label, and the roles are the listed
				// ones minus those marked removed.
				newHolder = new User(holder.getHolderID(),
						displayName.getText(), getRolesFromList(), null,
						activeState.getSelection(), holder.isConfigurable());
				String newPassword = null;
				// A blank or whitespace-only entry sends null; otherwise the untrimmed text is
				// sent.
				if (passwordText.getText().trim().length() > 0)
				{
					newPassword = passwordText.getText();
				}
				permAdmin.updateUser((IUser) newHolder, newPassword, null);
			} else if (holder instanceof IRole)
			{
				IUser[] users = getUsersFromList();
				// The check runs before any update call, and this UpdateException passes out of
				// the method, since only IOException is caught.
				if (users == null ||
					users.length == 0)
				{
					throw new UpdateException("Groups must contain at least one user.");
				}
				newHolder = new Role(holder.getHolderID(),
						displayName.getText(), getUsersFromList(), null,
						activeState.getSelection(), holder.isConfigurable());
				// Roles are saved through the batch update with a single element.
				permAdmin.updateUsers(new IPermissionHolder[] { newHolder }, null);
			}
			return true;
		} catch (IOException e)
		{
			// I/O failures from the administration calls are wrapped so callers handle only
			// UpdateException.
			throw new UpdateException("Exception while updating user.", e);
		}
	}

	private IRole[] getRolesFromList()
	{
		// Keeps listed roles not marked removed, skipping users and other holder types; an empty
		// list gives an empty array.
		Collection<IRole> roleCol = new LinkedList<IRole>();
		IPermissionHolder[] holders = userList.getPermissionHolders();
		if (holders != null)
		{
			for (IPermissionHolder holder : holders)
			{
				if (holder instanceof IRole && !removedUsers.contains(holder))
				{
					roleCol.add((IRole) holder);
				}
			}
		}
		return roleCol.toArray(new IRole[roleCol.size()]);
	}

	private IUser[] getUsersFromList()
	{
		// Same filtering as getRolesFromList, but keeps users, so a role's saved members exclude
		// those marked removed.
		Collection<IUser> userCol = new LinkedList<IUser>();
		IPermissionHolder[] holders = userList.getPermissionHolders();
		if (holders != null)
		{
			for (IPermissionHolder holder : holders)
			{
				if (holder instanceof IUser && !removedUsers.contains(holder))
				{
					userCol.add((IUser) holder);
				}
			}
		}
		return userCol.toArray(new IUser[userCol.size()]);
	}

}
