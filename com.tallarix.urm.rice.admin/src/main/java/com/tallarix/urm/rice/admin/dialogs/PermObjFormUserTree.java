/*
 * A JFace/SWT panel that lists users and roles for one selected permission object. It keeps an
 * editable working copy of each holder's property states and reports which holders were added,
 * removed or edited. setSelectedObject asks permAdmin for the current holders and records their
 * IDs in originalHolders as the baseline. It builds one property array per holder in
 * tempPermissions. Selecting a holder in the tree pushes that holder's array into the shared
 * property table. Deletes started from the Delete key or the context menu go through
 * DeleteSettingsAction, which calls dialogUpdated, and that reloads everything from the service.
 * createControl must run before the filter check box and the tree exist; until then the
 * UI-touching methods skip those widgets.
 */
package com.tallarix.urm.rice.admin.dialogs;

import com.tallarix.rice.dashboardsuite.tree.TreeParent;
import com.tallarix.urm.core.admin.IPermissionsAdministration;
import com.tallarix.urm.core.permission.CompletePermissionProperty;
import com.tallarix.urm.core.permission.IPermissionObject;
import com.tallarix.urm.core.permission.IPermissions;
import com.tallarix.urm.core.permission.IPermissionsService;
import com.tallarix.urm.core.permission.PermissionProperty;
import com.tallarix.urm.core.userprofile.IPermissionHolder;
import com.tallarix.urm.rice.admin.viewer.IPermissionHolderNode;
import com.tallarix.urm.rice.admin.viewer.PermObjPropertyTable;
import com.tallarix.urm.rice.admin.viewer.UserTree;
import com.tallarix.urm.rice.admin.viewer.UserTreeConfigurableFilter;
import com.tallarix.urm.rice.admin.viewer.actions.AllowCustomPermissionsAction;
import com.tallarix.urm.rice.admin.viewer.actions.DeleteSettingsAction;
import com.tallarix.urm.rice.admin.viewer.util.IDirtyStateProvider;
import com.tallarix.urm.rice.admin.viewer.util.IMessageProviderWithUpdate;
import com.tallarix.urm.rice.admin.viewer.util.PropertiesAggregator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Map.Entry;

import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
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
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;

/**
 * Passed to the tree as its dirty-state source and registered on every action it creates, so
 * completed actions come back through dialogUpdated.
 */
public class PermObjFormUserTree extends AbstractUpdatableDialog implements
IDirtyStateProvider,
IDialogUpdateListener {
	/** The currently selected permission object */
	private IPermissionObject permObj;
	/** The holders assigned to the selected permission object before any updates were made.
	 *  Updated and cleared on selection and dialog updates */
	private Collection<String> originalHolders;
	/** The temporary permissions, updated on selection, addition, removal, and dialog updates */  
	private Map<IPermissionHolder, CompletePermissionProperty[]> tempPermissions = new HashMap<IPermissionHolder, CompletePermissionProperty[]>();
	/** The property table, called to update properties on user selection change */
	private PermObjPropertyTable propTable;
	/** The user tree shown by the form */
	private UserTree userTree;
	/** The properties aggregator used to get properties off permission objects */
	private PropertiesAggregator propAggregator = new PropertiesAggregator();
	/** The permissions administration service used to retrieve information on the current holders */
	private IPermissionsAdministration permAdmin;
	/** the permissions service */
	private IPermissionsService permService;
	/** Whether modifying the permissions is allowed */
	private boolean isModifyAllowed = false;
	
	/**
	 * Optional target for warnings and license errors; while null, selection changes post no
	 * messages.
	 */
	private IMessageProviderWithUpdate messageProvider = null;
	/**
	 * Null until createControl runs; updateUserFilter and updateEnabled check for null so they are
	 * harmless before that.
	 */
	private Button applyButton = null;
	
	public PermObjFormUserTree(IPermissionsAdministration permAdmin, IPermissionsService permService,
			PermObjPropertyTable propTable, boolean modifyAllowed) {
		// Only the model is built here; its viewer exists after createControl, which is why later
		// code checks getTreeViewer() for null.
		userTree = new UserTree();
		this.permAdmin = permAdmin;
		this.permService = permService;
		this.propTable = propTable;
		this.isModifyAllowed = modifyAllowed;
	}
	
	public Control createControl(Composite parent, int style) {
		Composite top = new Composite(parent, SWT.NONE);
		top.setLayout(new GridLayout(1, false));
		applyButton = new Button(top, SWT.CHECK);
		// Starts checked, so the tree initially shows only holders with settings once an object is
		// selected.
		applyButton.setSelection(true);
		applyButton.setText(		
			"Only users/roles with settings");
		applyButton.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		applyButton.addSelectionListener(new SelectionAdapter() {			
			@Override
			public void widgetSelected(SelectionEvent e) {
				updateUserFilter();
			}
		});
		// Hands this form to the tree, which implements IDirtyStateProvider and so can answer
		// isDirty for each node.
		TreeViewer userListViewer = userTree.createTreeViewer(top, style, this);
		userListViewer.addFilter(new UserTreeConfigurableFilter());
		userListViewer.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		userListViewer.addSelectionChangedListener(new ISelectionChangedListener() {

			public void selectionChanged(SelectionChangedEvent event) {
				setUserSelection(event.getSelection());
			}
		});
		// A read-only form gets no Delete key handling and no context menu; selection still
		// updates the property table.
		if (isModifyAllowed) {
			userListViewer.getControl().addKeyListener(new KeyAdapter() {
				@Override
				public void keyPressed(KeyEvent e) {
					if (e.character == SWT.DEL)	{
						removeUsers(userListViewer.getSelection());
					}
				}
			});
			createContextMenu(userListViewer);
		}
		// Applies the filter and enabled state at once; with no object selected, both the check
		// box and the tree start disabled.
		updateUserFilter();
		updateEnabled();
		return top;
	}
	
	/**
	 * The visible set is the IDs of holders pending removal plus those of holders with at least
	 * one explicit property. For example, with original holders A and B, where B lost all explicit
	 * settings and new holder C gained one, the tree shows A, B and C. The local list shadows the
	 * field of the same name and is unrelated to it.
	 */
	protected void updateUserFilter() {
		if (applyButton != null && applyButton.getSelection()) {
			// filter it
			Collection<String> originalHolders = new LinkedList<String>();
			for (IPermissionHolder holder : getRemovedUsers()) {
				if (holder.getHolderID() != null) {
					originalHolders.add(holder.getHolderID());
				}
			}
			for (Entry<IPermissionHolder, CompletePermissionProperty[]> entry : getUsersWithPermissions()) {
				if (entry.getKey().getHolderID() != null) {
					originalHolders.add(entry.getKey().getHolderID());
				}
			}
			// An empty result is passed on as null rather than an empty list, and the label says
			// none were found.
			if (!originalHolders.isEmpty()) {
				applyButton.setText(
					"Only users/roles with settings");
				userTree.setVisibleHolders(originalHolders);
				// Expands every node after narrowing the holder set.
				if (userTree.getTreeViewer() != null) {
					userTree.getTreeViewer().expandAll();
				}
			}
			else {
				applyButton.setText(
					"Only users/roles with settings (none found)");
				userTree.setVisibleHolders(null);
			}
		}
		else if (userTree != null && applyButton != null) {
			// reset it
			applyButton.setText(
				"Only users/roles with settings");
			userTree.setVisibleHolders(null);
		}
	}
	
	public void updateEnabled() {
		// A null current display means the caller is off the SWT UI thread. The method reposts
		// itself asynchronously to the default display and returns, because SWT widgets may only
		// be touched on that thread.
		if (Display.getCurrent() == null) {
			Display.getDefault().asyncExec(new Runnable() {

				@Override
				public void run() {
					updateEnabled();
				}
			});
			return;
		}
		if (applyButton != null && !applyButton.isDisposed()) {
			// Both controls are enabled only while a permission object is selected; disposed
			// widgets are skipped.
			applyButton.setEnabled(permObj != null);
		}
		if (userTree != null && userTree.getTreeViewer() != null && !userTree.getTreeViewer().getControl().isDisposed()) {
			userTree.getTreeViewer().getControl().setEnabled(permObj != null);
		}
	}
	
	/**
	 * Resets only the model state; no widget is updated, so callers refresh the UI afterwards, as
	 * setSelectedObject does.
	 */
	public void clear() {
		if (originalHolders != null) {
			originalHolders = null;
		}
		if (tempPermissions != null) {
			tempPermissions.clear();
		}
		permObj = null;
	}
	
	public void setUserRoot(TreeParent userRoot) {
		userTree.setTreeRoot(userRoot);
	}
	
	/**
	 * Sets the selected permission object for the object-perspective interface
	 * @param permObj the permission object
	 */
	public void setSelectedObject(IPermissionObject permObj) {
		// Clears first so that holder arrays built for a previous object cannot survive into this
		// one.
		clear();
		this.permObj = permObj;
		// get the current holders
		IPermissionHolder[] holders = permAdmin.getPermissionHolders(permObj, null);
		originalHolders = new ArrayList<String>(holders.length);
		for (IPermissionHolder holder : holders) {
			// Holders without an ID enter neither the baseline nor the temp table, so they can
			// never count as added, removed or existing.
			if (holder.getHolderID() == null) continue; //ignore holders without an ID
			originalHolders.add(holder.getHolderID());
			// add them to the temp permissions table
			addUserToTempPermissions(holder);
		}

		// attempt to use the existing selection - allowing us to set the property
		boolean resetProps = true;
		// If the tree already has a holder selected, that holder's per-object array is loaded into
		// the table instead of the object's aggregate properties.
		if (userTree.getTreeViewer() != null && userTree.getTreeViewer().getSelection() instanceof IStructuredSelection) {
			IStructuredSelection sel = (IStructuredSelection) userTree.getTreeViewer().getSelection();
			if (sel != null && !sel.isEmpty()) {
				Object element =sel.getFirstElement();
				if (element instanceof IPermissionHolderNode) {
					IPermissionHolder holder = ((IPermissionHolderNode)element).getPermissionHolder();
					if (holder != null && holder.getHolderID() != null) {
						resetProps = false;//don't reset the props
						setUserSelection(holder);
					}
				}
			}
		}
		// With no usable holder selection, the table shows the aggregated properties of the object
		// itself.
		if (resetProps) {
			CompletePermissionProperty[] props = propAggregator.getAggregatedProperties(permObj);
			propTable.setObject(props);
		}
		
		// update UI elements as needed
		updateUserFilter();
		updateEnabled();
	}
	
	/**
	 * Builds each holder's array lazily and caches it, so later calls return the same array object
	 * and a holder is queried only once per object. Each entry takes the explicit stored state if
	 * present. Otherwise it is MASK_ALLOWED when permService allows it, or 0 when it does not. A
	 * holder whose getPermissions() is null keeps MASK_USE_DEFAULT on every entry. permObj must
	 * already be set, which is why setSelectedObject assigns it before filling the table.
	 */
	private CompletePermissionProperty[] addUserToTempPermissions(IPermissionHolder holder) {
		CompletePermissionProperty[] properties = tempPermissions.get(holder);
		if (properties == null) {
			properties = propAggregator.getAggregatedProperties(permObj);
			if (properties != null) {
				CompletePermissionProperty[] userProps = new CompletePermissionProperty[properties.length];
				for(int i=0; i<properties.length; i++) {
					// state kept when the holder has no permissions
					int state = PermissionProperty.MASK_USE_DEFAULT;
					IPermissions permissions = holder.getPermissions();
					if(permissions != null) {
						PermissionProperty prop = 
								permissions.getPermissions(
									properties[i].getObjectID(), 
									properties[i].getPropertyID());
						if (prop != null && prop.isExplicit()) {
							// use the explicit value when present
							state = prop.getPropertyState();
						}
						else {
							// otherwise, use whatever the allowed state is 
							// (inherited or not defined at all)
							boolean allowed = permService.isAllowed(holder, 
									properties[i].getObjectID(), 
									properties[i].getPropertyID());
							if (allowed) {
								state = PermissionProperty.MASK_ALLOWED;
							}
							else {
								state = 0;
							}
						}
					}

					userProps[i] = new CompletePermissionProperty(
										holder.getHolderID(),
										properties[i].getInfo(), 
										properties[i].getPropertyID(), 
										properties[i].getPropertyDisplayName(), 
										state);
				}
				properties = userProps;
				tempPermissions.put(holder, properties);
			}
			else {
				// When the object has no aggregated properties, an empty array is cached, so the
				// holder is still known to the map and is not queried again.
				tempPermissions.put(holder, new CompletePermissionProperty[0]);
			}
		}
		return properties;
	}
	
	private void createContextMenu(final TreeViewer viewer) {
		MenuManager menuMgr = new MenuManager();
		Menu menu = menuMgr.createContextMenu(viewer.getControl());
		menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				populateMenu(viewer, manager);
			}
		});
		// Clears the menu on every opening, so populateMenu rebuilds it from the current selection
		// each time.
		menuMgr.setRemoveAllWhenShown(true);
		viewer.getControl().setMenu(menu);
	}
	
	/**
	 * Only the first selected element is considered. The custom-permissions action is added
	 * whenever the licensed-user count is nonzero, even with no object selected. Delete actions
	 * need both a holder and a selected object. A second delete action, built with true, is added
	 * only when the object has child objects.
	 */
	protected void populateMenu(TreeViewer viewer, IMenuManager manager) {
		if (viewer.getSelection().isEmpty()) {
			return;
		}
		if (viewer.getSelection() instanceof IStructuredSelection) {
			Object selectedObject = ((IStructuredSelection) viewer.getSelection()).getFirstElement();
			IPermissionHolder permHolder = null;
			if (selectedObject instanceof IPermissionHolderNode) {
				permHolder = ((IPermissionHolderNode) selectedObject).getPermissionHolder();
			}
			else if (selectedObject instanceof IPermissionHolder) {
				permHolder = (IPermissionHolder)selectedObject;
			}
			if (permAdmin.getNumLicensedUsersAllowed() != 0) {
				AllowCustomPermissionsAction customAction = new AllowCustomPermissionsAction(permAdmin, viewer);
				customAction.setSelection((IStructuredSelection)viewer.getSelection());
				customAction.addUpdateListener(this);
				manager.add(customAction);
			}
			if (permHolder != null && permObj != null) {
				// settings can only be deleted for holders that already had them
				if ((isDirty(permHolder) & 0x10) == 0) {
					return;
				}
				DeleteSettingsAction action = new DeleteSettingsAction(new IPermissionHolder[] { permHolder }, false, permAdmin, null);
				action.addUpdateListener(this);
				action.setSelection(new StructuredSelection(permObj));
				manager.add(action);
				if (permObj.hasChildObjects()) {
					action = new DeleteSettingsAction(new IPermissionHolder[] { permHolder }, true, permAdmin, null);
					action.addUpdateListener(this);
					action.setSelection(new StructuredSelection(permObj));
					manager.add(action);
				}
			}
		}
	}
	
	/**
	 * Accepts both raw holders and tree nodes and ignores any other element. A structured
	 * selection with no holders still reaches the array overload, with zero holders.
	 */
	protected void removeUsers(ISelection selection) {
		if (selection == null || ! (selection instanceof IStructuredSelection)) {
			return;
		}
		
		Collection<IPermissionHolder> holders = new LinkedList<IPermissionHolder>();
		IStructuredSelection structured = (IStructuredSelection)selection;
		
		for (Iterator<?> it = structured.iterator(); it.hasNext(); ) {
			Object obj = it.next();
			if (obj instanceof IPermissionHolder) {
				holders.add((IPermissionHolder)obj);
			}
			else if (obj instanceof IPermissionHolderNode) {
				holders.add(((IPermissionHolderNode)obj).getPermissionHolder());
			}
		}
		
		removeUsers(holders.toArray(new IPermissionHolder[holders.size()]));
	}
	
	protected void removeUsers(IPermissionHolder[] holders) {
		DeleteSettingsAction delSet = new DeleteSettingsAction(holders, false, permAdmin, null);
		// The deletion targets the currently selected object; this form is registered so that
		// dialogUpdated reloads the baseline after the delete.
		delSet.setSelection(new StructuredSelection(permObj));
		delSet.addUpdateListener(this);
		// The delete asks for confirmation, then runs at once.
		delSet.run();
	}
	
	/**
	 * An empty selection, or a first element that is not a holder node, is treated as no holder.
	 * That disables the table and restores the default message.
	 */
	protected void setUserSelection(ISelection selection) {
		if (selection != null && selection instanceof IStructuredSelection
			&& ((IStructuredSelection)selection).getFirstElement() instanceof IPermissionHolderNode) {
			setUserSelection(((IPermissionHolderNode)((IStructuredSelection)selection).getFirstElement()).getPermissionHolder());
		}
		else {
			setUserSelection((IPermissionHolder)null);
		}
	}
	
	protected void setUserSelection(IPermissionHolder holder) {
		if (propTable != null && propTable.getTableViewer() != null) {
			// The table is editable only if modifying is allowed and the holder has an ID and is
			// configurable. The licence must not be over its limit, shown by a negative remaining
			// count, and an object must be selected.
			propTable.getTableViewer().getControl().setEnabled(
					isModifyAllowed && holder != null && holder.getHolderID() != null 
						&& permAdmin.getNumLicensedUsersRemaining() >= 0 
						&& holder.isConfigurable() && permObj != null);
		}
		// With no holder, the table keeps whatever it showed before; it is only disabled.
		if (holder != null && permObj != null) {
			propTable.setObject(addUserToTempPermissions(holder));
		}
		if (messageProvider != null) {
			if (permAdmin.getNumLicensedUsersRemaining() >= 0) {
				// A holder that is not configurable gets a warning. The text differs between
				// holders with an ID and those without one.
				if (holder != null && !holder.isConfigurable()) {
					if (holder.getHolderID() != null) {
						messageProvider.setMessage(
								"\"" 
								+ holder.getDisplayName() 
								+ "\" has not been configured to allow custom permissions.", 
								IMessageProvider.WARNING);
					}
					else {
						messageProvider.setMessage(
								"\"" 
								+ holder.getDisplayName() 
								+ "\" has no editable properties.", 
								IMessageProvider.WARNING);						
					}
				}
				else {
					messageProvider.restoreMessage();
				}
			}
			else {
				// Shown whenever the remaining count is negative. With 5 allowed and 7 used, the
				// message asks for 7 - 5 = 2 users to be deallocated.
				messageProvider.setMessage(
						"The current license allows " 
						+ permAdmin.getNumLicensedUsersAllowed() 
						+ " user/roles with permissions.  " 
						+ "Currently there are "
						+ permAdmin.getNumLicensedUsersUsed() 
						+ " user/roles configured for custom permissions.  " 
						+ "Permissions configuration is disabled until " 
						+ ((permAdmin.getNumLicensedUsersUsed() - permAdmin.getNumLicensedUsersAllowed())) 
						+ " users are deallocated." 
						, IMessageProvider.ERROR);
			}
		}
		if (userTree.getTreeViewer() != null) {
			userTree.getTreeViewer().refresh();
		}
	}
	
	// **************** Check Status operations *********************
	private boolean isUserAdded(IPermissionHolder holder) {
		if (tempPermissions == null) {
			return false;
		}
		
		if (holder == null || holder.getHolderID() == null) {
			return false;
		}
		// check if the user was already on the old settings
		if (originalHolders != null && originalHolders.contains(holder.getHolderID())) {
			return false;
		}
		
		CompletePermissionProperty[] props = tempPermissions.get(holder);
		if (props != null) {
			for (CompletePermissionProperty prop : props) {
				if (prop.isExplicit()) {
					return true;
				}
			}
			return false;
		}
		
		return false;
	}
	
	/**
	 * A holder counts as removed if its ID is in the baseline but no cached property is explicit
	 * any more. A baseline holder with no cached array also counts as removed.
	 */
	private boolean isUserRemoved(IPermissionHolder holder) {
		if (holder == null || holder.getHolderID() == null) {
			return false;
		}
		// check if the user was on the old settings
		if (originalHolders == null || !originalHolders.contains(holder.getHolderID())) {
			return false;
		}
		
		CompletePermissionProperty[] props = tempPermissions.get(holder);
		if (props != null) {
			for (CompletePermissionProperty prop : tempPermissions.get(holder)) {
				if (prop.isExplicit()) {
					return false;
				}
			}
		}
		else {
			return true;
		}

		return true;
	}
	
	/**
	 * Applies the same rule as isUserRemoved, but only to holders present in the map. A baseline
	 * holder missing from the map is reported by isUserRemoved but not here.
	 */
	public IPermissionHolder[] getRemovedUsers() {
		Collection<IPermissionHolder> holderCol = new LinkedList<IPermissionHolder>();
		for (Entry<IPermissionHolder, CompletePermissionProperty[]> entry : tempPermissions.entrySet()) {
			if (originalHolders == null || !originalHolders.contains(entry.getKey().getHolderID())) {
				continue;
			}
			boolean explicitValue = false;
			for (CompletePermissionProperty prop : entry.getValue()) {
				if (prop.isExplicit()) {
					explicitValue = true;
					break;
				}
			}
			if (!explicitValue) {
				holderCol.add(entry.getKey());
			}
		}
		return holderCol.toArray(new IPermissionHolder[holderCol.size()]);
	}

	// *********** IDirtyProvider Methods *****************	
	// flags: 1 properties dirty, 2 holder added, 4 holder removed, 16 existing holder
	public int isDirty(IPermissionHolder element) {
		int dirtyState = NOT_DIRTY;
		if (isUserAdded(element)) {
			dirtyState |= STATE_ADDED;
			dirtyState |= DIRTY_MASK;
		}
		else if (isUserRemoved(element)) {
			dirtyState |= STATE_REMOVED;
			dirtyState |= DIRTY_MASK;
		}
		else {
			if (originalHolders != null && element.getHolderID() != null && originalHolders.contains(element.getHolderID())) {
				dirtyState = STATE_EXISTING;
			}
			PermissionProperty[] props = tempPermissions.get(element);
			if (props != null) {
				for (PermissionProperty prop : props) {
					if (prop != null && prop.isDirty()) {
						dirtyState |= DIRTY_MASK;
						return dirtyState;
					}
				}
			}
		}
		return dirtyState;
	}
	
	/**
	 * Returns the temporary permission array for the given holder,
	 * representing the last known property state during update
	 * @param holder the holder
	 * @return the array
	 */
	public CompletePermissionProperty[] getUpdatedSettings(IPermissionHolder holder) {
		// A null holder gets an empty array, while a holder not in the map gets null from the map
		// lookup.
		if (holder != null) {
			return tempPermissions.get(holder);
		}
		// otherwise
		return new CompletePermissionProperty[0];
	}
	
	/**
	 * Returns the map's own entries, not copies, for every holder whose array contains at least
	 * one explicit property.
	 */
	public Collection<Entry<IPermissionHolder, CompletePermissionProperty[]>> getUsersWithPermissions() {
		Collection<Entry<IPermissionHolder, CompletePermissionProperty[]>> holderCol = new LinkedList<Entry<IPermissionHolder, CompletePermissionProperty[]>>();
		for (Entry<IPermissionHolder, CompletePermissionProperty[]> entry : tempPermissions.entrySet()) {
			boolean explicitValue = false;
			for (CompletePermissionProperty prop : entry.getValue()) {
				if (prop.isExplicit()) {
					explicitValue = true;
					break;
				}
			}
			if (explicitValue) {
				holderCol.add(entry);
			}
		}
		return holderCol;
	}
	
	/**
	 * Unwraps tree nodes to their holder; any other element is reported as 0.
	 */
	public int isDirty(Object element) {
		if (element instanceof IPermissionHolder) {
			return isDirty((IPermissionHolder)element);
		}
		else if (element instanceof IPermissionHolderNode) {
			return isDirty(((IPermissionHolderNode)element).getPermissionHolder());
		}
		else {
			return 0;
		}
	}
	
	public void dialogUpdated(Object updatedObject) {
		// update the selected object - to ensure everything is kept up to date correctly
		IPermissionObject permObj = this.permObj;
		clear();
		setSelectedObject(permObj);
		
		// notify update listeners
		notifyUpdateListeners(updatedObject);
	}
	
	/**
	 * May be set at any time; it takes effect on the next holder selection.
	 */
	public void setMessageProvider(IMessageProviderWithUpdate messageProvider) {
		this.messageProvider = messageProvider;
	}
}
